package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsTheFavoritesListWithTheDrawer()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.mNavigationDrawerFragment);
        Fragment top = activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof FavoritesFragment);
        assertEquals(12, ((android.widget.ListView) activity.mNavigationDrawerFragment.getView()).getAdapter().getCount());
    }
}
