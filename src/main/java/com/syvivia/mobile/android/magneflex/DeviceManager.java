package com.syvivia.mobile.android.magneflex;

import android.content.Context;

public class DeviceManager
{
    public DeviceManager(Context context, DeviceAdapter deviceAdapter) {}
    public void setSCRADeviceSettings(SCRADeviceSettings deviceSettings) {}
    public void setPPSCRADeviceSettings(PPSCRADeviceSettings deviceSettings) {}
    public boolean isPPSCRADevice() { return false; }
    public void setDeviceAdapter(DeviceAdapter deviceAdapter) {}
    public void startDevice() {}
    public void startPayment(int timeLimit) {}
    public void stopPayment() {}
    public void cancelPayment() {}
    public void closeDevice() {}
    public void delayedCloseDevice(long delay) {}
    public void endSessionNow() {}
    public void startEMVPayment(double amount, double cashBack, int timeLimit, String cardType, String option, String transactionType, String currencyCode, boolean quickChip) {}
    public void setUserSelectionResult(byte status, byte selection) {}
    public void setAcquirerResponse(byte[] arpc) {}
    public void sendCommand(int timeLimit, String command) {}
    public void sendSpecialCommand(int timeLimit, String commandType, String command) {}
    public void sendExtendedCommand(int timeLimit, String command) {}
    public void requestPIN(int timeLimit, int minLength, int maxLength, int mode, int option) {}
    public void requestManualCard(int timeLimit) {}
    public void requestSignature(int timeLimit) {}
}
