package mobi.alriro.ffplayerlib.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The players find the part of a frame or a time with contains, move on at the first index outside
 * it, and add each finished part's length to their clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPartTest {

    private VideoPart videoPart(int start, int end) {
        VideoSource source = new VideoSource();
        source.frameRate = 30;
        source.frameWaitTime = 1000 / 30.0;
        return new VideoPart(source, start, end);
    }

    @Test
    public void videoPartHoldsItsFirstFrameButNotItsEndAndKeepsAFractionalLength() {
        VideoPart part = videoPart(10, 20);
        assertFalse(part.contains(9));
        assertTrue(part.contains(10));
        assertTrue(part.contains(19));
        assertFalse(part.contains(20));
        // 10 frames at 30 fps: 333.33 ms, so three such parts make 1000 ms, not 999.
        assertEquals(10 * 1000 / 30.0, part.getLengthInTime(), 1e-9);
    }

    @Test
    public void videoPartSplitsOnlyInsideItsRange() {
        VideoPart part = videoPart(10, 20);
        assertNull(part.split(10));
        assertEquals(20, part.getEndFrameIndex());
        assertEquals(10 * 1000 / 30.0, part.getLengthInTime(), 1e-9);

        VideoPart tail = part.split(4);
        assertEquals(14, part.getEndFrameIndex());
        assertEquals(4 * 1000 / 30.0, part.getLengthInTime(), 1e-9);
        assertEquals(20, tail.getEndFrameIndex());
        assertFalse(part.contains(tail.getStartFrameIndex()));
        assertTrue(tail.contains(19));
    }

    @Test
    public void audioPartHoldsItsStartTimeButNotItsEndTime() {
        AudioPart part = new AudioPart(new AudioSource(), 2000, 7000);
        assertFalse(part.contains(1999));
        assertTrue(part.contains(2000));
        assertTrue(part.contains(6999));
        assertFalse(part.contains(7000));
        assertEquals(5000, part.getLengthInTime(), 0);
    }
}
