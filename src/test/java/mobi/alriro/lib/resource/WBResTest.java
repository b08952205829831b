/*
 * Checks icon and image loading on WBRes and WBImageRes. With no location set there is no icon and
 * iconID is -1, and an asset icon decodes to a new bitmap on each call. An image file name alone
 * gives no local image until its type is set to ASSERT.
 */
package mobi.alriro.lib.resource;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * Music, touch-animation and sticker-group lists show the base class's icon, and the adapters
 * recycle the previous icon on every bind.
 */
@RunWith(RobolectricTestRunner.class)
public class WBResTest {

    @Test
    public void assetIconIsDecodedAnewOnEveryCallAndAnItemWithoutLocationHasNone() {
        WBRes res = new WBRes();
        res.setContext(RuntimeEnvironment.getApplication());
        // -1 is the id the test expects when no icon resource was set.
        assertEquals(-1, res.iconID);
        assertNull(res.getIconBitmap());

        res.setIconFileName("bg/icon/blur.jpg");
        res.setIconType(WBRes.LocationType.ASSERT);
        Bitmap icon = res.getIconBitmap();
        assertNotNull(icon);
        // Each call decodes again, so recycling one returned icon leaves the next call's bitmap
        // intact.
        assertNotSame(icon, res.getIconBitmap());
    }

    @Test
    public void localImageComesFromItsOwnFileAndANullImageTypeGivesNone() {
        WBImageRes res = new WBImageRes();
        res.setContext(RuntimeEnvironment.getApplication());
        res.setImageFileName("bg/icon/blur.jpg");
        // A file name without an image type gives null; the same name loads once the type is
        // ASSERT.
        assertNull(res.getLocalImageBitmap());

        res.setImageType(WBRes.LocationType.ASSERT);
        assertNotNull(res.getLocalImageBitmap());
    }
}
