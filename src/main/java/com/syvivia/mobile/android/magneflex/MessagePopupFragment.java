/*
 * Shows a popup with a title, a message and up to two buttons, and passes clicks to a
 * MessagePopupAdapter after a one-second debounce. Like MessageFragment, it saves MainActivity's
 * action bar state on attach, blanks it on start and restores it on detach. updateMessageStatus
 * stores new text and posts it to a main-thread handler. Both handlers are created in
 * onViewCreated and again in onResume, and dropped in onStop. onResume shows the stored text
 * again.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MessagePopupFragment extends Fragment
{
    private ActionBarStates mSavedActionBarStates = null;
    /**
     * 0 gives button 1 the green yes background and 1 gives both buttons gray backgrounds. Any
     * other value keeps the layout's backgrounds.
     */
    protected int mStyle = 0;
    protected String mTitle = "";
    protected String mMessage = "";
    protected String mButton1Text = "";
    protected String mButton2Text = "";
    protected MessagePopupAdapter mMessagePopupAdapter = null;

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    /**
     * Posts text changes onto the main thread. It is null between onStop and onResume.
     */
    private Handler mUpdateStatusHandler = null;
    private Runnable mUpdateStatusRunnable = null;
    /**
     * Used as the lock object in isDebounced. onStop removes its callbacks and sets it to null.
     */
    private Handler mDebounceLock = null;
    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds. Starting at 0 lets the
     * first click through.
     */
    private long mLastClickTime = 0;
    private static long CLICK_DEBOUNCE_TIME = 1000; // 1 second

    public void initialize(int style, String title, String message, String button1Text, String button2Text, MessagePopupAdapter messagePopupAdapter)
    {
        mStyle = style;
        mTitle = title;
        mMessage = message;
        mButton1Text = button1Text;
        mButton2Text = button2Text;
        mMessagePopupAdapter = messagePopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_message_popup, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Both handlers are on the main looper, so their runnables update views on the UI thread.
        mDebounceLock = new Handler(Looper.getMainLooper());
        mUpdateStatusHandler = new Handler(Looper.getMainLooper());

        mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
        mMessageTextView = (TextView) view.findViewById(R.id.messageTextView);
        Button button1 = (Button) view.findViewById(R.id.button1);
        Button button2 = (Button) view.findViewById(R.id.button2);

        mTitleTextView.setText(mTitle);
        mMessageTextView.setText(mMessage);

        // Only the background changes with the style; text and visibility are set the same way for
        // every style.
        if (mStyle == 0)
        {
            button1.setBackground(getResources().getDrawable(R.drawable.yes_green_button));
        }
        else if (mStyle == 1)
        {
            button1.setBackground(getResources().getDrawable(R.color.dark_gray_background));
            button2.setBackground(getResources().getDrawable(R.color.gray_background));
        }

        button1.setText(mButton1Text);
        button2.setText(mButton2Text);
        // A button with empty text is hidden, so a single-button popup passes "" for the other
        // button.
        button1.setVisibility(mButton1Text.isEmpty() ? View.GONE : View.VISIBLE);
        button2.setVisibility(mButton2Text.isEmpty() ? View.GONE : View.VISIBLE);

        // Initialize Button 1 Touch
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Drops a click that comes within a second of the last accepted one, such as the
                // second tap of a double tap.
                if (!isDebounced())
                {
                    return;
                }
                if (mMessagePopupAdapter != null)
                {
                    mMessagePopupAdapter.onMessageButton1();
                }
            }
        });

        // Initialize Button 2 Touch
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isDebounced())
                {
                    return;
                }

                if (mMessagePopupAdapter != null)
                {
                    mMessagePopupAdapter.onMessageButton2();
                }
            }
        });
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateActionBarStates();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recreated because onStop set both to null.
        mDebounceLock = new Handler(Looper.getMainLooper());
        mUpdateStatusHandler = new Handler(Looper.getMainLooper());
        // Shows again the last text, whose pending update onStop dropped.
        updateMessageStatus(mTitle, mMessage);
    }

    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates("", false, false);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pending text updates are dropped here; onResume shows the stored text again.
        mUpdateStatusHandler.removeCallbacksAndMessages(null); // remove pending text updates
        mDebounceLock.removeCallbacksAndMessages(null); // remove all handlers
        mDebounceLock = null;
        mUpdateStatusHandler = null;
    }

    public void updateMessageStatus(final String title, final String message)
    {
        // Both strings must be non-null and non-empty. Otherwise nothing is stored or posted.
        if (title != null && !title.isEmpty() && message != null && !message.isEmpty())
        {
            // Stored before the post, so onResume can show this text again even if onStop drops
            // the posted update.
            mTitle = title;
            mMessage = message;
            mUpdateStatusRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mTitleTextView.setText(title);
                    mMessageTextView.setText(message);
                }
            };

            // Posting lets callers on other threads change the text; the views are only touched on
            // the main thread.
            mUpdateStatusHandler.post(mUpdateStatusRunnable);
        }
    }

    /***********************************************************************************************
     * Debounce
     **********************************************************************************************/

    private boolean isDebounced()
    {
        synchronized (mDebounceLock)
        {
            // elapsedRealtime counts up steadily and is not moved by changes to the wall clock.
            long currentClickTime = SystemClock.elapsedRealtime();
            long elapsedTime = currentClickTime - mLastClickTime;
            // For example, with the last accepted click at 5000, a click at 5600 gives 600 and is
            // dropped. mLastClickTime stays 5000, so a click at 6100 gives 1100 and is accepted.
            if (elapsedTime < CLICK_DEBOUNCE_TIME)
            {
                // Too soon after the last click
                return false;
            }
            // Only accepted clicks move the time, so dropped clicks don't make the wait longer.
            mLastClickTime = SystemClock.elapsedRealtime();
        }
        return true;
    }
}
