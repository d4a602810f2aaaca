/*
 * Holds a device type code with an enabled flag and converts it to and from a JSON object with
 * keys type and enabled.
 */
package com.syvivia.mobile.android.magneflex;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTypeSetting {

    /**
     * Returns an empty string for null or on a JSON error; otherwise type 4 enabled gives
     * {"type":4,"enabled":true}.
     */
    public static String ToString( DeviceTypeSetting ds )
    {
        String sResult = "";
        try
        {
            JSONObject jsonObject = new JSONObject();

            if (null != ds)
            {
                jsonObject.put("type", ds.getType());
                jsonObject.put("enabled", ds.getEnabled());
                sResult = jsonObject.toString();
            }
        }
        catch (JSONException e){}
        return sResult;
    }

    /**
     * Always returns an object. Null input or bad JSON leaves the defaults (-1, disabled), and a
     * missing enabled key keeps an already read type, since fields are set in order.
     */
    public static DeviceTypeSetting FromString( String s )
    {
        DeviceTypeSetting ds = new DeviceTypeSetting();

        if (null != s)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(s);
                ds.setType(jsonObject.getInt("type"));
                ds.setEnabled(jsonObject.getBoolean("enabled"));
            }
            catch (JSONException e){}
        }
        return ds;
    }

    /**
     * -1 marks a type that was never set.
     */
    private int mType = -1;
    private boolean mEnabled = false;

    public void setType(int type) {
        mType = type;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getType() {
        return mType;
    }

    public boolean getEnabled() {
        return mEnabled;
    }
}
