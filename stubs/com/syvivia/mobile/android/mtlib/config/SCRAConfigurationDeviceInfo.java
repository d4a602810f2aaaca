/*
 * Stand-in for the card reader library's device info of a configuration request (the library is
 * not served by any registry): numbered properties (3 the platform, 5 the model).
 */
package com.syvivia.mobile.android.mtlib.config;

import java.util.TreeMap;

public class SCRAConfigurationDeviceInfo
{
    final TreeMap<Integer, String> mProperties = new TreeMap<Integer, String>();

    public void setProperty(int index, String value)
    {
        mProperties.put(index, value);
    }
}
