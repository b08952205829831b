/*
 * Checks that BitmapIoCache keeps a bitmap under a name and returns a new bitmap of the same size
 * and colour on each getBitmap, without recycling the caller's bitmap. Unknown names give null,
 * and so does a name after remove.
 */
package mobi.alriro.lib.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * Pictures go from the crop screen to the editing screen by name through this cache; keys are
 * hash codes or object strings with '@' and '.'.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapIoCacheTest {

    @Test
    public void putThenGetGivesAFreshCopyPerCallUntilRemoved() {
        String name = "icons" + "mobi.alriro.ffplayerlib.core.VideoPart@1b2c3d" + "jpg";
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid blue fill lets the pixel check below allow for JPEG's lossy rounding with a
        // tolerance of 4 per channel.
        bmp.eraseColor(Color.BLUE);

        BitmapIoCache.putJPG(name, bmp);
        assertFalse(bmp.isRecycled());

        Bitmap first = BitmapIoCache.getBitmap(name);
        Bitmap second = BitmapIoCache.getBitmap(name);
        assertNotNull(first);
        // The two calls return two distinct objects, not one shared bitmap.
        assertNotSame(first, second);
        assertEquals(40, first.getWidth());
        assertEquals(30, first.getHeight());
        int pixel = first.getPixel(20, 15);
        assertEquals(255, Color.blue(pixel), 4);
        assertEquals(0, Color.red(pixel), 4);

        // Checked before remove, so null here comes from a name that was never stored.
        assertNull(BitmapIoCache.getBitmap("unknown"));
        BitmapIoCache.remove(name);
        assertNull(BitmapIoCache.getBitmap(name));
    }
}
