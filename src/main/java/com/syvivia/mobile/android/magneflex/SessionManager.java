/*
 * Coordinates a single-activity session: it builds the settings, security, passcode and device
 * managers, turns a saved reader setting into reader connection settings, and routes screen
 * changes through the activity's fragment back stack. Each screen request becomes a FragmentAction
 * placed in one of two queues, normal or TopMost. updateFragment runs the normal queue first and
 * the TopMost queue last, and holds both while the activity is paused or the application lock
 * screen is on top. A passcode check sets a pending flag and shows a PasscodeFragment that reports
 * back to this object; on verify or cancel the lock screen is popped, held actions are replayed
 * and the caller's callback is posted. The context must be the MainActivity, since most methods
 * cast it to Activity or MainActivity.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.syvivia.mobile.android.ppscra.MTConnectionType;

import java.util.ArrayList;

public class SessionManager implements PasscodeAdapter, MessagePopupAdapter {
    /**
     * Alias and subject are handed to SecurityManager in the constructor.
     */
    private static String KeyAlias = "MagneFlex";
    private static String KeySubject = "CN=MagneFlex, O=SyviVia";
    private Context mContext;
    /**
     * Set while the application lock prompt waits for input. onPasscodeVerify checks it before the
     * function flag, so the app passcode is tried when both are set.
     */
    private boolean mPendingAppPasscodeCheck = false;
    private boolean mPendingFunctionPasscodeCheck = false;
    /**
     * Non-null from the time the application lock screen is created until it is verified or
     * cancelled; checkAppSecurity reads it to avoid stacking a second lock screen.
     */
    private PasscodeFragment mLockedPasscodeFragment;
    /**
     * Same role for the function prompt, read by checkFunctionSecurity to reuse a prompt that is
     * already pending.
     */
    private PasscodeFragment mLockedFunctionPasscodeFragment;
    private AppSecurityAdapter mAppSecurityAdapter = null;
    private FunctionSecurityAdapter mFunctionSecurityAdapter = null;
    private SettingsManager mSettingsManager;
    private DeviceManager mDeviceManager;
    private PasscodeManager mPasscodeManager;
    private SecurityManager mSecurityManager;
    /**
     * Snapshot taken in the constructor and read by the launch and default-device helpers;
     * getApplicationSettings instead asks SettingsManager again on each call.
     */
    private ApplicationSettings mApplicationSettings;
    private FragmentAction mFragmentAction = null;
    /**
     * Every queued action type except TopMost lands here; they run before mTopMostFragmentActions,
     * so a lock screen queued in the same flush ends up above them.
     */
    private ArrayList<FragmentAction> mFragmentActions = new ArrayList<FragmentAction>();
    private ArrayList<FragmentAction> mTopMostFragmentActions = new ArrayList<FragmentAction>();
    /**
     * Request code for the record audio request; Android hands it back to the activity together
     * with the user's answer.
     */
    private static final int RECORD_AUDIO_PERMISSION_REQUEST = 2003;

    /**
     * Back-stack entry names for the two lock screens; updateFragment and the Remove action
     * compare the top entry with them, ignoring case, and the pop methods pop back to them.
     */
    public static String APPLICATION_PASSCODE_FRAGMENT_NAME = "ApplicationPasscodeFragment";
    public static String FUNCTION_PASSCODE_FRAGMENT_NAME = "FunctionPasscodeFragment";

    /**
     * Order matters: SettingsManager must exist before its application settings are read, and
     * PasscodeManager receives this object when it is built.
     */
    public SessionManager(Context context) {
        mContext = context;
        mLockedPasscodeFragment = null;
        mSettingsManager = new SettingsManager(mContext);
        mSecurityManager = new SecurityManager(mContext, KeyAlias, KeySubject);
        mPasscodeManager = new PasscodeManager(this);
        mApplicationSettings = mSettingsManager.getApplicationSettings();
        mDeviceManager = new DeviceManager(mContext, null);
    }

    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public PasscodeManager getPasscodeManager() {
        return mPasscodeManager;
    }

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    public ApplicationSettings getApplicationSettings() {
        return mSettingsManager.getApplicationSettings();
    }

    public SecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds reader connection settings from a saved DeviceSetting and hands them to
     * DeviceManager. SCRA types get the config string; PPSCRA types get the contactless flag plus
     * two extra arguments, which are true and 1 for the SSL type with a production certificate,
     * true and 0 with a demo one, and false and 0 for every other PPSCRA type. A type matching no
     * branch changes nothing.
     */
    public void setupPaymentDevice(DeviceSetting deviceSetting, boolean enableChip, boolean enableContactless) {
       if (deviceSetting == null) return;

        int deviceSettingType = deviceSetting.getType();
        String deviceSettingAddress = deviceSetting.getAddress();
        String deviceSettingConfig = deviceSetting.getConfig();
        // A demo certificate flag makes this false, which selects the trust-all TLS connection
        // further down.
        boolean useProductionCertificate = !deviceSetting.useDemoCertificate();

        if (mDeviceManager == null) return;

        if (deviceSettingType == ApplicationSettings.READER_TYPE_AUDIO) {
            SCRADeviceSettings audioDeviceSettings = new SCRADeviceSettings(MTConnectionType.Audio, deviceSettingAddress, deviceSettingConfig, enableChip);
            mDeviceManager.setSCRADeviceSettings(audioDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_USB) {
            SCRADeviceSettings usbDeviceSettings = new SCRADeviceSettings(MTConnectionType.USB, deviceSettingAddress, deviceSettingConfig, enableChip);
            mDeviceManager.setSCRADeviceSettings(usbDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_PPSCRA_USB) {
            PPSCRADeviceSettings usbDeviceSettings = new PPSCRADeviceSettings(MTConnectionType.USB, deviceSettingAddress, enableChip, enableContactless, false, 0);
            mDeviceManager.setPPSCRADeviceSettings(usbDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_BLEEMV) {
            SCRADeviceSettings bleEMVDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMV, deviceSettingAddress, deviceSettingConfig, enableChip);
            mDeviceManager.setSCRADeviceSettings(bleEMVDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_BLEEMVT) {
            SCRADeviceSettings bleEMVTDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMVT, deviceSettingAddress, deviceSettingConfig, enableChip);
            mDeviceManager.setSCRADeviceSettings(bleEMVTDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_BLE) {
            SCRADeviceSettings bleDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLE, deviceSettingAddress, deviceSettingConfig, enableChip);
            mDeviceManager.setSCRADeviceSettings(bleDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_PPSCRA_BLE) {
            // The PPSCRA BLE reader uses the BLEEMV connection type, the same one as the SCRA
            // BLEEMV reader.
            PPSCRADeviceSettings bleDeviceSettings = new PPSCRADeviceSettings(MTConnectionType.BLEEMV, deviceSettingAddress, enableChip, enableContactless, false, 0);
            mDeviceManager.setPPSCRADeviceSettings(bleDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_PPSCRA_IP) {
            PPSCRADeviceSettings netDeviceSettings = new PPSCRADeviceSettings(MTConnectionType.Net, deviceSettingAddress, enableChip, enableContactless, false, 0);
            mDeviceManager.setPPSCRADeviceSettings(netDeviceSettings);
        }
        else if (deviceSettingType == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL) {
            // Example: useDemoCertificate() false gives Net_TLS12 and 1; true gives
            // Net_TLS12_Trust_All and 0.
            PPSCRADeviceSettings netDeviceSettings2 = new PPSCRADeviceSettings(useProductionCertificate ? MTConnectionType.Net_TLS12 : MTConnectionType.Net_TLS12_Trust_All, deviceSettingAddress, enableChip, enableContactless, true, useProductionCertificate ? 1 : 0);
            mDeviceManager.setPPSCRADeviceSettings(netDeviceSettings2);
        }
    }

    /**
     * Called by the PasscodeFragment with the typed code; checks it against the app passcode or
     * the function passcode, depending on which prompt is pending, and returns false when neither
     * is pending.
     */
    @Override
    public boolean onPasscodeVerify(String passcode) {
        boolean result = false;

        if (mPendingAppPasscodeCheck) {
            result = mPasscodeManager.verifyPasscode(passcode);
        }
        else if (mPendingFunctionPasscodeCheck) {
            result = mPasscodeManager.verifyFunctionPasscode(passcode);
        }

        return result;
    }

    /**
     * Clears the pending flag and the held fragment, pops the matching lock screen, which also
     * replays held normal actions, then flushes both queues.
     */
    @Override
    public void onPasscodeVerified() {
        if (mPendingAppPasscodeCheck) {
            mPendingAppPasscodeCheck = false;
            popApplicationPasscodeFragment();
            mLockedPasscodeFragment = null;
            if (mAppSecurityAdapter != null) {
                // A Handler built with no looper argument uses the calling thread's looper, so the
                // success callback runs about 100 ms later, after this method has returned, not
                // inside the fragment's own callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mAppSecurityAdapter.onAppSecuritySuccess();
                    }
                }, 100);
            }
            // Runs what was queued while the lock was up, including TopMost actions, which
            // popApplicationPasscodeFragment does not replay.
            updateFragment();
        }
        else if (mPendingFunctionPasscodeCheck) {
            mPendingFunctionPasscodeCheck = false;
            mLockedFunctionPasscodeFragment = null;
            popFunctionPasscodeFragment();
            if (mFunctionSecurityAdapter != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mFunctionSecurityAdapter.onFunctionSecuritySuccess();
                    }
                }, 100);
            }
            updateFragment();
        }
    }

    /**
     * Nothing to do: every prompt this class opens is in verify mode.
     */
    @Override
    public void onPasscodeUpdate(String passcode) {}

    /**
     * Cancelling a function prompt drops its state and posts the cancel callback 100 ms later
     * without touching the back stack; any other cancel pops the application lock screen.
     */
    @Override
    public void onPasscodeCancelled() {
        if (mPendingFunctionPasscodeCheck) {
            mPendingFunctionPasscodeCheck = false;

            mLockedFunctionPasscodeFragment = null;
            if (mFunctionSecurityAdapter != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mFunctionSecurityAdapter.onFunctionSecurityCancelled();
                    }
                }, 100);
            }
        }
        else {
            popApplicationPasscodeFragment();
            mLockedPasscodeFragment = null;
        }
    }

    /**
     * Pops the application lock entry and every entry above it, because of
     * POP_BACK_STACK_INCLUSIVE, then runs the normal actions that updateFragment held back while
     * the lock was on top and empties that queue.
     */
    protected void popApplicationPasscodeFragment()
    {
        Activity activity = (Activity)mContext;
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) return;

        fragmentManager.popBackStack(APPLICATION_PASSCODE_FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        for (int i=0; i<mFragmentActions.size(); i++) {
            executeFragmentAction(mFragmentActions.get(i));
        }
        mFragmentActions.clear();
    }

    /**
     * Same steps as popApplicationPasscodeFragment, for the function lock entry.
     */
    protected void popFunctionPasscodeFragment()
    {
        Activity activity = (Activity)mContext;
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) return;

        fragmentManager.popBackStack(FUNCTION_PASSCODE_FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        for (int i=0; i<mFragmentActions.size(); i++) {
            executeFragmentAction(mFragmentActions.get(i));
        }
        mFragmentActions.clear();
    }

    /**
     * Returns false when no app passcode is set, so the caller can go on unlocked; otherwise
     * returns true and makes sure one lock screen is queued. A repeated call while a lock is
     * pending keeps the first adapter and still returns true.
     */
    public boolean checkAppSecurity(FragmentManager fragmentManager, AppSecurityAdapter AppSecurityAdapter) {
        if (!mPasscodeManager.hasPasscode()) {
            return false;
        }

        if (mLockedPasscodeFragment == null) {
            // The application lock takes the place of a function prompt that is already showing:
            // the prompt is popped and its pending state dropped.
            if (mLockedFunctionPasscodeFragment != null) {
                popFunctionPasscodeFragment();
                mLockedFunctionPasscodeFragment = null;
                mPendingFunctionPasscodeCheck = false;
            }

            mAppSecurityAdapter = AppSecurityAdapter;

            mPendingAppPasscodeCheck = true;
            mLockedPasscodeFragment = new PasscodeFragment();
            mLockedPasscodeFragment.initialize(
                    this,
                    PasscodeFragment.PasscodeAction.PASSCODE_VERIFY,
                    false,
                    "Enter Passcode to Unlock");
            // TopMost, so the lock is added over the current screen and runs after any normal
            // actions in the same flush.
            showFragment(APPLICATION_PASSCODE_FRAGMENT_NAME, mLockedPasscodeFragment, FragmentAction.ActionType.TopMost);
        }

        return true;
    }

    /**
     * Returns false when no function passcode exists or this function type is not protected.
     * Otherwise it reuses a pending prompt, keeping its first adapter, and returns true.
     */
    public boolean checkFunctionSecurity(FragmentManager fragmentManager, FunctionSecurityAdapter FunctionSecurityAdapter, PasscodeManager.FunctionType functionType) {
        if (!mPasscodeManager.hasFunctionPasscode()) {
            return false;
        }
        if (!mPasscodeManager.isFunctionProtected(functionType)) {
            return false;
        }

        if (mLockedFunctionPasscodeFragment == null) {
            mFunctionSecurityAdapter = FunctionSecurityAdapter;

            mPendingFunctionPasscodeCheck = true;
            mLockedFunctionPasscodeFragment = new PasscodeFragment();
            mLockedFunctionPasscodeFragment.initialize(
                    this,
                    PasscodeFragment.PasscodeAction.PASSCODE_VERIFY,
                    true,
                    "This Function Requires PIN");
        }

        // A prompt that is already attached to the activity is not queued a second time.
        if (!mLockedFunctionPasscodeFragment.isAdded()) {
            showFragment(FUNCTION_PASSCODE_FRAGMENT_NAME, mLockedFunctionPasscodeFragment, FragmentAction.ActionType.TopMost);
        }

        return true;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; does nothing when no view has
     * focus.
     */
    protected void hideKeyboard() {
        MainActivity mainActivity = (MainActivity)mContext;
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = mainActivity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Queues a Remove action; the name is empty and the fragment null because the Remove branch
     * only looks at the back stack.
     */
    public void popFragment()
    {
        showFragment("", null, FragmentAction.ActionType.Remove);
    }

    public void updateFragmentState() {
        updateFragment();
    }

    /**
     * Wraps the request in a FragmentAction, puts TopMost ones in their own queue, and tries to
     * flush at once; while the activity is paused or locked the action waits in its queue.
     */
    public void showFragment(String fragmentName, Fragment fragment, FragmentAction.ActionType actionType) {
        FragmentAction fragmentAction = new FragmentAction(fragmentName, fragment, actionType);
        if (actionType == FragmentAction.ActionType.TopMost) {
            mTopMostFragmentActions.add(fragmentAction);
        }
        else {
            mFragmentActions.add(fragmentAction);
        }
        updateFragment();
    }

    /**
     * Runs queued actions unless the activity is null or paused, or the top back-stack entry is
     * the application lock; a function lock on top does not block. Example: a message popup
     * requested while locked stays in mFragmentActions until popApplicationPasscodeFragment runs
     * it.
     */
    public void updateFragment() {
        MainActivity mainActivity = (MainActivity)mContext;
        // Returning here leaves both queues as they are for a later call.
        if (mainActivity == null || mainActivity.isPaused()) return;
        Activity activity = (Activity)mContext;
        FragmentManager fragmentManager = activity.getFragmentManager();

        int fragmentCount = fragmentManager.getBackStackEntryCount();
        if (fragmentCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentCount - 1);
            if ( APPLICATION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackEntry.getName()) ) {
                // Screen changes wait while locked; popApplicationPasscodeFragment runs them
                return;
            }
            else if ( FUNCTION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackEntry.getName()) ) {
            }
        }

        for (int i = 0; i< mFragmentActions.size(); i++) {
            executeFragmentAction(mFragmentActions.get(i));
        }
        mFragmentActions.clear();

        // TopMost actions go last so lock screens sit above any screens flushed with them.
        for (int i=0; i<mTopMostFragmentActions.size(); i++) {
            executeFragmentAction(mTopMostFragmentActions.get(i));
        }
        mTopMostFragmentActions.clear();

        // Errors from the orientation refresh are swallowed, so they do not escape a flush that
        // has already run.
        try {
            mainActivity.refreshOrientation();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Performs one action on the UI thread. New first empties the back stack and Replace pops its
     * top entry. Popup and TopMost add the fragment over the container's content; Remove pops the
     * top entry unless it is a lock screen; every other type, including New, Replace and Add,
     * replaces the container's content. Added and replaced fragments go on the back stack under
     * their name, which is how the lock screens are found later.
     */
    public void executeFragmentAction(final FragmentAction fragmentAction) {
        mFragmentAction = fragmentAction;

        MainActivity mainActivity = (MainActivity)mContext;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity)mContext;
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager == null) return;
                    FragmentAction.ActionType actionType = fragmentAction.getActionType();
                    if (actionType == FragmentAction.ActionType.New) {
                        int entryCount = fragmentManager.getBackStackEntryCount();
                        if (entryCount > 0) {
                            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
                            // Popping the oldest entry inclusively empties the stack, so a New
                            // screen becomes the only entry.
                            fragmentManager.popBackStackImmediate(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                    else if (actionType == FragmentAction.ActionType.Replace) {
                        // popBackStack only queues the pop in the FragmentManager, ahead of the
                        // replace committed below, so the top entry is removed before the new
                        // fragment takes its place.
                        fragmentManager.popBackStack();
                    }

                    if (actionType == FragmentAction.ActionType.Popup || actionType == FragmentAction.ActionType.TopMost) {
                        fragmentManager.beginTransaction()
                                .add(R.id.container, fragmentAction.getFragment(), fragmentAction.getName())
                                .addToBackStack(fragmentAction.getName())
                                .commit();
                    }
                    else if (actionType == FragmentAction.ActionType.Remove) {
                        int fragmentCount = fragmentManager.getBackStackEntryCount();
                        if (fragmentCount > 0) {
                            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentCount - 1);
                            // Remove never pops a lock screen, so popFragment cannot close a
                            // passcode prompt.
                            if ( !APPLICATION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackEntry.getName()) &&
                                    !FUNCTION_PASSCODE_FRAGMENT_NAME.equalsIgnoreCase(backStackEntry.getName()) ) {
                                fragmentManager.popBackStackImmediate();
                            }
                        }
                    }
                    else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentAction.getFragment(), fragmentAction.getName())
                                .addToBackStack(fragmentAction.getName())
                                .commit();
                    }
                }
            });
        }
    }

    /**
     * Opens the start screen chosen by the saved launch option; a value other than 0 to 3 shows
     * nothing.
     */
    public void showQuickLaunchFragment()
    {
        if (mApplicationSettings == null) return;

        int launchOption = mApplicationSettings.mLaunchOption;
        if (launchOption == 0) { // Favorite
            showDefaultFavoriteFragment();
        }
        else if (launchOption == 1) { // Favorites
            showFavoritesFragment();
        }
        else if (launchOption == 2) {  // Browser
            showBrowserFragment(null);
        }
        else if (launchOption == 3) { // Menu
            showNavigationDrawer();
        }
    }

    /**
     * True only when a default device exists and is enabled; mApplicationSettings must be non-null
     * here.
     */
    protected boolean hasDefaultDevice() {
        boolean result = true;

        DeviceSetting defaultDevice = mApplicationSettings.getDefaultDeviceSetting();
        if (defaultDevice == null || defaultDevice.getEnabled() == false) {
            result = false;
        }

        return result;
    }

    /**
     * Without an enabled default device it shows a message popup with this object as adapter, so
     * its first button runs onMessageButton1. A null favorite becomes a blank placeholder setting.
     * The browser is shown as New, which empties the back stack.
     */
    public void showBrowserFragment(FavoriteSetting favoriteSetting) {
        if (!hasDefaultDevice()) {
            showMessagePopupFragment(1, "No Default Device", "Select a device to be your default before continuing.", "Okay", "", this);
            return;
        }

        BrowserFragment browserFragment = new BrowserFragment();
        if (favoriteSetting == null) {
            favoriteSetting = new FavoriteSetting("", "#FFF", false, false, "");
        }
        browserFragment.initialize(this, favoriteSetting, false, null);
        showFragment("BrowserFragment", browserFragment, FragmentAction.ActionType.New);
    }

    public void showNavigationDrawer() {
        MainActivity mainActivity = (MainActivity)mContext;
        mainActivity.mNavigationDrawerFragment.openDrawer();
    }

    /**
     * Opens the browser on the first favorite flagged IsDefault; with no list or no flagged
     * favorite it opens the navigation drawer.
     */
    public void showDefaultFavoriteFragment() {

        FavoriteSetting favoriteSetting = null;

        ArrayList<FavoriteSetting> favoriteSettings = mApplicationSettings.mFavoriteSettings;
        if (favoriteSettings != null) {
            for (int i=0; i<favoriteSettings.size(); i++ ) {
                FavoriteSetting favorite = favoriteSettings.get(i);
                if (favorite.IsDefault) {
                    favoriteSetting = favorite;
                    break;
                }
            }
        }

        if (favoriteSetting != null) {
            showBrowserFragment(favoriteSetting);
        }
        else {
            showNavigationDrawer();
        }
    }

    public void showFavoritesFragment() {
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        favoritesFragment.initialize(this);
        showFragment("FavoritesFragment", favoritesFragment, FragmentAction.ActionType.New);
    }

    public void showLaunchSettingsFragment() {
        LaunchSettingsFragment launchSettingsFragment = new LaunchSettingsFragment();
        launchSettingsFragment.initialize(this);
        showFragment("LaunchSettingsFragment", launchSettingsFragment, FragmentAction.ActionType.New);
    }

    public void showSetReadersFragment() {
        SetReadersFragment setReaderFragment = new SetReadersFragment();
        setReaderFragment.initialize(this, false);
        showFragment("SetReaderFragment", setReaderFragment, FragmentAction.ActionType.New);
    }

    /**
     * Same screen as showSetReadersFragment, but initialized with true and shown as a Popup over
     * the current screen rather than emptying the stack.
     */
    public void showSetReadersFragmentAsPopup() {
        SetReadersFragment setReaderFragment = new SetReadersFragment();
        setReaderFragment.initialize(this, true);
        showFragment("SetReaderFragment", setReaderFragment, FragmentAction.ActionType.Popup);
    }

    public void showDeviceSettingFragment(int settingType, DeviceSetting deviceSetting, DeviceSettingAdapter deviceSettingAdapter) {
        DeviceSettingFragment deviceSettingFragment = new DeviceSettingFragment();
        deviceSettingFragment.initialize(this, settingType, deviceSetting, deviceSettingAdapter);
        showFragment("DeviceSettingFragment", deviceSettingFragment, FragmentAction.ActionType.Popup);
    }

    public void showDevicesFragment(String title, boolean enableSwipe, int deviceType, DeviceSettingAdapter deviceSettingAdapter) {
        DevicesFragment devicesFragment = new DevicesFragment();
        devicesFragment.initialize(this, title, enableSwipe, deviceType, deviceSettingAdapter);
        showFragment("DevicesFragment", devicesFragment, FragmentAction.ActionType.Popup);
    }

    public void showTestReaderFragment() {
        TestReaderFragment testReaderFragment = new TestReaderFragment();
        testReaderFragment.initialize(this);
        showFragment("TestReaderFragment", testReaderFragment, FragmentAction.ActionType.New);
    }

    /**
     * Returns true when recording audio is allowed. Before Android M the permission is granted at
     * install, so the check is skipped. On M and later a missing permission starts the request and
     * returns false at once; the user's answer reaches the activity later.
     */
    public boolean checkAudioPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                ActivityCompat.requestPermissions((MainActivity)mContext, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST);
            }
        }
        return result;
    }

    /**
     * Shows the reader test screen as Add, which executeFragmentAction handles as a replace that
     * is still put on the back stack.
     */
    public void showTestingReaderFragment(int readerType, String deviceName, String connectionType, String address, boolean saveAsDefault, int numberOfCards) {
        // Audio readers need the record audio permission first
        if (readerType == ApplicationSettings.READER_TYPE_AUDIO) {
            // A false result means the request has just been started, so nothing is shown on this
            // call.
            if (!checkAudioPermission()) {
                return;
            }
        }

        // The keyboard is closed before the test screen is queued so it does not stay open over
        // it.
        hideKeyboard();
        TestingReaderFragment testingReader = new TestingReaderFragment();
        testingReader.initialize(this, readerType, deviceName, connectionType, address, saveAsDefault, numberOfCards);
        showFragment("TestingReaderFragment", testingReader, FragmentAction.ActionType.Add);
    }

    public void showSecurityFragment() {
        SecurityFragment securityFragment = new SecurityFragment();
        securityFragment.initialize(this);
        showFragment("SecurityFragment", securityFragment, FragmentAction.ActionType.New);
    }

    public void showSetPrinterFragment() {
        SetPrinterFragment setPrinterFragment = new SetPrinterFragment();
        setPrinterFragment.initialize(this);
        showFragment("SetPrinterFragment", setPrinterFragment, FragmentAction.ActionType.New);
    }

    public void showSTARBluetoothDeviceFragment() {
        STARBluetoothDeviceFragment starBluetoothDeviceFragment = new STARBluetoothDeviceFragment();
        starBluetoothDeviceFragment.initialize(this);
        showFragment("STARBluetoothDeviceFragment", starBluetoothDeviceFragment, FragmentAction.ActionType.Add);
    }

    public void showOnlineSupportFragment() {
        OnlineSupportFragment onlineSupportFragment = new OnlineSupportFragment();
        showFragment("OnlineSupportFragment", onlineSupportFragment, FragmentAction.ActionType.New);
    }

    public void showBluetoothDeviceFragment(int deviceType, DeviceSettingAdapter deviceSettingAdapter) {
        BluetoothDeviceFragment bluetoothDeviceFragment = new BluetoothDeviceFragment();
        bluetoothDeviceFragment.initialize(this, deviceType, deviceSettingAdapter);
        showFragment("BluetoothDeviceFragment", bluetoothDeviceFragment, FragmentAction.ActionType.Add);
    }

    public void showOptionsPopupFragment(String optionsText, String title, String button1Title, String button2Title, String button3Title, String button4Title, String button5Title, OptionsPopupAdapter OptionsPopupAdapter) {
        OptionsPopupFragment optionsPopupFragment = new OptionsPopupFragment();
        optionsPopupFragment.initialize(optionsText, title, button1Title, button2Title, button3Title, button4Title, button5Title, OptionsPopupAdapter);
        showFragment("OptionsPopupFragment", optionsPopupFragment, FragmentAction.ActionType.Popup);
    }

    public void showMessagePopupFragment(int popupType, String title, String message, String button1Title, String button2Title, MessagePopupAdapter messagePopupAdapter) {
        MessagePopupFragment messagePopupFragment = new MessagePopupFragment();
        messagePopupFragment.initialize(popupType, title, message, button1Title, button2Title, messagePopupAdapter);
        showFragment("MessagePopupFragment", messagePopupFragment, FragmentAction.ActionType.Popup);
    }

    public void showSelectionsPopupFragment(String title, String prompt, ArrayList<Pair<Integer, String>> options, SelectionListAdapter selectionListAdapter) {
        SelectionListPopupFragment selectionListPopupFragment = new SelectionListPopupFragment();
        selectionListPopupFragment.initialize(title, prompt, options, selectionListAdapter);
        showFragment("SelectionListPopupFragment", selectionListPopupFragment, FragmentAction.ActionType.Popup);
    }

    /**
     * The caller creates the fragment, so it keeps its own reference to the popup that is shown.
     */
    public void showStatusMessagePopupFragment(StatusMessagePopupFragment statusMessagePopupFragment, String message, String cancelButtonText, StatusMessagePopupAdapter statusMessagePopupAdapter) {
        statusMessagePopupFragment.initialize(this, message, cancelButtonText, statusMessagePopupAdapter);
        showFragment("StatusMessagePopupFragment", statusMessagePopupFragment, FragmentAction.ActionType.Popup);
    }

    public void showWebLoginPopupFragment(String title, String message, WebLoginPopupAdapter webLoginPopupAdapter) {
        WebLoginPopupFragment webLoginPopupFragment = new WebLoginPopupFragment();
        webLoginPopupFragment.initialize(title, message, webLoginPopupAdapter);
        showFragment("WebLoginPopupFragment", webLoginPopupFragment, FragmentAction.ActionType.Popup);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; the inner class can capture
     * message because the parameter is never reassigned.
     */
    public void showToast(String message) {
        MainActivity mainActivity = (MainActivity)mContext;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles the first button of popups that use this object as adapter; in this class that is
     * only the no default device message, which is closed with a Remove action before the drawer
     * opens.
     */
    public void onMessageButton1() {
        popFragment();
        showNavigationDrawer();
    }

    /**
     * Nothing is done for a second button.
     */
    public void onMessageButton2() {}
}
