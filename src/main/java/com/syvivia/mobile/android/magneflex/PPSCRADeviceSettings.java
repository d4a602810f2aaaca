/*
 * Holds one PIN pad's connection choices. The constructor sets them once and the getters read them
 * back. No setter exists, so changing a choice means building a new instance.
 */
package com.syvivia.mobile.android.magneflex;

import com.syvivia.mobile.android.ppscra.MTConnectionType;

/**
 * PIN pad connection settings: connection type and address, chip and contactless enabling, TLS,
 * and the certificate (0 demo, 1 production).
 */
public class PPSCRADeviceSettings
{
	private MTConnectionType mConnectionType;

	/**
	 * Stored as given, without any check; the constructor accepts null or an empty string.
	 */
	private String mAddress;

	private boolean mEnableChip;

	private boolean mEnableContactless;

	private boolean mUseTLS;

	/**
	 * Nothing here limits the value to 0 or 1; any int passed to the constructor is kept and
	 * returned by getCertificate.
	 */
	private int mCertificate;

	// Constructor
	public PPSCRADeviceSettings(MTConnectionType connectionType, String address, boolean enableChip, boolean enableContactless, boolean useTLS, int certificate)
	{
		mConnectionType = connectionType;
		mAddress = address;
		mEnableChip = enableChip;
		mEnableContactless = enableContactless;
		mUseTLS = useTLS;
		mCertificate = certificate;
	}

	// Methods
	public MTConnectionType getConnectionType() {
		return mConnectionType;
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean getEnableChip() {
		return mEnableChip;
	}

	public boolean getEnableContactless() {
		return mEnableContactless;
	}

	public boolean getUseTLS() {
		return mUseTLS;
	}

	public int getCertificate() {
		return mCertificate;
	}
}
