package com.syvivia.mobile.android.magneflex;

public class BluetoothDeviceFragment extends BaseFragment
{
    public void initialize(SessionManager sessionManager, int deviceType, DeviceSettingAdapter deviceSettingAdapter)
    {
    }
}
