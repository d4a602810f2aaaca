/*
 * Builds card data payloads as hex-string TLVs. buildTLV is the one encoder: it writes a tag, then
 * a length in short or long form, then the value. getMaskedTracksPayload turns the three masked
 * tracks and their decode status bytes into pairs of status and data TLVs. For IMTCardData, the
 * masked-track TLVs are added after the card's own TLV payload. For CardDataInfo, TLVs are built
 * for the serial number, the encrypted tracks, MagnePrint, its status and the KSN. Both builders
 * wrap the result in the FA tag.
 */
package com.syvivia.mobile.android.magneflex;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

class MTPayloadBuilder
{
    /**
     * FA wraps each finished payload; F4 wraps the encrypted swipe fields in buildPPTLVPayload.
     */
    protected static String TAG_GENERIC_DATA            = "FA";
    protected static String TAG_MSR_DATA                = "F4";

    protected static String TAG_ENC_TRACK1              = "DFDF37";
    protected static String TAG_ENC_TRACK2              = "DFDF39";
    protected static String TAG_ENC_TRACK3              = "DFDF3B";
    protected static String TAG_ENC_MP                  = "DFDF3C";
    protected static String TAG_ENC_MP_STATUS           = "DFDF43";
    protected static String TAG_KSN                     = "DFDF50";
    protected static String TAG_DEVICE_SN               = "DFDF25";

	protected static String TAG_MASKED_TRACK1_STATUS    = "DFDF30";
	protected static String TAG_MASKED_TRACK1           = "DFDF31";
	protected static String TAG_MASKED_TRACK2_STATUS    = "DFDF32";
	protected static String TAG_MASKED_TRACK2           = "DFDF33";
	protected static String TAG_MASKED_TRACK3_STATUS    = "DFDF34";
	protected static String TAG_MASKED_TRACK3           = "DFDF35";

    /**
     * value must be hex text, so its byte length is half its character count; tag and value are
     * copied into the result unchanged.
     */
    protected static String buildTLV(String tag, String value)
    {
        // Determine the length
        int
        lvLength = value.length()/2;

        byte[]
        byteArray = null;

        // Short form, used for lengths under 128: a 20-byte value gives the single length byte 14.
        if( lvLength < 0x0080 )
        {
            // Create a byte array with 1 counts
            byteArray = new byte[1];
            byteArray[0] = (byte)(lvLength & 0xFF);
        }
        else
        {
            // Determine number of bytes needed: the fewest that hold the length
            int
            byteCount = (32 - Integer.numberOfLeadingZeros(lvLength) + 7) / 8;

            // Create a byte array with byteCount + 1 counts
            byteArray = new byte[byteCount + 1];
            // Long form: the high bit marks it and the low bits give how many length bytes follow.
            // Example: a 300-byte value needs 9 bits, so byteCount is 2 and the length field is 82
            // 01 2C.
            byteArray[0] = (byte)(0x80 + byteCount);

            for(int i=0;i<byteCount;i++)
            {
                // Writes the length with the most significant byte first.
                byteArray[i+1] = (byte)((lvLength >> ((byteCount-(i+1)) * 8))&0xFF);
            }
        }

        String
        lvLengthString = MTParser.getHexString(byteArray);

        StringBuilder tlv = new StringBuilder();

        tlv.append(tag);
        tlv.append(lvLengthString);
        tlv.append(value);

        return(tlv.toString());
    }

	/**
	 * trackDecodeStatus needs at least three bytes, one per track, because its hex form is cut
	 * into three two-character pieces. The masked tracks are encoded with String.getBytes, which
	 * uses the platform default charset, and then turned into hex.
	 */
	public static String getMaskedTracksPayload(String maskedTrack1, String maskedTrack2, String maskedTrack3, byte[] trackDecodeStatus)
	{
		byte[]
		maskedTrack1Bytes = maskedTrack1.getBytes();
		
		byte[]
		maskedTrack2Bytes = maskedTrack2.getBytes();
		
		byte[]
		maskedTrack3bytes = maskedTrack3.getBytes();

		String
		trackDecodeStatus2 = MTParser.getHexString(trackDecodeStatus);

		String
		maskedTrack1TLV = buildTLV(TAG_MASKED_TRACK1, MTParser.getHexString(maskedTrack1Bytes));
		
		String
		maskedTrack2TLV = buildTLV(TAG_MASKED_TRACK2, MTParser.getHexString(maskedTrack2Bytes));

		String
		maskedTrack3TLV = buildTLV(TAG_MASKED_TRACK3, MTParser.getHexString(maskedTrack3bytes));

		// Putting the status TLV first means each track's status comes before its masked data, and
		// the result runs track 1, 2, 3.
		maskedTrack1TLV = buildTLV(TAG_MASKED_TRACK1_STATUS, trackDecodeStatus2.substring(0,2)) + maskedTrack1TLV; 
		maskedTrack2TLV = buildTLV(TAG_MASKED_TRACK2_STATUS, trackDecodeStatus2.substring(2,4)) + maskedTrack2TLV; 
		maskedTrack3TLV = buildTLV(TAG_MASKED_TRACK3_STATUS, trackDecodeStatus2.substring(4,6)) + maskedTrack3TLV; 

		return maskedTrack1TLV + maskedTrack2TLV + maskedTrack3TLV;
	}

