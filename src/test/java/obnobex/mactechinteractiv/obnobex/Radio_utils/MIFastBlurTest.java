/*
 * Blurs a black 5x5 bitmap with one coloured centre pixel at radius 1, first into a copy that
 * leaves the source untouched, then in place.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIFastBlurTest {

    @Test
    public void blurSpreadsEachPixelOverTheRadiusIntoACopyOrTheBitmapItself() {
        Bitmap cover = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLACK);
        cover.setPixel(2, 2, Color.rgb(90, 180, 45));

        Bitmap blurred = MIFastBlur.doBlur(cover, 1, false);
        assertNotSame(cover, blurred);
        assertEquals(Color.rgb(90, 180, 45), cover.getPixel(2, 2));
        // The row pass gives (30,60,15) at columns 1 to 3 of row 2, and the column pass divides by
        // 3 again, so the whole 3x3 box around (2,2) becomes (10,20,5) while (0,2) stays black.
        assertEquals(Color.rgb(10, 20, 5), blurred.getPixel(2, 2));
        assertEquals(Color.rgb(10, 20, 5), blurred.getPixel(1, 3));
        assertEquals(Color.BLACK, blurred.getPixel(0, 2));

        assertSame(cover, MIFastBlur.doBlur(cover, 1, true));
        assertEquals(Color.rgb(10, 20, 5), cover.getPixel(3, 1));
    }
}
