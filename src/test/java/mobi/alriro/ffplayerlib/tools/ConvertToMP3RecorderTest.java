/*
 * Extracts a video's sound to its own file. A gray 20-frame MP4 with a 440 Hz track becomes a
 * one-part project; createMP3FilePath gives the output path that getVideoOutPath later returns.
 * ConvertToMP3Recorder runs while idleUntil drives the main looper to "stop". The test then checks
 * the final progress and reads the file back, comparing its length with the source's sound and its
 * pitch with 440 Hz.
 */
package mobi.alriro.ffplayerlib.tools;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorderTest;
import mobi.alriro.ffplayerlib.core.VideoRecorderTest.Events;
import mobi.alriro.ffplayerlib.core.VideoSource;

import static org.junit.Assert.assertEquals;

/** A video's sound extracted to a file of its own. */
@RunWith(RobolectricTestRunner.class)
public class ConvertToMP3RecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsTheSoundWithProgress() throws Exception {
        int[] colors = new int[20];
        Arrays.fill(colors, Color.GRAY);
        VideoSource source = new VideoSource();
        source.setDataSource(TestMedia.writeMp4(tmp.newFile("in.mp4"), 64, 48, 20, colors).getPath());
        source.getLengthInFrames();
        VideoProject project = new VideoProject();
        // Frames 0 to 19 take in the whole 20-frame file, so the extracted sound should be as long
        // as the source's.
        project.addVideoPart(new VideoPart(source, 0, 19));
        project.createMP3FilePath("sound");

        Events events = new Events();
        new ConvertToMP3Recorder(project).startCodeing(events);
        VideoRecorderTest.idleUntil(events, "stop");
        // The converter reports 0 to 100, which the listener gets as 0 to 1000.
        assertEquals(1000, events.progress);

        AudioGrabber sound = new AudioGrabber(project.getVideoOutPath());
        sound.start();
        // The tolerance of 50000 is one frame's time at 20 fps.
        assertEquals(source.getmAudioGrabber().getLengthInTime(), sound.getLengthInTime(), 50000);
        // This holds four seconds of 16-bit stereo, enough for the roughly one-second file.
        ShortBuffer pcm = ShortBuffer.allocate(44100 * 4);
        for (byte[] b; (b = sound.readSample()) != null; ) {
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        sound.release();
        // Samples 4410 to 39690 span 0.1 to 0.9 s, inside the tone; ±5 Hz is allowed.
        assertEquals(440, VideoRecorderTest.frequency(pcm, 4410, 39690), 5);
    }
}
