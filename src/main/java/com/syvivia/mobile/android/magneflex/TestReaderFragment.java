/*
 * Presents a screen for picking a card reader connection type and hands the chosen settings to the
 * session manager so it can open a reader test screen. Audio, USB, USB PIN pad and Wi-Fi clicks
 * open testing directly. The four Bluetooth types first open a device picker, which calls back
 * onDeviceSettingUpdate with address, name and config before testing opens. The Wi-Fi path needs a
 * typed IP address, or one filled in from a scanned 16-character 1D barcode. The reader fields are
 * shared between all these paths, so values left by one click carry into later ones, and
 * initialize must run before any click or callback because every step goes through
 * mSessionManager.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class TestReaderFragment extends Fragment implements DeviceSettingAdapter, MessagePopupAdapter {

    /**
     * Set only by initialize; every navigation, keyboard and popup call uses it.
     */
    private SessionManager mSessionManager;
    private EditText mWifiPPEditText;
    private Switch mEnableTLSSwitch;
    private Switch mDemoTLSCertSwitch;
    /**
     * The host activity's action bar as it was at attach time, put back on detach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    private static final int CAMERA_PERMISSION_REQUEST = 2001;

    /**
     * The reader fields hold the last accepted choice. mReaderConfig is set only by the picker
     * callback, and mUseTLS and mCertificate only by the Wi-Fi button, so other paths pass along
     * whatever those last left (initially empty, false and 0).
     */
    private int mReaderType = ApplicationSettings.READER_TYPE_BLEEMV;
    private String mReaderAddress = "";
    private String mReaderConfig = "";
    private String mReaderName = "";
    private boolean mUseTLS = false;
    private int mCertificate = 0;

    public void initialize(SessionManager sessionManager) {
        mSessionManager = sessionManager;
    }

    /**
     * Minimum gap in milliseconds between two accepted clicks.
     */
    private static long CLICK_DEBOUNCE_TIME = 1000;

    /**
     * Recreated in onResume and cleared in onStop; isDebounced uses it as its synchronization
     * monitor.
     */
    private Handler mDebounceLock = null;
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_reader, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Created here as well as in onResume, so the lock exists as soon as the listeners below
        // are installed.
        mDebounceLock = new Handler(Looper.getMainLooper());

        Button audioButton = (Button) view.findViewById(R.id.audioButton);
        Button usbButton = (Button) view.findViewById(R.id.usbButton);
        Button usbPPButton = (Button) view.findViewById(R.id.usbPPButton);
        Button bleEMVButton = (Button) view.findViewById(R.id.bleEMVButton);
        Button bleEMVTButton = (Button) view.findViewById(R.id.bleEMVTButton);
        Button bleButton = (Button) view.findViewById(R.id.bleButton);
        Button blePPButton = (Button) view.findViewById(R.id.blePPButton);
        Button wifiPPButton = (Button) view.findViewById(R.id.wifiPPButton);
        mWifiPPEditText = (EditText) view.findViewById(R.id.wifiPPEditText);
        Button scanBarCodeButton = (Button) view.findViewById(R.id.scanBarCodeButton);
        mEnableTLSSwitch = (Switch) view.findViewById(R.id.enableTLSSwitch);
        mDemoTLSCertSwitch = (Switch) view.findViewById(R.id.demoTLSCertSwitch);

        audioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_AUDIO;
                mReaderAddress = "";
                mReaderName = "Audio Reader";
                showTestingReaderFragment();
            }
        });

        usbButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_USB;
                mReaderAddress = "";
                mReaderName = "USB Reader";
                showTestingReaderFragment();
            }
        });

        usbPPButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_PPSCRA_USB;
                mReaderAddress = "";
                mReaderName = "USB PIN Pad Device";
                showTestingReaderFragment();
            }
        });

        bleEMVButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_BLEEMV;
                mReaderAddress = "";
                // The Bluetooth buttons clear the name and address because onDeviceSettingUpdate
                // supplies them from the picker.
                mReaderName = "";
                showBluetoothDeviceFragment();
            }
        });

        bleEMVTButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_BLEEMVT;
                mReaderAddress = "";
                mReaderName = "";
                showBluetoothDeviceFragment();
            }
        });

        bleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_BLE;
                mReaderAddress = "";
                mReaderName = "";
                showBluetoothDeviceFragment();
            }
        });

        blePPButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                mReaderType = ApplicationSettings.READER_TYPE_PPSCRA_BLE;
                mReaderAddress = "";
                mReaderName = "";
                showBluetoothDeviceFragment();
            }
        });

        wifiPPButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isDebounced()) return;
                // Only emptiness is checked; any other text, including a scanned "TLS..." value,
                // becomes the reader address as typed.
                String ipAddress = mWifiPPEditText.getText().toString();
                if(ipAddress.isEmpty())
                {
                    showIpAddressWarning();
                }
                else
                {
                    mReaderType = ApplicationSettings.READER_TYPE_PPSCRA_IP;
                    mReaderAddress = ipAddress;
                    mReaderName = "DynaPro";
                    mUseTLS = mEnableTLSSwitch.isChecked();
                    // 0 selects the demo certificate, 1 the regular one
                    mCertificate = mDemoTLSCertSwitch.isChecked() ? 0 : 1;
                    showTestingReaderFragment();
                }
            }
        });


        scanBarCodeButton.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Not debounced, unlike the reader buttons.
                startBarCodeScanning();
            }
        }));

        mEnableTLSSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The certificate choice matters only with TLS, so its switch follows the TLS
                // switch; its state before the first toggle comes from the layout.
                mDemoTLSCertSwitch.setEnabled(isChecked);
            }
        });
    }

    /**
     * On API 23 and above without camera permission, it only requests the permission and returns,
     * so scanning starts on a later tap once permission is granted; older versions scan at once.
     */
    protected void startBarCodeScanning()
    {
        boolean hasPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            }
            else
            {
                hasPermission = true;
            }
        }
        else
        {
            hasPermission = true;
        }

        if(!hasPermission) return;

        // forFragment sends the scan result back to this fragment's onActivityResult, and
        // ONE_D_CODE_TYPES limits the scan to 1D barcodes.
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // The request code is tested first, so the short-circuit keeps result from being
        // dereferenced for activity results that are not scans.
        if ((requestCode == IntentIntegrator.REQUEST_CODE) && (resultCode == Activity.RESULT_OK) && result.getContents() != null) {
            String barCode = result.getContents();
            // Other lengths are ignored silently; a 16-character code becomes a 19-character entry
            // such as "TLS" followed by the code.
            if(barCode.length() == 16)
            {
                mWifiPPEditText.setText("TLS" + barCode);
            }
        }
    }

    private void showIpAddressWarning()
    {
        // The popup passes this fragment as its adapter, so its buttons come back to
        // onMessageButton1 and onMessageButton2.
        mSessionManager.hideKeyboard();
        mSessionManager.showMessagePopupFragment(1,
                "Field Required", "IP Address is required", "Okay", "", this);
    }

    private void showInvalidIpAddressWarning()
    {
        mSessionManager.hideKeyboard();
        mSessionManager.showMessagePopupFragment(1,
                "Field Not Valid", "Please Enter Valid IP Address", "Okay", "", this);
    }

    private String mTitle = "Test Reader";

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Saved at attach, before onResume replaces the bar with this screen's title.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // Restored before super.onDetach, while getActivity still returns the host.
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Drops any pending messages and releases the handler; onResume builds a new one.
        mDebounceLock.removeCallbacksAndMessages(null);
        mDebounceLock = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateActionBarStates();
        mDebounceLock = new Handler(Looper.getMainLooper());
    }

    public void updateActionBarStates()
    {
        // The cast assumes the host is MainActivity; the null check only covers a fragment that
        // has no activity.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null)
            activity.updateActionBarStates(new ActionBarStates(mTitle, false, true));
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null)
            activity.updateActionBarStates(mSavedActionBarStates);
    }

    @Override
    public void onDeviceSettingUpdate(DeviceSetting deviceSetting)
    {
        // Called by the Bluetooth picker; the reader type is the one the Bluetooth button stored
        // before opening it, and the TLS values are whatever the Wi-Fi path last set.
        mReaderAddress = deviceSetting.getAddress();
        mReaderName = deviceSetting.getName();
        mReaderConfig = deviceSetting.getConfig();
        mSessionManager.showTestingReaderFragment(mReaderType, mReaderAddress, mReaderConfig, mReaderName, mUseTLS, mCertificate);
    }

    /**
     * Deleting a device needs no action on this screen.
     */
    @Override
    public void onDeviceSettingDelete(DeviceSetting deviceSetting) {

    }

    /**
     * Editing a device needs no action on this screen.
     */
    @Override
    public void onDeviceSettingEdit(DeviceSetting deviceSetting) {

    }

    protected void showTestingReaderFragment()
    {
        mSessionManager.showTestingReaderFragment(mReaderType, mReaderAddress, mReaderConfig, mReaderName, mUseTLS, mCertificate);
    }

    protected void showBluetoothDeviceFragment()
    {
        mSessionManager.showBluetoothDeviceFragment(mReaderType, this);
    }

    /**
     * Accepts a click only if at least 1000 ms have passed since the last accepted one, using the
     * clock since boot. Example: accepted at 5000, a click at 5600 is rejected (600 < 1000), and
     * one at 6000 is accepted. Rejected clicks do not move the timestamp, and since it starts at 0
     * the first click is accepted once a second of uptime has passed.
     */
    private boolean isDebounced()
    {
        boolean retVal = false;

        synchronized (mDebounceLock)
        {
            if((SystemClock.elapsedRealtime() - mLastClickTime) >= CLICK_DEBOUNCE_TIME)
            {
                retVal = true;
            }
        }
        // The timestamp is stored outside the synchronized block, and the clock is read a second
        // time.
        if(retVal) mLastClickTime = SystemClock.elapsedRealtime();

        return retVal;
    }

    @Override
    public void onMessageButton1()
    {
        // Both warning popups use "Okay" as the first button, so acknowledging one ends in
        // popFragment on the session manager.
        mSessionManager.popFragment();
    }

    /**
     * The popups pass an empty second label, and this handler does nothing.
     */
    @Override
    public void onMessageButton2()
    {

    }
}
