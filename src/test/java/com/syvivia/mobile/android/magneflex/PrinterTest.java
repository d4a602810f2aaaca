/*
 * Checks Star printer support. It covers picking a paired Star printer on the Set Printer screen
 * and the raster and cut bytes built by PrinterFunctions and sent through Communication. It also
 * covers StarPrinterService scaling a web page to the printer's width, the errors for a missing or
 * offline printer, and the events StarIoExtManager gives its listener. StarIOPort.attach registers
 * a printer under a port name, the same name later passed to sendCommands or the service, and
 * received() returns the bytes written to it. Some work happens on other threads, so tests poll in
 * short sleeps and idle the main looper between checks.
 */
package com.syvivia.mobile.android.magneflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManager;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManagerListener;
import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;
import com.syvivia.mobile.android.thirdparty.starmicronics.PrinterFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
    private static BluetoothDevice pairedPrinter()
    {
        // The saved port is "BT:" followed by this name, and the saved address is this MAC.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:12:F3:11:22:33");
        shadowOf(device).setName("Star mPOP");
        return device;
    }

    @Test
    public void choosingStarAndAPairedPrinterSavesIt()
    {
        // Only this paired device appears in the Star printer list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pairedPrinter()));
        MainActivity activity = TestApp.start();
        // Item 9 opens Set Printer.
        activity.onNavigationDrawerItemSelected(9);
        TestApp.idle();

        activity.findViewById(R.id.checkBoxDefaultPrinter).performClick();
        // Checking Star opens the list of paired devices.
        activity.findViewById(R.id.checkBoxStarPrinter).performClick();
        TestApp.idle();
        assertTrue(TestApp.top(activity) instanceof STARBluetoothDeviceFragment);
        ListView printers = (ListView) activity.findViewById(R.id.deviceListView);
        printers.performItemClick(printers.getChildAt(0), 0, 0);
        TestApp.idle();

        SharedPreferences saved = activity.getSharedPreferences("Printer", Context.MODE_PRIVATE);
        assertEquals("STAR", saved.getString("Type", ""));
        // The port is built from the device name, not from its address.
        assertEquals("BT:Star mPOP", saved.getString("Port", ""));
        assertEquals("00:12:F3:11:22:33", saved.getString("Address", ""));
        assertTrue(TestApp.top(activity) instanceof SetPrinterFragment);
        assertEquals("00:12:F3:11:22:33", ((TextView) activity.findViewById(R.id.textViewStarPrinterSummary)).getText().toString());

        // Unchecking a box checks the other one and saves that type.
        activity.findViewById(R.id.checkBoxStarPrinter).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxDefaultPrinter)).isChecked());
        // Unchecking Star checks Default and saves DEFAULT right away.
        assertEquals("DEFAULT", saved.getString("Type", ""));
        activity.findViewById(R.id.checkBoxDefaultPrinter).performClick();
        TestApp.idle();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxStarPrinter)).isChecked());
        assertEquals("STAR", saved.getString("Type", ""));
        // Going back to Star this time does not open the device list again; Set Printer stays on
        // top.
        assertTrue(TestApp.top(activity) instanceof SetPrinterFragment);
    }

    @Test
    public void printSendsRasterLinesAndCutToTheAttachedPrinter()
    {
        // Commands sent to the port name "BT:Star mPOP" reach this printer.
        StarIOPort.Printer printer = StarIOPort.attach("BT:Star mPOP");
        // At 384 pixels wide each line is 48 bytes; rows 0 and 2 stay white.
        Bitmap bitmap = Bitmap.createBitmap(384, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Pixels 0–7 fill the first byte as 0xFF, and pixel 9 sets bit 0x40 of the second byte;
        // the 46 white bytes after it are trimmed.
        for (int x : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 9 }) bitmap.setPixel(x, 1, Color.BLACK);

        byte[] raster = PrinterFunctions.createCommandsEnglish2inchRasterModeReceipt(384, bitmap);
        byte[] cut = PrinterFunctions.createCommandsCutPaper();
        // The raster commands come first and the cut comes last, in one buffer.
        byte[] commands = new byte[raster.length + cut.length];
        System.arraycopy(raster, 0, commands, 0, raster.length);
        System.arraycopy(cut, 0, commands, raster.length, cut.length);

        assertEquals(Communication.Result.Success, Communication.sendCommands(commands, "BT:Star mPOP", ";l", 10000, RuntimeEnvironment.getApplication()));
        // The width bytes 0x80, 0x01 are little-endian for 0x0180, which is 384.
        assertArrayEquals(new byte[] {
                0x1b, 0x49, 1,                                      // the blank first line fed
                0x1b, 0x1d, 0x41, (byte) 0x80, 1,                   // width 384
                0x1b, 0x1d, 0x53, 1, 2, 0, 1, 0, 0, (byte) 0xff, 0x40, // line 2, trimmed to 2 bytes
                0x1b, 0x49, 1,                                      // the blank last line fed
                0x1b, 0x64, 2 }, printer.received());               // cut
    }

    @Test
    public void aNarrowPrinterGetsThePageScaledInBothDirections() throws Exception
    {
        StarIOPort.Printer printer = StarIOPort.attach("BT:Star mPOP");
        // The service prints the page given to print() on the port named here.
        StarPrinterService service = new StarPrinterService(TestApp.start(), "", "BT:Star mPOP");
        service.print("http://shop.test/receipt");
        TestApp.idle();
        // The WebView is private to the service, so reflection reads it.
        WebView page = ReflectionHelpers.getField(service, "mPrinterWebView");
        // A white background makes every line of the page blank.
        page.setBackgroundColor(Color.WHITE);

        // Robolectric's WebView takes no size from layout, as its engine would.
        ReflectionHelpers.setField(View.class, page, "mRight", 576);
        // With mLeft and mTop still 0, these fields make the view 576 by 600.
        ReflectionHelpers.setField(View.class, page, "mBottom", 600);
        service.submitPrinting((StarPrinterService.PrinterWebView) page);
        // Printing runs on another thread, so the test waits up to 100 × 50 ms, 5 seconds, for the
        // first bytes.
        for (int i = 0; i < 100 && printer.received().length == 0; i++) Thread.sleep(50);
        // The blank 576 x 600 page prints 384 wide and 400 high: 255 + 145 blank lines fed.
        assertArrayEquals(new byte[] { 0x1b, 0x49, (byte) 255, 0x1b, 0x49, (byte) 145, 0x1b, 0x64, 2 }, printer.received());
    }

    @Test
    public void anAbsentOrOfflinePrinterFails()
    {
        Context context = RuntimeEnvironment.getApplication();
        // No printer is attached under this port name, so opening the port fails.
        assertEquals(Communication.Result.ErrorOpenPort, Communication.sendCommands(new byte[] { 1 }, "BT:Nobody", ";l", 10000, context));

        StarIOPort.Printer printer = StarIOPort.attach("BT:Star L200");
        printer.status.offline = true;
        assertEquals(Communication.Result.ErrorPrinterOffline, Communication.sendCommands(new byte[] { 1 }, "BT:Star L200", ";l", 10000, context));
        // An offline printer gets none of the command bytes.
        assertEquals(0, printer.received().length);
    }

    @Test
    public void starIoExtManagerReportsStatusChangesAndDisconnects() throws Exception
    {
        // Listener calls add to this list while the test reads it, so a copy-on-write list is
        // used.
        final List<String> events = new CopyOnWriteArrayList<>();
        StarIOPort.Printer printer = StarIOPort.attach("BT:Star mPOP");
        StarIoExtManager manager = new StarIoExtManager(StarIoExtManager.Type.WithBarcodeReader, "BT:Star mPOP", "", 10000, RuntimeEnvironment.getApplication());
        // The proxy records the name of every listener method called and returns null, which suits
        // the listener's methods.
        manager.setListener((StarIoExtManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { StarIoExtManagerListener.class }, (proxy, method, args) -> events.add(method.getName()) ? null : null));

        assertTrue(manager.connect());
        await(events, "didPrinterCoverClose");
        assertTrue(events.contains("didAccessoryConnectSuccess") && events.contains("didPrinterOnline"));
        // The barcode reader says it has data (status 0x03) but its data reply is lost: status polling goes on.
        for (int i = 0; i < 200 && !events.contains("didBarcodeReaderConnect"); i++)
        {
            byte[] sent = printer.received();
            // The reply is given only when the last byte sent is 0x31; other sends get no answer.
            if (sent.length > 0 && sent[sent.length - 1] == 0x31)
            {
                printer.reply(new byte[] { 0x1b, 0x1d, 0x42, 0x31, 0x03 });
            }
            Thread.sleep(10);
            // Idling the main looper delivers the listener calls posted to it.
            ShadowLooper.idleMainLooper();
        }
        // Status polling should notice the open cover and report didPrinterCoverOpen.
        printer.status.coverOpen = true;
        await(events, "didPrinterCoverOpen");
        assertEquals(StarIoExtManager.Status.PrinterCoverOpen, manager.getPrinterCoverOpenStatus());

        // The broadcast names a device with the paired printer's address, which leads the manager
        // to report the disconnect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pairedPrinter()));
        await(events, "didAccessoryDisconnect");
        assertTrue(manager.disconnect());
    }

    private static void await(List<String> events, String event) throws InterruptedException
    {
        // The wait lasts up to 100 × 50 ms, idling the main looper on each turn; on failure the
        // message lists every event seen so far.
        for (int i = 0; i < 100 && !events.contains(event); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(event + " in " + events, events.contains(event));
    }
}
