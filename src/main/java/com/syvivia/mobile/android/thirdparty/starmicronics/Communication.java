package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.content.Context;

public class Communication {
    public enum Result {
        Success,
        ErrorOpenPort,
    }

    public static Result sendCommands(byte[] commands, String portName, String portSettings, int timeout, Context context) {
        return Result.ErrorOpenPort;
    }
}
