/*
 * Drives the favorites screen through MainActivity under Robolectric and checks both what the
 * views show and what is written back to the "Application" preferences. Tests that need saved
 * sites seed them with saveSites before calling TestApp.start, then act only through clicks,
 * synthetic touches and menu items. Each helper that acts ends with TestApp.idle, so posted work
 * and fragment changes have run before the next assertion. Views are always looked up through
 * TestApp.top, so a lookup refers to whichever fragment is on top at that moment.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * The favorites list, the site editor and the swipe rows, driven through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
    /**
     * Used as the address of every seeded site, typed into the editor, and used as the cookie
     * target in the cache test.
     */
    private static final String URL = "http://localhost/login";

    /** Saves sites as the app stores them; the first is the default. */
    private static void saveSites(String... titles)
    {
        // Entries are keyed from 1, so three titles give FavoriteCount 3 and keys Favorite1 to
        // Favorite3; only index 0 gets the default flag, and every site shares one colour and URL.
        SharedPreferences.Editor editor = prefs().edit().putInt("FavoriteCount", titles.length);
        for (int i = 0; i < titles.length; i++)
        {
            editor.putString("Favorite" + (i + 1), FavoriteSetting.ToString(new FavoriteSetting(titles[i], "#8064A2", i == 0, false, URL)));
        }
        // commit writes synchronously, so the sites are stored before the activity starts and
        // reads them.
        editor.commit();
    }

    private static SharedPreferences prefs()
    {
        // The same store that saveSites fills and the assertions read back after the screens have
        // saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE);
    }

    private static FavoriteSetting saved(int number)
    {
        // The number is 1-based to match the keys written by saveSites; an absent key passes null
        // to FromString.
        return FavoriteSetting.FromString(prefs().getString("Favorite" + number, null));
    }

    private static ListView list(MainActivity activity)
    {
        // Only meaningful while the favorites fragment is on top; on another screen the lookup
        // finds no list.
        return (ListView) TestApp.top(activity).getView().findViewById(R.id.favoriteSettingslistView);
    }

    private static void click(MainActivity activity, View view)
    {
        // The popups drop a click within a second of the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // performClick runs the listener and idling then runs any posted fragment transactions
        // before the caller asserts.
        view.performClick();
        TestApp.idle();
    }

    private static void touch(View target, int action, float x, float y)
    {
        // A single-pointer event with downTime 0 and metaState 0, sent to the target's dispatch so
        // interception and touch handling run as for a finger; recycle returns it to the pool
        // afterwards.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags on the list from (x, y) by dx and dy and lifts the finger. */
    private static void drag(ListView list, float x, float y, float dx, float dy)
    {
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Five moves at fifths of the distance, so for dx -200 the finger passes x-40, x-80 up to
        // x-200; the rows see gradual motion, and the last move matches the lift point.
        for (int i = 1; i <= 5; i++)
        {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
        TestApp.idle();
    }

    /** Taps the middle of a view of the list as a finger would. */
    private static void tap(ListView list, View view)
    {
        int[] listAt = new int[2];
        int[] viewAt = new int[2];
        list.getLocationInWindow(listAt);
        view.getLocationInWindow(viewAt);
        // Window positions are turned into list-local ones, then the half size is added: a view at
        // window x 100 inside a list at 40 with width 60 gives x 90. The events go to the list,
        // which routes them to the row.
        float x = viewAt[0] - listAt[0] + view.getWidth() / 2f;
        float y = viewAt[1] - listAt[1] + view.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        TestApp.idle();
    }

    /**
     * Also used for EditText fields, since EditText is a TextView.
     */
    private static String text(MainActivity activity, int id)
    {
        return ((TextView) TestApp.top(activity).getView().findViewById(id)).getText().toString();
    }

    private static void menu(MainActivity activity, int id)
    {
        // Calls the top fragment's handler directly with a menu item that carries only the id,
        // bypassing the activity's menu.
        TestApp.top(activity).onOptionsItemSelected(new RoboMenuItem(id));
        TestApp.idle();
    }

    @Test
    public void addedSiteIsListedAndSaved()
    {
        MainActivity activity = TestApp.start();
        menu(activity, R.id.action_add_link);

        View form = TestApp.top(activity).getView();
        assertEquals("Add New Site", text(activity, R.id.titleTextView));
        Spinner colors = (Spinner) form.findViewById(R.id.tileColorSpinner);
        assertEquals(5, colors.getCount());
        // Dropdown position 4 of the five colours is checked by its background colour.
        assertEquals(Color.parseColor("#BB1717"), ((ColorDrawable) colors.getAdapter().getDropDownView(4, null, colors).getBackground()).getColor());
        ((EditText) form.findViewById(R.id.siteEditText)).setText("Shop");
        ((EditText) form.findViewById(R.id.urlEditText)).setText(URL);
        colors.setSelection(2);
        TestApp.idle();
        // Selecting position 2 must give the colour that later shows on the list tile and is saved
        // as TileColor.
        assertEquals(Color.parseColor("#E46C0A"), ((ColorDrawable) colors.getSelectedView().getBackground()).getColor());
        click(activity, form.findViewById(R.id.saveButton));

        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
        Button title = (Button) list(activity).getChildAt(0).findViewById(R.id.titleButton);
        assertEquals("Shop", title.getText().toString());
        assertEquals(Color.parseColor("#E46C0A"), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(1, prefs().getInt("FavoriteCount", 0));
        assertEquals(URL, saved(1).SiteURL);
        assertEquals("#E46C0A", saved(1).TileColor);
        // The first and only site becomes the default even though the default switch was never
        // touched.
        assertTrue(saved(1).IsDefault);
    }

    @Test
    public void missingNameWarnsAndOkayClosesTheWarning()
    {
        MainActivity activity = TestApp.start();
        menu(activity, R.id.action_add_link);
        ((EditText) TestApp.top(activity).getView().findViewById(R.id.urlEditText)).setText(URL);
        click(activity, TestApp.top(activity).getView().findViewById(R.id.saveButton));

        // Saving with no site name raises a popup instead of saving; back navigation stays off
        // until it is closed.
        assertTrue(TestApp.top(activity) instanceof MessagePopupFragment);
        assertEquals("Field Required", text(activity, R.id.titleTextView));
        assertFalse(activity.getActionBarStates().mAllowBack);
        Button okay = (Button) TestApp.top(activity).getView().findViewById(R.id.button2);
        assertEquals("Okay", okay.getText().toString());
        click(activity, okay);

        assertTrue(TestApp.top(activity) instanceof SiteSettingFragment);
        assertTrue(activity.getActionBarStates().mAllowBack);
        // The warning path writes nothing, so the count is still absent and reads as 0.
        assertEquals(0, prefs().getInt("FavoriteCount", 0));
    }

    @Test
    public void starMakesTheOnlyDefault()
    {
        saveSites("Shop", "Bank");
        MainActivity activity = TestApp.start();

        // Starring the second row moves the default flag, so exactly one site holds it.
        click(activity, list(activity).getChildAt(1).findViewById(R.id.favoriteImageView));

        assertFalse(saved(1).IsDefault);
        assertTrue(saved(2).IsDefault);
    }

    @Test
    public void deleteFromTheSwipePanelPassesTheDefaultOn()
    {
        saveSites("Shop", "Bank", "Mail");
        MainActivity activity = TestApp.start();
        ListView list = list(activity);
        View row = list.getChildAt(0);
        View panel = row.findViewById(R.id.rightPanel);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // Starts 20 pixels from the right edge and drags left by half the width, which opens the
        // right-hand panel.
        drag(list, list.getWidth() - 20, row.getHeight() / 2f, -list.getWidth() / 2f, 0);

        assertEquals(View.VISIBLE, panel.getVisibility());
        // Child 2 of the row is the sliding content; it must sit shifted left by exactly the
        // panel's width.
        assertEquals(-panel.getWidth(), ((ViewGroup) row).getChildAt(2).getTranslationX(), 0);
        tap(list, row.findViewById(R.id.deleteTextView));

        // Deleting the default first site renumbers the rest, so Bank becomes Favorite1 and takes
        // over the default.
        assertEquals(2, list.getCount());
        assertEquals(2, prefs().getInt("FavoriteCount", 0));
        assertEquals("Bank", saved(1).Title);
        assertTrue(saved(1).IsDefault);
    }

    @Test
    public void deleteFromTheEditScreenPassesTheDefaultOn()
    {
        saveSites("Shop", "Bank");
        MainActivity activity = TestApp.start();
        ListView list = list(activity);
        View row = list.getChildAt(0);

        // Dragging right from the left edge uncovers the edit action instead of the delete panel.
        drag(list, 20, row.getHeight() / 2f, list.getWidth() / 2f, 0);
        tap(list, row.findViewById(R.id.editTextView));
        assertTrue(TestApp.top(activity) instanceof SiteSettingFragment);
        assertEquals("Shop", text(activity, R.id.siteEditText));
        click(activity, TestApp.top(activity).getView().findViewById(R.id.deleteButton));
        // button1 of the confirmation popup carries out the delete.
        click(activity, TestApp.top(activity).getView().findViewById(R.id.button1));

        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
        assertEquals(1, list(activity).getCount());
        assertEquals(1, prefs().getInt("FavoriteCount", 0));
        assertEquals("Bank", saved(1).Title);
        assertTrue(saved(1).IsDefault);
    }

    @Test
    public void aDefaultSwitchLeftUnsavedKeepsTheDefault()
    {
        saveSites("Shop", "Bank");
        MainActivity activity = TestApp.start();
        ListView list = list(activity);
        View row = list.getChildAt(1);
        // Row 1 is not at the top of the list, so its top offset is added to hit its middle.
        drag(list, 20, row.getTop() + row.getHeight() / 2f, list.getWidth() / 2f, 0);
        tap(list, row.findViewById(R.id.editTextView));
        View form = TestApp.top(activity).getView();
        ((Switch) form.findViewById(R.id.defaultWebsiteSwitch)).setChecked(true);
        ((Switch) form.findViewById(R.id.fullSceeenSwitch)).setChecked(true);
        click(activity, form.findViewById(R.id.saveButton));
        // button2 closes the popup raised by the save, then back leaves the editor; the check
        // below expects the first site still to show as default.
        click(activity, TestApp.top(activity).getView().findViewById(R.id.button2));
        activity.onBackPressed();
        TestApp.idle();

        // Looked up again after going back rather than reusing the earlier reference.
        list = list(activity);
        row = list.getChildAt(0);
        drag(list, 20, row.getHeight() / 2f, list.getWidth() / 2f, 0);
        tap(list, row.findViewById(R.id.editTextView));
        assertTrue(((Switch) TestApp.top(activity).getView().findViewById(R.id.defaultWebsiteSwitch)).isChecked());
    }

    @Test
    public void aRecycledRowDropsThePreviousRowsPreview()
    {
        saveSites("Shop", "Bank");
        MainActivity activity = TestApp.start();
        ListAdapter sites = list(activity).getAdapter();
        ((FavoriteSetting) sites.getItem(0)).SitePreview = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        View row = sites.getView(0, null, list(activity));
        Drawable preview = ((ImageView) row.findViewById(R.id.siteImageView)).getDrawable();

        // Reusing that row for site 1, which has no preview, must replace the drawable rather than
        // keep site 0's.
        sites.getView(1, row, list(activity));
        assertNotSame(preview, ((ImageView) row.findViewById(R.id.siteImageView)).getDrawable());
    }

    @Test
    public void clearCacheAsksThenClearsCookies()
    {
        MainActivity activity = TestApp.start();
        // A cookie is set first so its removal shows that the confirmed action cleared cookies.
        CookieManager.getInstance().setCookie(URL, "session=1");

        menu(activity, R.id.action_clear_cache);
        assertEquals("Clear Browser Cache", text(activity, R.id.titleTextView));
        click(activity, TestApp.top(activity).getView().findViewById(R.id.button1));

        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
        assertEquals("Browser Cache has been cleared.", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void tappingASiteOpensItInTheBrowser()
    {
        // A default, enabled USB reader is stored in the "Reader" preferences before start; with
        // it, tapping a site title must open the browser screen.
        DeviceSetting reader = new DeviceSetting();
        reader.setType(ApplicationSettings.READER_TYPE_USB);
        reader.setEnabled(true);
        reader.setIsDefault(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", Context.MODE_PRIVATE).edit()
                .putStringSet("Readers", Collections.singleton(DeviceSetting.ToString(reader))).commit();
        saveSites("Shop");
        MainActivity activity = TestApp.start();

        click(activity, list(activity).getChildAt(0).findViewById(R.id.titleButton));

        assertTrue(TestApp.top(activity) instanceof BrowserFragment);
    }

    @Test
    public void swipeRowPassesTapsToTheListAndLetsItScroll()
    {
        // Fifteen sites, more than the screen shows, so the list has room to scroll.
        saveSites("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");
        MainActivity activity = TestApp.start();
        ListView list = list(activity);
        final int[] clicked = {-1};
        // The one-element array lets the lambda record the clicked position.
        list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
        View row = list.getChildAt(1);

        // A tap on a row's text must reach the list's item listener with the row's position.
        tap(list, row.findViewById(R.id.defaultTextView));
        assertEquals(1, clicked[0]);

        drag(list, list.getWidth() / 2f, list.getHeight() - 20, 0, -list.getHeight() / 2f);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // An upward drag of half the list height scrolls the list, while the row's sliding content
        // stays at 0 because a vertical drag opens no panel.
        assertEquals(0, ((ViewGroup) row).getChildAt(2).getTranslationX(), 0);
    }
}
