/*
 * Base fragment that records the host activity's action bar state on attach and puts it back on
 * detach, and gives subclasses a one-second click debounce. The host must be MainActivity, since
 * getActivity is cast to it. The debounce handler exists only between onResume and onStop, and
 * isDebounced locks on it.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class BaseFragment extends Fragment
{
    protected ActionBarStates mSavedActionBarStates = null;
    protected String mTitle = "";
    protected String mMessage = "";

    protected Handler mDebounceLock = null;
    /**
     * Elapsed-realtime milliseconds of the last accepted click.
     */
    protected long mLastClickTime = 0;
    protected static long CLICK_DEBOUNCE_TIME = 1000;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Saved on attach so that restoring it in onDetach undoes whatever this fragment changes.
        saveActionBarStates();
    }

    private void saveActionBarStates()
    {
        // The cast throws ClassCastException if the host is not a MainActivity.
        MainActivity activity = (MainActivity)getActivity();

        if (activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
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

        // Recreated on every resume because onStop discards it.
        mDebounceLock = new Handler(Looper.getMainLooper());
    }

    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();

    }

    @Override
    public void onStop()
    {
        if (mDebounceLock != null)
        {
            mDebounceLock.removeCallbacksAndMessages(null);
            mDebounceLock = null;
        }

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        // Restored before super.onDetach, while getActivity still returns the host.
        restoreActionBarStates();

        super.onDetach();
    }

    private void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();

        if (activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Returns true and records the time when a click is accepted. With a last click at 5000 ms, a
     * call at 5600 gives false and a call at 6200 gives true. Call it only while the fragment is
     * resumed.
     */
    protected boolean isDebounced()
    {
        synchronized (mDebounceLock)
        {
            if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DEBOUNCE_TIME)
            {
                return false;
            }
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        return true;
    }
}
