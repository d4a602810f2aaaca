/*
 * Edits one reader setting on screen. `initialize` supplies the session manager, the setting (or a
 * fresh enabled one of the given type) and an outer listener. `onViewCreated` then binds the
 * widgets, shapes the layout by device type and wires each switch to write straight into
 * `mDeviceSetting`. Save copies the typed address for network types and hands the whole setting to
 * the listener. The fragment also passes itself as listener to the picker and saved-device
 * screens, which send the chosen name and address back. Audio readers can fetch a model-specific
 * configuration on a background task that stores it into the setting when done.
 */
package com.syvivia.mobile.android.magneflex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.syvivia.mobile.android.mtlib.config.MTSCRAConfig;
import com.syvivia.mobile.android.mtlib.config.ProcessMessageResponse;
import com.syvivia.mobile.android.mtlib.config.SCRAConfigurationDeviceInfo;

import java.util.ArrayList;

/**
 * Implements `DeviceSettingAdapter` so it can pass itself to child screens and receive their picks
 * in `onDeviceSettingUpdate` and `onDeviceSettingEdit`.
 */
public class DeviceSettingFragment extends Fragment implements DeviceSettingAdapter  {

    private static final String TAG = DeviceSettingFragment.class.getSimpleName();

    public static final String CONFIGWS_URL = "https://deviceconfig.example/service.asmx";
	private static final String CONFIGWS_USERNAME = "<username>";
	private static final String CONFIGWS_PASSWORD = "<password>";
	private static final int CONFIGWS_READERTYPE = 0;
	private static final int CONFIGWS_TIMEOUT = 10000;

    private static final int CAMERA_PERMISSION_REQUEST = 2001;

    /**
     * Handed to the `MTSCRAConfig` constructor in the background fetch.
     */
    private static String SCRA_CONFIG_VERSION = "102.01";

	private String mTitle = "Device Setting";
	private ActionBarStates mSavedActionBarStates = null;

	private SessionManager mSessionManager;
	private DeviceSetting mDeviceSetting;

	/**
	 * Inside the anonymous listeners `this` is the listener, so the fragment is kept here to be
	 * passed to child screens.
	 */
	private DeviceSettingAdapter mThis = this;
	/**
	 * Outer receiver of saves and edits; when null, Save only hides the keyboard and forwards
	 * nothing.
	 */
	private DeviceSettingAdapter mDeviceSettingAdapter = null;

	//
	// Layout
	//
	private Button mSearchDeviceButton;
	private Button mScanBarCodeButton;
	private Switch mDefaultDeviceSwitch;
    private Switch mEnableDeviceSwitch;
    private Switch mEnableTLSSwitch;
    private Switch mDemoTLSCertSwitch;
    private TextView mDeviceNameTextView;
	private TextView mDeviceTypeTextView;
	private TextView mSearchDeviceTextView;
	private EditText mDeviceIPAddressEditText;
	private LinearLayout mSavedDevicesContainer;
	private LinearLayout mDeviceIPLayoutContainer;
	private LinearLayout mDeviceSearchLayoutContainer;
	private LinearLayout mAudioConfigLayoutContainer;
	private LinearLayout mUseTLSLayoutContainer;
    private LinearLayout mUseDemoCertLayoutContainer;
    private Button mShowDevicesButton;
    private Button mSaveDeviceInfoButton;
	public Button mUpdateAudioConfigButton;
	public Button mClearAudioConfigButton;

	public DeviceSettingFragment()
	{

	}

