/*
 * Holds one device's configuration, which is a type, a name, an address, a config string and three
 * flags. It converts that configuration to and from JSON text under the keys type, name, address,
 * config, enabled, is_default and use_demo_certificate. The constructor's defaults are type -1,
 * empty strings and all flags false. FromString starts from these defaults, so a null string
 * yields a default instance. setValues copies all seven fields from another instance into this
 * one.
 */
package com.syvivia.mobile.android.magneflex;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSetting {

    private int mType;
    private String mName;
    private String mAddress;
    private String mConfig;
    private boolean mEnabled;
    private boolean mIsDefault;
    private boolean mUseDemoCertificate;

    public DeviceSetting() {
        mType = -1;
        mName = "";
        mAddress = "";
        mConfig = "";
        mEnabled = false;
        mIsDefault = false;
        mUseDemoCertificate = false;
    }

    /**
     * Returns an empty string for a null setting, or if putting a value throws.
     */
    public static String ToString(DeviceSetting deviceSetting) {
        String json = "";
        if(deviceSetting != null) {
            try {
                JSONObject jDevice = new JSONObject();
                jDevice.put("type", deviceSetting.getType());
                jDevice.put("name", deviceSetting.getName());
                jDevice.put("address", deviceSetting.getAddress());
                jDevice.put("config", deviceSetting.getConfig());
                jDevice.put("enabled", deviceSetting.getEnabled());
                jDevice.put("is_default", deviceSetting.getIsDefault());
                jDevice.put("use_demo_certificate", deviceSetting.useDemoCertificate());
                json = jDevice.toString();
            } catch (JSONException e) {}
        }
        return json;
    }

    /**
     * Never returns null. Keys are read in the order below, and a missing or mistyped key throws
     * and stops the reading. The exception is swallowed, so fields read before the failure keep
     * their parsed values and the rest keep their defaults. For example, JSON without "enabled"
     * keeps the parsed type, name, address and config, but all three flags stay false.
     */
    public static DeviceSetting FromString(String json) {
        DeviceSetting deviceSetting = new DeviceSetting();
        if(json != null) {
            try {
                JSONObject jDevice = new JSONObject(json);
                deviceSetting.setType(jDevice.getInt("type"));
                deviceSetting.setName(jDevice.getString("name"));
                deviceSetting.setAddress(jDevice.getString("address"));
                deviceSetting.setConfig(jDevice.getString("config"));
                deviceSetting.setEnabled(jDevice.getBoolean("enabled"));
                deviceSetting.setIsDefault(jDevice.getBoolean("is_default"));
                deviceSetting.setUseDemoCertificate(jDevice.getBoolean("use_demo_certificate"));
            }catch (JSONException e) {}
        }
        return deviceSetting;
    }

    /**
     * source must not be null; each of the seven fields is overwritten, including the flags.
     */
    public void setValues(DeviceSetting source) {
        this.mType = source.mType;
        this.mName = source.mName;
        this.mAddress = source.mAddress;
        this.mConfig = source.mConfig;
        this.mEnabled = source.mEnabled;
        this.mIsDefault = source.mIsDefault;
        this.mUseDemoCertificate = source.mUseDemoCertificate;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public void setConfig(String config) {
        this.mConfig = config;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public void setIsDefault(boolean isDefault) {
        this.mIsDefault = isDefault;
    }

    public void setUseDemoCertificate(boolean useDemoCertificate) { this.mUseDemoCertificate = useDemoCertificate; }

    public int getType() {
        return this.mType;
    }

    public String getName() {
        return this.mName;
    }

    public String getAddress() {
        return this.mAddress;
    }

    public String getConfig() {
        return this.mConfig;
    }

    public boolean getEnabled() {
        return this.mEnabled;
    }

    public boolean getIsDefault() {
        return this.mIsDefault;
    }

    public boolean useDemoCertificate() {return this.mUseDemoCertificate;}
}
