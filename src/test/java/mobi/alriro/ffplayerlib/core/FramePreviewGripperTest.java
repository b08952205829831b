/*
 * Runs FramePreviewGripper over a one-part project built from a 20-frame test video whose first
 * seven frames are blue and the rest green. The listener may run on another thread, so its result
 * is passed through a one-slot blocking queue, and a null from poll means no result came within 30
 * s. The test checks for eight thumbnails 24 px high, a blue first thumbnail and a green last one.
 */
package mobi.alriro.ffplayerlib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FramePreviewGripperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gripperBuildsEightThumbnailsFromTheProjectsVideo() throws Exception {
        int[] colors = new int[20];
        for (int i = 0; i < colors.length; i++) {
            // Frames 0 to 6 are blue and 7 to 19 green, so a thumbnail's color tells which side of
            // index 7 it came from.
            colors[i] = i < 7 ? Color.BLUE : Color.GREEN;
        }
        File mp4 = TestMedia.writeMp4(tmp.newFile("in.mp4"), 64, 48, 20, colors);
        VideoSource source = new VideoSource();
        source.setDataSource(mp4.getPath());
        VideoProject project = new VideoProject();
        project.addVideoPart(new VideoPart(source, 0, source.getLengthInFrames()));
        FramePreviewGripper gripper = new FramePreviewGripper(project);
        gripper.setShowSize(32, 24);
        final BlockingQueue<List<Bitmap>> done = new ArrayBlockingQueue<>(1);
        gripper.startGripper(new FramePreviewGripper.FrameGripperListener() {
            @Override
            public void gripperFinish(List<Bitmap> bitmaps) {
                done.add(bitmaps);
            }
        });
        List<Bitmap> thumbs = done.poll(30, TimeUnit.SECONDS);
        assertNotNull(thumbs);
        assertEquals(8, thumbs.size());
        // Only the height is checked: 24 matches the requested show height.
        assertEquals(24, thumbs.get(0).getHeight());
        // The first pick is the seventh frame: the six after the seek are skipped.
        int first = thumbs.get(0).getPixel(16, 12);
        int last = thumbs.get(7).getPixel(16, 12);
        // High blue and low green means a frame at index 6 or earlier; the last thumbnail must
        // come from the green frames.
        assertTrue(Color.blue(first) > 200 && Color.green(first) < 60);
        assertTrue(Color.green(last) > 200 && Color.blue(last) < 60);
    }
}
