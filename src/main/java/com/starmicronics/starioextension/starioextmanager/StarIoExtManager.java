/*
 * Keeps one port connection to a printer and its accessories, polls it on background threads, and
 * reports state changes to a listener on the thread that owns the Handler. connect registers USB
 * and Bluetooth receivers, sets connected and opens the port; openPort then starts a printer
 * status poller, a barcode reader poller or both, depending on Type. The pollers and
 * AccessoryConnectThread lock the manager instance around every port call, so only one of them
 * talks to the port at a time, and they write the shared status fields. Each change is posted as a
 * ListenerNotifier, which drops its event if connected is false when it runs. disconnect goes
 * through releaseResources, which stops and joins the threads, releases the port and resets all
 * statuses to Invalid.
 */
package com.starmicronics.starioextension.starioextmanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

public class StarIoExtManager {
    public static final String VERSION = "StarIoExtManager_V1.0.0";
    /**
     * Written by setListener under the manager lock and read by ListenerNotifier on the handler
     * thread; while null, posted events are silently discarded.
     */
    private StarIoExtManagerListener listener = null;

    private StarIoExtManager.Type type;    // Standard, WithBarcodeReader, OnlyBarcodeReader

    String portName;
    private String portSettings;
    private int timeout;

    private Context context;

    private StarIOPort port = null;
    /**
     * Set true by connect before the port is opened and cleared only by releaseResources(true);
     * every ListenerNotifier checks it, so events already queued when disconnect runs are dropped.
     */
    boolean connected = false;

    /**
     * Each status starts as Invalid, is written by a poller thread under the manager lock when a
     * poll result differs, and goes back to Invalid on release; the getters read these fields
     * without taking the lock.
     */
    private Status printerOnlineStatus = Status.Invalid;
    private Status printerPaperStatus = Status.Invalid;
    private Status printerCoverStatus = Status.Invalid;
    private Status cashDrawerStatus = Status.Invalid;
    private Status barcodeReaderStatus = Status.Invalid;

    /**
     * new Handler() binds to the Looper of the thread that constructs the manager, so all listener
     * callbacks run on that thread; constructing on a thread without a Looper throws.
     */
    Handler handler = new Handler();

    /**
     * Compared with the printer's compulsionSwitch flag: with true, a switch value of true means
     * the drawer is open; with false, a switch value of false means open.
     */
    private boolean cashDrawerOpenActiveHigh = true;

    /**
     * Package-private and created outside this class; releaseResources stops and joins it only
     * when called with waiting set to true.
     */
    AccessoryConnectThread accessoryConnectThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderThread barcodeReaderThread = null;

    /**
     * Both receivers get this manager; connect registers them and only releaseResources(true)
     * unregisters them, so each connect must be paired with a disconnect.
     */
    BroadcastReceiver bluetoothDisconnectReceiver = new BluetoothDisconnectReceiver(this);
    BroadcastReceiver usbReceiver = new UsbDetachReceiver(this);

    /**
     * Invalid means no poll has completed since connect or release; Impossible means the last port
     * call or query failed.
     */
    public enum Status {
        Invalid,                // Invalid
        Impossible,             // Communication Failed
        PrinterOnline,          // Device Online
        PrinterOffline,         // Device Offline
        PrinterPaperReady,      // Receipt Paper Ready
        PrinterPaperNearEmpty,  // Receipt Paper Near Empty
        PrinterPaperEmpty,      // Receipt Paper Empty
        PrinterCoverOpen,       // Cover Open
        PrinterCoverClose,      // Cover Close
        CashDrawerOpen,         // Cash Drawer Open
        CashDrawerClose,        // Cash Drawer Close
        BarcodeReaderConnect,   // Barcode Reader Connect
        BarcodeReaderDisconnect // Barcode Reader Disconnect
    }

    /**
     * Each value maps to one listener callback in ListenerNotifier.run; AccessoryConnectFairer is
     * the value posted when connect cannot open the port.
     */
    enum ListenerEvent {
        PrinterImpossible,          // Communication Failed
        AccessoryConnect,           // Accessory Connect
        AccessoryConnectFairer,     // Accessory Connection Failed
        AccessoryDisconnect,        // Accessory Disconnect
        PrinterOnline,              // Device Online
        PrinterOffline,             // Device Offline
        PrinterPaperReady,          // Receipt Paper Ready
        PrinterPaperNearEmpty,      // Receipt Paper Near Empty
        PrinterPaperEmpty,          // Receipt Paper Empty
        PrinterCoverOpen,           // Cover Open
        PrinterCoverClose,          // Cover Close
        CashDrawerOpen,             // Cash Drawer Open
        CashDrawerClose,            // Cash Drawer Close
        BarcodeReaderImpossible,    // Communication Failed
        BarcodeReaderConnect,       // Barcode Reader Connect
        BarcodeReaderDisconnect,    // Barcode Reader Disconnect
        BarcodeDataReceive          // Barcode Data Receive
    }

