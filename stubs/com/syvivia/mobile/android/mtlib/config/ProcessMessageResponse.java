/*
 * Stand-in for the card reader library's parsed configuration reply (the library is not served by
 * any registry).
 */
package com.syvivia.mobile.android.mtlib.config;

import java.util.LinkedHashMap;

public class ProcessMessageResponse
{
    final LinkedHashMap<String, String> mProperties = new LinkedHashMap<String, String>();

    public int getPropertyCount()
    {
        return mProperties.size();
    }
}
