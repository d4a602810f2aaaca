/*
 * Stand-in for the PIN pad library's PIN pad (the library is not served by any registry and the
 * device can't be had here); the card reader it builds on is mtlib.MTCardReader. Besides a
 * reader's acts a run keys in a PIN (keyPIN), signs (sign, the pen's points) and keys a card
 * number (keyCard) on the pad. Card data comes as CardDataInfo. The PIN block is ISO format 0
 * (the PIN against the last card's PAN) left in the clear, where a real pad encrypts it.
 */
package com.syvivia.mobile.android.ppscra;

import com.syvivia.mobile.android.mtlib.MTCardData;
import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.mtlib.MTParser;

public class MTPinPad extends MTCardReader
{
    private static final int WAIT_PIN = 10;
    private static final int WAIT_SIGNATURE = 11;
    private static final int WAIT_CARD_NUMBER = 12;

    private int mMinPINLength = 4;
    private int mMaxPINLength = 12;
    private String mPAN = "";

    protected MTPinPad(MTConnectionType connectionType, String address)
    {
        super(connectionType, address);
    }

    // ---- The person at the PIN pad ----

    public static MTPinPad plugIn(MTConnectionType connectionType, String address)
    {
        return attach(new MTPinPad(connectionType, address), false);
    }

    public static MTPinPad pair(MTConnectionType connectionType, String address)
    {
        return attach(new MTPinPad(connectionType, address), true);
    }

    /** Keys in a PIN and presses Enter; the pad takes only digits of the asked length. */
    public boolean keyPIN(String pin)
    {
        if (mWaiting != WAIT_PIN || !pin.matches("\\d{" + mMinPINLength + "," + mMaxPINLength + "}")) return false;
        mWaiting = WAIT_NONE;
        String pinField = String.format("%02X", pin.length()) + pin + "FFFFFFFFFFFFFF".substring(pin.length());
        String digits = mPAN.length() > 1 ? mPAN.substring(0, mPAN.length() - 1) : "";
        String panField = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] pinBlock = MTParser.getByteArrayFromHexString(pinField);
        byte[] pan = MTParser.getByteArrayFromHexString(panField);
        for (int i = 0; i < 8; i++) pinBlock[i] ^= pan[i];
        mListener.onPINData(nextKSN(), pinBlock);
        return true;
    }

    /** Signs on the pad: the pen's points as x, y pairs; the signature is each as two bytes. */
    public boolean sign(int... points)
    {
        if (mWaiting != WAIT_SIGNATURE) return false;
        mWaiting = WAIT_NONE;
        byte[] signature = new byte[points.length * 2];
        for (int i = 0; i < points.length; i++)
        {
            signature[i * 2] = (byte) (points[i] >> 8);
            signature[i * 2 + 1] = (byte) points[i];
        }
        mListener.onSignature(signature);
        return true;
    }

    /** Keys a card number and its expiry (YYMM) on the pad. */
    public boolean keyCard(String pan, String expDate)
    {
        if (mWaiting != WAIT_CARD_NUMBER) return false;
        mWaiting = WAIT_NONE;
        readCard(null, ";" + pan + "=" + expDate + "?", null);
        return true;
    }

    // ---- The library's side, used by the app ----

    @Override
    public boolean isPinPad()
    {
        return true;
    }

    public void requestPIN(int minLength, int maxLength)
    {
        mMinPINLength = minLength;
        mMaxPINLength = maxLength;
        mWaiting = WAIT_PIN;
    }

    public void requestSignature()
    {
        mWaiting = WAIT_SIGNATURE;
    }

    public void requestCardNumber()
    {
        mWaiting = WAIT_CARD_NUMBER;
    }

    /** Each answer the run gave for the command comes as a response. */
    public void sendSpecialCommand(String commandType, String command)
    {
        for (String response : answers(command)) mListener.onResponse(response);
    }

    /** Ends the pad's session: it stops waiting. */
    public void endSession()
    {
        cancel();
    }

    @Override
    protected void sendCardData(MTCardData cardData)
    {
        mPAN = cardData.PAN;
        mListener.onCardDataInfo(new CardDataInfo(cardData));
    }
}
