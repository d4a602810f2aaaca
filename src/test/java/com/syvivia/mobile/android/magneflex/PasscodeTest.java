/*
 * Sets, asks for, removes and checks passcodes through the Passcode Admin screen and its keypad,
 * each time on the fragment that TestApp.top reports as current. Navigation goes through
 * NavigationDrawerFragment.selectItem. Digits are typed by finding the keypad buttons by resource
 * name, and each click is followed by idling. A passcode is set by typing it twice, once to enter
 * and once to confirm. Because TestApp.start is called again inside a test, each later start sees
 * the passcode and protection choices saved by the earlier one.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app passcode (asked at each start and return), the function passcode and the functions it
 * guards, through the Passcode Admin screen and the keypad, with the device keystore's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest
{
    /**
     * The drawer positions of the Favorites and Passcode Admin rows.
     */
    private static final int FAVORITES = 4, PASSCODE_ADMIN = 7;

    @Test
    public void aPasscodeSetIsAskedAtTheNextStartAndOnReturnAndTheRightCodeUnlocks()
    {
        MainActivity activity = TestApp.start();
        select(activity, PASSCODE_ADMIN);
        assertEquals("Passcode is Off", text(activity, R.id.textViewPasscodeStatus));
        // Remove is not clickable while no passcode is set.
        assertFalse(view(activity, R.id.textViewRemovePasscode).isClickable());

        tap(activity, R.id.textViewSetPasscode);
        // Four digits complete an entry, and the screen then asks for it again.
        keys(activity, "1234");
        assertEquals("Re-enter Your New Passcode", text(activity, R.id.textViewHint));
        keys(activity, "1235");  // a mismatch starts again
        assertEquals("Passcode did not match.", text(activity, R.id.textViewHint));
        keys(activity, "12341234");
        assertEquals("Passcode is On", text(activity, R.id.textViewPasscodeStatus));
        // Remove becomes clickable only once a passcode is on.
        assertTrue(view(activity, R.id.textViewRemovePasscode).isClickable());

        // The activity is built directly instead of through TestApp.start, so the test keeps its
        // controller for the pause and resume below.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        activity = next.get();
        TestApp.idle();
        assertEquals("MagneFLEX Locked", text(activity, R.id.textViewTitle));
        // The lock screen shows no cancel text, so it cannot be dismissed.
        assertEquals("", text(activity, R.id.textViewCancelDelete));  // not cancellable
        // The request made while locked is shown once the right code is entered.
        select(activity, PASSCODE_ADMIN);  // queued until unlocked
        assertTrue(TestApp.top(activity) instanceof PasscodeFragment);
        keys(activity, "1234");
        assertTrue(TestApp.top(activity) instanceof SecurityFragment);

        // Coming back from pause asks for the passcode again.
        next.pause().resume();
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof PasscodeFragment);
        keys(activity, "1234");
        assertTrue(TestApp.top(activity) instanceof SecurityFragment);
    }

    @Test
    public void aWrongCodeIsRefused()
    {
        // The passcode is set during one start; the second start opens locked.
        setPasscode(TestApp.start(), R.id.textViewSetPasscode, "2580");
        MainActivity activity = TestApp.start();

        keys(activity, "9");
        tap(activity, R.id.textViewCancelDelete);  // deletes the digit
        // Delete removed the 9, so the first digit box is empty again.
        assertFalse(((CheckBox) view(activity, R.id.checkboxPIN1)).isChecked());
        keys(activity, "258");
        // 2581 is wrong at its fourth digit: the keypad shakes, clears its boxes and vibrates for
        // 500 ms.
        view(activity, R.id.buttonNum1).performClick();
        assertTrue(view(activity, R.id.containerPIN).getAnimation() != null);  // shaken
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof PasscodeFragment);
        assertFalse(((CheckBox) view(activity, R.id.checkboxPIN1)).isChecked());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void removingAsksForTheCodeAndTheNextStartIsOpen()
    {
        MainActivity activity = TestApp.start();
        setPasscode(activity, R.id.textViewSetPasscode, "1470");

        tap(activity, R.id.textViewRemovePasscode);
        // Removing starts by asking for the current passcode.
        assertEquals("Enter Old Passcode", text(activity, R.id.textViewHint));
        keys(activity, "1470");
        assertEquals("Passcode is Off", text(activity, R.id.textViewPasscodeStatus));
        assertFalse(view(activity, R.id.textViewRemovePasscode).isClickable());

        // With the passcode removed, the next start opens straight to FavoritesFragment.
        assertTrue(TestApp.top(TestApp.start()) instanceof FavoritesFragment);
    }

    @Test
    public void aProtectedFunctionAsksForTheFunctionPasscodeAndCancelGoesBack()
    {
        // The flags follow the order of the function list, so the fifth flag guards Favorites.
        // commit() writes them before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("PasscodeLock", Context.MODE_PRIVATE)
            .edit().putString("FunctionProtected", "0,0,0,0,1").commit();  // Favorites
        MainActivity activity = TestApp.start();
        setPasscode(activity, R.id.textViewSetFunctionPasscode, "3690");

        select(activity, FAVORITES);
        assertEquals("This Function Requires PIN", text(activity, R.id.textViewHint));
        // Cancel goes back to the Security screen that was showing before Favorites was chosen.
        tap(activity, R.id.textViewCancelDelete);
        assertTrue(TestApp.top(activity) instanceof SecurityFragment);

        select(activity, FAVORITES);
        select(activity, FAVORITES);  // asked again while its passcode shows
        keys(activity, "3690");
        assertTrue(TestApp.top(activity) instanceof FavoritesFragment);
    }

    @Test
    public void protectedFunctionChoicesAreSaved()
    {
        MainActivity activity = TestApp.start();
        setPasscode(activity, R.id.textViewSetFunctionPasscode, "1111");
        // The functions row becomes clickable only once a function passcode exists.
        assertTrue(view(activity, R.id.textViewSetFunction).isClickable());

        tap(activity, R.id.textViewSetFunction);
        // Choosing which functions to guard first asks for the function passcode.
        keys(activity, "1111");
        assertTrue(TestApp.top(activity) instanceof SelectionsFragment);
        ListView list = (ListView) view(activity, R.id.listViewSelections);
        // Five functions, one for each flag in the saved list.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Passcode Admin", ((TextView) row.findViewById(R.id.textViewSelectionName)).getText().toString());
        // Tapping the second row's name flags Passcode Admin, and the choice is saved at once.
        row.findViewById(R.id.textViewSelectionName).performClick();

        assertEquals("0,1,0,0,0", activity.getSharedPreferences("PasscodeLock", Context.MODE_PRIVATE).getString("FunctionProtected", ""));
    }

    /** Sets the app or function passcode on the Passcode Admin screen. */
    private static void setPasscode(MainActivity activity, int row, String code)
    {
        select(activity, PASSCODE_ADMIN);
        tap(activity, row);
        // The code is typed twice, first to enter it and then to confirm it.
        keys(activity, code + code);
    }

    private static void select(MainActivity activity, int position)
    {
        // This calls the drawer's selection directly, with no list click, so it also works while a
        // passcode screen is on top.
        activity.mNavigationDrawerFragment.selectItem(position);
        TestApp.idle();
    }

    private static void keys(MainActivity activity, String digits)
    {
        for (char digit : digits.toCharArray())
        {
            // Each button is found by the name "buttonNum" plus the digit, so a character other
            // than a digit finds no view.
            view(activity, activity.getResources().getIdentifier("buttonNum" + digit, "id", activity.getPackageName())).performClick();
            TestApp.idle();
        }
    }

    private static void tap(MainActivity activity, int id)
    {
        view(activity, id).performClick();
        TestApp.idle();
    }

    private static View view(MainActivity activity, int id)
    {
        // Every lookup goes through whatever fragment is on top, so the helpers always act on the
        // current screen.
        return TestApp.top(activity).getView().findViewById(id);
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) view(activity, id)).getText().toString();
    }
}
