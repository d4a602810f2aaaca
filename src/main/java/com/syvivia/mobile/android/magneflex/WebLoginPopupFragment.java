/*
 * Shows a login popup with a caller-supplied title and message, username and password fields, and
 * OK and Cancel buttons. It reports the outcome through the WebLoginPopupAdapter given to
 * initialize: OK passes the current field text to onLogin, and Cancel calls onCancelLogin. The
 * fragment neither validates the input nor removes itself; that is left to the adapter's side.
 * While attached it blanks the action bar, and when it detaches it restores the state saved at
 * attach time.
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
import android.widget.EditText;
import android.widget.TextView;

public class WebLoginPopupFragment extends Fragment
{
    /**
     * Action bar state captured in onAttach and handed back in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    protected String mTitle = "";
    protected String mMessage = "";

    protected EditText mUsernameEditText;
    protected EditText mPasswordEditText;

    protected WebLoginPopupAdapter mWebLoginPopupAdapter = null;

    /**
     * Call before the view is created. onViewCreated copies the title and message into the views
     * once, so later changes to these fields are not shown. A null adapter makes both buttons do
     * nothing.
     */
    public void initialize(String title, String message, WebLoginPopupAdapter webLoginPopupAdapter)
    {
        this.mTitle = title;
        this.mMessage = message;
        this.mWebLoginPopupAdapter = webLoginPopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_web_login_popup, container, false);

        return(fragmentView);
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

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        mUsernameEditText = (EditText) view.findViewById(R.id.userNameEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        Button okButton = (Button) view.findViewById(R.id.okButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);

        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);

        // Acts on finger lift only and returns true for every event, so the button's own click
        // handling never sees the touch. A null getText becomes an empty string, so onLogin gets
        // non-null values, passed on untrimmed.
        okButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(mWebLoginPopupAdapter != null)
                    {
                        String userName = mUsernameEditText.getText() != null ? mUsernameEditText.getText().toString() : "";
                        String password = mPasswordEditText.getText() != null ? mPasswordEditText.getText().toString() : "";

                        mWebLoginPopupAdapter.onLogin(userName, password);
                    }
                }
                return (true);
            }
        });

        // Same touch handling as OK: the cancel is reported on ACTION_UP, and every event is
        // consumed.
        cancelButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(mWebLoginPopupAdapter != null)
                    {
                        mWebLoginPopupAdapter.onCancelLogin();
                    }
                }
                return (true);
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

        // Blanks the title and clears both flags each time the fragment starts, overriding
        // whatever the previous screen had set.
        updateActionBarStates();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The cast assumes the host is MainActivity. A null activity skips the update, here and in the
     * save and restore methods.
     */
    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates("", false, false);

            activity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();

        if(activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }
}
