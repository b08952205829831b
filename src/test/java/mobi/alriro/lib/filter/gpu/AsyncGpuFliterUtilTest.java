/*
 * AsyncGpuFliterUtil.filter runs a GPU filter on a bitmap off screen. A group of the factory's
 * gray filter and a no-op filter is run twice on the same frame. Each result must be a new bitmap
 * of the input's 30x20 size, with the input left alive. A spotlight filter, given its bitmap
 * first, is then run with true, which must recycle the input.
 */
package mobi.alriro.lib.filter.gpu;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.alriro.lib.filter.gpu.effect.GPUImageSpotlightFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsyncGpuFliterUtilTest {

    @Test
    public void offScreenFilterGivesANewBitmapOfTheInputSizeAndLeavesTheFilterReusable() {
        Bitmap frame = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), GPUFilterType.VIDEO_GRAY));
        group.addFilter(new GPUImageNoFilter());
        // The recorder runs the same group on every frame.
        for (int i = 0; i < 2; i++) {
            // The false argument keeps the input. The loop shows the same group can be run again
            // after a first use.
            Bitmap result = AsyncGpuFliterUtil.filter(frame, group, false);
            assertEquals(30, result.getWidth());
            assertEquals(20, result.getHeight());
            assertNotSame(frame, result);
            assertFalse(frame.isRecycled());
        }

        GPUImageSpotlightFilter spotlight = new GPUImageSpotlightFilter();
        // The spotlight filter takes its own bitmap, set before it is run.
        spotlight.setBitmap(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        Bitmap result = AsyncGpuFliterUtil.filter(frame, spotlight, true);
        assertEquals(30, result.getWidth());
        assertEquals(20, result.getHeight());
        // The true argument must recycle the input frame.
        assertTrue(frame.isRecycled());
    }
}
