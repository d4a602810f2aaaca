/*
 * Shows a message with an optional icon and button and reports releases to a MessageAdapter.
 * initialize must run before the view is created, because onViewCreated reads the stored fields.
 * On attach it saves MainActivity's action bar state; on start it sets an empty title and turns
 * off back and drawer, which hides the bar; on detach it puts the saved state back.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MessageFragment extends Fragment
{
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * 0 means no icon, and the image view keeps its layout background.
     */
    protected int mIcon = 0;
    protected String mTitle = "";
    protected String mMessage = "";
    /**
     * An empty string hides the button.
     */
    protected String mButtonText = "";

    protected MessageAdapter mMessageAdapter = null;

    public void initialize(int icon, String title, String message, String buttonText, MessageAdapter messageAdapter)
    {
        mIcon = icon;
        mTitle = title;
        mMessage = message;
        mButtonText = buttonText;
        mMessageAdapter = messageAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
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

        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        Button button = (Button) view.findViewById(R.id.button);

        if (mIcon != 0)
        {
            iconImageView.setBackgroundResource(mIcon);
        }
        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);
        button.setText(mButtonText);
        button.setVisibility(mButtonText.isEmpty() ? View.GONE : View.VISIBLE);

        // Initialize Button Touch
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessageAdapter != null) {
                            mMessageAdapter.onButton();
                        }
                        break;
                }

                return true;
            }
        });

        // Initialize View Touch
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessageAdapter != null) {
                            mMessageAdapter.onViewTouched();
                        }
                        break;
                }

                return true;
            }
        });
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The state is saved on attach, before onStart blanks it, so the snapshot holds the
        // previous screen's title and flags.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // The restore runs before super.onDetach, while getActivity still returns the activity.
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
    }

    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            // With back off, onBackPressed ignores back while this message shows. It is closed
            // through the adapter callbacks.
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
}
