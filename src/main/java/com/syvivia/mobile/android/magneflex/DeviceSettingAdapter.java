/*
 * Receives DeviceSetting callbacks; DeviceListViewAdapter calls onDeviceSettingEdit when a row's
 * edit control is tapped.
 */
package com.syvivia.mobile.android.magneflex;

public interface DeviceSettingAdapter {
    void onDeviceSettingDelete(DeviceSetting deviceSetting);
    void onDeviceSettingUpdate(DeviceSetting deviceSetting);
    void onDeviceSettingEdit(DeviceSetting deviceSetting);
}
