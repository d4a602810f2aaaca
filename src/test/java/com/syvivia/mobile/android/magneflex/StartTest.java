/*
 * Checks how MainActivity starts under Robolectric: it shows the favorites screen with a 12-row
 * drawer and no focused view, and its requested orientation follows a shadow accelerometer. The
 * orientation test builds the activity itself rather than through TestApp.start, so that it can
 * later pause, stop and destroy it and then check that readings no longer change the orientation.
 * tilt turns an angle into a gravity reading and hands it to every registered listener.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsTheFavoritesListWithTheDrawer()
    {
        MainActivity activity = TestApp.start();

        assertNotNull(activity.mNavigationDrawerFragment);
        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
        assertEquals(12, ((ListView) activity.mNavigationDrawerFragment.getView()).getAdapter().getCount());
        assertNull(activity.getCurrentFocus());
        // hideKeyboard runs with no view focused and must not throw.
        activity.hideKeyboard();
    }

    @Test
    public void theScreenTurnsWithTheDeviceBackUprightAndNoMoreOnceDestroyed()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The keystore provider is installed before the activity is built, just as TestApp.start
        // does.
        AndroidKeyStoreProvider.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestApp.idle();

        // A 90° turn gives gravity (-9.8, 0, 0), which gives reverse landscape; 20° gives about
        // (-3.35, 9.21, 0), mostly along y, which gives portrait.
        tilt(sensors, accelerometer, 90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        tilt(sensors, accelerometer, 20);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // After destroy, a 90° reading leaves portrait in place, so the activity no longer reacts
        // to the sensor.
        controller.pause().stop().destroy();
        tilt(sensors, accelerometer, 90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** Gravity as the accelerometer reads it with the device turned clockwise by the given degrees. */
    private static void tilt(SensorManager sensors, Sensor accelerometer, int degrees)
    {
        double angle = Math.toRadians(degrees);
        // x = -9.8·sin θ and y = 9.8·cos θ, so 0° reads (0, 9.8, 0), with gravity straight down
        // the screen's long axis.
        float[] gravity = { (float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0 };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
    }
}
