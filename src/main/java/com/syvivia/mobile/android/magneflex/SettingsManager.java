/*
 * Keeps the app's settings in SharedPreferences, spread over four named files: Application,
 * Reader, PasscodeLock and Printer. getApplicationSettings loads them once and then returns the
 * same ApplicationSettings object, so callers change its fields in place and call SaveSettings to
 * write them back. SaveSettings always writes all four groups, whichever field changed.
 * getDateStamp is a separate helper that formats the current time.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SettingsManager {

    protected Context mContext = null;

    /**
     * Null until the first getApplicationSettings call; SaveSettings reads it directly, so
     * settings must be loaded before any save.
     */
    private ApplicationSettings mApplicationSettings= null;

    public SettingsManager(Context context) {
        mContext = context;
    }

    protected void LoadSettings() {
        // Each load builds a fresh object, and any earlier object's unsaved changes are not
        // carried over.
        mApplicationSettings = new ApplicationSettings();

        SharedPreferences applicationPreferences = mContext.getSharedPreferences("Application", mContext.MODE_PRIVATE);
        // LaunchOption is 1 when nothing has been stored yet.
        mApplicationSettings.mLaunchOption = applicationPreferences.getInt("LaunchOption", 1);

        // The list is cleared so it holds only what is read below, whatever the constructor put in
        // it.
        mApplicationSettings.mFavoriteSettings.clear();
        // Favorites are numbered from 1 under a stored count; a count of 2 reads "Favorite1" and
        // "Favorite2". A missing numbered key passes "" to FromString.
        int total = applicationPreferences.getInt("FavoriteCount", 0);
        for (int i = 0; i < total; i++)
        {
            String settings = applicationPreferences.getString("Favorite" + (i + 1), "");
            FavoriteSetting  favoriteSetting = FavoriteSetting.FromString(settings);
            mApplicationSettings.mFavoriteSettings.add(favoriteSetting);
        }

        SharedPreferences readerPreferences = mContext.getSharedPreferences("Reader", mContext.MODE_PRIVATE);
        // String sets have no order, so connection types, reader types and readers come back in no
        // fixed order; a set that was never saved is null and leaves the list empty.
        Set<String> connectionTypes = readerPreferences.getStringSet("ConnectionTypes", null);

        mApplicationSettings.getConnectionTypeSettings().clear();
        if (connectionTypes != null)
        {
            for (String setting : connectionTypes) {

                mApplicationSettings.getConnectionTypeSettings().add(ConnectionTypeSetting.FromString(setting));
            }
        }

        Set<String> deviceTypes = readerPreferences.getStringSet("ReaderTypes", null);

        mApplicationSettings.getDeviceTypeSettings().clear();

        if (deviceTypes != null)
        {
            for (String setting : deviceTypes) {

                mApplicationSettings.getDeviceTypeSettings().add(DeviceTypeSetting.FromString(setting));
            }
        }

        Set<String> devices = readerPreferences.getStringSet("Readers", null);

        mApplicationSettings.getDeviceSettings().clear();

        if (devices != null)
        {
            for (String setting : devices) {

                mApplicationSettings.getDeviceSettings().add(DeviceSetting.FromString(setting));
            }
        }

        SharedPreferences passcodePreferences = mContext.getSharedPreferences("PasscodeLock", mContext.MODE_PRIVATE);
        // Each passcode field is "" when it has never been stored.
        mApplicationSettings.mPasscode = passcodePreferences.getString("AppUnlockPasscode", "");
        mApplicationSettings.mFunctionPasscode = passcodePreferences.getString("FunctionUnlockMethod", "");
        mApplicationSettings.mFunctionProtected = passcodePreferences.getString("FunctionProtected", "");

        SharedPreferences printerPreferences = mContext.getSharedPreferences("Printer", mContext.MODE_PRIVATE);
        // Printer type, port and address are each "" until saved; SetPrinterFragment reads "" as
        // STAR.
        mApplicationSettings.mPrinterType = printerPreferences.getString("Type", "");
        mApplicationSettings.mPrinterPort = printerPreferences.getString("Port", "");
        mApplicationSettings.mPrinterAddress = printerPreferences.getString("Address", "");
    }

    public void SaveSettings() {
        // The live list is read directly, so changes callers made to it in place are what gets
        // written.
        ArrayList<FavoriteSetting> favoriteSettings = mApplicationSettings.mFavoriteSettings;

        SharedPreferences applicationPreferences = mContext.getSharedPreferences("Application", mContext.MODE_PRIVATE);
        SharedPreferences.Editor applicationPreferencesEditor = applicationPreferences.edit();

        applicationPreferencesEditor.putInt("LaunchOption", mApplicationSettings.mLaunchOption);

        // Only keys 1..count are rewritten; shrinking from 3 favorites to 2 leaves "Favorite3" in
        // the file, but LoadSettings never reads it because the count is now 2.
        int total = favoriteSettings.size();
        applicationPreferencesEditor.putInt("FavoriteCount", total);

        for (int i = 0; i < total; i++)
        {
            FavoriteSetting favoriteSetting = favoriteSettings.get(i);
            applicationPreferencesEditor.putString("Favorite" + (i + 1), FavoriteSetting.ToString(favoriteSetting));
        }

        // commit writes synchronously before returning, and each of the four groups is committed
        // on its own.
        applicationPreferencesEditor.commit();

        // Settings are stored as their ToString form in a HashSet, so two settings with equal
        // strings collapse into one stored entry.
        Set<String> connectionTypeSettings= new HashSet<String>();

        for (ConnectionTypeSetting setting : mApplicationSettings.getConnectionTypeSettings()) {

            connectionTypeSettings.add(ConnectionTypeSetting.ToString(setting));
        }

        Set<String> deviceTypeSettings = new HashSet<String>();

        for (DeviceTypeSetting setting : mApplicationSettings.getDeviceTypeSettings()) {

            deviceTypeSettings.add(DeviceTypeSetting.ToString(setting));
        }

        Set<String> deviceSettings = new HashSet<String>();

        for (DeviceSetting setting : mApplicationSettings.getDeviceSettings()) {

            deviceSettings.add(DeviceSetting.ToString(setting));
        }

        SharedPreferences readerPreferences = mContext.getSharedPreferences("Reader", mContext.MODE_PRIVATE);
        SharedPreferences.Editor readerPreferencesEditor = readerPreferences.edit();

        readerPreferencesEditor.putStringSet("ConnectionTypes", connectionTypeSettings);
        readerPreferencesEditor.putStringSet("ReaderTypes", deviceTypeSettings);
        readerPreferencesEditor.putStringSet("Readers", deviceSettings);
        readerPreferencesEditor.commit();

        SharedPreferences passcodePreferences = mContext.getSharedPreferences("PasscodeLock", mContext.MODE_PRIVATE);
        SharedPreferences.Editor passcodePreferencesEditor = passcodePreferences.edit();

        passcodePreferencesEditor.putString("AppUnlockPasscode", mApplicationSettings.mPasscode);
        passcodePreferencesEditor.putString("FunctionUnlockMethod", mApplicationSettings.mFunctionPasscode);
        passcodePreferencesEditor.putString("FunctionProtected", mApplicationSettings.mFunctionProtected);
        passcodePreferencesEditor.commit();

        SharedPreferences printerPreferences = mContext.getSharedPreferences("Printer", mContext.MODE_PRIVATE);
        SharedPreferences.Editor printerPreferencesEditor= printerPreferences.edit();

        printerPreferencesEditor.putString("Type", mApplicationSettings.mPrinterType);
        printerPreferencesEditor.putString("Port", mApplicationSettings.mPrinterPort);
        printerPreferencesEditor.putString("Address", mApplicationSettings.mPrinterAddress);
        printerPreferencesEditor.commit();
    }

    public ApplicationSettings getApplicationSettings() {
        // Loads lazily on the first call; later calls return the cached object without reading the
        // preferences again.
        if(mApplicationSettings == null)
        {
            LoadSettings();
        }

        return mApplicationSettings;
    }

    public String getDateStamp()
    {
        // Formats the current time as month abbreviation, two-digit day, year, then 12-hour time
        // with an AM/PM marker, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        return format.format(new Date()).toString();
    }
}
