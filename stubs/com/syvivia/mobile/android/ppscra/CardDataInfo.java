/*
 * Stand-in for the PIN pad library's card data (the library is not served by any registry).
 */
package com.syvivia.mobile.android.ppscra;

public class CardDataInfo
{
    public byte[] PINPADSerialNumber;
    public byte[] EncryptedTrack1;
    public byte[] EncryptedTrack2;
    public byte[] EncryptedTrack3;
    public byte[] MagnePrint;
    public byte[] MagnePrintStatus;
    public byte[] KSN;

    private String mMaskedPAN = "";
    private String mName = "";
    private String mExpDate = "";
    private String mTrack1Masked = "";
    private String mTrack2Masked = "";
    private String mTrack3Masked = "";
    private byte[] mTrackDecodeStatus = new byte[3];

    public String getMaskedPAN() { return mMaskedPAN; }
    public String getName() { return mName; }
    public String getExpDate() { return mExpDate; }
    public String getTrack1Masked() { return mTrack1Masked; }
    public String getTrack2Masked() { return mTrack2Masked; }
    public String getTrack3Masked() { return mTrack3Masked; }
    public byte getTrack1DecodeStatus() { return mTrackDecodeStatus[0]; }
    public byte getTrack2DecodeStatus() { return mTrackDecodeStatus[1]; }
    public byte getTrack3DecodeStatus() { return mTrackDecodeStatus[2]; }
}
