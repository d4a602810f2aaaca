/*
 * Packs a converted bitmap into one byte array of raster commands. buildRasterCommands walks the
 * converter's lines and packs each into a 9-byte header plus one bit per dot. Lines with no dark
 * dot are held back as a count, which is flushed as feed chunks before the next printed line and
 * at the end. All chunks are then copied in order into a single array appended to buffer.
 */
package com.starmicronics.starioextension.commandbuilder;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

import java.util.ArrayList;
import java.util.List;

public class RasterDataBuilder {
    /**
     * length is the number of bytes of data to copy. It is less than data.length when trailing
     * zero bytes were trimmed from a line.
     */
    private static class DataChunk {
        public byte[] data;
        public int length;

        public DataChunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    public static void buildRasterCommands(List<byte[]> buffer, SCBBitmapConverter converter, int width, boolean compressOnEmptyLine) {
        int x;
        int lineOffset;
        int x2;
        List<DataChunk> dataLine = new ArrayList<>();

        // Lines come from the converter's columns and dots per line from its rows, capped at 1024
        // dots.
        int lineHeight = converter.getColumns();
        int imageWidth = converter.getRows();
        if (imageWidth > 1024) {
            imageWidth = 1024;
        }

        // width is clamped to 0..1024 and split low byte first, so 576 gives low 64 and high 2.
        // Zero means no width chunk is sent.
        if (width < 0) {
            width = 0;
        }

        if (width > 1024) {
            width = 1024;
        }

        byte widthLow = (byte) (width % 256);
        byte widthHigh = (byte) (width / 256);

        int skippedLines = 0;
        // Header plus one byte per eight dots, rounded up: 576 dots gives 9 + 72 = 81 bytes.
        int byteCount = 9 + ((imageWidth + 7) / 8);
        int totalLength = 0;

        for (int j = 0; j < lineHeight; ++j) {
            byte[] lineBuffer = new byte[byteCount];
            lineBuffer[0] = 0x1b;
            lineBuffer[1] = 0x1d;
            lineBuffer[2] = 0x53;
            lineBuffer[3] = 0x01;
            lineBuffer[4] = 0x00;
            lineBuffer[5] = 0x00;
            lineBuffer[6] = 0x01;
            lineBuffer[7] = 0x00;
            lineBuffer[8] = 0x00;

            lineOffset = 9;
            boolean isEffectiveLine = false;

            // Dots are packed most significant bit first. The last byte can read up to seven cells
            // past imageWidth, which stays inside the converter's padded grid.
            for (x2 = 0; x2 < imageWidth; x2 += 8) {
                byte lineByte = 0x00;
                for (x = 0; x < 8; ++x) {
                    lineByte <<= 1;
                    if (converter.isDark(x2 + x, j)) {
                        lineByte |= 0x01;
                        isEffectiveLine = true;
                    }
                }
                lineBuffer[lineOffset] = lineByte;
                ++lineOffset;
            }

            boolean skip = !isEffectiveLine;

            if (skip) {
                ++skippedLines;
            } else {
                if (compressOnEmptyLine) {
                    // Trailing zero bytes are dropped. Because the line has a dark dot, at least
                    // one data byte remains.
                    while (lineOffset != 9 && lineBuffer[lineOffset - 1] == 0) {
                        --lineOffset;
                    }
                }

                if (lineOffset != 9) {
                    // Emit pending blank-line feeds, at most 255 per command
                    while (skippedLines != 0) {
                        byte[] data = new byte[3];
                        data[0] = 0x1b;
                        data[1] = 0x49;
                        data[2] = -1;

                        // Each pass takes up to 255 lines, with -1 as byte 0xFF, so 300 pending
                        // lines emit counts 255 and then 45.
                        if (skippedLines > 255) {
                            skippedLines -= 255;
                        } else {
                            data[2] = (byte) skippedLines;
                            skippedLines = 0;
                        }

                        dataLine.add(new DataChunk(data, data.length));
                        totalLength += data.length;
                    }

                    // This chunk is repeated before every printed line.
                    if (width != 0) {
                        byte[] data = new byte[5];
                        data[0] = 0x1b;
                        data[1] = 0x1d;
                        data[2] = 0x41;
                        data[3] = widthLow;
                        data[4] = widthHigh;

                        dataLine.add(new DataChunk(data, data.length));
                        totalLength += data.length;
                    }

                    // Bytes 4 and 5 take the trimmed data length, low byte first.
                    x = lineOffset - 9;
                    lineBuffer[4] = (byte) (x % 256);
                    lineBuffer[5] = (byte) (x / 256);

                    // Only the first lineOffset bytes of lineBuffer are copied into the final
                    // array.
                    dataLine.add(new DataChunk(lineBuffer, lineOffset));
                    totalLength += lineOffset;
                } else {
                    ++skippedLines;
                }
            }
        }

        // Blank lines left after the last printed line are flushed in the same 255-line pieces.
        while (skippedLines != 0) {
            byte[] data = new byte[3];
            data[0] = 0x1b;
            data[1] = 0x49;
            data[2] = -1;

            if (skippedLines > 255) {
                skippedLines -= 255;
            } else {
                data[2] = (byte) skippedLines;
                skippedLines = 0;
            }

            dataLine.add(new DataChunk(data, data.length));
            totalLength += data.length;
        }

        // When no chunks were made, an empty array is still added to buffer.
        byte[] command = new byte[totalLength];
        int numcount = 0;

        for (DataChunk chunk : dataLine) {
            System.arraycopy(chunk.data, 0, command, numcount, chunk.length);
            numcount += chunk.length;
        }

        buffer.add(command);
    }

    static void appendRasterStub(List<byte[]> buffer, SCBBitmapConverter converter, int width, boolean compressOnEmptyLine) {

    }
}
