/*
 * Lets the user choose which reader connection groups and reader types the app may use, and shows
 * which saved device is the default. Three switches each enable a group of controls. In each
 * group, checkboxes mark reader types as enabled and buttons open a per-type device setting screen
 * through the session manager. Every toggle rewrites the matching settings list on the shared
 * application settings, persists it and refreshes the default device title. Edited devices come
 * back through the adapter callbacks and are merged into the saved device list, after a yes/no
 * popup when the default would move to another device, and the widgets are then reloaded from
 * settings. initialize must be called first, because every handler reaches settings through
 * mSessionManager.
 */
package com.syvivia.mobile.android.magneflex;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Implements both adapters so the device setting screen and the message popup can call back into
 * this fragment; the no-argument constructor leaves mSessionManager null until initialize runs.
 */
public class SetReadersFragment extends Fragment implements DeviceSettingAdapter, MessagePopupAdapter {
	private SessionManager mSessionManager;
    /**
     * Action bar state captured in onAttach and put back in onDetach, so this screen's title does
     * not outlive it.
     */
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * When false, onCreateOptionsMenu leaves the menu untouched and the close item never appears.
     */
    private boolean mShowMenu = false;
    private String mTitle = "Device Configuration";

    /**
     * True only while loadSettings pushes stored values into the widgets. The save methods return
     * early while it is set, because setChecked fires the change listeners, which would otherwise
     * clear and rebuild the very lists loadSettings is iterating.
     */
    private boolean mLoadingSettings = false;

	private Switch mPhysicalSwitch;
	private Switch mWirelessSwitch;
	private Switch mEthernetSwitch;
	private CheckBox mAudioCheckBox;
	private CheckBox mUSBCheckBox;
	private CheckBox mUSBPPCheckBox;
	private CheckBox mBLEEMVCheckBox;
	private CheckBox mBLEEMVTCheckBox;
	private CheckBox mBLECheckBox;
	private CheckBox mBLEPPCheckBox;
	private CheckBox mWiFiPPCheckBox;
	
	private TextView mTitleTextView;
	private Button mAudioButton;
	private Button mUSBButton;
	private Button mUSBPPButton;
    private Button mBLEEMVButton;
    private Button mBLEEMVTButton;
	private Button mBLEButton;
	private Button mBLEPPButton;
	private Button mWiFiPPButton;
	private Button mShowDevicesButton;

	/**
	 * Device last handed back by the setting screen, kept so the delayed runnables and the Yes
	 * button of the confirmation popup can act on it after the callback has returned.
	 */
	private DeviceSetting mDeviceSetting;
	/**
	 * Holds this fragment as a DeviceSettingAdapter for the anonymous listeners and runnables,
	 * where the keyword this would name the inner object instead.
	 */
	private DeviceSettingAdapter mThis = this;
	
	public SetReadersFragment() { }
    
