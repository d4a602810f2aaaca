/*
 * A connection group (0 physical, 1 wireless, 2 ethernet) with an enabled flag, stored as JSON
 * the same way as DeviceTypeSetting.
 */
package com.syvivia.mobile.android.magneflex;

public class ConnectionTypeSetting extends DeviceTypeSetting {

    public static ConnectionTypeSetting FromString( String s )
    {
        DeviceTypeSetting ds = DeviceTypeSetting.FromString(s);
        ConnectionTypeSetting cs = new ConnectionTypeSetting();
        cs.setType(ds.getType());
        cs.setEnabled(ds.getEnabled());
        return cs;
    }
}
