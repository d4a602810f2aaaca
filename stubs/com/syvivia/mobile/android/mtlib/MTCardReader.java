/*
 * Stand-in for the card reader library's card reader (the library is not served by any registry
 * and the device can't be had here); ppscra.MTPinPad is its PIN pad. A run plays the person at
 * the reader: it plugs a reader in (plugIn) or pairs a Bluetooth one (pair) by connection type
 * and address, swipes a card (swipe, the tracks' text), inserts a chip card (insertCard, its track
 * 2 and languages), chooses an option (choose), tells the reader how it answers a command
 * (answer), and pulls it out (unplug, unplugAll). The reader only takes a card while the app waits
 * for one; each act returns whether the reader took it. What the library computes is computed from
 * that input. Where a real reader encrypts (tracks, chip data, PIN block) or signs (the ARQC's
 * cryptogram) this stand-in leaves the data in the clear and signs nothing.
 */
package com.syvivia.mobile.android.mtlib;

import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTConnectionType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

public class MTCardReader
{
    /** What the reader reports to the app (DeviceManager), on the thread of the act. */
    public interface Listener
    {
        void onCardData(IMTCardData cardData);
        void onCardDataInfo(CardDataInfo cardDataInfo);
        void onBadRead();
        void onTransactionStatus(byte[] data);
        void onDisplayMessage(byte[] data);
        void onUserSelectionRequest(byte[] data);
        void onARQC(byte[] data);
        void onTransactionResult(byte[] data);
        void onTransactionError();
        void onPINData(byte[] ksn, byte[] pinBlock);
        void onSignature(byte[] data);
        void onResponse(String response);
        void onExtendedResponse(String response);
    }

    protected static final int WAIT_NONE = 0;
    protected static final int WAIT_SWIPE = 1;
    protected static final int WAIT_CHIP = 2;
    protected static final int WAIT_SELECTION = 3;
    protected static final int WAIT_ARPC = 4;

    private static final ArrayList<MTCardReader> sAttached = new ArrayList<MTCardReader>();

    private final MTConnectionType mConnectionType;
    private final String mAddress;
    private boolean mPaired = false;
    private boolean mPowerLow = false;
    private final byte[] mSerialNumber;
    private int mCounter = 0;
    private final HashMap<String, String[]> mAnswers = new HashMap<String, String[]>();
    protected Listener mListener = null;
    protected int mWaiting = WAIT_NONE;

    // EMV transaction in progress: its TLVs so far, quick chip, the card's languages
    private String mTransaction = "";
    private boolean mQuickChip = false;
    private String[] mLanguages = new String[0];

    protected MTCardReader(MTConnectionType connectionType, String address)
    {
        mConnectionType = connectionType;
        mAddress = address == null ? "" : address;
        CRC32 crc = new CRC32();
        crc.update((getClass().getSimpleName() + connectionType + mAddress).getBytes(StandardCharsets.ISO_8859_1));
        mSerialNumber = String.format("%08X", crc.getValue()).getBytes(StandardCharsets.ISO_8859_1);
    }

    protected static <T extends MTCardReader> T attach(T reader, boolean paired)
    {
        ((MTCardReader) reader).mPaired = paired;
        sAttached.add(reader);
        return reader;
    }

    // ---- The person at the reader ----

    /** Plugs a card reader in (a Bluetooth one is only in range: it is not paired). */
    public static MTCardReader plugIn(MTConnectionType connectionType, String address)
    {
        return attach(new MTCardReader(connectionType, address), false);
    }

    /** Pairs a Bluetooth card reader with the phone. */
    public static MTCardReader pair(MTConnectionType connectionType, String address)
    {
        return attach(new MTCardReader(connectionType, address), true);
    }

    public static void unplugAll()
    {
        sAttached.clear();
    }

    public void unplug()
    {
        sAttached.remove(this);
    }

    public void setPowerLow(boolean powerLow)
    {
        mPowerLow = powerLow;
    }

    /** How the reader answers a command (hex; for a PIN pad's special command, its text). */
    public void answer(String command, String... responses)
    {
        mAnswers.put(command.toUpperCase(), responses);
    }

    public boolean swipe(String track1, String track2, String track3)
    {
        if (mWaiting != WAIT_SWIPE) return false;
        mWaiting = WAIT_NONE;
        readCard(track1, track2, track3);
        return true;
    }

