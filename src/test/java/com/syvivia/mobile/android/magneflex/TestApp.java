package com.syvivia.mobile.android.magneflex;

import android.app.Fragment;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does and reads what it shows, for the tests.
 */
public class TestApp
{
    /** Creates, starts and resumes MainActivity, and runs what it posted; the device keystore's
     *  stand-in is installed first, as the device has one. */
    public static MainActivity start()
    {
        AndroidKeyStoreProvider.install();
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