    public enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader;
    }

    /**
     * One instance is built per event and posted to handler, so the listener call happens on the
     * handler thread, not the polling thread.
     */
    class ListenerNotifier implements Runnable {
        private ListenerEvent event;
        private byte[] data = null;

        public ListenerNotifier(StarIoExtManager.ListenerEvent event) {
            this.event = event;
        }

        /**
         * Cloning keeps later writes to the caller's array out of the delivered bytes; a null
         * argument throws NullPointerException.
         */
        public synchronized void setData(byte[] data) {
            this.data = data.clone();
        }

        public synchronized byte[] getData() {
            return this.data;
        }

        public void run() {
            // Checked at run time rather than at post time, so a disconnect between posting and
            // running suppresses the callback.
            if (!connected) {
                return;
            }

            if (listener != null) {
                switch (this.event) {
                    case PrinterImpossible:
                        listener.didPrinterImpossible();
                        break;
                    case PrinterOnline:
                        listener.didPrinterOnline();
                        break;
                    case PrinterOffline:
                        listener.didPrinterOffline();
                        break;
                    case PrinterPaperReady:
                        listener.didPrinterPaperReady();
                        break;
                    case PrinterPaperNearEmpty:
                        listener.didPrinterPaperNearEmpty();
                        break;
                    case PrinterPaperEmpty:
                        listener.didPrinterPaperEmpty();
                        break;
                    case PrinterCoverOpen:
                        listener.didPrinterCoverOpen();
                        break;
                    case PrinterCoverClose:
                        listener.didPrinterCoverClose();
                        break;
                    case CashDrawerOpen:
                        listener.didCashDrawerOpen();
                        break;
                    case CashDrawerClose:
                        listener.didCashDrawerClose();
                        break;
                    case BarcodeReaderImpossible:
                        listener.didBarcodeReaderImpossible();
                        break;
                    case BarcodeReaderConnect:
                        listener.didBarcodeReaderConnect();
                        break;
                    case BarcodeReaderDisconnect:
                        listener.didBarcodeReaderDisconnect();
                        break;
                    case BarcodeDataReceive:
                        // Only a notifier filled by setData delivers barcode bytes; one without
                        // data posts nothing.
                        if (this.data != null) {
                            listener.didBarcodeDataReceive(this.getData());
                        }
                        break;
                    case AccessoryConnect:
                        listener.didAccessoryConnectSuccess();
                        break;
                    case AccessoryConnectFairer:
                        listener.didAccessoryConnectFailure();
                        break;
                    case AccessoryDisconnect:
                        listener.didAccessoryDisconnect();
                        break;
                }
            }
        }
    }

    /**
     * Only stores the arguments; no port is opened and no receiver is registered until connect.
     * ioTimeOutMillis is passed to StarIOPort.getPort as the I/O timeout.
     */
    public StarIoExtManager(StarIoExtManager.Type type, String portName, String portSettings, int ioTimeOutMillis, Context context) {
        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeout = ioTimeOutMillis;
        this.context = context;
    }

    /**
     * Returns null before a successful open and after release; the pollers use the same port under
     * the manager lock.
     */
    public StarIOPort getPort() {
        return port;
    }

    /**
     * Returns true at once if a port is already held, without posting an event or starting
     * threads. Otherwise it opens the port, posts AccessoryConnect, starts the pollers for the
     * configured type and returns true; on a StarIOPortException it returns false. connect calls
     * it without the manager lock, AccessoryConnectThread with it.
     */
    private boolean openPort() {
        if (this.port != null) {
            return true;
        } else {
            try {
                port = StarIOPort.getPort(this.portName, this.portSettings, this.timeout, context);
            } catch (StarIOPortException e) {
                // Releases any port still held and clears the field, so the next attempt starts
                // from a fresh getPort.
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e1) {
                    }

                    port = null;
                }

                return false;
            }

            // Posted before the pollers start, so the listener usually hears of the connection
            // before any status event queued after it.
            ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.AccessoryConnect);
            handler.post(notifier);

            // Standard starts only the status poller, OnlyBarcodeReader only the barcode poller,
            // and WithBarcodeReader both, through the two checks below.
            if (type == Type.Standard || type == Type.WithBarcodeReader) {
                // A thread that was told to stop is replaced by a new one rather than restarted,
                // since a finished Thread cannot be started again.
                if (printerStatusThread == null || !printerStatusThread.isRunning()) {
                    printerStatusThread = new PrinterStatusThread();
                    printerStatusThread.start();
                }
            }

            if (type == Type.WithBarcodeReader || type == StarIoExtManager.Type.OnlyBarcodeReader) {
                if (barcodeReaderThread == null || !barcodeReaderThread.isRunning()) {
                    barcodeReaderThread = new BarcodeReaderThread();
                    barcodeReaderThread.start();
                }
            }

            return true;
        }
    }

    /**
     * Returns false and does nothing when not connected. With waiting true it also clears
     * connected, unregisters both receivers and stops AccessoryConnectThread; with waiting false
     * those stay as they are while the pollers are stopped and the port released. The joins run
     * outside the manager lock, and a caller that held that lock here would block the threads it
     * waits on.
     */
    final boolean releaseResources(boolean waiting) {
        if (!connected) {
            return false;
        }

        // The thread references are captured first because the fields are cleared one by one
        // during shutdown.
        boolean isRunningAccessoryConnectThread = (waiting && accessoryConnectThread != null);
        boolean isRunningBarcodeReaderThread = (barcodeReaderThread != null);
        boolean isRunningPrinterStatusThread = (printerStatusThread != null);

        if (waiting && connected) {
            connected = false;

            context.unregisterReceiver(bluetoothDisconnectReceiver);
            context.unregisterReceiver(usbReceiver);
        }

        // All stop flags are set before any join so the threads wind down in parallel; each join
        // can wait out a sleep of up to 5000 ms for the accessory thread and 1000 ms for the
        // status poller.
        if (isRunningAccessoryConnectThread) {
            accessoryConnectThread.setRunning(false);
        }

        if (isRunningBarcodeReaderThread) {
            barcodeReaderThread.setRunning(false);
        }

        if (isRunningPrinterStatusThread) {
            printerStatusThread.setRunning(false);
        }

        if (isRunningAccessoryConnectThread) {
            try {
                accessoryConnectThread.join();
            } catch (InterruptedException e) {
            }

            accessoryConnectThread = null;
        }

        if (isRunningBarcodeReaderThread) {
            try {
                barcodeReaderThread.join();
            } catch (InterruptedException e) {
            }

            barcodeReaderThread = null;
        }

        if (isRunningPrinterStatusThread) {
            printerStatusThread.setRunning(false);

            try {
                printerStatusThread.join();
            } catch (InterruptedException e) {
            }

            printerStatusThread = null;
        }

        // Releasing under the manager lock keeps it from happening in the middle of another
        // thread's port call; with waiting false, AccessoryConnectThread may still be running.
        synchronized (this) {
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                }

                port = null;
            }
        }

        // Statuses are reset without notifying the listener, so the next poll after a reconnect
        // reports every state again as a change from Invalid.
        printerOnlineStatus = Status.Invalid;
        printerPaperStatus = Status.Invalid;
        printerCoverStatus = Status.Invalid;
        cashDrawerStatus = Status.Invalid;

        barcodeReaderStatus = Status.Invalid;

        return true;
    }

    /**
     * Returns false when already connected. Receivers are registered and connected is set before
     * the port opens, so the AccessoryConnect event posted by openPort is not dropped. On failure,
     * connected stays true and the receivers stay registered, so disconnect is needed before
     * another connect can succeed.
     */
    public boolean connect() {
        if (connected) {
            return false;
        }

        // Bluetooth ACL disconnects go to one receiver; USB attach and detach both go to the
        // other.
        IntentFilter filter_disconnect = new IntentFilter();
        filter_disconnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter filter_attach = new IntentFilter();
        filter_attach.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter_attach.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        context.registerReceiver(usbReceiver, filter_attach);
        context.registerReceiver(bluetoothDisconnectReceiver, filter_disconnect);

        connected = true;

        if (openPort()) {
            return true;
        } else {
            ListenerNotifier mListenerNotifier = new ListenerNotifier(ListenerEvent.AccessoryConnectFairer);
            handler.post(mListenerNotifier);

            return false;
        }
    }

    /**
     * Returns false when not connected, so a second call in a row has no effect.
     */
    public boolean disconnect() {
        boolean result = releaseResources(true);
        return result;
    }

    public StarIoExtManager.Status getBarcodeReaderConnectStatus(){
        return barcodeReaderStatus;
    }

    /**
     * Reflects only the setting; the drawer state it affects is in getCashDrawerOpenStatus.
     */
    public boolean getCashDrawerOpenActiveHigh() {
        return cashDrawerOpenActiveHigh;
    }

    public StarIoExtManager.Status getCashDrawerOpenStatus() {
        return cashDrawerStatus;
    }

    public StarIoExtManager.Status getPrinterCoverOpenStatus() {
        return printerCoverStatus;
    }

    public StarIoExtManager.Status getPrinterOnlineStatus() {
        return printerOnlineStatus;
    }

    public StarIoExtManager.Status getPrinterPaperReadyStatus() {
        return printerPaperStatus;
    }

    /**
     * Not synchronized; the new polarity is applied at the next status poll, which then posts
     * CashDrawerOpen or CashDrawerClose if the decoded state changes.
     */
    public void setCashDrawerOpenActiveHigh(boolean cashDrawerOpenActiveHigh) {
        this.cashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
    }

    /**
     * Synchronized on the manager, so this call waits while a poller holds the lock for a port
     * call.
     */
    public synchronized void setListener(StarIoExtManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Polls the printer status once per intervalMs while running and posts an event only when a
     * decoded state differs from the stored one.
     */
    private class PrinterStatusThread extends Thread {
        private final int intervalMs = 1000;

        /**
         * Guarded by this thread's own monitor, not the manager lock, so a stop request never
         * waits for a port call to finish.
         */
        private boolean running;

        private PrinterStatusThread() {
            this.running = true;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        public void run() {
            // Kept across iterations; the near-empty flag is only recomputed when paper is not
            // empty, and empty takes priority anyway.
            boolean isReceiptPaperEmpty = false;
            boolean isReceiptPaperNearEmpty = false;

            while (this.isRunning()) {
                // The lock covers the read and all comparisons; the sleep below is outside it, so
                // other threads get the port between polls.
                synchronized (StarIoExtManager.this) {
                    try {
                        if (port != null) {
                            StarPrinterStatus status = new StarPrinterStatus();
                            status.offline = true;

                            status = port.retreiveStatus();

                            // A zero-length status is treated like a port failure and ends in the
                            // Impossible branch.
                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            if (status.offline == false) {
                                if (printerOnlineStatus != Status.PrinterOnline) {
                                    printerOnlineStatus = Status.PrinterOnline;

                                    ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterOnline);
                                    handler.post(notifier);
                                }
                            } else {
                                if (printerOnlineStatus != Status.PrinterOffline) {
                                    printerOnlineStatus = Status.PrinterOffline;

                                    ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterOffline);
                                    handler.post(notifier);
                                }
                            }

                            // Always true here, because a zero-length status has already thrown.
                            if (status.rawLength != 0) {
                                if (status.receiptPaperEmpty == true) {
                                    isReceiptPaperEmpty = true;
                                } else {
                                    isReceiptPaperEmpty = false;

                                    if (status.receiptPaperNearEmptyInner == true || status.receiptPaperNearEmptyOuter == true) {
                                        isReceiptPaperNearEmpty = true;
                                    } else {
                                        isReceiptPaperNearEmpty = false;
                                    }
                                }

                                // Empty wins over near-empty, which wins over ready: a status with
                                // receiptPaperEmpty and receiptPaperNearEmptyInner both true is
                                // reported as PrinterPaperEmpty.
                                if (isReceiptPaperEmpty == true) {
                                    if (printerPaperStatus != Status.PrinterPaperEmpty) {
                                        printerPaperStatus = Status.PrinterPaperEmpty;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterPaperEmpty);
                                        handler.post(notifier);
                                    }
                                } else if (isReceiptPaperNearEmpty == true) {
                                    if (printerPaperStatus != Status.PrinterPaperNearEmpty) {
                                        printerPaperStatus = Status.PrinterPaperNearEmpty;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterPaperNearEmpty);
                                        handler.post(notifier);
                                    }
                                } else {
                                    if (printerPaperStatus != Status.PrinterPaperReady) {
                                        printerPaperStatus = Status.PrinterPaperReady;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterPaperReady);
                                        handler.post(notifier);
                                    }
                                }

                                if (status.coverOpen == true) {
                                    if (printerCoverStatus != Status.PrinterCoverOpen) {
                                        printerCoverStatus = Status.PrinterCoverOpen;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterCoverOpen);
                                        handler.post(notifier);
                                    }
                                } else {
                                    if (printerCoverStatus != Status.PrinterCoverClose) {
                                        printerCoverStatus = Status.PrinterCoverClose;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterCoverClose);
                                        handler.post(notifier);
                                    }
                                }

                                // Example: with cashDrawerOpenActiveHigh false and
                                // compulsionSwitch false, the drawer is reported open; flipping
                                // the setting to true makes the same status read as closed.
                                if (status.compulsionSwitch == cashDrawerOpenActiveHigh) {
                                    if (cashDrawerStatus != Status.CashDrawerOpen) {
                                        cashDrawerStatus = Status.CashDrawerOpen;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.CashDrawerOpen);
                                        handler.post(notifier);
                                    }
                                } else {
                                    if (cashDrawerStatus != Status.CashDrawerClose) {
                                        cashDrawerStatus = Status.CashDrawerClose;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.CashDrawerClose);
                                        handler.post(notifier);
                                    }
                                }
                            }
                        }
                    }
                    catch (StarIOPortException e) {
                        // All four printer fields become Impossible with a single
                        // PrinterImpossible event; after that, the next good poll differs in every
                        // field and so posts online or offline, paper, cover and drawer events
                        // again.
                        if (printerOnlineStatus != Status.Impossible) {
                            printerOnlineStatus = Status.Impossible;
                            printerPaperStatus = Status.Impossible;
                            printerCoverStatus = Status.Impossible;
                            cashDrawerStatus = Status.Impossible;

                            ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.PrinterImpossible);
                            handler.post(notifier);
                        }
                    }
                }

                try {
                    // An interrupt only cuts the sleep short; the loop ends solely through the
                    // running flag.
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Sends a start command once per outer pass, then polls the reader: on USB it first drains
     * input, then it queries status, decodes the connect bit, and when the data bit is set it
     * fetches the barcode payload. A port exception restarts the outer pass after a pause.
     */
    private class BarcodeReaderThread extends Thread {
        private final int pollIntervalMs = 200;
        private final int readIntervalMs = 200;
        private final int responseTimeoutMs = 500;

        private boolean running;

        private BarcodeReaderThread() {
            this.running = true;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        public void run() {
            while (this.isRunning()) {
                // One buffer serves for outgoing commands and incoming replies; payloads above
                // 1024 bytes are rejected further down.
                byte[] data = new byte[1032];

                try {
                    synchronized (StarIoExtManager.this) {
                        // A missing port ends the whole thread, not just this pass.
                        if (port == null) {
                            break;
                        }

                        // The four-byte command ending in 0x33 is sent once per outer pass, before
                        // the inner polling starts.
                        data[0] = 0x1b;
                        data[1] = 0x1d;
                        data[2] = (byte)0x42;
                        data[3] = 0x33;

                        port.writePort(data, 0, 4);
                    }

                    Thread.sleep(pollIntervalMs);

                    // Runs until stopped or until a port call throws; an exception leaves both
                    // loops for the catch, and the outer loop then sends the start command again.
                    while (isRunning()) {
                        Thread.sleep(readIntervalMs);

                        synchronized (StarIoExtManager.this) {
                            // This break leaves only the inner loop; the next outer pass finds the
                            // port null and ends the thread.
                            if (port == null) {
                                break;
                            }

                            // Start of the 5000 ms limit for the USB drain below.
                            long timer = System.currentTimeMillis();
                            long preTimer;
                            int hitCount;

                            // Only ports whose name starts with "usb", in any case, get the extra
                            // command and the drain.
                            if (port.getPortName().toLowerCase().startsWith("usb")) {
                                data[0] = 0x1b;
                                data[1] = 0x1e;
                                data[2] = 0x61;
                                data[3] = 0x00;
                                port.writePort(data, 0, 4);

                                // Drain pending input until it stays quiet for 100 ms
                                preTimer = System.currentTimeMillis();
                                // Each read that returns bytes sleeps 10 ms and restarts the quiet
                                // timer; the loop ends after 100 ms with no bytes. Input that
                                // keeps arriving, for example every 50 ms, passes 5000 ms and
                                // throws, making the reader Impossible.
                                do {
                                    hitCount = port.readPort(data, 0, data.length);

                                    if (hitCount != 0) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                        }

                                        preTimer = System.currentTimeMillis();
                                    }

                                    if (100 < System.currentTimeMillis() - preTimer) {
                                        break;
                                    }
                                    else if (5000 < System.currentTimeMillis() - timer) {
                                        throw new StarIOPortException("Error");
                                    }
                                }while (true);
                            }

                            // Discards any bytes already waiting so leftover input cannot be taken
                            // for the status reply.
                            port.readPort(data, 0, data.length);

                            data[0] = 0x1b;
                            data[1] = 0x1d;
                            data[2] = (byte)0x42;
                            data[3] = 0x31;

                            port.writePort(data, 0, 4);

                            preTimer = System.currentTimeMillis();
                            int totalHitCount = 0;
                            boolean isResponseHit = false;
                            byte status = 0;

                            // Reads append at totalHitCount, and each pass rescans every five-byte
                            // window for the four-byte reply header, taking the byte after it as
                            // status. With 7 bytes read, windows start at indexes 0 to 2.
                            while (isRunning()) {
                                hitCount = port.readPort(data, totalHitCount, data.length - totalHitCount);
                                totalHitCount += hitCount;

                                if (totalHitCount >= 5) {
                                    for (int i = 0; i <= totalHitCount - 5; i++) {
                                        if (data[i + 0] == 0x1b
                                                && data[i + 1] == 0x1d
                                                && data[i + 2] == (byte)0x42
                                                && data[i + 3] == (byte)0x31) {
                                            isResponseHit = true;
                                            status = data[i + 4];
                                            break;
                                        }
                                    }
                                }

                                if (isResponseHit) {
                                    break;
                                }

                                // After responseTimeoutMs with no matching header, isResponseHit
                                // stays false and the reader is reported Impossible.
                                if (System.currentTimeMillis() - preTimer > responseTimeoutMs) {
                                    break;
                                }
                            }

                            if (isResponseHit) {
                                // Bit 0x02 of the status byte gives the connect state and bit 0x01
                                // asks for a data fetch; a status of 0x03 reports connected and
                                // then reads data.
                                if ((status & 0x02) != 0) {
                                    if (barcodeReaderStatus != Status.BarcodeReaderConnect) {
                                        barcodeReaderStatus = Status.BarcodeReaderConnect;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.BarcodeReaderConnect);
                                        handler.post(notifier);
                                    }
                                }
                                else {
                                    if (barcodeReaderStatus != Status.BarcodeReaderDisconnect) {
                                        barcodeReaderStatus = Status.BarcodeReaderDisconnect;

                                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.BarcodeReaderDisconnect);
                                        handler.post(notifier);
                                    }
                                }

                                if ((status & 0x01) != 0) {
                                    // Clears input again so the data reply header is searched for
                                    // only in fresh bytes.
                                    port.readPort(data, 0, data.length);

                                    data[0] = 0x1b;
                                    data[1] = 0x1d;
                                    data[2] = (byte)0x42;
                                    data[3] = 0x32;

                                    port.writePort(data, 0, 4);

                                    boolean isDataHit       = false;
                                    boolean isDataSizeHit   = false;

                                    int dataSizeByte1       = 0;
                                    int dataSizeByte2       = 0;

                                    totalHitCount           = 0;

                                    preTimer = System.currentTimeMillis();

                                    // As in the status loop, responseTimeoutMs bounds this wait.
                                    // A lost or malformed reply ends it with no data, so the
                                    // manager lock is released.
                                    while (isRunning()) {
                                        hitCount = port.readPort(data, totalHitCount, data.length - totalHitCount);
                                        totalHitCount += hitCount;

                                        // The data reply needs six bytes: a four-byte header and
                                        // two size bytes.
                                        if (totalHitCount >= 6) {
                                            for (int i = 0; i <= totalHitCount - 6; i++) {
                                                if (data[i + 0] == 0x1b
                                                        && data[i + 1] == 0x1d
                                                        && data[i + 2] == (byte)0x42
                                                        && data[i + 3] == (byte)0x32) {
                                                    isDataHit       = true;

                                                    // Little-endian data size follows the header; move the payload to the front
                                                    dataSizeByte1   = UnsignedByteUtils.toUnsigned(data[i + 4]);
                                                    dataSizeByte2   = UnsignedByteUtils.toUnsigned(data[i + 5]);
                                                    // After the skip, i points at the first payload byte
                                                    // and totalHitCount becomes the payload bytes
                                                    // already read; the copy moves them to index 0 so
                                                    // later reads append after them. Example: a header
                                                    // at 2 with 20 bytes read gives i of 8 and moves
                                                    // bytes 8 to 19 to 0 to 11.
                                                    i               += 6;
                                                    totalHitCount   -= i;

                                                    System.arraycopy(data, i, data, 0, totalHitCount);

                                                    break;
                                                }
                                            }

                                            // The size is set in the same match as the header, so
                                            // both flags are always equal.
                                            if (isDataHit) {
                                                isDataSizeHit = true;
                                                break;
                                            }
                                        }

                                        if (System.currentTimeMillis() - preTimer > responseTimeoutMs) {
                                            break;
                                        }
                                    }

                                    if (isDataSizeHit) {
                                        // Example: size bytes 0x10 and 0x00 give 16; 0x00 and 0x04
                                        // give 1024, the largest size accepted.
                                        int dataSize = (dataSizeByte2 * 256) + dataSizeByte1;

                                        // A larger size, such as 1025 from bytes 0x01 and 0x04, is
                                        // skipped with no event and no status change.
                                        if (dataSize <= 1024) {
                                            preTimer = System.currentTimeMillis();

                                            // Reads until the declared size has arrived or
                                            // responseTimeoutMs passes. On timeout the partial
                                            // payload is not delivered.
                                            while (!isInterrupted() && dataSize > totalHitCount) {
                                                totalHitCount += port.readPort(data, totalHitCount, data.length - totalHitCount);

                                                if (System.currentTimeMillis() - preTimer > responseTimeoutMs) {
                                                    break;
                                                }
                                            }

                                            // Data is posted only when the declared size arrived,
                                            // and only those bytes; any bytes after them are not
                                            // part of the barcode.
                                            if (totalHitCount >= dataSize) {
                                                byte[] barcodeData = new byte[dataSize];
                                                System.arraycopy(data, 0, barcodeData, 0, dataSize);

                                                // The notifier stores its own copy of the payload,
                                                // and the callback runs later on the handler thread,
                                                // only if still connected.
                                                ListenerNotifier dataNotifier = new ListenerNotifier(ListenerEvent.BarcodeDataReceive);
                                                dataNotifier.setData(barcodeData);
                                                handler.post(dataNotifier);
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // The loop keeps polling after this, so a later good reply posts
                                // BarcodeReaderConnect or BarcodeReaderDisconnect again.
                                if (barcodeReaderStatus != Status.Impossible) {
                                    barcodeReaderStatus = Status.Impossible;

                                    ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.BarcodeReaderImpossible);
                                    handler.post(notifier);
                                }
                            }
                        }
                    }
                }
                catch (StarIOPortException e) {
                    // A failed port call makes the reader Impossible, and the pause keeps a
                    // failing port from being polled at full speed.
                    if (barcodeReaderStatus != Status.Impossible) {
                        barcodeReaderStatus = Status.Impossible;

                        ListenerNotifier notifier = new ListenerNotifier(ListenerEvent.BarcodeReaderImpossible);
                        handler.post(notifier);
                    }

                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e1) {
                    }
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Retries openPort every intervalMs until it succeeds or is stopped, and stops itself after
     * the first success.
     */
    class AccessoryConnectThread extends Thread {
        private final int intervalMs = 5000;

        private boolean running;

        AccessoryConnectThread() {
            this.running = true;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        public void run() {
            while (this.isRunning()) {
                boolean connectSuccess;

                // openPort runs under the manager lock here, so pollers it starts and setListener
                // wait until it returns.
                synchronized (StarIoExtManager.this) {
                    connectSuccess = openPort();
                }

                if (!connectSuccess) {
                    try {
                        // A stop request can wait up to intervalMs for this sleep to end before
                        // the join in releaseResources returns.
                        Thread.sleep(intervalMs, 0);
                    }
                    catch (InterruptedException e) {
                    }
                }
                else {
                    // openPort has already posted AccessoryConnect.
                    // Stops itself after the first success. A later disconnect needs a new thread.
                    setRunning(false);
                    break;
                }
            }
        }
    }
}
