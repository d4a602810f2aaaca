/*
 * Lists the states a reader connection can report.
 */
package com.syvivia.mobile.android.magneflex;

public enum DeviceStatus
{
    DISCONNECTED,
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    UNAVAILABLE,
    DENIED,
    UNREACHABLE,
    POWER_LOW,
    NOT_PAIRED
}
