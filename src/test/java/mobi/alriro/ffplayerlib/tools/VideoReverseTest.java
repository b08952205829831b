/*
 * Checks that a video part can be reversed, both frames and sound. project() writes its own MP4
 * with FFmpegFrameRecorder: blank frames, with sound silent for frames 0 to 9 and a 440 Hz tone
 * for frames 10 to 19. Both reverse and audio models are set to REVERSE. The CPU test counts the
 * output frames and measures loudness at the start and end to see the order flipped. The GPU test
 * expects an error and no output file.
 */
package mobi.alriro.ffplayerlib.tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.FFmpegFrameRecorder;
import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorderTest.Events;
import mobi.alriro.ffplayerlib.core.VideoSource;

import static mobi.alriro.ffplayerlib.core.VideoRecorderTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Reversing a video part, as VideoProject's reverse and audio models ask. */
@RunWith(RobolectricTestRunner.class)
public class VideoReverseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A project with frames 0..18 of a 20-frame video whose sound is silent for the first half
     * second and a 440 Hz tone for the second. (GPU-drawn frames stay blank on this host, so the
     * order shows in the sound.)
     */
    private VideoProject project() throws Exception {
        File mp4 = tmp.newFile("in.mp4");
        // A 1.1 s tone, a little longer than the one-second video, so the audio never runs out
        // while recording.
        AudioGrabber tone = new AudioGrabber(TestMedia.writeTone(tmp.newFile("t.wav"), 1.1, 440).getPath());
        tone.start();
        // Time covered by one recordAudio call, in the same unit as getLengthInTime; the loop
        // below adds it up.
        double chunkTime = tone.getLengthInTime() / (double) tone.getLengthInSamples();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(mp4.getPath(), 64, 48);
        recorder.setSampleRate(44100);
        recorder.setFrameRate(20);
        recorder.setVideoQuality(4);
        recorder.setAudioQuality(6);
        recorder.setAudioChannels(2);
        recorder.startUnsafe();
        recorder.setAudioGrabber(tone);
        double audioTime = 0;
        for (int i = 0; i < 20; i++) {
            // The volume is set before each frame's audio, so the first 10 frames (0 to 0.5 s) are
            // silent and the last 10 are loud.
            tone.setVolume(i < 10 ? 0f : 1f);
            tone.configureFilters();
            // All-zero image bytes, 2 bytes per pixel for 64x48.
            recorder.recordImage(new byte[64 * 48 * 2]);
            // Frame i ends at (i + 1) * 50000, one frame at 20 fps. Audio is written until its
            // running time passes that point, keeping sound and frames aligned.
            while (audioTime < (i + 1) * 50000) {
                recorder.recordAudio();
                audioTime += chunkTime;
            }
        }
        recorder.stop();
        tone.release();

        VideoSource source = new VideoSource();
        source.setDataSource(mp4.getPath());
        source.getLengthInFrames();
        VideoProject project = new VideoProject();
        project.addVideoPart(new VideoPart(source, 0, 19));
        project.setOutputSize(VideoOutputSize.DPI_320);
        project.setReverseModel(VideoReverse.ReverseModel.REVERSE);
        project.setAudioModel(VideoReverse.AudioModel.REVERSE);
        return project;
    }

    @Test
    public void cpuReversePlaysThePartBackwards() throws Exception {
        VideoProject project = project();
        Events events = new Events();
        new CPUVideoReverse(project, project.getVideoPart(0), null).startCodeing(events);
        idleUntil(events, "stop");
        assertEquals(Arrays.asList("start", "stop"), events.log);

        VideoGrabber out = new VideoGrabber(project.getVideoOutPath());
        out.start();
        // A part from 0 to 19 yields 19 frames.
        assertEquals(19, out.getLengthInFrames());
        out.release();
        // The tone that ended the part now starts it, and the silence comes last.
        AudioGrabber sound = new AudioGrabber(project.getVideoOutPath());
        sound.start();
        // 19 frames at 20 fps is 950000; the tolerance is 60000.
        assertEquals(950000, sound.getLengthInTime(), 60000);
        ShortBuffer pcm = ShortBuffer.allocate(44100 * 4);
        for (byte[] b; (b = sound.readSample()) != null; ) {
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        sound.release();
        // After reversal, the tone from the original second half comes first. Samples 2205 to
        // 15435 (0.05 to 0.35 s) must be loud, and 26460 to 39690 (0.6 to 0.9 s) must be near
        // silent.
        assertTrue(rms(pcm, 2205, 15435) > 4000);
        assertTrue(rms(pcm, 26460, 39690) < 400);
    }

    @Test
    public void gpuReverseReportsErrorWithoutCodec() throws Exception {
        VideoProject project = project();
        Events events = new Events();
        new GPUVideoReverse(project, project.getVideoPart(0), null).startCodeing(events);
        idleUntil(events, "error");
        // The error case must leave no output file behind.
        assertFalse(new File(project.getVideoOutPath()).exists());
    }

    /** Root mean square of the left channel over [from, to) samples. */
    private static double rms(ShortBuffer pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            // Left channel only, at even indexes of the interleaved buffer. Squaring is done in
            // double so large 16-bit values do not overflow int.
            sum += pcm.get(2 * i) * (double) pcm.get(2 * i);
        }
        return Math.sqrt(sum / (to - from));
    }
}
