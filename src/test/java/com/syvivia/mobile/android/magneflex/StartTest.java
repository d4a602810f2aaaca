package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }
}
