/*
 * Exercises MainActivity's reader setup screens under Robolectric by working their real views,
 * then checks both what the screen shows and what a fresh SettingsManager reads back from storage.
 * A test may first save settings with seed, and starts the app through openSetReaders or
 * TestApp.start. The view helpers all read mActivity, so one of those starts must run before any
 * of them. Each tap or row click is followed by settle, which advances the main looper a second so
 * that posted work and the popups' tap delay are done before the next step. Bluetooth devices come
 * from Robolectric's shadow adapter and an ACTION_FOUND broadcast, the scanned code from a faked
 * activity result, and the audio configuration from ConfigurationServer.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvivia.mobile.android.mtlib.config.ConfigurationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Collections;

/**
 * Readers: Set Readers, the device setting screen, the Bluetooth list, the saved devices and the
 * audio configuration, driven through the screens MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest
{
    /**
     * Set by openSetReaders or by the test itself; it stays null until then, so find, text, tap,
     * tapRow and row fail if called first.
     */
    private MainActivity mActivity;

    /** Saves these devices, every group and type on, as an earlier run of the app would. */
    private static void seed(DeviceSetting... devices)
    {
        // Tests call seed before starting the app, so what it saves here is what the app loads at
        // start.
        SettingsManager settingsManager = new SettingsManager(RuntimeEnvironment.getApplication());
        ApplicationSettings settings = settingsManager.getApplicationSettings();
        // Adds one enabled entry for each of the connection-type numbers 0, 1 and 2, then one for
        // each of the nine listed device-type numbers, appended after whatever the loaded settings
        // already hold.
        for (int type : new int[] { 0, 1, 2 })
        {
            ConnectionTypeSetting connectionType = new ConnectionTypeSetting();
            connectionType.setType(type);
            connectionType.setEnabled(true);
            settings.getConnectionTypeSettings().add(connectionType);
        }
        for (int type : new int[] { 0, 4, 11, 1, 5, 2, 10, 12, 13 })
        {
            DeviceTypeSetting deviceType = new DeviceTypeSetting();
            deviceType.setType(type);
            deviceType.setEnabled(true);
            settings.getDeviceTypeSettings().add(deviceType);
        }
        // Devices are added after the type entries, in argument order; called with none, only the
        // type entries are saved.
        Collections.addAll(settings.getDeviceSettings(), devices);
        // Nothing is stored until this call, so the app started afterwards sees all of the above.
        settingsManager.SaveSettings();
    }

    /**
     * Builds an enabled entry. Tests pass an empty name and address where the screens derive the
     * shown name from the type: a seeded type 4 with an empty name is what the assertions later
     * find as "USB Reader".
     */
    private static DeviceSetting device(int type, String name, String address, boolean isDefault)
    {
        DeviceSetting device = new DeviceSetting();
        device.setType(type);
        device.setName(name);
        device.setAddress(address);
        device.setEnabled(true);
        device.setIsDefault(isDefault);
        return device;
    }

    /** The saved device with this display name, read back as the next start would. */
    private static DeviceSetting saved(String name)
    {
        // Builds a new SettingsManager on each call, so every assertion sees the settings as
        // stored at that moment.
        DeviceSetting found = null;
        for (DeviceSetting device : new SettingsManager(RuntimeEnvironment.getApplication()).getApplicationSettings().getDeviceSettings())
        {
            if (ApplicationSettings.getDeviceName(device).equals(name))
            {
                // A second match fails the test, so every lookup also proves the entry was saved
                // only once (a replace, not an added copy). No match returns null, which the
                // delete test relies on.
                assertNull("saved once", found);
                found = device;
            }
        }
        return found;
    }

    private static BluetoothDevice radio(String name, String address)
    {
        // The shadow creates the device for the address and sets the name that the device list
        // shows and that saved later looks up.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Starts the app and opens Readers > Set Readers from the drawer. */
    private void openSetReaders()
    {
        // Assigns the field the view helpers depend on.
        mActivity = TestApp.start();
        ((ListView) mActivity.mNavigationDrawerFragment.getView()).performItemClick(null, 6, 6);
        // The new screen is added through posted work, so the looper must run before find can see
        // it in the container.
        settle();
    }

    private View find(int id)
    {
        // Searches only inside the view of the fragment in the container, so views of an earlier
        // screen are not found.
        return TestApp.top(mActivity).getView().findViewById(id);
    }

    private String text(int id)
    {
        // Fails with a ClassCastException if the id is not a TextView, or a NullPointerException
        // if the top screen lacks it.
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * Runs what the screens posted, and what that posts in turn, over a second, the time popups
     * ignore further taps for.
     */
    private static void settle()
    {
        // idleFor moves the paused looper's clock forward one second and runs every task that
        // falls due meanwhile, including tasks posted by those tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a view of the screen on top. */
    private void tap(int id)
    {
        // performClick runs the click listener at once; settle then runs whatever that listener
        // posted.
        find(id).performClick();
        settle();
    }

    private void tapRow(int listId, int position)
    {
        ListView list = (ListView) find(listId);
        // getChildAt counts only rows already laid out, so the position must be one of them; the
        // same number is passed as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    private TextView row(int listId, int position, int textId)
    {
        // Reads a TextView inside a laid-out row; an index past the laid-out rows gives null and
        // fails with a NullPointerException.
        return (TextView) ((ListView) find(listId)).getChildAt(position).findViewById(textId);
    }

    @Test
    public void groupSwitchGatesItsTypesAndAUsbReaderIsSavedAsDefault()
    {
        // Turning physicalSwitch on enables the USB checkbox and button; the last tap below turns
        // it off again and both become disabled.
        openSetReaders();
        tap(R.id.physicalSwitch);
        tap(R.id.usbCheckBox);
        tap(R.id.usbButton);
        assertEquals("USB Reader", text(R.id.deviceTypeTextView));
        // The default switch starts off, so one tap marks the new USB entry as default, and saving
        // with no other default needs no confirmation.
        tap(R.id.defaultDeviceSwitch);
        tap(R.id.saveDeviceInfoButton);

        assertEquals("Default device is USB Reader", text(R.id.titleTextView));
        assertTrue(saved("USB Reader").getIsDefault());
        // Back from the device screen returns to the screen titled Device Configuration, where the
        // switch still works.
        mActivity.onBackPressed();
        settle();
        assertEquals("Device Configuration", mActivity.getSupportActionBar().getTitle());
        tap(R.id.physicalSwitch);
        assertFalse(find(R.id.usbCheckBox).isEnabled());
        assertFalse(find(R.id.usbButton).isEnabled());
    }

    @Test
    public void audioUpdateStoresThisModelsConfigurationFromTheServerAndClearEmptiesIt() throws Exception
    {
        // The returned server is stopped at the end of the test; that line is not reached if an
        // assertion fails first.
        HttpServer server = ConfigurationServer.start();
        // Build.MODEL is set to "Pixel 7" before the app starts, so the update fetches the
        // configuration for that model.
        ShadowBuild.setModel("Pixel 7");
        // AsyncTask work runs inline on the calling thread, so the fetch has finished by the time
        // the update tap returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openSetReaders();
        tap(R.id.physicalSwitch);
        tap(R.id.audioCheckBox);
        // Checking the audio box only requests RECORD_AUDIO; the test never grants it, yet the
        // audio setting screen still opens.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        tap(R.id.audioButton);
        assertEquals(View.VISIBLE, find(R.id.audioConfigLayout).getVisibility());
        tap(R.id.updateAudioConfigButton);
        tap(R.id.saveDeviceInfoButton);
        // Update then save stores the configuration the server returned for the model.
        assertEquals("AUDIO_SOURCE=MIC,SAMPLE_RATE=48000,VOLUME=12", saved("Audio").getConfig());

        tap(R.id.audioButton);
        tap(R.id.clearAudioConfigButton);
        tap(R.id.saveDeviceInfoButton);
        // Clear then save stores an empty string rather than removing the entry, since saved still
        // finds it.
        assertEquals("", saved("Audio").getConfig());
        server.stop(0);
    }

    @Test
    public void aBluetoothReaderPickedFromTheListBecomesDefaultAfterYes()
    {
        // The seeded type 4 default is shown as USB Reader; one device, eDynamo-1, is bonded on
        // the shadow adapter.
        seed(device(4, "", "", true));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(radio("eDynamo-1", "00:11:22:33:44:01")));
        openSetReaders();
        tap(R.id.bleEMVButton);
        tap(R.id.searchDeviceButton);
        // The broadcast adds a discovered device after the bonded one, giving 2 rows: 0 is
        // eDynamo-1 and 1 is eDynamo-2.
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, radio("eDynamo-2", "00:11:22:33:44:02")));
        settle();
        assertEquals(2, ((ListView) find(R.id.deviceListView)).getCount());
        tapRow(R.id.deviceListView, 1);
        assertEquals("eDynamo-2", text(R.id.deviceNameTextView));
        tap(R.id.defaultDeviceSwitch);
        tap(R.id.saveDeviceInfoButton);

        // Because USB Reader is already the default, saving asks before replacing it; button1
        // answers yes.
        assertEquals("USB Reader was set as default, this will set default device to eDynamo-2.  Continue?", text(R.id.messageTextView));
        tap(R.id.button1);
        assertEquals("Default device is eDynamo-2", text(R.id.titleTextView));
        // The saved address is the one from the broadcast device, and the default moves from USB
        // Reader to it.
        assertEquals("00:11:22:33:44:02", saved("eDynamo-2").getAddress());
        assertTrue(saved("eDynamo-2").getIsDefault());
        assertFalse(saved("USB Reader").getIsDefault());
    }

    @Test
    public void aScannedCodeBecomesTheAddressOfATlsReader()
    {
        openSetReaders();
        tap(R.id.wifiPPButton);
        // Without CAMERA granted, the first tap only requests it; after the grant, the second tap
        // starts the scanner for a result.
        tap(R.id.scanBarCodeButton);
        assertEquals(Manifest.permission.CAMERA, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.scanBarCodeButton);
        Intent scan = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The screen puts "TLS" in front of the scanned text: "0123456789ABCDEF" becomes
        // "TLS0123456789ABCDEF".
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0123456789ABCDEF"));
        settle();
        assertEquals("TLS0123456789ABCDEF", text(R.id.deviceIPAddressEditText));
        tap(R.id.enableTLSSwitch);
        tap(R.id.saveDeviceInfoButton);

        // With TLS on, the entry is saved with type 13, while the plain address entries in the
        // other tests are type 12.
        assertEquals(13, saved("DynaPro: TLS0123456789ABCDEF").getType());
    }

    @Test
    public void showDevicesListsTheSavedOnesOfTheTypeToEdit()
    {
        seed(device(4, "", "", true), device(12, "", "127.0.0.7", false));
        openSetReaders();
        // The Wi-Fi PIN pad type is picked before Show Devices, so only that group's saved list is
        // shown and the container with the USB entry is hidden.
        tap(R.id.wifiPPButton);
        tap(R.id.showDevicesButton);
        assertEquals(View.GONE, find(R.id.physicalContainer).getVisibility());
        // Clicking the row's edit text opens the setting screen filled from that saved entry.
        row(R.id.wifiPPListView, 0, R.id.editTextView).performClick();
        settle();

        assertEquals("127.0.0.7", text(R.id.deviceIPAddressEditText));
    }

    @Test
    public void setAsDefaultFromTheSavedListAsksFirst()
    {
        seed(device(4, "", "", true), device(12, "", "127.0.0.7", false));
        openSetReaders();
        tap(R.id.showDevicesButton);
        tapRow(R.id.wifiPPListView, 0);
        // Tapping the row opens an action popup where button4 is hidden and button3 sets the entry
        // as default; since USB Reader is default, that asks first.
        assertEquals(View.GONE, find(R.id.button4).getVisibility());
        tap(R.id.button3);
        assertEquals("USB Reader was set as default, this will set the default device to DynaPro: 127.0.0.7.  Continue?", text(R.id.messageTextView));
        tap(R.id.button1);

        // After yes, the row's value reads "Default Device" and the saved default moves off USB
        // Reader.
        assertEquals("Default Device", row(R.id.wifiPPListView, 0, R.id.valueTextView).getText().toString());
        assertTrue(saved("DynaPro: 127.0.0.7").getIsDefault());
        assertFalse(saved("USB Reader").getIsDefault());
    }

    @Test
    public void aSavedDeviceIsDisabledThenDeleted()
    {
        seed(device(4, "", "", true), device(12, "", "127.0.0.7", false));
        openSetReaders();
        tap(R.id.showDevicesButton);
        tapRow(R.id.wifiPPListView, 0);
        // button2 disables the entry: its row name turns Color.LTGRAY and the stored entry is
        // saved as disabled.
        tap(R.id.button2);
        assertEquals(Color.LTGRAY, row(R.id.wifiPPListView, 0, R.id.nameTextView).getCurrentTextColor());
        assertFalse(saved("DynaPro: 127.0.0.7").getEnabled());
        // The grey row's view, reused (as on a scroll) for the enabled USB reader, loses the grey
        ListView wifi = (ListView) find(R.id.wifiPPListView);
        // The greyed Wi-Fi row is handed to the USB adapter as a recycled view; the check shows
        // the adapter resets the colour for an enabled entry rather than keeping the grey.
        ListView usb = (ListView) find(R.id.physicalListView);
        View reused = usb.getAdapter().getView(0, wifi.getAdapter().getView(0, null, wifi), usb);
        assertTrue(Color.LTGRAY != ((TextView) reused.findViewById(R.id.nameTextView)).getCurrentTextColor());

        tapRow(R.id.wifiPPListView, 0);
        // For a disabled entry the popup offers "Enable Device". button1 deletes the entry; with
        // none left the Wi-Fi container is hidden and saved returns null.
        assertEquals("Enable Device", text(R.id.button2));
        tap(R.id.button1);
        assertEquals(View.GONE, find(R.id.wifiPPContainer).getVisibility());
        assertNull(saved("DynaPro: 127.0.0.7"));
    }

    @Test
    public void theBrowsersSettingsShowSetReadersAsAPopupThatCloses()
    {
        seed(device(4, "", "", true));
        SettingsManager settingsManager = new SettingsManager(RuntimeEnvironment.getApplication());
        // Launch option 2 is saved before start; after the popup is closed, the assertion shows
        // the browser screen is what lies under it.
        settingsManager.getApplicationSettings().mLaunchOption = 2;
        settingsManager.SaveSettings();
        mActivity = TestApp.start();
        // The settings menu item opens Set Readers as a popup that shows the saved default in its
        // title.
        TestApp.top(mActivity).onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settle();
        assertEquals("Default device is USB Reader", text(R.id.titleTextView));

        TestApp.top(mActivity).onOptionsItemSelected(new RoboMenuItem(R.id.action_set_readers_close));
        settle();
        assertTrue(TestApp.top(mActivity) instanceof BrowserFragment);
    }

    // Slips

    @Test
    public void noToSetAsDefaultDoesNotMakeItTheDefaultAndBackStillCloses()
    {
        // The entry is not the default, so setting it as default asks; button2 answers no.
        seed(device(4, "", "", true), device(12, "", "127.0.0.7", false));
        openSetReaders();
        tap(R.id.showDevicesButton);
        tapRow(R.id.wifiPPListView, 0);
        tap(R.id.button3);
        tap(R.id.button2);

        tapRow(R.id.wifiPPListView, 0);
        // button3 is visible again when the row is reopened, so the entry did not become the
        // default after no.
        assertEquals(View.VISIBLE, find(R.id.button3).getVisibility());
        // After button5 and Back, Set Readers is still the screen on top.
        tap(R.id.button5);
        mActivity.onBackPressed();
        settle();

        assertTrue(TestApp.top(mActivity) instanceof SetReadersFragment);
    }

    @Test
    public void theDemoCertificateSwitchFollowsTlsAndCanBeTurnedBackOn()
    {
        openSetReaders();
        tap(R.id.wifiPPButton);
        // The demo certificate switch can be used only while TLS is on. Tapping it twice leaves it
        // in its starting state, still enabled, and turning TLS off disables it.
        tap(R.id.enableTLSSwitch);
        tap(R.id.demoTLSCertSwitch);
        tap(R.id.demoTLSCertSwitch);
        assertTrue(find(R.id.demoTLSCertSwitch).isEnabled());
        tap(R.id.enableTLSSwitch);
        assertFalse(find(R.id.demoTLSCertSwitch).isEnabled());
    }

    @Test
    public void aDefaultDeviceSavedAgainUnderTheSameNameIsNotLost()
    {
        // The seeded default has the same address, so the new entry gets the same display name.
        seed(device(12, "", "127.0.0.7", true));
        openSetReaders();
        tap(R.id.wifiPPButton);
        ((TextView) find(R.id.deviceIPAddressEditText)).setText("127.0.0.7");
        tap(R.id.defaultDeviceSwitch);
        tap(R.id.enableDeviceSwitch);
        // The save replaces the seeded entry, since saved finds it only once. The stored result is
        // disabled, and it still counts as default.
        tap(R.id.saveDeviceInfoButton);

        assertFalse(saved("DynaPro: 127.0.0.7").getEnabled());
        assertTrue(saved("DynaPro: 127.0.0.7").getIsDefault());
    }

    @Test
    public void editedTlsAndBleEmvtReadersReplaceTheirSavedEntry()
    {
        // Seeds a type 13 TLS entry and a type 5 entry named tDynamo-1, which is also bonded on
        // the shadow adapter so the search lists it.
        seed(device(13, "", "TLS0123456789ABCDEF", false), device(5, "tDynamo-1", "00:11:22:33:44:05", false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(radio("tDynamo-1", "00:11:22:33:44:05")));
        openSetReaders();
        tap(R.id.wifiPPButton);
        ((TextView) find(R.id.deviceIPAddressEditText)).setText("TLS0123456789ABCDEF");
        tap(R.id.enableTLSSwitch);
        tap(R.id.demoTLSCertSwitch);
        tap(R.id.saveDeviceInfoButton);
        tap(R.id.bleEMVTButton);
        tap(R.id.searchDeviceButton);
        // No broadcast is sent, so row 0 is the bonded tDynamo-1.
        tapRow(R.id.deviceListView, 0);
        tap(R.id.enableDeviceSwitch);
        tap(R.id.saveDeviceInfoButton);

        // Both edits replaced their seeded entries: the TLS entry now uses the demo certificate
        // and tDynamo-1 is saved disabled.
        assertTrue(saved("DynaPro: TLS0123456789ABCDEF").useDemoCertificate());
        assertFalse(saved("tDynamo-1").getEnabled());
    }
}
