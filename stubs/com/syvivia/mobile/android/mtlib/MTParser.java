/*
 * Stand-in for the card reader library's MTParser (the library is not served by any registry):
 * hex and text helpers.
 */
package com.syvivia.mobile.android.mtlib;

public class MTParser
{
    /** Upper-case hex of the bytes; "" for null. */
    public static String getHexString(byte[] data)
    {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** Bytes of a hex string, two characters a byte; an odd last character is dropped. */
    public static byte[] getByteArrayFromHexString(String hex)
    {
        if (hex == null) return new byte[0];
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /** Text from offset up to the first NUL byte or the end. */
    public static String getTextString(byte[] data, int offset)
    {
        if (data == null || offset >= data.length) return "";
        int end = offset;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
