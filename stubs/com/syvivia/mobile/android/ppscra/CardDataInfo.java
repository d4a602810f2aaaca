/*
 * Stand-in for the PIN pad library's card data (the library is not served by any registry), made
 * from the card data the pad computed from the tracks (mtlib.MTCardData). The "encrypted" tracks
 * are the tracks in the clear: a real pad encrypts them. There is no MagnePrint (the stripe's
 * magnetic noise) to give, so MagnePrint and its status are empty.
 */
package com.syvivia.mobile.android.ppscra;

import com.syvivia.mobile.android.mtlib.MTCardData;

import java.nio.charset.StandardCharsets;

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

    public CardDataInfo(MTCardData cardData)
    {
        PINPADSerialNumber = cardData.SerialNumber;
        EncryptedTrack1 = cardData.Tracks[0].getBytes(StandardCharsets.ISO_8859_1);
        EncryptedTrack2 = cardData.Tracks[1].getBytes(StandardCharsets.ISO_8859_1);
        EncryptedTrack3 = cardData.Tracks[2].getBytes(StandardCharsets.ISO_8859_1);
        MagnePrint = new byte[0];
        MagnePrintStatus = new byte[0];
        KSN = cardData.KSN;
        mMaskedPAN = cardData.getCardPAN();
        mName = cardData.getCardName();
        mExpDate = cardData.getCardExpDate();
        mTrack1Masked = cardData.MaskedTracks[0];
        mTrack2Masked = cardData.MaskedTracks[1];
        mTrack3Masked = cardData.MaskedTracks[2];
        mTrackDecodeStatus = cardData.TrackDecodeStatus;
    }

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
