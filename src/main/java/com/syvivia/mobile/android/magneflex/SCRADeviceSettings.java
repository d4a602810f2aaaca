/*
 * Holds a device's connection settings: connection type, address, configuration string and whether
 * chip reading is on, with plain getters and setters that do no checks.
 */
package com.syvivia.mobile.android.magneflex;

import com.syvivia.mobile.android.ppscra.MTConnectionType;

public class SCRADeviceSettings 
{
	private MTConnectionType mConnectionType;

	private String mAddress;
	
	private String mConfig;	

	private boolean mEnableChip;
	
	// Constructor
	public SCRADeviceSettings()
	{
		// Defaults to the Audio connection with empty address and config and chip off.
		mConnectionType = MTConnectionType.Audio;
		mAddress = "";
		mConfig = "";
		mEnableChip = false;
	}

	// Constructor
	public SCRADeviceSettings(MTConnectionType connectionType, String address, String config, boolean enableChip)
	{
		// Values are stored as given, including null.
		mConnectionType = connectionType;
		mAddress = address;
		mConfig = config;
		mEnableChip = enableChip;
	}
	
	// Methods
	public void setConnectionType(MTConnectionType connectionType) {
		mConnectionType = connectionType;
	}
	
	public MTConnectionType getConnectionType() {
		return mConnectionType;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
	
	public String getAddress() {
		return mAddress;
	}

	public void setConfig(String config) {
		mConfig = config;
	}
	
	public String getConfig() {
		return mConfig;
	}
	
	public void setEnableChip(boolean enableChip) {
		mEnableChip = enableChip;
	}
	
	public boolean getEnableChip() {
		return mEnableChip;
	}
}
