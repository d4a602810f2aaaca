/*
 * Stand-in for the card reader library's card data of a swipe (the library is not served by any
 * registry), computed from the tracks' text as the reader read it. Decode status per track: 00
 * decoded, 01 error (no start or end sentinel, or a character the track can't hold), 02 blank.
 * The PAN, name and expiry (YYMM) come from the decoded tracks; the masked tracks show the PAN's
 * first six and last four digits. The TLV payload holds the serial number and, in F4, the tracks
 * and the KSN: a real reader encrypts the tracks, this stand-in leaves them in the clear.
 */
package com.syvivia.mobile.android.mtlib;

import java.nio.charset.StandardCharsets;

public class MTCardData implements IMTCardData
{
    public final String[] Tracks = new String[3];
    public final String[] MaskedTracks = { "", "", "" };
    public final byte[] TrackDecodeStatus = new byte[3];
    public final byte[] SerialNumber;
    public final byte[] KSN;
    /** The PAN in the clear, as the reader read it. */
    public final String PAN;

    private String mPAN = "";
    private String mName = "";
    private String mExpDate = "";
    private final String mTLVPayload;

    public MTCardData(String track1, String track2, String track3, byte[] serialNumber, byte[] ksn)
    {
        Tracks[0] = track1 == null ? "" : track1;
        Tracks[1] = track2 == null ? "" : track2;
        Tracks[2] = track3 == null ? "" : track3;
        SerialNumber = serialNumber;
        KSN = ksn;

        TrackDecodeStatus[0] = decode(Tracks[0], '%', ' ', '_');
        TrackDecodeStatus[1] = decode(Tracks[1], ';', '0', '?');
        TrackDecodeStatus[2] = decode(Tracks[2], ';', '0', '?');

        // Track 1: %B PAN ^ NAME ^ YYMM ...?   Track 2: ;PAN = YYMM ...?
        if (TrackDecodeStatus[0] == 0)
        {
            String[] fields = Tracks[0].substring(Tracks[0].startsWith("%B") ? 2 : 1, Tracks[0].length() - 1).split("\\^", -1);
            mPAN = fields[0];
            mName = fields.length > 1 ? fields[1].trim() : "";
            mExpDate = fields.length > 2 && fields[2].length() >= 4 ? fields[2].substring(0, 4) : "";
        }
        if (TrackDecodeStatus[1] == 0)
        {
            String[] fields = Tracks[1].substring(1, Tracks[1].length() - 1).split("=", -1);
            if (fields[0].matches("\\d{12,19}"))
            {
                mPAN = fields[0];
                mExpDate = fields.length > 1 && fields[1].length() >= 4 ? fields[1].substring(0, 4) : "";
            }
        }
        if (!mPAN.matches("\\d{12,19}"))
        {
            mPAN = "";
        }

        // Only the PAN's first six and last four digits are shown
        String maskedPAN = mPAN.isEmpty() ? "" : mPAN.substring(0, 6) + "*".repeat(mPAN.length() - 10) + mPAN.substring(mPAN.length() - 4);
        for (int i = 0; i < 3; i++)
        {
            if (TrackDecodeStatus[i] == 0)
            {
                MaskedTracks[i] = mPAN.isEmpty() ? Tracks[i] : Tracks[i].replace(mPAN, maskedPAN);
            }
        }
        PAN = mPAN;
        mPAN = maskedPAN;

        mTLVPayload = tlv("DFDF25", MTParser.getHexString(SerialNumber)) + tlv("F4",
                tlv("DFDF37", text(Tracks[0])) + tlv("DFDF39", text(Tracks[1])) + tlv("DFDF3B", text(Tracks[2]))
                + tlv("DFDF50", MTParser.getHexString(KSN)));
    }

    private static byte decode(String track, char startSentinel, char low, char high)
    {
        if (track.isEmpty()) return 2;
        if (track.length() < 2 || track.charAt(0) != startSentinel || !track.endsWith("?")) return 1;
        for (int i = 1; i < track.length() - 1; i++)
        {
            char c = track.charAt(i);
            if (c < low || c > high || c == startSentinel || c == '?') return 1;
        }
        return 0;
    }

    /** Hex of the text's bytes. */
    static String text(String text)
    {
        return MTParser.getHexString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Tag, length (short form under 128 bytes, else 81 or 82 and the length) and the hex value. */
    static String tlv(String tag, String value)
    {
        int length = value.length() / 2;
        String lengthHex = length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
        return tag + lengthHex + value;
    }

    @Override
    public String getCardPAN() { return mPAN; }

    @Override
    public String getCardName() { return mName; }

    @Override
    public String getCardExpDate() { return mExpDate; }

    @Override
    public String getTLVPayload() { return mTLVPayload; }

    @Override
    public String getTrackDecodeStatus() { return MTParser.getHexString(TrackDecodeStatus); }

    @Override
    public String getTrack1Masked() { return MaskedTracks[0]; }

    @Override
    public String getTrack2Masked() { return MaskedTracks[1]; }

    @Override
    public String getTrack3Masked() { return MaskedTracks[2]; }
}
