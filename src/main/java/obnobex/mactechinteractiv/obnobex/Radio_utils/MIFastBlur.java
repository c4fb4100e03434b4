package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

public class MIFastBlur {

    /**
     * Blurs the picture with a box of radius pixels on each side, first along its rows, then its columns.
     *
     * @param canReuseInBitmap draw into sentBitmap itself; otherwise into a copy
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // The copy is made mutable because setPixels writes into it.
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Row pass: neighbours are 1 apart and rows are w apart. The column pass swaps these, with
        // neighbours w apart and columns 1 apart.
        blurLines(pixels, w, h, 1, w, radius);
        blurLines(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Averages each of count lines (lineStep apart) of length pixels (step apart) over radius pixels on each side.
    private static void blurLines(int[] pixels, int length, int count, int step, int lineStep, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < count; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only the pixels inside it, so
                // with radius 1 at i = 0 two pixels are averaged. Radius 0 leaves pixels
                // unchanged.
                for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++, n++) {
                    // >>> keeps alpha unsigned. The other channels are shifted and masked to
                    // 0..255.
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xff;
                    g += (line[j] >> 8) & 0xff;
                    b += line[j] & 0xff;
                }
                // Integer division truncates each channel, so 90/3 gives 30.
                pixels[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
