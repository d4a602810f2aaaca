/*
 * Builds its list and starts Bluetooth discovery in onViewCreated, and undoes both in
 * onDestroyView, so initialize has to run before the view is created. The paired devices are added
 * first, and the broadcast receiver then adds each device the discovery finds, both through
 * addDevice into the one mDevicesAdapter. A tap reads that same adapter. Both set-up and tear-down
 * are guarded by whether a Bluetooth adapter was found, so the receiver is unregistered only when
 * it was registered.
 */
package com.syvivia.mobile.android.magneflex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the Bluetooth devices the phone offers: the paired ones at once, then those a discovery
 * finds. Picking one hands a new setting of the given type, with the device's name and address,
 * to the caller; the caller decides whether this screen closes.
 */
public class BluetoothDeviceFragment extends BaseFragment
{
    /**
     * Copied into the type of every DeviceSetting built from a tap.
     */
    private int mDeviceType;
    /**
     * May be null, and then a tap builds a setting and drops it.
     */
    private DeviceSettingAdapter mDeviceSettingAdapter = null;
    /**
     * Stays null on a phone without Bluetooth, and onDestroyView uses that to skip the cancel and
     * unregister steps.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Shared by the list view, the discovery receiver and the tap handler, and created in
     * onViewCreated before the receiver is registered.
     */
    private ArrayAdapter<BluetoothDevice> mDevicesAdapter;

    /**
     * Adds each device the discovery reports.
     */
    private BroadcastReceiver mDeviceFoundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra may be missing, and then addDevice gets null and ignores it.
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    /**
     * Must be called before the view is created, because onViewCreated and the tap handler read
     * these fields; mTitle feeds updateActionBarStates.
     */
    public void initialize(SessionManager sessionManager, int deviceType, DeviceSettingAdapter deviceSettingAdapter)
    {
        mDeviceType = deviceType;
        mDeviceSettingAdapter = deviceSettingAdapter;
        mTitle = "Bluetooth Devices";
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

        // Each row shows the device name and its address.
        mDevicesAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), R.layout.device_item)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row is reused as it is, because both text fields are rewritten for
                // each device.
                View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.device_item, parent, false);
                BluetoothDevice device = getItem(position);
                ((TextView) row.findViewById(R.id.nameTextView)).setText(device.getName());
                ((TextView) row.findViewById(R.id.valueTextView)).setText(device.getAddress());
                return row;
            }
        };

        ListView deviceListView = (ListView) view.findViewById(R.id.deviceListView);
        deviceListView.setAdapter(mDevicesAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes mDevicesAdapter because it is this list's adapter.
                BluetoothDevice device = mDevicesAdapter.getItem(position);

                DeviceSetting deviceSetting = new DeviceSetting();
                deviceSetting.setType(mDeviceType);
                deviceSetting.setName(device.getName());
                deviceSetting.setAddress(device.getAddress());

                if (mDeviceSettingAdapter != null)
                {
                    mDeviceSettingAdapter.onDeviceSettingUpdate(deviceSetting);
                }
            }
        });

        // Without a radio the list stays empty.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
            // The paired devices are added before discovery starts, so they come first in the
            // list.
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            {
                addDevice(device);
            }

            // The receiver is registered on the activity, so it outlives this view unless
            // onDestroyView unregisters it.
            getActivity().registerReceiver(mDeviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Discovery runs asynchronously, and each device it finds arrives later as an
            // ACTION_FOUND broadcast.
            mBluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void onDestroyView()
    {
        // This is the same condition as registration; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (mBluetoothAdapter != null)
        {
            mBluetoothAdapter.cancelDiscovery();
            getActivity().unregisterReceiver(mDeviceFoundReceiver);
        }

        super.onDestroyView();
    }

    /**
     * Readers are told apart by name, so devices without one are left out, and each device is
     * listed once however often the discovery reports it.
     */
    protected void addDevice(BluetoothDevice device)
    {
        // getPosition finds a duplicate by BluetoothDevice equality, so a device reported again is
        // not added a second time.
        if (device != null && device.getName() != null && mDevicesAdapter.getPosition(device) < 0)
        {
            mDevicesAdapter.add(device);
        }
    }

    @Override
    public void updateActionBarStates()
    {
        // getActivity is null while the fragment is detached, so no action bar is updated then.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(new ActionBarStates(mTitle, true, true));
        }
    }
}