	/**
	 * Must run before `onViewCreated`, which dereferences both `mSessionManager` and
	 * `mDeviceSetting` straight away.
	 */
	public void initialize(SessionManager sessionManager,
						   int type, DeviceSetting deviceSetting,
						   DeviceSettingAdapter deviceSettingAdapter) {

		mSessionManager = sessionManager;

		// if device setting is initialized, do not create new obj
		if ( deviceSetting != null ) {
			// The caller's object itself is kept, so switch changes write into that instance until
			// `updatePhysicalDeviceSettingView` swaps in a stored one.
			mDeviceSetting = deviceSetting;
		} else {
			mDeviceSetting = new DeviceSetting();
			mDeviceSetting.setType(type);
			mDeviceSetting.setEnabled(true);
		}

		mDeviceSettingAdapter = deviceSettingAdapter;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onAttach( Activity activity) {
		super.onAttach(activity);
		// Shown as a popup over Set Readers, whose onResume does not run when this one closes, so
		// the bar state is kept here and put back on detach.
		mSavedActionBarStates = ((MainActivity)activity).getActionBarStates();
    }

	@Override
	public void onDetach() {
		((MainActivity)getActivity()).updateActionBarStates(mSavedActionBarStates);
		super.onDetach();
	}

	@Override
    public void onResume() {
        super.onResume();
        // Reapplies the title and action bar each time the fragment returns to the front, for
        // example after the picker is popped.
        updateActionBarStates();
    }

	public void updateActionBarStates()
	{
		// `getActivity` is null while detached, hence the check.
		MainActivity mainActivity = (MainActivity)getActivity();
		if ( mainActivity != null ) {
			ActionBarStates actionBarStates = new ActionBarStates(mTitle,true, true);
			mainActivity.updateActionBarStates(actionBarStates);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_setting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        mDeviceIPAddressEditText = (EditText)view.findViewById(R.id.deviceIPAddressEditText);
        mDeviceTypeTextView = (TextView)view.findViewById(R.id.deviceTypeTextView);
        mDeviceNameTextView = (TextView)view.findViewById(R.id.deviceNameTextView);
        mSearchDeviceTextView = (TextView)view.findViewById(R.id.searchDeviceTextView);
        mScanBarCodeButton = (Button)view.findViewById(R.id.scanBarCodeButton);
        mSearchDeviceButton = (Button)view.findViewById(R.id.searchDeviceButton);
        mDefaultDeviceSwitch = (Switch)view.findViewById(R.id.defaultDeviceSwitch);
        mEnableDeviceSwitch = (Switch)view.findViewById(R.id.enableDeviceSwitch);
        mEnableTLSSwitch = (Switch)view.findViewById(R.id.enableTLSSwitch);
		mDemoTLSCertSwitch = (Switch)view.findViewById(R.id.demoTLSCertSwitch);
        mSaveDeviceInfoButton = (Button)view.findViewById(R.id.saveDeviceInfoButton);
        mSavedDevicesContainer = (LinearLayout)view.findViewById(R.id.savedDevicesContainer);
		mDeviceIPLayoutContainer = (LinearLayout)view.findViewById(R.id.deviceIPLayout);
		mAudioConfigLayoutContainer = (LinearLayout)view.findViewById(R.id.audioConfigLayout);
		mDeviceSearchLayoutContainer = (LinearLayout)view.findViewById(R.id.deviceSearchLayout);
		mUseTLSLayoutContainer = (LinearLayout)view.findViewById(R.id.useTLSLayout);
        mUseDemoCertLayoutContainer = (LinearLayout)view.findViewById(R.id.useDemoCertLayout);
        mShowDevicesButton = (Button)view.findViewById(R.id.showDevicesButton);

        //
        // find if device setting exists
        //
        // if device setting exists, show override settings
        // otherwise show add before saving
        //
		DeviceSetting storedDeviceSetting = findDeviceSetting(mDeviceSetting);
		if ( storedDeviceSetting == null ) {
			mSaveDeviceInfoButton.setText("Add Device");
		}

		String deviceType = "";
		// Audio, USB and USB PIN pad types also go through `updatePhysicalDeviceSettingView`,
		// which may replace `mDeviceSetting` with the stored record. Types 12 and 13 share one
		// branch that shows IP entry and hides the Bluetooth search.
		switch ( mDeviceSetting.getType() ) {
            case ApplicationSettings.READER_TYPE_AUDIO: // audio
                updatePhysicalDeviceSettingView();
                deviceType = "Audio";
                break;
            case ApplicationSettings.READER_TYPE_BLEEMV:
                deviceType = "eDynamo";
                break;
            case ApplicationSettings.READER_TYPE_BLEEMVT:
                deviceType = "tDynamo";
                break;
			case ApplicationSettings.READER_TYPE_USB: // USB
				updatePhysicalDeviceSettingView();
				deviceType = "USB Reader";
				break;
            case ApplicationSettings.READER_TYPE_BLE:
                deviceType = "DynaMAX";
                break;
            case ApplicationSettings.READER_TYPE_PPSCRA_USB: // USB PIN pad
				updatePhysicalDeviceSettingView();
				deviceType = "USB PIN Pad Device";
				break;
            case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
				deviceType = "DynaPro Mini / DynaPro Go";
				break;
            case ApplicationSettings.READER_TYPE_PPSCRA_IP: // TCP
			case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL: // TLS over TCP
				mDeviceIPAddressEditText.requestFocus();
				mDeviceIPLayoutContainer.setVisibility(View.VISIBLE);
				mDeviceSearchLayoutContainer.setVisibility(View.GONE);
				mUseTLSLayoutContainer.setVisibility(View.VISIBLE);
                mUseDemoCertLayoutContainer.setVisibility(View.VISIBLE);
				// The listeners are attached only further down, so these `setChecked` calls do not
				// write back into `mDeviceSetting`.
				mEnableTLSSwitch.setChecked(mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL);
				mDemoTLSCertSwitch.setChecked(mDeviceSetting.useDemoCertificate());
                deviceType = "DynaPro / DynaPro Go";
				break;
			default:
				break;
		}

        mDeviceTypeTextView.setText(deviceType);

        mScanBarCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startBarCodeScanning();
            }
        });

        mSearchDeviceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passes the fragment so the device chosen in the picker comes back through
                // `onDeviceSettingUpdate`.
                mSessionManager.showBluetoothDeviceFragment(mDeviceSetting.getType(), mThis);
            }
        });

        mDefaultDeviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				mDeviceSetting.setIsDefault(checked);
			}
		});

		mEnableDeviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				mDeviceSetting.setEnabled(checked);
			}
		});

        mEnableTLSSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // 13 = TLS over TCP, 12 = plain TCP
                mDeviceSetting.setType(checked ? ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL : ApplicationSettings.READER_TYPE_PPSCRA_IP);
                // The certificate choice only matters when TLS is on, so its switch follows the
                // TLS switch.
                mDemoTLSCertSwitch.setEnabled(checked);
            }
        });

            mDemoTLSCertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                mDeviceSetting.setUseDemoCertificate(checked);
            }
        });


		mSaveDeviceInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mSessionManager.hideKeyboard();

                // Only network types take their address from the text box; other types already got
                // name and address from the picker.
                if ( mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP ||
					 mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL ) {
                    Editable ipAddressText = mDeviceIPAddressEditText.getText();
                    if (ipAddressText != null) {
                        String ipAddress = ipAddressText.toString();
                        mDeviceSetting.setAddress(ipAddress);
                        // The name is derived from the setting, so the address must be stored
                        // first for it to be reflected.
                        mDeviceSetting.setName(ApplicationSettings.getDeviceName(mDeviceSetting));
                    }
                }

                if (mDeviceSettingAdapter != null) {
                    // Hands over the same object being edited; the listener decides whether it is
                    // added or replaces a stored one.
                    mDeviceSettingAdapter.onDeviceSettingUpdate(mDeviceSetting);
                }
            }
        });

		mShowDevicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The fragment passes itself so an entry chosen for editing in the list comes back
                // through `onDeviceSettingEdit`.
                mSessionManager.showDevicesFragment("Saved Devices", true, mDeviceSetting.getType(), mThis);
			}
		});

		//
		// audio config
		//
        mUpdateAudioConfigButton = (Button)view.findViewById(R.id.updateAudioConfigButton);
        mClearAudioConfigButton = (Button)view.findViewById(R.id.clearAudioConfigButton);

        mUpdateAudioConfigButton.setEnabled(true);
		mClearAudioConfigButton.setEnabled(true);
        
        mUpdateAudioConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns at once; the fetched configuration is stored only when the task's
                // `onPostExecute` runs.
                getAudioConfigFromServer();
            }
        });

        mClearAudioConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears only the config on the in-memory setting; it travels to the listener with
                // the rest on the next Save.
                saveAudioConfig("");
                mSessionManager.showToast("Audio Configuration has been cleared");
            }
        });

		// Fills name, switches and the save button from the current setting, posted so it runs
		// after this method returns.
		updateDeviceSettingView();
    }

	/**
	 * On Android M and later without camera permission, it requests it and returns without
	 * scanning, so the scan starts only on a later tap once permission is held.
	 */
	protected void startBarCodeScanning() {

		boolean bCameraPermissionGranted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if ( ContextCompat.checkSelfPermission( getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {

				bCameraPermissionGranted = false;

				ActivityCompat.requestPermissions( getActivity(), new String[] {Manifest.permission.CAMERA},
						CAMERA_PERMISSION_REQUEST );
			}

		} else {
			// Below M the permission is granted at install time.
			bCameraPermissionGranted = true;
		}

		if ( !bCameraPermissionGranted ) {
			return;
		}

		// `forFragment` routes the scan result to this fragment's `onActivityResult` rather than
		// the activity's.
		IntentIntegrator integrator = IntentIntegrator.forFragment(this);
		// Limits the scanner to one-dimensional barcode formats.
		integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the scanner's own request code is used; cancelled scans
        // and other results are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if ( result != null ) {
				String contents = result.getContents();
				if (contents != null) {

					// Only a 16-character code is accepted; it is prefixed and put in the IP box,
					// e.g. a 16-character scan S becomes "TLS" + S. Other lengths are silently
					// dropped, and nothing is saved until Save is pressed.
					if ( contents.length() == 16 ) {
						String ipAddress = "TLS" + contents;
						mDeviceIPAddressEditText.setText(ipAddress);
					}
				}
			}
        }
    }

	/**
	 * Matching depends on the type. Bluetooth types match by name and network types by address,
	 * both ignoring case; audio, USB and PIN pad types match any stored entry of the same type.
	 * The first match wins, and unknown types give null. Any exception, such as a null name or
	 * address, is swallowed and the result is null.
	 */
	protected DeviceSetting findDeviceSetting( DeviceSetting ds ) {

		ArrayList<DeviceSetting> savedDevices = mSessionManager.getApplicationSettings().getDeviceSettings();

		DeviceSetting foundDeviceSetting = null;

		int deviceType = ds.getType();
		String deviceName = ds.getName();
		String deviceAddress = ds.getAddress();

		try {
			switch ( deviceType ) {
				case ApplicationSettings.READER_TYPE_BLEEMV:  // eDynamo
				case ApplicationSettings.READER_TYPE_BLE:  // DynaMAX
				case ApplicationSettings.READER_TYPE_BLEEMVT:  // tDynamo
				case ApplicationSettings.READER_TYPE_PPSCRA_BLE: // DynaPro Mini / DynaPro Go

					for ( int i = 0; i < savedDevices.size(); i++) {
						DeviceSetting device = savedDevices.get(i);
						if (deviceName.compareToIgnoreCase( device.getName() ) == 0 ) {
							foundDeviceSetting = device;
							break;
						}
					}

					break;

                case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
				case ApplicationSettings.READER_TYPE_PPSCRA_IP:

                    for ( int i = 0; i < savedDevices.size(); i++) {
						DeviceSetting device = savedDevices.get(i);
						if (deviceAddress.compareToIgnoreCase(device.getAddress()) == 0 ) {
							foundDeviceSetting = device;
							break;
						}
					}
					break;

				case ApplicationSettings.READER_TYPE_AUDIO:  // audio
				case ApplicationSettings.READER_TYPE_USB:  // USB
				case ApplicationSettings.READER_TYPE_PPSCRA_USB: // USB PIN pad

					for ( int i = 0; i < savedDevices.size(); i++) {
						DeviceSetting device = savedDevices.get(i);
						// One stored entry per physical type is assumed; the first one of the type
						// is taken.
						if ( device.getType() == deviceType ) {
							foundDeviceSetting = device;
							break;
						}
					}
					break;
            }
		} catch ( Exception e ) {
		}

		return foundDeviceSetting;
	}

	@Override
	public void onDeviceSettingUpdate(DeviceSetting deviceSetting) {
		// Pops the child screen first, then copies only name and address; type, flags and config
		// of the edited setting stay as they were.
		mSessionManager.popFragment();

		mDeviceSetting.setName(deviceSetting.getName());
		mDeviceSetting.setAddress(deviceSetting.getAddress());

		updateDeviceSettingView();
	}

	@Override
	public void onDeviceSettingEdit(DeviceSetting deviceSetting) {
		// Edits picked from the saved list are forwarded to the outer listener unchanged.
		if ( mDeviceSettingAdapter != null ) {
			mDeviceSettingAdapter.onDeviceSettingEdit(deviceSetting);
		}
	}

	@Override
	public void onDeviceSettingDelete(DeviceSetting setting) {
	}

	/**
	 * Physical readers are not searched for, so the search row is greyed and disabled and the
	 * saved list hidden. If a stored entry exists, it replaces `mDeviceSetting`, and from then on
	 * the screen and Save work on that stored object rather than the one given to `initialize`.
	 */
	protected void updatePhysicalDeviceSettingView() {

		mSearchDeviceTextView.setTextColor(Color.LTGRAY);
		mSearchDeviceButton.setEnabled(false);
		mSavedDevicesContainer.setVisibility(View.GONE);

		//
		// if found from the stored list, show those settings
		//
		DeviceSetting deviceSetting = findDeviceSetting(mDeviceSetting);
		if ( deviceSetting != null ) {
			mDeviceSetting = deviceSetting;
			updateDeviceSettingView();
		}
	}

	/**
	 * Bluetooth types need a non-empty name and network types a non-empty address; audio, USB and
	 * PIN pad types always pass, and unknown types fail.
	 */
	protected boolean hasRequiredValues( DeviceSetting ds ) {

		boolean bResult = false;

		switch ( ds.getType() ) {

            case ApplicationSettings.READER_TYPE_BLEEMV:
			case ApplicationSettings.READER_TYPE_BLE:
            case ApplicationSettings.READER_TYPE_BLEEMVT:
            case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
				bResult = !ds.getName().isEmpty();
				break;
            case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
			case ApplicationSettings.READER_TYPE_PPSCRA_IP:
				bResult = !ds.getAddress().isEmpty();
				break;
			case ApplicationSettings.READER_TYPE_AUDIO:
			case ApplicationSettings.READER_TYPE_USB:
			case ApplicationSettings.READER_TYPE_PPSCRA_USB:
				bResult = true;
				break;
		}

		return bResult;
	}

	protected void updateDeviceSettingView() {

		// `new Handler()` binds to the calling thread's looper, so this must be called on the UI
		// thread. The 10 ms delay lets the widget updates run after the current call returns.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {

				mDeviceNameTextView.setText(mDeviceSetting.getName());

				mDefaultDeviceSwitch.setChecked(mDeviceSetting.getIsDefault());

				mEnableDeviceSwitch.setChecked(mDeviceSetting.getEnabled());

				if ( mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP ||
					 mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL ) { // IP address
					mSaveDeviceInfoButton.setEnabled(true);

					// An empty or null address leaves whatever was typed or scanned in the box.
					if ( (mDeviceSetting.getAddress() != null) && (!mDeviceSetting.getAddress().isEmpty()) ) {
						mDeviceIPAddressEditText.setText(mDeviceSetting.getAddress());
						mDeviceIPAddressEditText.clearFocus();
					}

					// Unlike in `onViewCreated`, the listeners are attached by now, so this fires
					// the TLS listener, which writes back the same type.
					mEnableTLSSwitch.setChecked(mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL ? true : false);
					mDemoTLSCertSwitch.setChecked(mDeviceSetting.useDemoCertificate());

				} else if ( mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_AUDIO ) {

					mDeviceNameTextView.setText("Audio Reader");
					mSaveDeviceInfoButton.setEnabled(true);

					mDeviceSearchLayoutContainer.setVisibility(View.GONE);
					mAudioConfigLayoutContainer.setVisibility(View.VISIBLE);
				} else if ( mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_USB ) {
					mDeviceNameTextView.setText("USB Reader");
					mSaveDeviceInfoButton.setEnabled(true);
					mDeviceSearchLayoutContainer.setVisibility(View.GONE);
				} else if ( mDeviceSetting.getType() == ApplicationSettings.READER_TYPE_PPSCRA_USB ) {
					mDeviceNameTextView.setText("USB PIN Pad Reader");
					mSaveDeviceInfoButton.setEnabled(true);
					mDeviceSearchLayoutContainer.setVisibility(View.GONE);
				} else {
					// For Bluetooth types Save stays disabled until a picked device supplies a
					// name.
					mSaveDeviceInfoButton.setEnabled(hasRequiredValues(mDeviceSetting));
				}
			}

		}, 10);
	}

	/**
	 * Stores the config on the setting being edited; failures are only logged.
	 */
	private void saveAudioConfig(String audioConfig) {

		try {
			mDeviceSetting.setConfig(audioConfig);
		} catch ( Exception e ) {
			Log.i(TAG, "*** Exception: " + e.getMessage() );
		}
	}

	private void getAudioConfigFromServer() {

		try {
			// The argument is not read by `doInBackground`.
			new LoadAudioConfigFromServerTask().execute( "" );
		} catch ( Exception e ) {
			Log.i(TAG, "*** Exception: " + e.getMessage() );
		}
	}

	private class LoadAudioConfigFromServerTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... strings) {

			String audioConfig = "";

			try {

				String model = android.os.Build.MODEL;
				model = model.toUpperCase();

				//
				// Retrieve model specific audio configuration
				//

				Log.i(TAG, "*** Model=" + model );

				MTSCRAConfig mtscrAConfig = new MTSCRAConfig(SCRA_CONFIG_VERSION);

				SCRAConfigurationDeviceInfo ri = new SCRAConfigurationDeviceInfo();
				ri.setProperty(3, "Android");
				ri.setProperty(5, model);

				String syviViaConfiguration = mtscrAConfig.getConfigurationXML(
						CONFIGWS_USERNAME,
						CONFIGWS_PASSWORD,
						CONFIGWS_READERTYPE,
						ri,
						CONFIGWS_URL,
						CONFIGWS_TIMEOUT);

				// A null or empty response skips parsing and leaves the result empty.
				if (syviViaConfiguration != null && !syviViaConfiguration.isEmpty()) {

					Log.i(TAG, "*** Config=" + syviViaConfiguration );

					ProcessMessageResponse interpretedResponse = mtscrAConfig.getConfigurationResponse(syviViaConfiguration);

					Log.i(TAG, "*** ProcessMessageResponse Count =" + interpretedResponse.getPropertyCount() );

					audioConfig = mtscrAConfig.getConfigurationParams(model, interpretedResponse);
				}

				mSessionManager.showToast( "Audio Configuration has been updated");

			} catch (Exception e) {
				Log.i(TAG, "*** Exception: " + e.getMessage() );
				audioConfig = null;

				mSessionManager.showToast( "Failed to update Audio Configuration");
			}

			Log.i(TAG, "*** XML Config=" + audioConfig );

			return audioConfig;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String audioConfig) {
			// Runs on the UI thread and stores the result even when empty; a failed fetch (null)
			// keeps the previous config.
			if (audioConfig != null) {
				saveAudioConfig(audioConfig);
			}
		}
	}
}
