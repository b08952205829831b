/*
 * Checks the bitmap helpers: asset loading, freeing an ImageView's bitmap, centre cropping, corner
 * rounding and shorter-side zoom. Each test checks that the result is a new bitmap of the expected
 * size and content, and that the source is not recycled or resized.
 */
package mobi.alriro.lib.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Callers recycle what the loaders and transforms give them, and go on using their sources, so
 * every result must be a new bitmap and no source may be touched.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void assetLoaderGivesANewBitmapPerCallAHalfSizeOneWithTwoAndNullWhenMissing() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Loaded twice so the two results can be shown to be different objects.
        Bitmap full = BitmapUtil.getImageFromAssetsFile(res, "bg/icon/blur.jpg");
        Bitmap again = BitmapUtil.getImageFromAssetsFile(res, "bg/icon/blur.jpg");
        Bitmap half = BitmapUtil.getImageFromAssetsFile(res, "bg/icon/blur.jpg", 2);

        assertNotNull(full);
        assertNotSame(full, again);
        // The extra argument 2 halves each side; ±0.5 px allows for rounding odd sizes.
        assertEquals(full.getWidth() / 2f, half.getWidth(), 0.5f);
        assertEquals(full.getHeight() / 2f, half.getHeight(), 0.5f);
        assertNull(BitmapUtil.getImageFromAssetsFile(res, "no/such.png"));
        assertNull(BitmapUtil.getImageFromAssetsFile(res, "no/such.png", 2));
    }

    @Test
    public void recycleImageViewFreesTheShownBitmapAndToleratesEmptyOrRecycledViews() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Called on a view with no image first, to show an empty view is accepted.
        BitmapUtil.RecycleImageView(view);
        Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(bmp);

        BitmapUtil.RecycleImageView(view);

        assertTrue(bmp.isRecycled());
        assertNull(view.getDrawable());
        // The bitmap is already recycled here; the second call must cope with it.
        view.setImageBitmap(bmp);
        BitmapUtil.RecycleImageView(view);
    }

    @Test
    public void cropCentresToTheTargetAspectAndScalesUpIntoANewMutableBitmap() {
        // Three 20 px wide stripes: red, green, blue.
        Bitmap src = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 20; y++) {
                src.setPixel(x, y, x < 20 ? Color.RED : x < 40 ? Color.GREEN : Color.BLUE);
            }
        }
        // To crop a 60x20 source to a square, the centre 20x20 is kept, which is the green stripe,
        // then scaled up five times to 100x100.
        Bitmap out = BitmapCrop.cropCenterScaleBitmap(src, 100, 100);

        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertTrue(out.isMutable());
        assertEquals(Color.GREEN, out.getPixel(2, 2));
        // The corners show green as well, so none of the red or blue stripe is left in the output.
        assertEquals(Color.GREEN, out.getPixel(97, 97));
        assertFalse(src.isRecycled());
        // Even at the source's own size the result must be a new bitmap.
        assertNotSame(src, BitmapCrop.cropCenterScaleBitmap(src, 60, 20));
    }

    @Test
    public void roundingClearsTheCornersAndZoomSetsTheShorterSideLeavingTheSourceIntact() {
        // The source is RGB_565, which has no alpha, so the transparent corner must be in the new
        // bitmap.
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
        src.eraseColor(Color.RED);

        Bitmap round = BitmapUtil.getRoundedCornerBitmap(src, 20);
        assertNotSame(src, round);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(100, 50));

        // The shorter side becomes 50, and the 200x100 source scales to 100x50.
        Bitmap zoom = BitmapUtil.sampeMinZoomFromBitmap(src, 50);
        assertEquals(100, zoom.getWidth());
        assertEquals(50, zoom.getHeight());
        assertTrue(zoom.isMutable());
        assertFalse(src.isRecycled());
        assertEquals(200, src.getWidth());
    }
}
