package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.graphics.Bitmap;

public class PrinterFunctions {
    public static byte[] createCommandsEnglish2inchRasterModeReceipt(int width, Bitmap bitmap) {
        return null;
    }

    public static byte[] createCommandsEnglish3inchRasterModeReceipt(int width, boolean bothScale, Bitmap bitmap) {
        return null;
    }

    public static byte[] createCommandsCutPaper() {
        return new byte[0];
    }
}
