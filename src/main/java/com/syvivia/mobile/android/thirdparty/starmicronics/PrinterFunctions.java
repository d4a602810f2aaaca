package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;
import com.starmicronics.starioextension.commandbuilder.RasterDataBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds printer commands: a bitmap as raster lines scaled to the paper's width in dots, and the
 * paper cut.
 */
public class PrinterFunctions {
    public static byte[] createCommandsEnglish2inchRasterModeReceipt(int width, Bitmap bitmap) {
        return createRasterCommands(width, true, bitmap);
    }

    /**
     * With bothScale the height scales with the width; without it the bitmap keeps its height.
     */
    public static byte[] createCommandsEnglish3inchRasterModeReceipt(int width, boolean bothScale, Bitmap bitmap) {
        return createRasterCommands(width, bothScale, bitmap);
    }

    /**
     * Feeds the paper to the cutter and cuts it.
     */
    public static byte[] createCommandsCutPaper() {
        return new byte[] { 0x1b, 0x64, 0x02 };
    }

    /**
     * No bitmap builds no commands (null), so the caller sends nothing.
     */
    private static byte[] createRasterCommands(int width, boolean bothScale, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        SCBBitmapConverter converter = new SCBBitmapConverter(bitmap, true, width, bothScale, SCBBitmapConverter.Rotation.Normal);

        List<byte[]> buffer = new ArrayList<>();
        RasterDataBuilder.buildRasterCommands(buffer, converter, width, true);

        return buffer.get(0);
    }
}
