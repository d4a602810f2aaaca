/*
 * Fills a list with the names of the Bluetooth devices already bonded to the phone. It keeps the
 * matching BluetoothDevice objects in a parallel list, so a tapped row's position leads back to
 * its device. A tap writes the printer type, port and address into the session's
 * ApplicationSettings, saves them through the settings manager and pops this fragment. initialize
 * must supply the SessionManager before any row is tapped, because selectPrinter uses it without
 * checking.
 */
package com.syvivia.mobile.android.magneflex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the printers paired with the phone by name. Picking one saves it as the STAR printer, its
 * port "BT:" + its name and its address, and closes the list.
 */
public class STARBluetoothDeviceFragment extends BaseFragment
{
    private SessionManager mSessionManager;
    /**
     * Filled in the same loop as the adapter's names, so index i here is the device shown in row i
     * of the list.
     */
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_bluetooth_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> names = new ArrayList<>();

        // Only bonded devices are listed, with no discovery scan, so a printer must be paired in
        // the system settings before it can appear here.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
        {
            mDevices.add(device);
            names.add(device.getName());
        }

        ListView listView = (ListView) view.findViewById(R.id.deviceListView);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position from the list is used directly as an index into mDevices, which is
                // valid because both lists were built in the same order.
                selectPrinter(mDevices.get(position));
            }
        });
    }

    protected void selectPrinter(BluetoothDevice device)
    {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();

        applicationSettings.mPrinterType = ApplicationSettings.PRINTER_TYPE_STAR;
        // The port joins "BT:" with the device's name, so a device named P1 is saved as "BT:P1".
        // The hardware address is stored on its own in mPrinterAddress.
        applicationSettings.mPrinterPort = "BT:" + device.getName();
        applicationSettings.mPrinterAddress = device.getAddress();

        // The fields are changed in memory first and then persisted, and only after that is the
        // screen closed. Popping first would still leave the in-memory settings changed but
        // unsaved.
        mSessionManager.getSettingsManager().SaveSettings();
        mSessionManager.popFragment();
    }
}
