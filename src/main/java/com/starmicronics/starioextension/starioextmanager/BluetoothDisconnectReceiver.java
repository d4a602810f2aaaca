/*
 * Handles Bluetooth broadcasts for the manager's own printer. When that device's ACL link drops,
 * it posts an AccessoryDisconnect notification through the manager's handler. If the manager was
 * connected, it also releases the manager's resources and starts a new AccessoryConnectThread. It
 * reads and writes the manager's fields directly, so it shares connection state with
 * StarIoExtManager.
 */
package com.starmicronics.starioextension.starioextmanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothDisconnectReceiver extends BroadcastReceiver {
    final StarIoExtManager manager;

    BluetoothDisconnectReceiver(StarIoExtManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Only devices whose address starts with this vendor prefix are handled
        if (!device.getAddress().startsWith("00:12:F3:")) {
            return;
        }

        // Drops the first three characters of the port name. The broadcast is ignored unless the
        // rest equals the device name exactly or the address ignoring case.
        String target = manager.portName.substring(3);

        if (!target.equals(device.getName()) && target.equalsIgnoreCase(device.getAddress()) == false) {
            return;
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // The notification is posted whether or not the manager is connected.
            StarIoExtManager.ListenerNotifier listenerNotifier = manager.new ListenerNotifier(StarIoExtManager.ListenerEvent.AccessoryDisconnect);
            manager.handler.post(listenerNotifier);

            if (manager.connected) {
                manager.releaseResources(false);

                // The running check avoids starting a second connect thread while one is still
                // active.
                if (manager.accessoryConnectThread == null || !manager.accessoryConnectThread.isRunning()) {
                    manager.accessoryConnectThread = manager.new AccessoryConnectThread();
                    manager.accessoryConnectThread.start();
                }
            }
        }
    }
}
