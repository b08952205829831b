/*
 * Checks that FastBlurFilter.blur with radius 4 blurs a black-and-white edge. It leaves areas
 * further than the radius from the edge unchanged and keeps alpha at 255. With false the result is
 * a copy and the source is unchanged; with true the source is blurred in place and returned.
 */
package mobi.alriro.lib.filter.cpu.normal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FastBlurFilterTest {

    @Test
    public void blurSoftensAnEdgeAndLeavesFlatAreas() {
        // Left half black, right half white.
        Bitmap src = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(30, 0, 60, 20, white);

        Bitmap copy = FastBlurFilter.blur(src, 4, false);
        // The copy call must not change the source, so a pixel just right of the edge is still
        // pure white.
        assertEquals(Color.WHITE, src.getPixel(30, 10));

        Bitmap blurred = FastBlurFilter.blur(src, 4, true);
        assertSame(src, blurred);
        for (Bitmap b : new Bitmap[]{copy, blurred}) {
            int nearEdgeLeft = Color.red(b.getPixel(28, 10));
            int nearEdgeRight = Color.red(b.getPixel(31, 10));
            // Pixels one and two columns from the edge mix black and white, landing between 20 and
            // 235 on either side of mid-grey.
            assertTrue(nearEdgeLeft > 20 && nearEdgeLeft < 128);
            assertTrue(nearEdgeRight > 128 && nearEdgeRight < 235);
            // Columns 2 and 57 are more than 4 px from the edge at 30, so they keep their flat
            // colour.
            assertEquals(0, Color.red(b.getPixel(2, 10)));
            assertEquals(255, Color.red(b.getPixel(57, 10)));
            assertEquals(255, Color.alpha(b.getPixel(30, 10)));
        }
    }
}