	/**
	 * Must run before the fragment is shown, since every handler dereferences mSessionManager;
	 * showMenu decides whether the close menu is inflated.
	 */
	public void initialize(SessionManager sessionManager, boolean showMenu) {
		mSessionManager = sessionManager;
    	mShowMenu = showMenu;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_readers, container, false);
	}
	
	/**
	 * Opting in here is what makes onCreateOptionsMenu get called at all; whether the close item
	 * appears is still decided by mShowMenu.
	 */
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Only finds the widgets and wires listeners; checked states are filled afterwards by
	 * loadSettings, which onResume calls after the view exists.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTitleTextView = (TextView)view.findViewById(R.id.titleTextView);
		
		mPhysicalSwitch = (Switch)view.findViewById(R.id.physicalSwitch);
		mWirelessSwitch = (Switch)view.findViewById(R.id.wirelessSwitch);
		mEthernetSwitch = (Switch)view.findViewById(R.id.ethernetSwitch);

		mAudioCheckBox = (CheckBox)view.findViewById(R.id.audioCheckBox);
		mUSBCheckBox = (CheckBox)view.findViewById(R.id.usbCheckBox);
		mUSBPPCheckBox = (CheckBox)view.findViewById(R.id.usbPPCheckBox);
		mBLEEMVCheckBox = (CheckBox)view.findViewById(R.id.bleEMVCheckBox);
		mBLEEMVTCheckBox = (CheckBox)view.findViewById(R.id.bleEMVTCheckBox);
		mBLECheckBox = (CheckBox)view.findViewById(R.id.bleCheckBox);
		mBLEPPCheckBox = (CheckBox)view.findViewById(R.id.blePPCheckBox);
		mWiFiPPCheckBox = (CheckBox)view.findViewById(R.id.wifiPPCheckBox);
		
		mAudioButton = (Button)view.findViewById(R.id.audioButton);
		mUSBButton = (Button)view.findViewById(R.id.usbButton);
		mUSBPPButton = (Button)view.findViewById(R.id.usbPPButton);
		mBLEEMVButton = (Button)view.findViewById(R.id.bleEMVButton);
		mBLEEMVTButton = (Button)view.findViewById(R.id.bleEMVTButton);
		mBLEButton = (Button)view.findViewById(R.id.bleButton);
		mBLEPPButton = (Button)view.findViewById(R.id.blePPButton);
		mWiFiPPButton = (Button)view.findViewById(R.id.wifiPPButton);
		mShowDevicesButton = (Button)view.findViewById(R.id.showDevicesButton);

		// Each switch first enables or disables its group's controls, then persists all three
		// switch states, then refreshes the title; the group's checkboxes keep their checked
		// state.
		mPhysicalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	updatePhysicalDevices(isChecked);
	        	saveConnectionTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mWirelessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	updateWirelessDevices(isChecked);
	        	saveConnectionTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mEthernetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	updateEthernetDevices(isChecked);
	        	saveConnectionTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		// Any checkbox change rewrites the whole reader type list from every checkbox, not just
		// this one.
		mAudioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mUSBCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mUSBPPCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mBLEEMVCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mBLEEMVTCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mBLECheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mBLEPPCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		mWiFiPPCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		   
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
	        	saveReaderTypeSettings();
	        	updateDefaultDeviceInfo();
	        }        
	    });

		// Device type codes: 0 audio, 1 BLE EMV, 2 BLE, 4 USB, 5 BLE EMVT, 10 BLE PP, 11 USB PP, 12 Wi-Fi PP
		mAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// No existing device is passed here, unlike onDeviceSettingEdit, which passes the
		    	// device being edited; the result returns through this fragment's adapter methods
		    	// via mThis.
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_AUDIO, null, mThis);
			}
		});

		mUSBButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_USB, null, mThis);
			}
		});

		mUSBPPButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_PPSCRA_USB, null, mThis);
			}
		});

		mBLEEMVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_BLEEMV, null, mThis);
            }
        });

        mBLEEMVTButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_BLEEMVT, null, mThis);
            }
        });

		mBLEButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_BLE, null, mThis);
			}
		});

		mBLEPPButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_PPSCRA_BLE, null, mThis);
			}
		});

		mWiFiPPButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	mSessionManager.showDeviceSettingFragment(ApplicationSettings.READER_TYPE_PPSCRA_IP, null, mThis);
			}
		});

		mShowDevicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Opens the saved device list with this fragment as its adapter.
		    	mSessionManager.showDevicesFragment("Saved Devices", false, -1, mThis);
			}
		});

	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
		// clear drops items added by the activity or other fragments, so only this screen's menu
		// remains.
		if (mShowMenu == true) {
	    	menu.clear();
	    	inflater.inflate(R.menu.set_readers, menu);
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Returns false for every item, including close, so the framework continues its normal
		// handling of the selection after the popup is closed.
		if (id == R.id.action_set_readers_close) {
			closeFragmentPopup();
		}
    	return false;
    }
    
    protected void closeFragmentPopup() {
        mSessionManager.popFragment();
    }
    
    /**
     * Returns the first device marked default, in list order, or null when the list is null or
     * none is marked; later entries also marked default are ignored.
     */
    public DeviceSetting getDefaultDeviceSetting() {
		DeviceSetting deviceSetting = null;

		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		ArrayList<DeviceSetting> deviceSettings = applicationSettings.getDeviceSettings();
    	if (deviceSettings != null) {
        	for (DeviceSetting item : deviceSettings) {
        		if (item.getIsDefault()) {
        			deviceSetting = item;
        			break;
        		}
        	}
    	}
    	
    	return deviceSetting;
    }
    
    /**
     * The text comes from the stored default device, so it reflects saved settings rather than the
     * unsaved widget state.
     */
    public void updateDefaultDeviceInfo() {
		DeviceSetting deviceSetting = getDefaultDeviceSetting();

		String defaultDeviceInfo = "No Default Device";
		if (deviceSetting != null) {
			defaultDeviceInfo = "Default device is " + ApplicationSettings.getDeviceName(deviceSetting);
		}
    	
    	mTitleTextView.setText(defaultDeviceInfo);
    }
    
    /**
     * True only when a reader's checkbox and its group's switch are both on; e.g. type 4 with the
     * physical switch on and USB ticked gives true, while a code outside the cases, such as 13,
     * gives false.
     */
    private boolean isDefaultDeviceChecked(int type) {
    	boolean isDefault = false;
		switch (type) {
			case ApplicationSettings.READER_TYPE_AUDIO:			isDefault = (mPhysicalSwitch.isChecked() && mAudioCheckBox.isChecked()); break;
			case ApplicationSettings.READER_TYPE_BLEEMV:			isDefault = (mWirelessSwitch.isChecked() && mBLEEMVCheckBox.isChecked()); break;
            case ApplicationSettings.READER_TYPE_BLEEMVT:         isDefault = (mWirelessSwitch.isChecked() && mBLEEMVTCheckBox.isChecked()); break;
            case ApplicationSettings.READER_TYPE_BLE:         isDefault = (mWirelessSwitch.isChecked() && mBLECheckBox.isChecked()); break;
			case ApplicationSettings.READER_TYPE_USB:			isDefault = (mPhysicalSwitch.isChecked() && mUSBCheckBox.isChecked()); break;
			case ApplicationSettings.READER_TYPE_PPSCRA_USB:		isDefault = (mPhysicalSwitch.isChecked() && mUSBPPCheckBox.isChecked()); break;
			case ApplicationSettings.READER_TYPE_PPSCRA_BLE: 		isDefault = (mWirelessSwitch.isChecked() && mBLEPPCheckBox.isChecked()); break;
			case ApplicationSettings.READER_TYPE_PPSCRA_IP: 		isDefault = (mEthernetSwitch.isChecked() && mWiFiPPCheckBox.isChecked()); break;
		}
    	
    	return isDefault;
    }
    
	protected void loadSettings() {
		mLoadingSettings = true;

		// If the settings object is missing, no widget changes and only the title is refreshed.
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null) {
			ArrayList<ConnectionTypeSetting> connectionTypeSettings = applicationSettings.getConnectionTypeSettings();
			if (connectionTypeSettings != null) {
				for (ConnectionTypeSetting connectionTypeSetting : connectionTypeSettings) {
					if (connectionTypeSetting != null) {
						boolean enabled = connectionTypeSetting.getEnabled();
						// Connection type codes: 0 physical, 1 wireless, 2 ethernet
						switch (connectionTypeSetting.getType()) {
							// setChecked fires the listener only when the state actually changes,
							// so the group's enabled state is also set directly for a switch that
							// already matches.
							case ApplicationSettings.CONNECTION_TYPE_PHYSICAL:			mPhysicalSwitch.setChecked(enabled); updatePhysicalDevices(enabled); break;
							case ApplicationSettings.CONNECTION_TYPE_WIRELESS:			mWirelessSwitch.setChecked(enabled); updateWirelessDevices(enabled); break;
							case ApplicationSettings.CONNECTION_TYPE_ETHERNET:			mEthernetSwitch.setChecked(enabled); updateEthernetDevices(enabled); break;
						}					
					}
				}
			}			

			ArrayList<DeviceTypeSetting> deviceTypeSettings = applicationSettings.getDeviceTypeSettings();
			if (deviceTypeSettings != null) {
				for (DeviceTypeSetting deviceTypeSetting : deviceTypeSettings) {
					if (deviceTypeSetting != null) {
						switch (deviceTypeSetting.getType()) {
							// Switches are applied before checkboxes, so each group's enabled
							// state is settled before its boxes are ticked.
							case ApplicationSettings.READER_TYPE_AUDIO:			mAudioCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
							case ApplicationSettings.READER_TYPE_BLEEMV:			mBLEEMVCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
                            case ApplicationSettings.READER_TYPE_BLEEMVT:         mBLEEMVTCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
                            case ApplicationSettings.READER_TYPE_BLE:         mBLECheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
							case ApplicationSettings.READER_TYPE_USB:			mUSBCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
							case ApplicationSettings.READER_TYPE_PPSCRA_USB:		mUSBPPCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
							case ApplicationSettings.READER_TYPE_PPSCRA_BLE: 		mBLEPPCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
							// Codes 12 and 13 both drive the Wi-Fi PP checkbox, so whichever comes
							// later in the list wins; saveReaderTypeSettings always writes both
							// with the same value.
							case ApplicationSettings.READER_TYPE_PPSCRA_IP:
							case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL: 		mWiFiPPCheckBox.setChecked(deviceTypeSetting.getEnabled()); break;
						}					
					}
				}
			}			

		}
    	
    	// Runs whether or not settings were found, so the title is never left stale after a
    	// reload.
    	updateDefaultDeviceInfo();

        mLoadingSettings = false;
    }

	/**
	 * Replaces the list contents with exactly three entries, types 0, 1 and 2, taken from the
	 * switches, so any other stored entries are dropped before the settings are persisted.
	 */
	protected void saveConnectionTypeSettings() {
    	if (mLoadingSettings)
    		return;

		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null) {
			ArrayList<ConnectionTypeSetting> connectionTypeSettings = applicationSettings.getConnectionTypeSettings();
	        connectionTypeSettings.clear();
	
	        ConnectionTypeSetting connectionTypeSetting;
	        
	        connectionTypeSetting = new ConnectionTypeSetting();
	        connectionTypeSetting.setType(ApplicationSettings.CONNECTION_TYPE_PHYSICAL);
	        connectionTypeSetting.setEnabled(mPhysicalSwitch.isChecked());
	        connectionTypeSettings.add(connectionTypeSetting);
	
	        connectionTypeSetting = new ConnectionTypeSetting();
	        connectionTypeSetting.setType(ApplicationSettings.CONNECTION_TYPE_WIRELESS);
	        connectionTypeSetting.setEnabled(mWirelessSwitch.isChecked());
	        connectionTypeSettings.add(connectionTypeSetting);
	
	        connectionTypeSetting = new ConnectionTypeSetting();
	        connectionTypeSetting.setType(ApplicationSettings.CONNECTION_TYPE_ETHERNET);
	        connectionTypeSetting.setEnabled(mEthernetSwitch.isChecked());
	        connectionTypeSettings.add(connectionTypeSetting);

			mSessionManager.getSettingsManager().SaveSettings();		
		}
	}

	/**
	 * Rebuilds the list from scratch with nine entries in a fixed order (0, 4, 11, 1, 5, 2, 10,
	 * 12, 13), so each code appears once whatever was stored before.
	 */
	protected void saveReaderTypeSettings() {
    	if (mLoadingSettings)
    		return;

		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null) {
			ArrayList<DeviceTypeSetting> deviceTypeSettings = applicationSettings.getDeviceTypeSettings();
			deviceTypeSettings.clear();

			DeviceTypeSetting deviceTypeSetting;
	        
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_AUDIO);
	        deviceTypeSetting.setEnabled(mAudioCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);
	
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_USB);
	        deviceTypeSetting.setEnabled(mUSBCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);
	
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_PPSCRA_USB);
	        deviceTypeSetting.setEnabled(mUSBPPCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);
	
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_BLEEMV);
	        deviceTypeSetting.setEnabled(mBLEEMVCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);

            deviceTypeSetting = new DeviceTypeSetting();
            deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_BLEEMVT);
            deviceTypeSetting.setEnabled(mBLEEMVTCheckBox.isChecked());
            deviceTypeSettings.add(deviceTypeSetting);

            deviceTypeSetting = new DeviceTypeSetting();
            deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_BLE);
            deviceTypeSetting.setEnabled(mBLECheckBox.isChecked());
            deviceTypeSettings.add(deviceTypeSetting);

	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_PPSCRA_BLE);
	        deviceTypeSetting.setEnabled(mBLEPPCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);
	
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_PPSCRA_IP);
	        deviceTypeSetting.setEnabled(mWiFiPPCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);

	        // Type 13 follows the Wi-Fi checkbox as well
	        deviceTypeSetting = new DeviceTypeSetting();
	        deviceTypeSetting.setType(ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL);
	        deviceTypeSetting.setEnabled(mWiFiPPCheckBox.isChecked());
	        deviceTypeSettings.add(deviceTypeSetting);

			mSessionManager.getSettingsManager().SaveSettings();
			
			// Runs after the save on every checkbox change while audio stays ticked, not only when
			// audio itself was just turned on.
			if (mAudioCheckBox.isChecked()) {
				mSessionManager.checkAudioPermission();
			}
		}
	}
	
    /**
     * The current action bar state is captured here, before onResume replaces it with this
     * screen's title.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActionBarStates();
    }

    /**
     * Puts back the state captured in onAttach.
     */
    @Override
    public void onDetach() {
        restoreActionBarStates();
        super.onDetach();
    }
    
    /**
     * Runs on every return to this screen, such as after the device setting screen is popped, so
     * widgets and title are refreshed from settings each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
    	
        loadSettings();
    }
    
    /**
     * Changes only whether the audio, USB and USB PP controls can be used; checked values and
     * stored settings stay as they are, so turning the group back on restores the earlier choices.
     */
    protected void updatePhysicalDevices(boolean isChecked) {
    	mAudioCheckBox.setEnabled(isChecked);
    	mUSBCheckBox.setEnabled(isChecked);
    	mUSBPPCheckBox.setEnabled(isChecked);
    	mAudioButton.setEnabled(isChecked);
    	mUSBButton.setEnabled(isChecked);
    	mUSBPPButton.setEnabled(isChecked);
    }

	/**
	 * Same rule for the wireless group: BLE EMV, BLE EMVT, BLE and BLE PP controls.
	 */
	protected void updateWirelessDevices(boolean isChecked) {
    	mBLEEMVCheckBox.setEnabled(isChecked);
        mBLEEMVTCheckBox.setEnabled(isChecked);
        mBLECheckBox.setEnabled(isChecked);
    	mBLEPPCheckBox.setEnabled(isChecked);
    	mBLEEMVButton.setEnabled(isChecked);
    	mBLEEMVTButton.setEnabled(isChecked);
    	mBLEButton.setEnabled(isChecked);
        mBLEPPButton.setEnabled(isChecked);

    }

	/**
	 * Same rule for the ethernet group, which holds only the Wi-Fi PP controls.
	 */
	protected void updateEthernetDevices(boolean isChecked) {
    	mWiFiPPCheckBox.setEnabled(isChecked);
    	mWiFiPPButton.setEnabled(isChecked);
    }

	/**
	 * Replaces the action bar with this screen's title; does nothing while detached.
	 */
	public void updateActionBarStates() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null) {
			ActionBarStates actionBarStates = new ActionBarStates(mTitle, false, true);
							
			mainActivity.updateActionBarStates(actionBarStates);
			
		}    			
    }
    
	public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
        	mSavedActionBarStates = mainActivity.getActionBarStates();
        }        	
	}

	public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
        	mainActivity.updateActionBarStates(mSavedActionBarStates);
        }        	
	}

	/**
	 * The setting screen is popped first, and the follow-up is posted on the current thread's
	 * looper about 10 ms later. This way updateDeviceSetting, which may open a popup, runs after
	 * this callback has returned rather than inside it.
	 */
	@Override
	public void onDeviceSettingUpdate(DeviceSetting deviceSetting) {
		mSessionManager.popFragment();
		
		mDeviceSetting = deviceSetting;
    	
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			updateDeviceSetting(mDeviceSetting);
    		}
    	}, 10);
	}

	@Override
	public void onDeviceSettingDelete(DeviceSetting deviceSetting) {
	}

	/**
	 * Uses the same deferral, then reopens the setting screen for the chosen device's type with
	 * that device passed in.
	 */
	@Override
	public void onDeviceSettingEdit(DeviceSetting deviceSetting) {
		mSessionManager.popFragment();
		
		mDeviceSetting = deviceSetting;

    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
		    	mSessionManager.showDeviceSettingFragment(mDeviceSetting.getType(), mDeviceSetting, mThis);
    		}
    	}, 10);
	}
	
	/**
	 * Returns the list held by the application settings itself, so adding to it changes the stored
	 * settings; null when settings are missing.
	 */
	protected ArrayList<DeviceSetting> getDeviceSettings() {
		ArrayList<DeviceSetting> deviceSettings = null;
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings != null) {
			deviceSettings = applicationSettings.getDeviceSettings();
		}
		return deviceSettings;
	}
   
    /**
     * Asks first only when another device is already default and the incoming one is marked
     * default and is a different object. E.g. with A as default, saving B as default shows the
     * popup and waits for onMessageButton1, while re-saving A itself or a non-default B saves at
     * once.
     */
    protected void updateDeviceSetting(DeviceSetting deviceSetting) {
    	DeviceSetting defaultDeviceSetting = getDefaultDeviceSetting(); 
    	if ((defaultDeviceSetting != null) && (deviceSetting.getIsDefault()) && (deviceSetting != defaultDeviceSetting)) { 
        	confirmNewDefaultDeviceSetting(ApplicationSettings.getDeviceName(defaultDeviceSetting), ApplicationSettings.getDeviceName(deviceSetting));
    	}
    	else {
        	saveDeviceSetting(deviceSetting);
    	}
    }

    /**
     * With the names A and B, the prompt reads "A was set as default, this will set default device
     * to B.  Continue?", and the answer arrives through onMessageButton1 or onMessageButton2.
     */
    protected void confirmNewDefaultDeviceSetting(String existingDeviceName, String newDeviceName) {
    	if (existingDeviceName.equals(newDeviceName) == false) {
    		// Message type 1: Yes/No prompt
    		mSessionManager.showMessagePopupFragment(
    			1, 
    			"Existing Default Device", 
    			existingDeviceName + " was set as default, this will set default device to " + newDeviceName + ".  Continue?", 
    			"Yes", 
    			"No", 
    			this);        
    	}
    	else {
    		saveDeviceSetting(mDeviceSetting);
    	}
    }
    
	/**
	 * Saves in this order. An enabled device first switches on its reader type, so the reloaded
	 * checkbox shows it. A matching stored entry is updated in place through setValues and keeps
	 * its list position; otherwise the device is appended. Then the settings are persisted and
	 * reloaded. E.g. a new enabled device of type 4 with no stored type 4 device enables type 4,
	 * is appended, and the USB box is ticked after the reload.
	 */
	private void saveDeviceSetting(DeviceSetting deviceSetting) {
		ArrayList<DeviceSetting> deviceSettings = getDeviceSettings();
    	if (deviceSetting.getEnabled())
    		setDeviceTypeEnabled(deviceSetting.getType(), true);
    	
    	if (deviceSetting.getIsDefault())
    		mSessionManager.getApplicationSettings().setDefaultDevice(deviceSetting);
    	
    	DeviceSetting deviceItem = findDeviceSetting(deviceSetting);
		if (deviceItem != null) {
			deviceItem.setValues(deviceSetting);
		}
		else {
			deviceSettings.add(deviceSetting);
		}
    	
		mSessionManager.getSettingsManager().SaveSettings();
    	
    	loadSettings();
	}
	
    /**
     * Matches on a different key per type. Names are compared ignoring case for 1, 2, 5 and 10,
     * and addresses ignoring case for 12 and 13. Types 0, 4 and 11 match on type alone, so a
     * second device of such a type overwrites the first one's values. Any other code returns null.
     */
    protected DeviceSetting findDeviceSetting(DeviceSetting deviceSetting) {
    	DeviceSetting deviceSettingFound = null;
    	
		ArrayList<DeviceSetting> deviceSettings = getDeviceSettings();
		
    	int deviceType = deviceSetting.getType();
    	String deviceName = deviceSetting.getName();
    	String deviceAddress = deviceSetting.getAddress();
    	
    	// Any exception, such as one from a null name, address or list, is swallowed, leaving the
    	// result null as if nothing matched.
    	try {
    		switch (deviceType) {
    			// BLE readers are matched by name
    			case ApplicationSettings.READER_TYPE_BLEEMV:
    			case ApplicationSettings.READER_TYPE_BLE:
    			case ApplicationSettings.READER_TYPE_BLEEMVT:
				case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
		    		for (int i = 0; i < deviceSettings.size(); i++) {
		    			DeviceSetting deviceItem = deviceSettings.get(i);
		    			if (deviceName.compareToIgnoreCase(deviceItem.getName()) == 0) {
		    				deviceSettingFound = deviceItem;
		    				break;
		    			}
		    		}    				
    				break;

				// Wi-Fi readers are matched by address
				case ApplicationSettings.READER_TYPE_PPSCRA_IP:
				case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
		    		for (int i = 0; i < deviceSettings.size(); i++) {
		    			DeviceSetting deviceItem = deviceSettings.get(i);
		    			if (deviceAddress.compareToIgnoreCase(deviceItem.getAddress()) == 0) {
		    				deviceSettingFound = deviceItem;
		    				break;
		    			}
		    		}    				
    				break;

    			// Audio and USB readers are matched by type
    			case ApplicationSettings.READER_TYPE_AUDIO:
    			case ApplicationSettings.READER_TYPE_USB:
    			case ApplicationSettings.READER_TYPE_PPSCRA_USB:
		    		for (int i = 0; i < deviceSettings.size(); i++) {
		    			DeviceSetting deviceItem = deviceSettings.get(i);
		    			if (deviceItem.getType() == deviceType) {
		    				deviceSettingFound = deviceItem;
		    				break;
		    			}
		    		}    				
    				break;
    		}
    	}
    	catch (Exception ex) {
    		// treated as not found
    	}
    	
    	return deviceSettingFound;
    }
       
    /**
     * Changes matching entries in memory only; it adds no entry when the type is absent and does
     * not persist, leaving that to the caller's SaveSettings.
     */
    protected void setDeviceTypeEnabled(int type, boolean isEnabled) {
		ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
		if (applicationSettings == null)
			return;
        
		ArrayList<DeviceTypeSetting> deviceTypeSettings = applicationSettings.getDeviceTypeSettings();
		if (deviceTypeSettings != null) {
			for (DeviceTypeSetting deviceTypeSetting : deviceTypeSettings) {
				if (deviceTypeSetting.getType() == type) {
					deviceTypeSetting.setEnabled(isEnabled);
				}
			}
		}			
    }
       
    /**
     * Yes closes the popup and saves the device held in mDeviceSetting, which through
     * saveDeviceSetting becomes the new default.
     */
    @Override
    public void onMessageButton1() {
        mSessionManager.popFragment();
		
        saveDeviceSetting(mDeviceSetting);
    }

    /**
     * No only closes the popup; the edited device is not saved and the existing default stays.
     */
    @Override
    public void onMessageButton2() {
        mSessionManager.popFragment();
    }

}
