/*
 * Checks dip2px and the screen size reported on a 360x640 dp xxhdpi configuration.
 */
package mobi.alriro.lib.sysutillib;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Layouts are sized from these values, e.g. StudioActivity's (1080 - 90) / 2 = 495 px cells at
 * 3x density.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenInfoUtilTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void dpToPixelsUsesTheDensityAndTheScreenIsMeasuredInPixels() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(90, ScreenInfoUtil.dip2px(context, 30));
        assertEquals(1080, ScreenInfoUtil.screenWidth(context));
        // The full 1920 px is expected, with no system bar height taken off.
        assertEquals(1920, ScreenInfoUtil.screenHeight(context));
    }
}