    /** Inserts a chip card: its track 2 equivalent data and the languages it prefers ("en"). */
    public boolean insertCard(String track2, String... languages)
    {
        if (mWaiting != WAIT_CHIP) return false;
        // Track 2 equivalent data: the digits, D for the separator, F to fill the last byte
        String track2Equivalent = track2.replaceAll("[;?]", "").replace('=', 'D');
        mTransaction = MTCardData.tlv("57", track2Equivalent + (track2Equivalent.length() % 2 == 1 ? "F" : "")) + mTransaction;
        mLanguages = languages;
        mListener.onTransactionStatus(new byte[] { 0x01, 0x00, 0x00 });
        if (languages.length > 1)
        {
            StringBuilder request = new StringBuilder("\u0001\u0000Select Language\u0000");
            for (String language : languages) request.append(language).append('\u0000');
            mWaiting = WAIT_SELECTION;
            mListener.onUserSelectionRequest(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        else
        {
            sendARQC(languages.length == 1 ? languages[0] : null);
        }
        return true;
    }

    /** Chooses option index of the selection shown. */
    public boolean choose(int index)
    {
        if (mWaiting != WAIT_SELECTION) return false;
        selectionResult((byte) 0, (byte) index);
        return true;
    }

    // ---- The library's side, used by the app ----

    public static MTCardReader find(MTConnectionType connectionType, String address, boolean pinPad)
    {
        for (MTCardReader reader : sAttached)
        {
            if (reader.mConnectionType == connectionType && reader.isPinPad() == pinPad
                    && (connectionType == MTConnectionType.Audio || connectionType == MTConnectionType.USB || reader.mAddress.equalsIgnoreCase(address)))
            {
                return reader;
            }
        }
        return null;
    }

    /** Whether any reader of the kind is attached at that connection type. */
    public static boolean isAttached(MTConnectionType connectionType, boolean pinPad)
    {
        for (MTCardReader reader : sAttached)
        {
            if (reader.mConnectionType == connectionType && reader.isPinPad() == pinPad) return true;
        }
        return false;
    }

    public boolean isPinPad()
    {
        return false;
    }

    public boolean isPaired()
    {
        return mPaired || (mConnectionType != MTConnectionType.BLE && mConnectionType != MTConnectionType.BLEEMV && mConnectionType != MTConnectionType.BLEEMVT);
    }

    public boolean isPowerLow()
    {
        return mPowerLow;
    }

    public boolean hasChip()
    {
        return isPinPad() || mConnectionType == MTConnectionType.BLEEMV || mConnectionType == MTConnectionType.BLEEMVT;
    }

    public void open(Listener listener)
    {
        mListener = listener;
        mWaiting = WAIT_NONE;
    }

    public void close()
    {
        mListener = null;
        mWaiting = WAIT_NONE;
    }

    /** Ends whatever the reader waits for. */
    public void cancel()
    {
        mWaiting = WAIT_NONE;
    }

    public void requestSwipe()
    {
        mWaiting = WAIT_SWIPE;
    }

    /** Starts an EMV transaction on a chip reader: amount and cash back in the currency's units. */
    public void startTransaction(double amount, double cashBack, String currencyCode, String transactionType, boolean quickChip)
    {
        mTransaction = MTCardData.tlv("9F02", String.format("%012d", Math.round(amount * 100)))
                + MTCardData.tlv("9F03", String.format("%012d", Math.round(cashBack * 100)))
                + MTCardData.tlv("5F2A", currencyCode) + MTCardData.tlv("9C", transactionType);
        mQuickChip = quickChip;
        mWaiting = WAIT_CHIP;
        mListener.onDisplayMessage("INSERT CARD".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Status 0 takes option index; any other status cancels the transaction. */
    public void selectionResult(byte status, byte index)
    {
        if (mWaiting != WAIT_SELECTION) return;
        if (status != 0 || index < 0 || index >= mLanguages.length)
        {
            mWaiting = WAIT_NONE;
            mListener.onTransactionError();
            return;
        }
        sendARQC(mLanguages[index]);
    }

    private void sendARQC(String language)
    {
        if (language != null) mTransaction += MTCardData.tlv("5F2D", MTCardData.text(language));
        mTransaction += MTCardData.tlv("9F36", String.format("%04X", ++mCounter & 0xFFFF));
        byte[] arqc = MTParser.getByteArrayFromHexString(mTransaction);
        mWaiting = mQuickChip ? WAIT_NONE : WAIT_ARPC;
        mListener.onARQC(arqc);
        if (mQuickChip) mListener.onTransactionResult(arqc);
    }

    /** The acquirer's reply ends the transaction: the batch is the ARQC's data and the reply. */
    public void acquirerResponse(byte[] arpc)
    {
        if (mWaiting != WAIT_ARPC) return;
        mWaiting = WAIT_NONE;
        mListener.onTransactionResult(MTParser.getByteArrayFromHexString(mTransaction + MTParser.getHexString(arpc)));
    }

    /** Sends a hex command; false when it isn't hex. An unknown command gets no answer. */
    public boolean sendCommand(String command)
    {
        if (command == null || !command.matches("([0-9A-Fa-f]{2})+")) return false;
        for (String response : answers(command)) mListener.onResponse(response);
        return true;
    }

    /** As sendCommand; the answer comes as one response: status 0000, data length, data. */
    public boolean sendExtendedCommand(String command)
    {
        if (command == null || !command.matches("([0-9A-Fa-f]{2})+")) return false;
        if (mAnswers.containsKey(command.toUpperCase()))
        {
            String data = String.join("", answers(command));
            mListener.onExtendedResponse(String.format("0000%04X", data.length() / 2) + data);
        }
        return true;
    }

    protected String[] answers(String command)
    {
        String[] responses = mAnswers.get(command.toUpperCase());
        return responses == null ? new String[0] : responses;
    }

    protected void readCard(String track1, String track2, String track3)
    {
        MTCardData cardData = new MTCardData(track1, track2, track3, mSerialNumber, nextKSN());
        if (cardData.getCardPAN().isEmpty())
        {
            mListener.onBadRead();
        }
        else
        {
            sendCardData(cardData);
        }
    }

    protected void sendCardData(MTCardData cardData)
    {
        mListener.onCardData(cardData);
    }

    /** Key serial number: the serial number's first seven bytes and a 24-bit counter. */
    protected byte[] nextKSN()
    {
        mCounter++;
        byte[] ksn = new byte[10];
        System.arraycopy(mSerialNumber, 0, ksn, 0, 7);
        ksn[7] = (byte) (mCounter >> 16);
        ksn[8] = (byte) (mCounter >> 8);
        ksn[9] = (byte) mCounter;
        return ksn;
    }
}
