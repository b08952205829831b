/*
 * GPUFilterFactory.createFilterForType must build a filter for every listed effect type, and a new
 * object on each call. NOFILTER must give a GPUImageNoFilter. SPOTLIGHT and MAGOVIDEO_NONE must
 * give null, which callers treat as having no filter. Each call is given the application context.
 */
package mobi.alriro.lib.filter.gpu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GPUFilterFactoryTest {

    @Test
    public void factoryBuildsANewFilterForEachEffectAndNullWhereTheCallersFallBack() {
        GPUFilterType[] effects = {GPUFilterType.NOFILTER, GPUFilterType.VIDEO_RGB, GPUFilterType.RIGHT_MIRROR,
                GPUFilterType.FOUR_GRID, GPUFilterType.VIDEO_GRAY, GPUFilterType.VIDEO_BIG1,
                GPUFilterType.VIDEO_BIG1_1, GPUFilterType.VIDEO_BIG2, GPUFilterType.VIDEO_INVERT};
        for (GPUFilterType type : effects) {
            GPUImageFilter filter = GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), type);
            // The type's name labels the failure, so a missing effect shows which one it was.
            assertNotNull(type.name(), filter);
            // The recorder builds one per frame and destroys it after use.
            assertNotSame(type.name(), filter, GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), type));
        }
        // NOFILTER yields a real filter object, not null, so callers can run it like any other.
        assertTrue(GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), GPUFilterType.NOFILTER) instanceof GPUImageNoFilter);
        assertNull(GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), GPUFilterType.SPOTLIGHT));
        // A null here is why AbsRecorder hands a MAGOVIDEO_NONE frame back unchanged, as
        // VideoRecorderTest checks.
        assertNull(GPUFilterFactory.createFilterForType(RuntimeEnvironment.getApplication(), GPUFilterType.MAGOVIDEO_NONE));
    }
}
