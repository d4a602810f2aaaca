/*
 * Handles USB detach broadcasts the same way Bluetooth disconnects are handled, without checking
 * which device was detached. It posts an AccessoryDisconnect notification through the manager's
 * handler. If the manager was connected, it also releases the manager's resources and starts a new
 * AccessoryConnectThread.
 */
package com.starmicronics.starioextension.starioextmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

class UsbDetachReceiver extends BroadcastReceiver {
    final StarIoExtManager manager;

    UsbDetachReceiver(StarIoExtManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            StarIoExtManager.ListenerNotifier listenerNotifier = manager.new ListenerNotifier(StarIoExtManager.ListenerEvent.AccessoryDisconnect);
            manager.handler.post(listenerNotifier);

            // Teardown happens only for a connected manager, although the notification above is
            // always sent.
            if (manager.connected) {
                manager.releaseResources(false);

                // The running check prevents a second connect thread while one is still active.
                if (manager.accessoryConnectThread == null || !manager.accessoryConnectThread.isRunning()) {
                    manager.accessoryConnectThread = manager.new AccessoryConnectThread();
                    manager.accessoryConnectThread.start();
                }
            }
        }
    }
}
