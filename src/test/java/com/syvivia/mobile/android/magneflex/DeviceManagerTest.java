package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTConnectionType;
import com.syvivia.mobile.android.ppscra.MTPinPad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/**
 * DeviceManager's rules, with the reader stand-in played by the test: what startDevice reports,
 * time-outs, PIN pad against card reader, bad input, and an EMV transaction across a reopen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest
{
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000?";
    static final String TRACK2 = ";4111111111111111=25121010000000?";

    /** Writes down what the DeviceManager reports, one word an event. */
    static class Events implements DeviceAdapter
    {
        final ArrayList<String> mEvents = new ArrayList<String>();
        IMTCardData mCardData;
        CardDataInfo mCardDataInfo;
        byte[] mData;

        public void onDeviceStatus(DeviceStatus status) { mEvents.add(status.name()); }
        public void onPaymentInfoStatus(PaymentInfoStatus status) { mEvents.add(status.name()); }
        public void onOperationStatus(OperationStatus status) { mEvents.add(status.name()); }
        public void onSCRAData(IMTCardData cardData) { mEvents.add("SCRA"); mCardData = cardData; }
        public void onPPSCRAData(CardDataInfo cardDataInfo) { mEvents.add("PPSCRA"); mCardDataInfo = cardDataInfo; }
        public void onTransactionStatus(byte[] data) { mEvents.add("TRANSACTION_STATUS " + MTParser.getHexString(data)); }
        public void onDisplayMessageRequest(byte[] data) { mEvents.add("DISPLAY " + MTParser.getTextString(data, 0)); }
        public void onUserSelectionRequest(byte[] data) { mEvents.add("SELECTION"); mData = data; }
        public void onARQCReceived(byte[] data) { mEvents.add("ARQC"); mData = data; }
        public void onTransactionResult(byte[] data) { mEvents.add("RESULT"); mData = data; }
        public void onPINData(byte[] pinKSN, byte[] pinEPB) { mEvents.add("PIN " + MTParser.getHexString(pinEPB)); }
        public void onSignatureData(byte[] data) { mEvents.add("SIGNATURE " + MTParser.getHexString(data)); }
        public void onDeviceResponseReceived(String response) { mEvents.add("RESPONSE " + response); }
        public void onDeviceExtendedResponse(String response) { mEvents.add("EXTENDED " + response); }

        /** Runs what is due within the seconds given and returns the events so far, then forgets them. */
        String after(int seconds)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            String events = String.join(", ", mEvents);
            mEvents.clear();
            return events;
        }
    }

    final Events mEvents = new Events();
    final DeviceManager mDeviceManager = new DeviceManager(RuntimeEnvironment.getApplication(), mEvents);

    @Before
    public void unplug()
    {
        MTCardReader.unplugAll();
    }

    void cardReader(MTConnectionType connectionType, String address)
    {
        mDeviceManager.setSCRADeviceSettings(new SCRADeviceSettings(connectionType, address, "", false));
    }

    void pinPad(MTConnectionType connectionType, String address)
    {
        mDeviceManager.setPPSCRADeviceSettings(new PPSCRADeviceSettings(connectionType, address, false, false, false, 0));
    }

    String start()
    {
        mDeviceManager.startDevice();
        return mEvents.after(0);
    }

    @Test
    public void startDeviceReportsWhyTheReaderDoesNotOpen()
    {
        cardReader(MTConnectionType.USB, "");
        assertEquals("CONNECTING, UNAVAILABLE", start());

        MTPinPad.plugIn(MTConnectionType.Net, "127.0.0.1");
        pinPad(MTConnectionType.Net, "localhost");
        assertEquals("CONNECTING, UNREACHABLE", start());

        MTCardReader.plugIn(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        cardReader(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        assertEquals("CONNECTING, NOT_PAIRED", start());

        MTCardReader.pair(MTConnectionType.BLE, "00:11:22:33:44:66").setPowerLow(true);
        cardReader(MTConnectionType.BLE, "00:11:22:33:44:66");
        assertEquals("CONNECTING, POWER_LOW", start());

        // The audio reader needs the record-audio permission
        MTCardReader.plugIn(MTConnectionType.Audio, "");
        cardReader(MTConnectionType.Audio, "");
        assertEquals("CONNECTING, DENIED", start());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("CONNECTING, CONNECTED", start());

        // Open already: CONNECTED again; closing reports the way down once
        assertEquals("CONNECTED", start());
        mDeviceManager.stopPayment();
        mDeviceManager.stopPayment();
        assertEquals("DISCONNECTING, DISCONNECTED", mEvents.after(0));
    }

    @Test
    public void aWaitEndsWithTimeOutAfterItsTimeLimitUnlessTheCardCame()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        cardReader(MTConnectionType.USB, "");
        start();

        mDeviceManager.startPayment(30);
        assertEquals("", mEvents.after(29));
        assertEquals("TIME_OUT", mEvents.after(1));
        assertFalse(reader.swipe(TRACK1, TRACK2, ""));

        mDeviceManager.startPayment(30);
        assertTrue(reader.swipe(TRACK1, TRACK2, ""));
        assertEquals("SCRA", mEvents.after(60));
        assertEquals("411111******1111", mEvents.mCardData.getCardPAN());
    }

    @Test
    public void thePinPadSettingsOpenOnlyAPinPadAndOnlyItDoesPinPadWork()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        pinPad(MTConnectionType.USB, "");
        assertTrue(mDeviceManager.isPPSCRADevice());
        assertEquals("CONNECTING, UNAVAILABLE", start());

        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.USB, "");
        start();
        mDeviceManager.startPayment(30);
        pad.swipe(TRACK1, TRACK2, "");
        assertEquals("PPSCRA", mEvents.after(0));
        assertEquals("411111******1111", mEvents.mCardDataInfo.getMaskedPAN());
        mDeviceManager.requestPIN(30, 4, 6, 0, 0);
        assertFalse(pad.keyPIN("123"));
        assertTrue(pad.keyPIN("1234"));
        // ISO format 0: 041234FFFFFFFFFF against 0000111111111111
        assertEquals("PIN 041225EEEEEEEEEE", mEvents.after(0));

        cardReader(MTConnectionType.USB, "");
        assertFalse(mDeviceManager.isPPSCRADevice());
        assertEquals("DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED", start());
        mDeviceManager.startPayment(30);
        reader.swipe(TRACK1, TRACK2, "");
        mDeviceManager.requestPIN(30, 4, 6, 0, 0);
        mDeviceManager.startEMVPayment(1.00, 0, 60, "00", "", "00", "0840", false);
        assertEquals("SCRA, FEATURE_NOT_SUPPORTED, FEATURE_NOT_SUPPORTED", mEvents.after(0));
    }

    @Test
    public void aBadReadAndACommandThatIsNotHexAreReported()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        reader.answer("0003", "000A", "0B");
        cardReader(MTConnectionType.USB, "");
        start();

        mDeviceManager.startPayment(30);
        reader.swipe("%B4111^DOE", ";41111=?", "");
        mDeviceManager.sendCommand(30, "0003");
        mDeviceManager.sendCommand(30, "get status");
        mDeviceManager.sendExtendedCommand(30, "0003");
        assertEquals("ERROR, RESPONSE 000A, RESPONSE 0B, INVALID_COMMAND, EXTENDED 00000003000A0B", mEvents.after(60));
    }

    @Test
    public void anEMVTransactionGoesOnWhenTheReaderIsStartedAgain()
    {
        MTCardReader reader = MTCardReader.pair(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        cardReader(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        start();

        mDeviceManager.startEMVPayment(12.34, 0, 60, "00", "", "00", "0840", false);
        assertTrue(reader.insertCard(TRACK2, "en", "fr"));
        assertEquals("DISPLAY INSERT CARD, TRANSACTION_STATUS 010000, SELECTION", mEvents.after(0));
        assertEquals("\u0001\u0000Select Language\u0000en\u0000fr\u0000", new String(mEvents.mData));

        mDeviceManager.setUserSelectionResult((byte) 0, (byte) 1);
        assertEquals("ARQC", mEvents.after(0));
        String arqc = MTParser.getHexString(mEvents.mData);
        assertTrue(arqc, arqc.contains("9F0206000000001234") && arqc.contains("5F2A020840") && arqc.contains("5F2D026672"));

        assertEquals("CONNECTED", start());
        mDeviceManager.setAcquirerResponse(MTParser.getByteArrayFromHexString("8A023030"));
        assertEquals("RESULT", mEvents.after(120));
        assertEquals(arqc + "8A023030", MTParser.getHexString(mEvents.mData));
    }
}
