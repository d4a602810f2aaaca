/*
 * Drives the Test Reader screen (drawer item 8) against card readers and PIN pads plugged in
 * through MTCardReader.plugIn and MTPinPad.plugIn. Each test plugs in a device of a given
 * connection type and address, clicks the button for that type, swipes, and reads the status,
 * masked PAN, name, expiry and raw data text views. openTestReader runs before each test and
 * unplugs every reader before starting the app, so no device carries over between tests. step
 * follows every click, running a second of looper time.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.MTConnectionType;
import com.syvivia.mobile.android.ppscra.MTPinPad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Test Reader from the drawer (item 8): pick a reader, open it, swipe at the reader stand-in and
 * read what the testing screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TestReaderTest
{
    /**
     * The same track strings as DeviceManagerTest, so both tests swipe the same card.
     */
    static final String TRACK1 = DeviceManagerTest.TRACK1;
    static final String TRACK2 = DeviceManagerTest.TRACK2;

    MainActivity mActivity;

    @Before
    public void openTestReader()
    {
        // Unplugging comes first, so a device plugged in by an earlier test cannot answer this
        // one.
        MTCardReader.unplugAll();
        mActivity = TestApp.start();
        mActivity.onNavigationDrawerItemSelected(8);
        step();
    }

    /** Runs what is due within a second, so clicks also pass the screens' debounce. */
    void step()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void click(int id)
    {
        mActivity.findViewById(id).performClick();
        step();
    }

    String text(int id)
    {
        TextView textView = (TextView) mActivity.findViewById(id);
        // Returns null when the view is absent, which the USB test uses to show the status text is
        // gone once a card is read.
        return textView == null ? null : textView.getText().toString();
    }

    @Test
    public void aUSBReaderShowsTheSwipedCard()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        click(R.id.usbButton);
        assertEquals("USB Reader connected\n\nPlease swipe card...", text(R.id.textViewDeviceStatus));

        // swipe returns true here while the screen has the reader open; after Cancel, or while a
        // pad refuses the connection, it returns false.
        assertTrue(reader.swipe(TRACK1, TRACK2, ""));
        step();
        assertNull(text(R.id.textViewDeviceStatus));
        // The PAN is shown with its first six and last four digits and the middle masked.
        assertEquals("411111******1111", text(R.id.textViewCardPAN));
        assertEquals("DOE/JOHN", text(R.id.textViewCardName));
        assertEquals("2512", text(R.id.textViewExpDate));
        // The raw data holds the hex of TRACK2's bytes, as MTParser.getHexString writes it.
        assertTrue(text(R.id.textViewRawData).contains(MTParser.getHexString(TRACK2.getBytes())));
    }

    @Test
    public void aPinPadShowsTheSwipedCardAndItsTLV()
    {
        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.USB, "");
        click(R.id.usbPPButton);
        assertEquals("Reader connected\n\nPlease follow instructions shown on the reader.", text(R.id.textViewDeviceStatus));

        assertTrue(pad.swipe(TRACK1, TRACK2, ""));
        step();
        assertEquals("411111******1111", text(R.id.textViewCardPAN));
        assertEquals("DOE/JOHN", text(R.id.textViewCardName));
        // The raw data for a pad is TLV hex; the test builds the expected DFDF33 element from the
        // masked track 2 text and looks for it.
        String tlv = text(R.id.textViewRawData);
        // FA( FA( serial, F4(tracks, KSN) ), masked tracks )
        assertTrue(tlv, tlv.startsWith("FA") && tlv.contains("DFDF25")
                && tlv.contains(MTPayloadBuilder.buildTLV("DFDF33", MTParser.getHexString(";411111******1111=25121010000000?".getBytes()))));
    }

    @Test
    public void aReaderThatIsNotThereShowsItsMessage()
    {
        // Only a PIN pad is plugged in, so the USB card reader button gets the not-ready message.
        MTPinPad.plugIn(MTConnectionType.USB, "");
        click(R.id.usbButton);
        assertEquals("USB Reader\nReader Not Ready\n\nPlease make sure USB cable is attached to the device.", text(R.id.textViewDeviceStatus));
    }

    @Test
    public void aBluetoothReaderThatIsNotPairedShowsAPopup()
    {
        MTCardReader.plugIn(MTConnectionType.BLEEMV, "00:11:22:33:44:55");
        TestReaderFragment testReader = (TestReaderFragment) TestApp.top(mActivity);
        click(R.id.bleEMVButton);

        // Picked from the Bluetooth list
        DeviceSetting picked = new DeviceSetting();
        picked.setName("eDynamo");
        picked.setAddress("00:11:22:33:44:55");
        // Calls the update the Bluetooth list would make. The address is not bonded on the shadow
        // adapter, so the screen shows a Not Paired popup.
        testReader.onDeviceSettingUpdate(picked);
        step();
        assertEquals("Not Paired", text(R.id.titleTextView));
    }

    @Test
    public void cancelStopsTheReaderAndGoesBack()
    {
        MTCardReader reader = MTCardReader.plugIn(MTConnectionType.USB, "");
        click(R.id.usbButton);
        click(R.id.cancelButton);

        // Cancel leaves Test Reader on top, and the reader no longer accepts a swipe.
        assertTrue(TestApp.top(mActivity) instanceof TestReaderFragment);
        assertFalse(reader.swipe(TRACK1, TRACK2, ""));
    }

    @Test
    public void theWiFiPinPadNeedsAnIPAddressAndOpensOverTLS()
    {
        // An empty address field gives a Field Required popup; button1 dismisses it.
        click(R.id.wifiPPButton);
        assertEquals("Field Required", text(R.id.titleTextView));
        click(R.id.button1);

        // A Net_TLS12 pad matches the TLS switch being on for this address.
        MTPinPad pad = MTPinPad.plugIn(MTConnectionType.Net_TLS12, "127.0.0.1");
        ((EditText) mActivity.findViewById(R.id.wifiPPEditText)).setText("127.0.0.1");
        ((Switch) mActivity.findViewById(R.id.enableTLSSwitch)).setChecked(true);
        click(R.id.wifiPPButton);
        assertEquals("Reader connected\n\nPlease follow instructions shown on the reader.", text(R.id.textViewDeviceStatus));
        assertTrue(pad.swipe(TRACK1, TRACK2, ""));

        // A pad whose certificate passes no check is opened only with the demo certificate
        click(R.id.cancelButton);
        pad.unplug();
        // This pad's connection opens only with the demo certificate switch on: without it the
        // swipe fails, and with it the swipe succeeds.
        MTPinPad demo = MTPinPad.plugIn(MTConnectionType.Net_TLS12_Trust_All, "127.0.0.1");
        click(R.id.wifiPPButton);
        assertFalse(demo.swipe(TRACK1, TRACK2, ""));
        click(R.id.cancelButton);
        ((Switch) mActivity.findViewById(R.id.demoTLSCertSwitch)).setChecked(true);
        click(R.id.wifiPPButton);
        assertTrue(demo.swipe(TRACK1, TRACK2, ""));
    }

    @Test
    public void aScannedCodeBecomesATLSAddress()
    {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA already granted, the tap starts the scanner at once, so
        // getNextStartedActivity holds it.
        click(R.id.scanBarCodeButton);
        Intent scan = shadowOf(mActivity).getNextStartedActivity();
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0123456789ABCDEF"));
        assertEquals("TLS0123456789ABCDEF", text(R.id.wifiPPEditText));

        // A Net pad at the scanned, TLS-prefixed address is what the screen connects to.
        MTPinPad.plugIn(MTConnectionType.Net, "TLS0123456789ABCDEF");
        click(R.id.wifiPPButton);
        assertEquals("Reader connected\n\nPlease follow instructions shown on the reader.", text(R.id.textViewDeviceStatus));
    }

    @Test
    public void theAudioReaderAsksForTheRecordAudioPermissionFirst()
    {
        MTCardReader.plugIn(MTConnectionType.Audio, "");
        // Without RECORD_AUDIO the first click only asks for it and stays on Test Reader; after
        // the grant, the same click connects.
        click(R.id.audioButton);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(TestApp.top(mActivity) instanceof TestReaderFragment);

        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.audioButton);
        assertEquals("Audio Reader connected\n\nPlease swipe card...", text(R.id.textViewDeviceStatus));
    }
}
