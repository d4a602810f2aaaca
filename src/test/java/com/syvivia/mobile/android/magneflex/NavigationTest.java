/*
 * Starts MainActivity through TestApp and checks what it shows: the drawer, the screen each drawer
 * row opens with its action-bar title, the launch option, the start screens chosen by saved
 * settings, online support, permission requests and taps on selection rows. The helpers cover the
 * common steps. save() writes settings before a start, settle() lets the drawer's slide finish,
 * and tap() clicks a drawer row by position. Tests check the fragment that TestApp.top reports as
 * current. Settings saved in one start are read by the next TestApp.start within the same test.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The navigation drawer, the quick launch options, launch settings and online support, from
 * MainActivity's start.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    /** Saves settings as the app does, before a start: a launch option, a default favorite, a default reader. */
    private static void save(int launchOption, boolean favorite, boolean reader)
    {
        // Built on the application context and saved before TestApp.start, so the activity reads
        // these settings when it starts.
        SettingsManager settingsManager = new SettingsManager(RuntimeEnvironment.getApplication());
        ApplicationSettings settings = settingsManager.getApplicationSettings();
        settings.mLaunchOption = launchOption;
        if (favorite)
        {
            // This is the favorite that theDefaultFavoriteOpensInTheBrowser expects the browser to
            // open.
            settings.mFavoriteSettings.add(new FavoriteSetting("Shop", "#FFF", true, false, "http://localhost/"));
        }
        if (reader)
        {
            // An enabled USB reader marked as default; without one, a start shows the "No Default
            // Device" popup.
            DeviceSetting device = new DeviceSetting();
            device.setType(ApplicationSettings.READER_TYPE_USB);
            device.setEnabled(true);
            device.setIsDefault(true);
            settings.getDeviceSettings().add(device);
        }
        // The changes made above reach the next start only after this save.
        settingsManager.SaveSettings();
    }

    /** The drawer slides only as the window is drawn: lets the slide's time pass and draws once. */
    private static void settle(MainActivity activity)
    {
        // One second of looper time covers the drawer's slide animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out:
        // Bitmap.createBitmap throws on a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        TestApp.idle();
    }

    private static void tap(MainActivity activity, int position)
    {
        ((ListView) activity.mNavigationDrawerFragment.getView()).performItemClick(null, position, position);
        TestApp.idle();
    }

    @Test
    public void homeOpensTheDrawerAndEachItemReachesItsScreen()
    {
        MainActivity activity = TestApp.start();
        NavigationDrawerFragment drawer = activity.mNavigationDrawerFragment;
        // Sending android.R.id.home as an options-panel item acts like a tap on the action bar's
        // home icon.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        settle(activity);
        assertTrue(drawer.isDrawerOpen());

        // Positions and screens pair up by index; 2 and 4 both open FavoritesFragment. Rows 0, 1,
        // 5 and 10 are left out because the last assertion shows they are disabled.
        int[] positions = { 3, 2, 6, 4, 7, 8, 9, 11 };
        Class<?>[] screens = { LaunchSettingsFragment.class, FavoritesFragment.class, SetReadersFragment.class,
                FavoritesFragment.class, SecurityFragment.class, TestReaderFragment.class, SetPrinterFragment.class,
                OnlineSupportFragment.class };
        for (int i = 0; i < positions.length; i++)
        {
            tap(activity, positions[i]);
            assertEquals(screens[i], TestApp.top(activity).getClass());
        }
        // Passcode Admin, Test Reader, then Set Readers: each new screen keeps its own title.
        tap(activity, 7);
        tap(activity, 8);
        tap(activity, 6);
        // The title is Set Readers', the last screen tapped, not that of Passcode Admin or Test
        // Reader.
        assertEquals("Device Configuration", activity.getSupportActionBar().getTitle());
        tap(activity, 11);
        assertEquals("Online Support", activity.getSupportActionBar().getTitle());
        settle(activity);
        // Picking an item closes the drawer.
        assertFalse(drawer.isDrawerOpen());
        ListView list = (ListView) drawer.getView();
        assertFalse(list.getAdapter().isEnabled(0) || list.getAdapter().isEnabled(1) || list.getAdapter().isEnabled(5) || list.getAdapter().isEnabled(10));
    }

    @Test
    public void aCheckedLaunchOptionIsSavedAndFollowedAtTheNextStart()
    {
        MainActivity activity = TestApp.start();
        // Row 3 opens Launch Settings.
        tap(activity, 3);
        ListView list = (ListView) TestApp.top(activity).getView().findViewById(R.id.launchSettingsListView);
        CheckBox favorites = (CheckBox) list.getChildAt(1).findViewById(R.id.launchDefaultCheckBox);
        // On fresh settings, the second launch row, Favorites, is the checked default.
        assertTrue(favorites.isChecked());

        list.getChildAt(3).findViewById(R.id.launchDefaultCheckBox).performClick();
        TestApp.idle();
        // Checking row 3 unchecks row 1, so only one launch option is checked at a time.
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.launchDefaultCheckBox)).isChecked());

        // The next start follows the option saved from row 3: no screen on top and the drawer
        // open.
        MainActivity next = TestApp.start();
        assertNull(TestApp.top(next));
        assertTrue(next.mNavigationDrawerFragment.isDrawerOpen());
    }

    @Test
    public void screensQueuedFromAnotherThreadEachShow() throws InterruptedException
    {
        MainActivity activity = TestApp.start();
        // The session manager is private, so reflection reads it.
        SessionManager session = ReflectionHelpers.getField(activity, "mSessionManager");
        Thread thread = new Thread(() ->
        {
            // Both screens are requested from a thread other than the main one.
            session.showSetPrinterFragment();
            session.showMessagePopupFragment(0, "Printer", "Not found", "Okay", "", session);
        });
        thread.start();
        // Joining first makes sure both requests are queued before the main looper runs them.
        thread.join();
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof MessagePopupFragment);
        // The printer screen still sits in the fragment manager under its tag, so the popup was
        // added on top of it instead of replacing it.
        assertTrue(activity.getFragmentManager().findFragmentByTag("SetPrinterFragment") instanceof SetPrinterFragment);
    }

    @Test
    public void onlineSupportLoadsItsAddress()
    {
        MainActivity activity = TestApp.start();
        tap(activity, 11);
        WebView webView = (WebView) TestApp.top(activity).getView().findViewById(R.id.onlineSupportWebView);
        // Robolectric's WebView shadow records the last URL loaded.
        assertEquals(activity.getString(R.string.online_support_url), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Online Support", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theDefaultFavoriteOpensInTheBrowser()
    {
        // Launch option 0 with a default favorite and a default reader opens that favorite in the
        // browser.
        save(0, true, true);
        assertTrue(TestApp.top(TestApp.start()) instanceof BrowserFragment);
    }

    @Test
    public void noDefaultFavoriteOpensTheDrawer()
    {
        // Launch option 0 with a reader but no default favorite opens the drawer and no screen.
        save(0, false, true);
        MainActivity activity = TestApp.start();
        assertNull(TestApp.top(activity));
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());
    }

    @Test
    public void noDefaultReaderShowsAPopupWhoseOkayOpensTheDrawer()
    {
        save(0, true, false);
        MainActivity activity = TestApp.start();
        View popup = TestApp.top(activity).getView();
        assertEquals("No Default Device", ((TextView) popup.findViewById(R.id.titleTextView)).getText().toString());
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // While the popup shows, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(Gravity.START));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the popup ignores taps in its first second
        // button1 is the popup's Okay; the popup closes and the drawer opens.
        popup.findViewById(R.id.button1).performClick();
        settle(activity);
        assertNull(TestApp.top(activity));
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());
    }

    @Test
    public void theContactsPermissionIsAskedOfTheActivityTheAppHandsIn()
    {
        MainActivity activity = TestApp.start();
        // The manager is built on this activity, so the request is recorded on this activity's
        // shadow.
        PermissionManager permissionManager = new PermissionManager(activity);
        permissionManager.checkPermissionContact();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial sent under request code 1 produces the "permission denied" toast.
        permissionManager.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSelectionRowReportsATapOnceAndNotAfterTheFingerSlidesOff()
    {
        MainActivity activity = TestApp.start();
        final ArrayList<Integer> chosen = new ArrayList<Integer>();
        SessionManager session = ReflectionHelpers.getField(activity, "mSessionManager");
        // One row with id 7 labelled "French"; the listener records each id it is given.
        session.showSelectionsPopupFragment("Language", "", new ArrayList<Pair<Integer, String>>(Collections.singletonList(new Pair<Integer, String>(7, "French"))), new SelectionListAdapter()
        {
            public void onSelection(int selectedID) { chosen.add(selectedID); }
            public void onCancelSelection() { }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = ((ListView) TestApp.top(activity).getView().findViewById(R.id.selectionListView)).getChildAt(0).findViewById(R.id.selectionButton);
        // Two ACTION_UP events inside the row, at (1, 1); the final assertion shows only one
        // selection reaches the listener.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This lift comes 100 pixels past the row's right edge, so it must not count as a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, row.getWidth() + 100, 1, 0));
        // Exactly one 7: the second lift and the lift outside the row were both ignored.
        assertEquals(Collections.singletonList(7), chosen);
    }
}
