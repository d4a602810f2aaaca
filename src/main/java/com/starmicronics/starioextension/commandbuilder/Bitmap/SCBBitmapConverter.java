/*
 * Turns an Android bitmap into a grid of cells laid out for dot printing. The constructor scales
 * the source, sets the grid size for the chosen rotation, and copies pixels into a padded array
 * with the turn applied. If grayscale is enabled, it then dithers every cell to pure black or
 * white. getRows, getColumns and isDark then expose the grid: the first index runs along a printed
 * line and the second across lines, which is how RasterDataBuilder reads it.
 */
package com.starmicronics.starioextension.commandbuilder.Bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

public class SCBBitmapConverter {
    /**
     * ARGB colours indexed [position on line][line], sized rows+7 by columns+7.
     */
    private int[][] pixels;
    private int columns;
    private int rows;

    public enum Rotation
    {
        Normal,
        Right90,    // Turn 90 degrees to right
        Left90,     // Turn 90 degrees to left
        Rotate180,  // Turn 180 degrees
    }

    public SCBBitmapConverter(Bitmap bitmap, boolean isGrayScaleEnabled, int width, boolean keepAspectRatio, Rotation rotation) {

        Bitmap resizedBitmap;

        switch (rotation) {
            default:
            case Normal:
            case Rotate180:
                // A non-positive width keeps the source width. With keepAspectRatio, the height
                // scales by the same factor with integer truncation, so 400x200 at width 200
                // becomes 200x100.
                if (width <= 0) {
                    width = bitmap.getWidth();
                }

                int rbHeight;
                if (keepAspectRatio) {
                    rbHeight = bitmap.getHeight() * width / bitmap.getWidth();
                } else {
                    rbHeight = bitmap.getHeight();
                }
                resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, rbHeight, false);

                break;

            case Right90:
            case Left90:
                // Rotated images: the requested width applies to the original height
                if (width <= 0) {
                    width = bitmap.getHeight();
                }

                int rbWidth;
                if (keepAspectRatio) {
                    rbWidth = bitmap.getWidth() * width / bitmap.getHeight();
                } else {
                    rbWidth = bitmap.getWidth();
                }
                // Here width sets the scaled height, because after a quarter turn the height
                // becomes the print line. For example, 400x200 with width 100 and keepAspectRatio
                // scales to 200x100.
                resizedBitmap = Bitmap.createScaledBitmap(bitmap, rbWidth, width, false);
                break;
        }

        // rows is the length of a print line and columns the number of lines. For Normal and
        // Rotate180 these are the scaled width and height; for quarter turns they are the scaled
        // height and width.
        switch (rotation) {
            default:
            case Normal:
            case Rotate180:
                columns = resizedBitmap.getHeight();
                rows = resizedBitmap.getWidth();
                break;

            case Right90:
            case Left90:
                columns = resizedBitmap.getWidth();
                rows = resizedBitmap.getHeight();
                break;
        }

        // Seven spare entries per axis let isDark be read up to the next multiple of eight. Those
        // entries stay 0, which has alpha 0 and so reads as not dark.
        pixels = new int[rows + 7][columns + 7];

        switch (rotation) {
            default:
            case Normal: {
                for (int i = 0; i < rows; ++i) {
                    for (int j = 0; j < columns; ++j) {
                        pixels[i][j] = resizedBitmap.getPixel(i, j);
                    }
                }
            } break;

            case Rotate180: {
                int x = columns - 1;

                for (int i = 0; i < columns; ++i, --x) {
                    int y = resizedBitmap.getWidth() - 1;
                    for (int j = 0; j < rows; ++j, --y) {
                        // Both axes are reversed: cell [j][i] takes source pixel (width-1-j,
                        // height-1-i).
                        pixels[j][i] = resizedBitmap.getPixel(y, x);
                    }
                }
            } break;

            case Left90: {
                int x = columns - 1;
                for (int i = 0; i < columns; ++i, --x) {
                    for (int j = 0; j < rows; ++j) {
                        // Cell [j][i] takes source pixel (columns-1-i, j), so the last source
                        // column becomes the first line.
                        pixels[j][i] = resizedBitmap.getPixel(x, j);
                    }
                }
            } break;

            case Right90: {
                for (int i = 0; i < columns; ++i) {
                    int y = resizedBitmap.getHeight() - 1;
                    for (int j = 0; j < rows; ++j, --y) {
                        // Cell [j][i] takes source pixel (i, height-1-j), so each line starts from
                        // the bottom source row.
                        pixels[j][i] = resizedBitmap.getPixel(i, y);
                    }
                }
            }
        }

