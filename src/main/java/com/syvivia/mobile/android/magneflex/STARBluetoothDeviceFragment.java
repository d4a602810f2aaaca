package com.syvivia.mobile.android.magneflex;

public class STARBluetoothDeviceFragment extends BaseFragment
{
    public void initialize(SessionManager sessionManager)
    {
    }
}
