/*
 * A fragment showing a status message with an optional cancel button, shown while a device is
 * being opened. On attach it saves the host activity's action bar state, on start it replaces that
 * state with its own title, and on detach it restores the saved state. Status text is posted to a
 * main-looper Handler, which is recreated in onResume and cleared in onStop, and onResume re-posts
 * the last text. Cancel clicks are debounced by one second before being forwarded to the adapter.
 * initialize() must run before the view is created, and the host must be a MainActivity.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class StatusMessagePopupFragment extends Fragment {
    private SessionManager mSessionManager;
    /**
     * Stays null until saveActionBarStates finds an activity. restoreActionBarStates then passes
     * that value back as it is.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Open Device";
    private TextView mDeviceStatusTextView;
    private Button mCancelButton;
    private Handler mUpdateStatusHandler = null;
    private Runnable mUpdateStatusRunnable = null;
    private String mData = "";
    private String mCancelButtonText = "";
    private StatusMessagePopupAdapter mStatusMessagePopupAdapter;
    private ProgressDialog mProgressDialog;

    // Click debounce lock
    private Handler mDebounceLock = null;

    // Click debounce lock time
    private static long CLICK_DEBOUNCE_TIME = 1000;
    /**
     * Starts at 0, so the first click passes as long as the device has been up for more than a
     * second.
     */
    private long mLastClickTime = 0;

    public StatusMessagePopupFragment() {
    }

    /**
     * Call this before the view is created: onViewCreated calls isEmpty() on cancelButtonText, so
     * that text must not be null.
     */
    public void initialize(SessionManager sessionManager, String data, String cancelButtonText, StatusMessagePopupAdapter callbackAdapter) {
        mSessionManager = sessionManager;
        mData = data;
        mCancelButtonText = cancelButtonText;
        mStatusMessagePopupAdapter = callbackAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        saveActionBarStates();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_open_device_popup, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both handlers use the main looper, so posted status updates reach the TextView on the UI
        // thread whichever thread calls updateProcessingStatus.
        mDebounceLock = new Handler(Looper.getMainLooper());

        mUpdateStatusHandler = new Handler(Looper.getMainLooper());
        mDeviceStatusTextView = (TextView) view.findViewById(R.id.textViewDeviceStatus);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
        mCancelButton.setText(mCancelButtonText);
        // An empty button text hides the button entirely, leaving no way to cancel from the popup.
        mCancelButton.setVisibility(mCancelButtonText.isEmpty() ? View.GONE : View.VISIBLE);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks within one second of the last accepted click are dropped without reaching
                // the adapter.
                if(!isDebounced()) {
                    return;
                }

                if(mStatusMessagePopupAdapter != null) {
                    mStatusMessagePopupAdapter.onStatusMessageCancelButton();
                }
            }
        });

        mProgressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Panel);

        WindowManager.LayoutParams wmlp =
                mProgressDialog.getWindow().getAttributes();

        // Shifts the dialog down by a quarter of the screen height, e.g. 480 px on a 1920 px tall
        // display.
        wmlp.y = getResources().getDisplayMetrics().heightPixels / 4;

        mProgressDialog.getWindow().setAttributes(wmlp);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, so the popup's title is re-applied after the
        // activity returns to the foreground.
        updateActionBarStates();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handlers are rebuilt here because onStop sets them to null.
        mDebounceLock = new Handler(Looper.getMainLooper());

        mUpdateStatusHandler = new Handler(Looper.getMainLooper());

        // Shows the last stored text again, including any update that arrived while stopped.
        updateProcessingStatus(mData);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mUpdateStatusHandler != null) {
            // Drops every pending status update; onResume posts the last text again.
            mUpdateStatusHandler.removeCallbacksAndMessages(null);

            // Clears the lock handler together with the status handler. Both are null until
            // onResume or onViewCreated creates them again.
            mDebounceLock.removeCallbacksAndMessages(null);
            mDebounceLock = null;

            mUpdateStatusHandler = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hands the action bar back to the state captured in onAttach.
        restoreActionBarStates();
    }

    public void updateActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Puts the popup's title on the action bar, with both flags false.
            mainActivity.updateActionBarStates(new ActionBarStates(mTitle, false, false));
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Null or empty text is ignored and the previous message stays. Valid text is stored even
     * while the handler is null, so onResume shows it later.
     */
    public void updateProcessingStatus(String data) {
        if(data != null && !data.isEmpty()) {
            mData = data;

            mUpdateStatusRunnable = new Runnable() {
                @Override
                public void run() {
                    // mData is read when the Runnable runs, not when it is posted, so a burst of
                    // updates all display the newest text.
                    mDeviceStatusTextView.setText(mData);
                }
            };

            if(mUpdateStatusHandler != null) {
                mUpdateStatusHandler.post(mUpdateStatusRunnable);
            }
        }
    }

    /**
     * Returns true when a click is accepted. With the last accepted click at 5000 ms, a click at
     * 5600 gives 600 < 1000 and is rejected. A click at 6100 is accepted and becomes the new
     * reference, while rejected clicks leave the reference time unchanged.
     */
    private boolean isDebounced() {
        synchronized (mDebounceLock) {
            long currentTime = SystemClock.elapsedRealtime();

            if (currentTime - mLastClickTime < CLICK_DEBOUNCE_TIME) {
                return false;
            }
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        return true;
    }
}
