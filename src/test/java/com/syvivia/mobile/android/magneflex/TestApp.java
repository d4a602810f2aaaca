package com.syvivia.mobile.android.magneflex;

import android.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does and reads what it shows, for the tests.
 */
public class TestApp
{
    /** Creates, starts and resumes MainActivity, and runs what it posted. */
    public static MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs everything posted to the main thread, delayed posts included. */
    public static void idle()
    {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** The fragment on top of the screen's container. */
    public static Fragment top(MainActivity activity)
    {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