        // Dithering runs after rotation, so it works on the grid as printed. Without it, isDark
        // thresholds each pixel on its own.
        if (isGrayScaleEnabled) {
            this.applyDithering();
        }
    }

    /**
     * Returns brightness 0 to 255 as the mean of red, green and blue raised by half and capped. So
     * (100,100,100) gives 150, and any mean above 170 gives 255.
     */
    private int grayAt(int i, int j) {
        int color = pixels[i][j];

        // If color is transparent, return color as white.
        if (Color.alpha(color) == 0) {
            return 0xff;
        }

        double colorValue = Color.red(color) + Color.green(color) + Color.blue(color);

        int gray = (int) ((float) (colorValue / 3.0) * 1.5F);
        if (gray > 0xff) {
            gray = 0xff;
        }

        return gray;
    }

    // Dithering bitmap for grayscale printing.
    private void applyDithering() {
        // round holds each cell's darkness plus the error spread onto it from cells already done.
        // It covers only the real grid, not the padding.
        int[][] round = new int[rows][columns];

        // Lines alternate direction, even lines forward and odd lines backward. Each cell's
        // leftover darkness goes 7, 5, 3 and 1 sixteenths to the next cell on the line and to
        // three cells on the following line.
        for (int i = 0; i < columns; ++i) {
            if ((i & 1) == 0) {
                // From left to right
                for (int j = 0; j < rows; ++j) {
                    round[j][i] += 0xff - grayAt(j, i);

                    // A cell turns black once its darkness reaches 255, and it keeps the excess as
                    // error. Gray 100 gives darkness 155, so the cell stays white, error is 9, and
                    // the next cell on the line gets 63.
                    if (round[j][i] >= 0xff) {
                        pixels[j][i] = Color.BLACK;
                        round[j][i] -= 0xff;
                    } else {
                        pixels[j][i] = Color.WHITE;
                    }

                    int error = round[j][i] / 16;

                    if (j < rows - 1) {
                        round[j + 1][i] += error * 7;
                    }

                    if (i < columns - 1) {
                        round[j][i + 1] += error * 5;
                        if (j > 0) {
                            round[j - 1][i + 1] += error * 3;
                        }
                        if (j < rows - 1) {
                            round[j + 1][i + 1] += error * 1;
                        }
                    }
                }
            } else {
                // From right to left
                for (int j = rows - 1; j >= 0; --j) {
                    round[j][i] += 0xff - grayAt(j, i);

                    if (round[j][i] >= 0xff) {
                        pixels[j][i] = Color.BLACK;
                        round[j][i] -= 0xff;
                    } else {
                        pixels[j][i] = Color.WHITE;
                    }

                    int error = round[j][i] / 16;

                    // Mirrored pass: the next cell is j-1, so it takes the 7 share, and the 3 and
                    // 1 shares swap sides to follow the direction of travel.
                    if (j > 0) {
                        round[j - 1][i] += error * 7;
                    }
                    if (i < columns - 1) {
                        round[j][i + 1] += error * 5;

                        if (j < rows - 1) {
                            round[j + 1][i + 1] += error * 3;
                        }

                        if (j > 0) {
                            round[j - 1][i + 1] += error * 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the mean of red, green and blue is below 127; transparent cells, padding included,
     * are never dark. After dithering every real cell is pure black or white, so this picks out
     * the black ones.
     */
    public boolean isDark(int i, int j) {
        int color = pixels[i][j];

        if (Color.alpha(color) == 0) {
            return false;
        } else {
            return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 < 0x7f;
        }
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
