/*
 * Keeps the app's settings in memory: preference group and key names, reader type codes, passcode
 * and printer fields, and lists of favorites, connection types, reader types and readers. The
 * helper methods all work on the reader list: flagging one reader as default, finding that
 * default, and filtering to enabled readers. getDeviceName turns a reader's type code into a
 * display label. The getters hand out the live lists, so any change a caller makes lands in this
 * object.
 */
package com.syvivia.mobile.android.magneflex;

import java.util.ArrayList;

public class ApplicationSettings {
    public static final int VERSION = 1;

    // Application Settings
    public static final int READER_TYPE_AUDIO       = 0;
    /**
     * getDeviceName matches reader types by value, so each code must stay distinct; BLE EMV is 1
     * and BLE is 2 even though they are declared in the other order.
     */
    public static final int READER_TYPE_BLE         = 2;
    public static final int READER_TYPE_BLEEMV      = 1;
    public static final int READER_TYPE_BLEEMVT      = 5;
    public static final int READER_TYPE_BLUETOOTH   = 3;
    public static final int READER_TYPE_USB         = 4;
    public static final int READER_TYPE_PPSCRA_BLE  = 10;
    public static final int READER_TYPE_PPSCRA_USB  = 11;
    public static final int READER_TYPE_PPSCRA_IP   = 12;
    public static final int READER_TYPE_PPSCRA_IP_SSL  = 13;
    public static final String APP_PREF = "Application";

    public static final String KEY_ADDRESS = "Address";
    public static final String KEY_CONNECTION_TYPES = "ConnectionTypes";
    public static final String KEY_FAVORITE = "Favorite";
    public static final String KEY_FAVORITE_COUNT = "FavoriteCount";
    public static final String KEY_FUNCTION_PROTECTED = "FunctionProtected";
    public static final String KEY_FUNCTION_UNLOCK = "FunctionUnlockMethod";
    public static final String KEY_APP_UNLOCK_PASSCODE = "AppUnlockPasscode";
    public static final String KEY_LAUNCH_OPTION = "LaunchOption";
    public static final String KEY_READERS = "Readers";
    public static final String KEY_READER_TYPES = "ReaderTypes";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_PORT = "Port";

    public static final String FUNCTION_UNLOCK_DEFAULT = "";
    public static final String APP_UNLOCK_DEFAULT = "";

    // Passcode Lock
    public static final String PASSCODE_PREF = "PasscodeLock";

    /**
     * These passcode fields have no initial value and stay null until assigned.
     */
    public String mPasscode;
    public String mFunctionPasscode;
    public String mFunctionProtected;


    // Printer Settings
    public static final String PRINTER_PREF = "Printer";

    public static final String PRINTER_TYPE_DEFAULT = "DEFAULT";
    public static final String PRINTER_TYPE_STAR = "STAR";

    /**
     * Printer fields start null; nothing here checks mPrinterType against the two type constants
     * above.
     */
    public String mPrinterType;
    public String mPrinterAddress;
    public String mPrinterPort;

    // Connection Settings
    public static final int CONNECTION_TYPE_PHYSICAL    = 0;
    public static final int CONNECTION_TYPE_WIRELESS    = 1;
    public static final int CONNECTION_TYPE_ETHERNET    = 2;

    /**
     * Launch option 0 (the default favorite) is the launch default; the constructor assigns it
     * again.
     */
    public int mLaunchOption = 0;

    public static String getDeviceName(DeviceSetting device) {
        if (device != null) {
            switch (device.getType()) {
                // The three Bluetooth-style types fall through to one branch that uses the stored
                // name.
                case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
                case ApplicationSettings.READER_TYPE_BLEEMV:
                case ApplicationSettings.READER_TYPE_BLE:
                return device.getName();

                case ApplicationSettings.READER_TYPE_AUDIO:
                    return "Audio";

                case ApplicationSettings.READER_TYPE_USB:
                    return "USB Reader";

                case ApplicationSettings.READER_TYPE_BLEEMVT:
                    return device.getName();

                case ApplicationSettings.READER_TYPE_PPSCRA_USB:
                    return "USB PIN Pad Device";

                // Plain and SSL network pin pads share a label built from the stored address.
                case ApplicationSettings.READER_TYPE_PPSCRA_IP:
                case ApplicationSettings.READER_TYPE_PPSCRA_IP_SSL:
                    return "DynaPro: " + device.getAddress();
            }
        }

        // Reached for a null device or any code without a case, such as 7.
        return "";
    }

    public ApplicationSettings() {
        mLaunchOption = 0;
    }

    /**
     * These lists start empty and are public, and the getters return them by reference rather than
     * as copies.
     */
    public ArrayList<FavoriteSetting> mFavoriteSettings = new ArrayList<FavoriteSetting>();

    public ArrayList<ConnectionTypeSetting> mConnectionTypeList = new ArrayList<ConnectionTypeSetting>();

    public ArrayList<DeviceTypeSetting> mReaderTypeList = new ArrayList<DeviceTypeSetting>();

    public ArrayList<DeviceSetting> mReaderList = new ArrayList<DeviceSetting>();

    public ArrayList<ConnectionTypeSetting> getConnectionTypeSettings() {
        return mConnectionTypeList;
    }

    public ArrayList<DeviceTypeSetting> getDeviceTypeSettings() {
        return mReaderTypeList;
    }

    public ArrayList<DeviceSetting> getDeviceSettings() {
        return mReaderList;
    }

    /**
     * Objects are compared by reference, so only the exact instance passed in becomes default and
     * every other reader is cleared. For a list [A, B, C] and B, A and C end false and B true.
     * Passing null, or a reader that is not in the list, clears every flag. Null entries are
     * skipped.
     */
    public void setDefaultDevice(DeviceSetting default_device) {
        DeviceSetting device;

        for (int i = 0; i < mReaderList.size(); i++) {
            device = mReaderList.get(i);

            if (device != null) {
                if (device != default_device) {
                    device.setIsDefault(false);

                } else {
                    device.setIsDefault(true);
                }
            }
        }
    }

    /**
     * Scans in list order and stops at the first reader flagged default, so if several are flagged
     * the earliest one wins; returns null if none is flagged or the list is empty.
     */
    public DeviceSetting getDefaultDeviceSetting() {
        DeviceSetting retDevice = null;
        DeviceSetting device;

        for (int i = 0; i < mReaderList.size(); i++) {
            device = mReaderList.get(i);

            if (device != null) {
                if (device.getIsDefault()) {
                    retDevice = device;
                    break;
                }
            }
        }

        return retDevice;
    }

    /**
     * Builds a new list on each call, keeping list order and skipping null entries; gives an empty
     * list, never null, when nothing is enabled.
     */
    public ArrayList<DeviceSetting> getEnabledDeviceSettings() {
        ArrayList<DeviceSetting> deviceSettings = new ArrayList<DeviceSetting>();
        DeviceSetting device;

        for (int i = 0; i < mReaderList.size(); i++) {
            device = mReaderList.get(i);

            if (device != null && device.getEnabled()) {
                deviceSettings.add(device);
            }
        }

        return deviceSettings;
    }
}
