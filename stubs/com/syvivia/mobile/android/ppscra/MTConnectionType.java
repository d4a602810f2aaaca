/*
 * Stand-in for the PIN pad library's connection types (the library is not served by any registry).
 */
package com.syvivia.mobile.android.ppscra;

public enum MTConnectionType
{
    Audio,
    USB,
    BLE,
    BLEEMV,
    BLEEMVT,
    Net,
    Net_TLS12,
    Net_TLS12_Trust_All
}