    /**
     * getTrackDecodeStatus is read as hex text with two characters per track, and any track left
     * out of a shorter string gets status 00. Example: "0102" gives the status bytes 01, 02 and
     * 00.
     */
    public static String buildTLVPayload(IMTCardData cardData)
    {
        String
        tlvPayload = cardData.getTLVPayload();

		String
		trackDecodeStatus = cardData.getTrackDecodeStatus();

		String
		decodeStatus;
		
		if(trackDecodeStatus.length() >= 2)
		{
			decodeStatus = trackDecodeStatus.substring(0,2);
		}
		else
		{
			decodeStatus = "00";
		}
		byte[]
		track1DecodeStatus = MTParser.getByteArrayFromHexString(decodeStatus);
		
		if(trackDecodeStatus.length() >= 4)
		{
			decodeStatus = trackDecodeStatus.substring(2,4);
		}
		else
		{
			decodeStatus = "00";
		}
		byte[]
		track2DecodeStatus = MTParser.getByteArrayFromHexString(decodeStatus);
		
		if(trackDecodeStatus.length() >= 6)
		{
			decodeStatus = trackDecodeStatus.substring(4,6);
		}
		else
		{
			decodeStatus = "00";
		}
		byte[]
				track3DecodeStatus = MTParser.getByteArrayFromHexString(decodeStatus);

		byte[] trackDecodeStatusAll = new byte[3];
		
		// Each two-character piece decodes to a single byte, so only index 0 is taken.
		trackDecodeStatusAll[0] = track1DecodeStatus[0];
		trackDecodeStatusAll[1] = track2DecodeStatus[0];
		trackDecodeStatusAll[2] = track3DecodeStatus[0];
		String tlvPayload2 = getMaskedTracksPayload(cardData.getTrack1Masked(), cardData.getTrack2Masked(), cardData.getTrack3Masked(), trackDecodeStatusAll);
        // The masked-track TLVs follow the card's own TLV payload inside one FA wrapper.
        tlvPayload += tlvPayload2;
    	tlvPayload = buildTLV(TAG_GENERIC_DATA, tlvPayload);
        return(tlvPayload);
    }

    /**
     * The result is FA( FA( serial TLV + F4( tracks 1 to 3, MagnePrint, MagnePrint status, KSN ) )
     * + masked-track TLVs ), so the first FA TLV sits inside a second one.
     */
    public static String buildPPTLVPayload(CardDataInfo cardDataInfo)
    {
        String
        serialNumberHexString = MTParser.getHexString(cardDataInfo.PINPADSerialNumber);

        byte[]
        serialNumberByteArray = serialNumberHexString.getBytes();

        // The serial's hex text is hex-encoded again from its character codes, so each serial byte
        // becomes four hex characters: byte 1A becomes "1A" and then "3141".
        serialNumberHexString = MTParser.getHexString(serialNumberByteArray);

        // The first 32 characters cover the serial's first 8 bytes; a serial shorter than that
        // makes substring throw.
        String
        tlvDeviceSN = buildTLV(TAG_DEVICE_SN, serialNumberHexString.substring(0,32));
        
        String
        encTrack1Payload = MTParser.getHexString(cardDataInfo.EncryptedTrack1);

        String
        encTrack2Payload = MTParser.getHexString(cardDataInfo.EncryptedTrack2);

        String
        encTrack3Payload = MTParser.getHexString(cardDataInfo.EncryptedTrack3);

        String
        encMPPayload = MTParser.getHexString(cardDataInfo.MagnePrint);

        String
        encMPStatusPayload = MTParser.getHexString(cardDataInfo.MagnePrintStatus);

        String
        ksnPayload = MTParser.getHexString(cardDataInfo.KSN);

        encTrack1Payload = buildTLV(TAG_ENC_TRACK1, encTrack1Payload);

        encTrack2Payload = buildTLV(TAG_ENC_TRACK2, encTrack2Payload);

        encTrack3Payload = buildTLV(TAG_ENC_TRACK3, encTrack3Payload);

        encMPPayload = buildTLV(TAG_ENC_MP, encMPPayload);

        encMPStatusPayload = buildTLV(TAG_ENC_MP_STATUS, encMPStatusPayload);

        ksnPayload = buildTLV(TAG_KSN, ksnPayload);

        // Sets the order of the fields inside the F4 block.
        String
        preambleAndPostamble = "" + encTrack1Payload + encTrack2Payload
        		+ encTrack3Payload + encMPPayload + encMPStatusPayload +
        		ksnPayload;

        String tlvPayload = buildTLV(TAG_MSR_DATA, preambleAndPostamble);
        
        byte[] trackDecodeStatusAll = new byte[3];
	    trackDecodeStatusAll[0] = cardDataInfo.getTrack1DecodeStatus();
	    trackDecodeStatusAll[1] = cardDataInfo.getTrack2DecodeStatus();
	    trackDecodeStatusAll[2] = cardDataInfo.getTrack3DecodeStatus();
        String tlvPayload2 = getMaskedTracksPayload(cardDataInfo.getTrack1Masked(), cardDataInfo.getTrack2Masked(), cardDataInfo.getTrack3Masked(), trackDecodeStatusAll);
        // The serial number TLV goes before the F4 block, and that FA block is then wrapped again
        // together with the masked tracks.
        tlvPayload = buildTLV(TAG_GENERIC_DATA, tlvDeviceSN + tlvPayload);
        tlvPayload2 = buildTLV(TAG_GENERIC_DATA, tlvPayload + tlvPayload2);
        return(tlvPayload2);
    }
}
