/*
 * Hosts the navigation drawer and swaps content screens through a SessionManager, putting some
 * screens behind passcode checks. onCreate asks for Bluetooth and location permissions on API 23
 * and up, creates the SessionManager, starts an orientation listener, wires the drawer fragment
 * and shows the quick launch screen. onResume runs the app-level check on every resume. Drawer
 * picks go to start*Fragment methods; when checkFunctionSecurity reports a lock, the type waits in
 * mPendingFunctionType until onFunctionSecuritySuccess or onFunctionSecurityCancelled pops the top
 * back-stack entry and then opens or drops the pending screen. Message fragments save, blank and
 * restore the title, back and drawer flags through getActionBarStates and updateActionBarStates.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, AppSecurityAdapter, FunctionSecurityAdapter, MessageAdapter
{
    private static String TAG = "MagneFlex MainAcitivity";

    /**
     * Request code for the one permission request made in onCreate.
     */
    private static final int PERMISSIONS_REQUEST=2001;
    private SessionManager mSessionManager;
    public  NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Starts false, so back does nothing until a fragment's ActionBarStates turns it on.
     */
    private boolean mAllowBack = false;
    /**
     * Passed to updateNaviagtion, which either shows the action bar and enables the drawer or
     * disables the drawer and hides the bar.
     */
    private boolean mAllowDrawer = true;
    /**
     * Null until the first updateActionBarStates call gives a title.
     */
    private String mTitle;
    /**
     * Function whose passcode check is still open. NONE means no check is waiting, and both
     * security callbacks then do nothing.
     */
    private PasscodeManager.FunctionType mPendingFunctionType = PasscodeManager.FunctionType.NONE;
    private OrientationEventListener mOrientationEventListener;



    /**
     * Last orientation requested. The four possible requests are never -1, so the first matching
     * reading always gets applied.
     */
    private int mScreenOrientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * True from onPause until the next onResume. Other code reads it through isPaused.
     */
    private boolean mPaused = false;

    @Override
    protected void onPause()
    {
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mPaused = false;
        // The app passcode is checked again on every return to the foreground. The result is not
        // used here.
        runSecurityCheck();
    }

    /**
     * Maps an angle in degrees to a requested orientation. Ranges: 46-134 reverse landscape,
     * 135-225 reverse portrait, 226-314 landscape, 316-365 and 0-44 portrait. Exactly 45 and 315
     * match nothing and leave the orientation unchanged, as does -1 (flat, unknown).
     */
    protected void updateOrientation(int orientation)
    {
        // For example, 100 requests reverse landscape and 270 requests landscape. A reading of -1
        // fails every branch, so orientationNew stays -1 and nothing changes.
        int orientationNew = -1;

        if (orientation > 45 && (orientation < 135))
        {
            orientationNew = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        else if (orientation >= 135 && (orientation <= 225))
        {
            orientationNew = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        else if (orientation > 225 && (orientation < 315))
        {
            orientationNew = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else if (((orientation > 315) && (orientation <= 365)) || ((orientation >= 0) && (orientation < 45)))
        {
            // The upper bound of 365 is above the 359 maximum, so any value above 315 counts as
            // portrait, as does upright up to 44.
            orientationNew = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        if (orientationNew != -1)
        {
            // Readings that stay inside one band keep coming from the sensor; only a change of
            // band calls setRequestedOrientation.
            if (mScreenOrientation != orientationNew)
            {
                mScreenOrientation = orientationNew;
                Log.i(TAG, "Changed Orientation to " + Integer.toString(mScreenOrientation));
                setRequestedOrientation(orientationNew);
            }
        }
    }

    /**
     * Display rotation is a Surface.ROTATION_* constant from 0 to 3, counterclockwise quarter
     * turns, so it is turned into the sensor's clockwise degrees (ROTATION_90 is 270).
     */
    public void refreshOrientation()
    {
        try
        {
            int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
            // ROTATION_0 gives (360 - 0) % 360 = 0, which is portrait, and ROTATION_180 gives 180,
            // which is reverse portrait.
            updateOrientation((360 - rotation * 90) % 360);
        }
        catch (Exception ex)
        {
            // Safe to ignore
        }
    }

    public void forcePortraitOrientation()
    {
        try
        {
            // mScreenOrientation is left unchanged, so the next updateOrientation still compares
            // against the orientation it last requested itself.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception ex)
        {
            // Safe to ignore
        }
    }

    public static boolean isLargeScreen(Context context)
    {
        // The size bits are compared as numbers, so both large and xlarge layouts pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen(Context context)
    {
        // Only xlarge layouts pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runtime permission prompts exist only from Android 6.0. On older versions the
        // permissions in the manifest apply at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check bluetooth and location permissions
            int permission1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH);
            int permission2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
            int permission3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int permission4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            // If any one of the four is missing, all four are requested. The answer comes back
            // later, and onCreate goes on without waiting for it.
            if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED ||
                permission3 != PackageManager.PERMISSION_GRANTED ||
                permission4 != PackageManager.PERMISSION_GRANTED)
            {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                },
                        PERMISSIONS_REQUEST
                );
            }
        }


        // Created before the drawer fragment is set up, because initialize is handed this
        // instance.
        mSessionManager = new SessionManager(this);

        // Runs on every sensor change while enabled; onDestroy disables it.
        mOrientationEventListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Set when a passcode screen has forced portrait, so the sensor reading is ignored
                // for this event.
                boolean forcePortrait = false;

                try
                {
                    //  Skips auto-rotation while a passcode fragment is on top on small screens
                    FragmentManager fragmentManager = getFragmentManager();
                    int count = fragmentManager.getBackStackEntryCount();
                    if(count > 0)
                    {
                        FragmentManager.BackStackEntry backStackTopMost = fragmentManager.getBackStackEntryAt(count - 1);
                        // Compares the name the top back-stack transaction was given with the two
                        // passcode fragment names, ignoring case.
                        if (SessionManager.APPLICATION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackTopMost.getName()) ||
                            SessionManager.FUNCTION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackTopMost.getName()))
                        {
                            if (!MainActivity.isLargeScreen(MainActivity.this.getApplicationContext()))
                            {
                                forcePortrait = true;
                                // 0 degrees requests portrait; forcePortrait makes the auto-rotate
                                // branch below skip.
                                MainActivity.this.updateOrientation(0);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Safe to ignore
                }

                if (!forcePortrait)
                {
                    // Defaults to true, so rotation follows the sensor if the system setting can't
                    // be read.
                    boolean isAutoRotate = true;
                    try
                    {
                        int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                        // The setting is 1 when the user has auto-rotate switched on.
                        isAutoRotate = (autoRotate == 1);
                    }
                    catch (Exception ex)
                    {
                        // Safe to ignore
                    }

                    if (isAutoRotate)
                    {
                        int rotation = MainActivity.this.getWindowManager().getDefaultDisplay().getRotation();
                        // The raw sensor angle is passed on. It is -1 while the device lies flat,
                        // and updateOrientation then ignores it.
                        MainActivity.this.updateOrientation(orientation);
                    }
                }
            }
        };

        // Without an orientation sensor the listener is never enabled, so only refreshOrientation
        // and forcePortraitOrientation change the orientation.
        if (mOrientationEventListener.canDetectOrientation())
        {
            mOrientationEventListener.enable();
        }

        setContentView(R.layout.activity_main);

        // The drawer fragment exists only after setContentView has inflated activity_main, so this
        // lookup must come after it.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.initialize(mSessionManager);

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNavigationDrawerFragment.setUp(this,
                inflator,
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Hide keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The quick launch screen is the first one shown.
        mSessionManager.showQuickLaunchFragment();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the sensor callbacks that would otherwise keep calling into this activity.
        mOrientationEventListener.disable();
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        FragmentManager fragmentManager = getFragmentManager();

        // Positions with no case here, such as 0, 1, 5 and 10, do nothing.
        switch (position)
        {
            case 2:
            {
                // Quick launch and online support open with no function passcode check.
                mSessionManager.showQuickLaunchFragment();
            }
            break;
            case 3:
            {
                startLaunchSettingsFragment();
            }
            break;
            case 4:
            {
                startFavoritesFragment();
            }
            break;
            case 6:
            {
                startSetReadersFragment();
            }
            break;
            case 7:
            {
                startSecurityFragment();
            }
            break;
            case 8:
            {
                startTestReaderFragment();
            }
            break;
            case 9:
            {
                startSetPrinterFragment();
            }
            break;
            case 11:
            {
                mSessionManager.showOnlineSupportFragment();
            }
            break;
            default:break;
        }
    }

    public void startLaunchSettingsFragment()
    {
        // A true result means the function is locked. Nothing opens here;
        // onFunctionSecuritySuccess opens the screen later through showFunctionFragment.
        if (!runFunctionSecurityCheck(PasscodeManager.FunctionType.LAUNCH_SETTINGS))
        {
            mSessionManager.showLaunchSettingsFragment();
        }
    }

    public void startFavoritesFragment()
    {
        if (!runFunctionSecurityCheck(PasscodeManager.FunctionType.FAVORITES))
        {
            mSessionManager.showFavoritesFragment();
        }
    }

    public void startSetReadersFragment()
    {
        if (!runFunctionSecurityCheck(PasscodeManager.FunctionType.SET_READERS))
        {
            mSessionManager.showSetReadersFragment();
        }
    }

    public void startSecurityFragment()
    {
        if (!runFunctionSecurityCheck(PasscodeManager.FunctionType.PASSCODE_ADMIN))
        {
            mSessionManager.showSecurityFragment();
        }
    }

    public void startTestReaderFragment()
    {
        if (!runFunctionSecurityCheck(PasscodeManager.FunctionType.TEST_READER))
        {
            mSessionManager.showTestReaderFragment();
        }
    }

    /**
     * The printer screen has no function check and no case in showFunctionFragment.
     */
    public void startSetPrinterFragment()
    {
        mSessionManager.showSetPrinterFragment();
    }

    private void clearFragmentBackStack()
    {
        FragmentManager fragmentManager = getFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if(count > 0)
        {
            // Popping the bottom entry inclusively also removes every entry above it, which
            // empties the back stack.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when nothing has focus, so the window's own token is used.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /***********************************************************************************************
     * Message Adapters
     **********************************************************************************************/

    @Override
    public void onButton()
    {
        // Pops the top back-stack entry when the message button is released.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public void onViewTouched()
    {
        FragmentManager fragmentManager = getFragmentManager();
        // A release anywhere on the message view pops the top back-stack entry, the same as the
        // button.
        fragmentManager.popBackStack();
    }

    /***********************************************************************************************
     * Navigation
     **********************************************************************************************/

    public void updateActionBarStates(ActionBarStates actionBarStates)
    {
        // A null state is ignored, so the current title and flags stay as they are.
        if (actionBarStates != null)
        {
            mTitle = actionBarStates.mTitle;
            mAllowBack = actionBarStates.mAllowBack;
            mAllowDrawer = actionBarStates.mAllowDrawer;
            updateNaviagtion(mAllowDrawer);
        }
    }

    public ActionBarStates getActionBarStates()
    {
        // Builds a new snapshot from the current fields, for a fragment to hand back later through
        // updateActionBarStates.
        ActionBarStates actionBarStates = new ActionBarStates(mTitle, mAllowBack, mAllowDrawer);
        return actionBarStates;
    }

    public void selectDefaultFragment()
    {
        // Runs on the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Position 2 is the quick launch case in onNavigationDrawerItemSelected.
                mNavigationDrawerFragment.selectItem(2);
            }
        });
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
        updateNaviagtion(mAllowDrawer);
    }

    public void updateNaviagtion(boolean enabled)
    {
        // Drawer menu visibility is set to true whether the bar is enabled or not.
        updateMenuVisibility();
        ActionBar actionBar = getSupportActionBar();
        if (enabled)
        {
            actionBar.show();
            actionBar.setTitle(mTitle);
            actionBar.setSubtitle("");
	    if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.setDrawerState(true);
	    }
        }
        else
        {
	    if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.setDrawerState(false);
	    }
            actionBar.hide();
        }
    }

    public void updateMenuVisibility()
    {
        this.mNavigationDrawerFragment.setMenuVisibility(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // While the drawer is closed, the activity's title and navigation state are applied, and
        // true is returned without calling super.
        if (!mNavigationDrawerFragment.isDrawerOpen())
        {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void popLastFragment()
    {
        if (getFragmentManager() != null)
        {
            if (getFragmentManager().getBackStackEntryCount() != 0)
            {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // super is never called, so back never finishes the activity. With back allowed and an
        // empty back stack it also does nothing.
        if (mAllowBack == true)
        {
            popLastFragment();
        }
    }

    protected void showFunctionFragment(PasscodeManager.FunctionType functionType)
    {
        // Opens the same screens as the start* methods but with no security check. NONE and any
        // other types fall to default and do nothing.
        switch (functionType)
        {
            case SET_READERS:
            {
                mSessionManager.showSetReadersFragment();
            }
            break;
            case PASSCODE_ADMIN:
            {
                mSessionManager.showSecurityFragment();
            }
            break;
            case TEST_READER:
            {
                mSessionManager.showTestReaderFragment();
            }
            break;
            case LAUNCH_SETTINGS:
            {
                mSessionManager.showLaunchSettingsFragment();
            }
            break;
            case FAVORITES:
            {
                mSessionManager.showFavoritesFragment();
            }
            break;
            default:
                break;
        }
    }

    /***********************************************************************************************
     * Application Security
     **********************************************************************************************/

    protected boolean runSecurityCheck()
    {
        boolean showPasscodeFragment = false;
        // mSessionManager is null before onCreate sets it; the method then returns false and
        // checks nothing.
        if (mSessionManager != null)
        {
            // The activity is passed in to receive the AppSecurityAdapter callbacks.
            showPasscodeFragment = mSessionManager.checkAppSecurity(getFragmentManager(), this);
        }

        return showPasscodeFragment;
    }

    @Override
    public void onAppSecuritySuccess()
    {
    }

    /***********************************************************************************************
     * Function Security
     **********************************************************************************************/

    protected boolean runFunctionSecurityCheck(PasscodeManager.FunctionType functionType)
    {
        boolean isLocked = false;
        if (mSessionManager != null)
        {
            isLocked = mSessionManager.checkFunctionSecurity(getFragmentManager(), MainActivity.this, functionType);
            // The type is saved only while locked. An unlocked check clears any earlier pending
            // type.
            if (isLocked == true)
            {
                mPendingFunctionType = functionType;
            }
            else
            {
                mPendingFunctionType = PasscodeManager.FunctionType.NONE;
            }
        }
        return isLocked;
    }

    @Override
    public void onFunctionSecuritySuccess()
    {
        if (mPendingFunctionType != PasscodeManager.FunctionType.NONE)
        {
            // The top entry is popped before the pending screen is requested, so the pop removes
            // what is on top now and not the newly shown screen.
            popLastFragment();
            showFunctionFragment(mPendingFunctionType);
            // Cleared so that a second success callback can't open the screen again.
            mPendingFunctionType = PasscodeManager.FunctionType.NONE;
        }
    }

    @Override
    public void onFunctionSecurityCancelled()
    {
        if (mPendingFunctionType != PasscodeManager.FunctionType.NONE)
        {
            // Only the top entry is popped; no function screen opens.
            popLastFragment();
            mPendingFunctionType = PasscodeManager.FunctionType.NONE;
        }
    }

    public boolean isPaused()
    {
        return mPaused;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
