/*
 * Runs MagneFlexOperation against a pin pad or card reader whose answers are scripted in advance,
 * and records what comes back through a MagneFlexOperationAdapter. Each test follows the same
 * order: plug in a device, give mDeviceManager settings for that connection, run the operation,
 * then call mPage.after to let the main looper's clock move and collect the events in the order
 * they arrived. Page is the only shared state: it keeps everything sent until after() clears it.
 * The last test calls MTPayloadBuilder's static TLV builders directly and needs no device.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvivia.mobile.android.mtlib.MTCardData;
import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTConnectionType;
import com.syvivia.mobile.android.ppscra.MTPinPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The rules the page's reader operations rest on: how the reader argument is read (key:value
 * pairs, hex numbers), when the reader is closed after, which command responses reach the page,
 * and the TLV lengths of the card data; with the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MagneFlexOperationTest
{
    /** Writes down what an operation sends to the page, and the reader closing. */
    static class Page implements MagneFlexOperationAdapter
    {
        /**
         * One string per event, in the order the operation sent it.
         */
        final ArrayList<String> mSent = new ArrayList<String>();

        /**
         * The method comes first, then the URL and the data, so a test can compare a whole request
         * with one string.
         */
        public void onURLRequest(MagneFlexOperation operation, String url, String data, boolean isPost) { mSent.add((isPost ? "POST " : "GET ") + url + " " + data); }
        /**
         * A script's callback is stored as its name followed by its result, so tests can pick
         * callbacks out by prefix.
         */
        public void onSendJSCallback(String callback, String result) { mSent.add(callback + " " + result); }
        /**
         * Only a disconnect is kept, as "closed", so the recorded sequence shows when the reader
         * was closed and nothing about other statuses.
         */
        public void onDeviceStatus(MagneFlexOperation operation, DeviceStatus status) { if (status == DeviceStatus.DISCONNECTED) mSent.add("closed"); }
        public void onUserSelectionRequest(MagneFlexOperation operation, byte[] options) {}
        public void onDisplayMessage(MagneFlexOperation operation, String message) {}
        public void onChipCardInserted(MagneFlexOperation operation) {}
        public void onPaymentStatus(MagneFlexOperation operation, PaymentInfoStatus status) {}
        public void onCardSwipeError(MagneFlexOperation operation) {}
        public void onRequestGetImage(MagneFlexOperation operation) {}
        public void onRequestUserAuthentication(MagneFlexOperation operation) {}
        public void onSendingCommand(MagneFlexOperation operation, String command) {}
        public void onSendingExtendedCommand(MagneFlexOperation operation, String command) {}

        /** What was sent within the seconds given, then forgets it. */
        String after(int seconds)
        {
            // This moves Robolectric's main-looper clock forward and runs the delayed tasks that
            // fall due, such as timeouts; after(0) runs only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            // Joining the events lets one assertion check both content and order; when nothing was
            // sent the result is the empty string.
            String sent = String.join(" | ", mSent);
            // Clearing the list means each call reports only what arrived since the previous call.
            mSent.clear();
            return sent;
        }
    }

    final Page mPage = new Page();
    /**
     * Every test shares this manager and sets the reader settings on it before run() looks for a
     * device.
     */
    final DeviceManager mDeviceManager = new DeviceManager(RuntimeEnvironment.getApplication(), null);

    @After
    public void unplug()
    {
        // Runs after every test, so devices plugged in by one test don't carry over to the next.
        MTCardReader.unplugAll();
    }

    /**
     * The destination URL and the pass-in value "7" are fixed, which is why every expected result
     * ends with passInData=7; a null closeDeviceAfter leaves the operation's default in place.
     */
    void run(String operation, String method, String readerArgument, String closeDeviceAfter, boolean fromScript)
    {
        new MagneFlexOperation(mDeviceManager, mPage, operation, method, "http://shop.test/done", readerArgument, "7", closeDeviceAfter, fromScript).execute();
        // One second of looper time lets the operation open the reader before the test keys digits
        // or reads results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void readerArgumentPairsAreTrimmedAndCaseFreeAndNumbersAreHex()
    {
        // The USB type and empty address match the settings on the next line, so the device
        // manager finds this pad.
        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.USB, "");
        mDeviceManager.setPPSCRADeviceSettings(new PPSCRADeviceSettings(MTConnectionType.USB, "", false, false, false, 0));

        // minimum 6 digits; "maxPINLength:6:7" is no pair, so the maximum stays 8; 10 seconds hex: 16
        run("REQUESTPIN", null, " MinPINLength : 06 ,maxPINLength:6:7, timeLimit:10,odd", null, true);
        // Five digits is below the minimum of 6 read from "06", so the pad refuses them.
        assertFalse(pad.keyPIN("12345"));
        assertFalse(pad.keyPIN("123456789"));
        // The limit is hex 10, so 16 seconds: 1 second in run() plus 14 here makes 15, too early
        // for a timeout. Two more seconds make 17, past the limit.
        assertEquals("", mPage.after(14));
        // Errors go to the destination even for a script's request
        assertEquals("GET http://shop.test/done opType=REQUESTPIN&errorCode=103&errorMessage=Operation Timed Out&passInData=7", mPage.after(2));

        // Any case of "post" posts
        run("requestPIN", "post", "minPINLength:06", null, false);
        // Six digits meet the minimum, and the lower-case "requestPIN" is still recognised.
        assertTrue(pad.keyPIN("123456"));
        // Here fromScript is false, so the result goes to the destination URL as a POST rather
        // than to a callback.
        assertTrue(mPage.after(0).startsWith("POST http://shop.test/done opType=PIN_RESULT&"));
    }

    @Test
    public void onlyFalseKeepsTheReaderOpenAfterAnExtendedCommand()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        // Scripts the reader to answer command 0003 with 0102.
        reader.answer("0003", "0102");
        mDeviceManager.setSCRADeviceSettings(new SCRADeviceSettings(MTConnectionType.USB, "", "", false));

        // With no closeDeviceAfter value, the reader closes after the script's callback has been
        // sent.
        run("requestSendExtendedCommand", null, "0003", null, true);
        assertEquals("onDeviceExtendedResponse opType=SEND_EXTENDED_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK"
                + "&commandID=0003&commandResult=0102&passInData=7 | closed", mPage.after(1));

        run("requestSendExtendedCommand", null, "0003", "FALSE", true);
        // Five seconds of idling shows that "FALSE", in upper case, keeps the reader open and that
        // no delayed close comes later.
        assertFalse(mPage.after(5).contains("closed"));

        run("requestSendExtendedCommand", null, "0003", "no", true);
        // Any value other than some spelling of "false", here "no", still closes the reader.
        assertTrue(mPage.after(1).endsWith("closed"));
    }

    @Test
    public void waitForReportPassesOnlyThePinPadsMatchingResponses()
    {
        // Only responses that begin with the report ID 81 should reach the page.
        String argument = "command:AB01,commandType:1,waitForReport:81";
        // The pin pad answers AB01 three times: 80AA is filtered out, while 81bb and 81CC pass
        // with their case kept.
        MTPinPad.plugIn(MTConnectionType.USB, "").answer("AB01", "80AA", "81bb", "81CC");
        mDeviceManager.setPPSCRADeviceSettings(new PPSCRADeviceSettings(MTConnectionType.USB, "", false, false, false, 0));
        // With fromScript false, each matching response becomes its own GET to the destination.
        run("requestSendCommand", null, argument, "false", false);
        assertEquals("GET http://shop.test/done opType=SEND_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK&commandID=AB01&commandResult=81bb&passInData=7"
                + " | GET http://shop.test/done opType=SEND_COMMAND_RESULT&operationStatus=0&errorCode=0&errorMessage=OK&commandID=AB01&commandResult=81CC&passInData=7",
                mPage.after(0));

        // A card reader gets the command alone and every response is passed on
        MTCardReader.plugIn(MTConnectionType.USB, "").answer("AB01", "80AA", "81CC");
        mDeviceManager.setSCRADeviceSettings(new SCRADeviceSettings(MTConnectionType.USB, "", "", false));
        run("requestSendCommand", null, argument, "false", true);
        // The events are counted straight from mSent because run() has already idled. A count of 2
        // means 80AA was passed on too, so waitForReport is not applied to a card reader.
        assertEquals(2, mPage.mSent.stream().filter(sent -> sent.startsWith("onDeviceResponse")).count());
    }

    @Test
    public void tlvLengthsTakeTheShortFormUnder128BytesAndTheLongFormAbove()
    {
        // 127 bytes fit the short form, so the length is the single byte 7F.
        assertEquals("DF017F", MTPayloadBuilder.buildTLV("DF01", "AB".repeat(127)).substring(0, 6));
        // 128 bytes need the long form: 81 means one length byte follows, and that byte is 80.
        assertEquals("DF018180", MTPayloadBuilder.buildTLV("DF01", "AB".repeat(128)).substring(0, 8));
        // 300 bytes is 0x012C, which needs two length bytes, so the prefix is 82.
        assertEquals("DF0182012C", MTPayloadBuilder.buildTLV("DF01", "AB".repeat(300)).substring(0, 10));

        MTCardData card = new MTCardData(DeviceManagerTest.TRACK1, DeviceManagerTest.TRACK2, "", "B0123456".getBytes(), new byte[10]);
        // Both the card reader's payload and the pin pad's payload must be one FA TLV whose length
        // covers the rest of the string.
        assertWrapped(MTPayloadBuilder.buildTLVPayload(card));
        String pinPad = MTPayloadBuilder.buildPPTLVPayload(new CardDataInfo(card));
        assertWrapped(pinPad);
        // The serial number's hex text is hex-encoded again: 8 bytes become 16 in DFDF25
        assertTrue(pinPad, pinPad.contains("DFDF2510" + "34323330333133323333333433353336"));
    }

    /** An FA TLV whose length is what follows it. */
    static void assertWrapped(String tlv)
    {
        assertTrue(tlv, tlv.startsWith("FA"));
        // A length that begins with 8 is in long form and its second digit counts the length
        // bytes, so "FA82" gives 2; anything else is one short-form byte.
        int lengthBytes = tlv.startsWith("FA8") ? Integer.parseInt(tlv.substring(3, 4)) : 0;
        // For "FA82012C…" this reads "012C", which is 300; for "FA7F…" it reads "7F", which is
        // 127.
        int length = Integer.parseInt(tlv.substring(lengthBytes == 0 ? 2 : 4, 4 + lengthBytes * 2), 16);
        // Each byte is two hex characters, and the 4 characters skipped are "FA" plus the first
        // length byte. For 300 bytes the total is 4 + 4 + 600 characters.
        assertEquals(length * 2, tlv.length() - 4 - lengthBytes * 2);
    }
}
