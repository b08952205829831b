/*
 * Round-trips media through the library. TestMedia.writeMp4 encodes twelve solid 64 x 48 frames at
 * 20 fps, one per COLORS entry, with a 440 Hz tone, and the tests read the file back.
 * framesReadBackAsDrawn checks VideoGrabber's metadata and that seeks, reads and skips return the
 * expected colors in RGB_565 and I420. toneReadsBackAsStereoPcm checks AudioGrabber's rate,
 * length, pitch and FIFO reads. volumeSpeedAndMixShapeThePcm checks volume, mixing and speed after
 * configureFilters. The static helpers measure pitch, loudness and the color at the frame center.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An MP4 written by FFmpegFrameRecorder reads back through VideoGrabber and AudioGrabber. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegFrameRecorderTest {
    /**
     * Twelve distinct colors, so a frame's center pixel shows which index was read.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA, Color.GRAY, Color.WHITE, Color.BLACK, 0xffc08040, 0xff4080c0, Color.DKGRAY};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesReadBackAsDrawn() throws Exception {
        File mp4 = TestMedia.writeMp4(tmp.newFile("a.mp4"), 64, 48, 20, COLORS);
        VideoGrabber grabber = new VideoGrabber(mp4.getPath());
        grabber.start();
        assertEquals(12, grabber.getLengthInFrames());
        assertEquals(64, grabber.getImageWidth());
        assertEquals(48, grabber.getImageHeight());
        assertEquals(20, grabber.getFrameRate(), 0.001);
        // 12 frames at 20 fps last 0.6 s, given here in microseconds.
        assertEquals(600000, grabber.getLengthInTime());
        assertEquals(0, grabber.getVideoRotate());

        // Seeks land on the frame asked for, reads and skips advance one frame.
        byte[] rgb = new byte[64 * 48 * 2];
        grabber.setFrameNumber(7);
        grabber.readFrameToArray(rgb);
        assertRgb565(COLORS[7], rgb);
        // Reading frame 7 leaves the grabber at 8, skipFrame passes over 8, so the next read gives
        // frame 9.
        grabber.skipFrame();
        grabber.readFrameToArray(rgb);
        assertRgb565(COLORS[9], rgb);
        grabber.setFrameNumber(2);
        // I420 planes: a full-size Y plane, then U and V at half width and half height, each 64 *
        // 48 / 4 = 768 bytes.
        byte[][] yuv = {new byte[64 * 48], new byte[64 * 48 / 4], new byte[64 * 48 / 4]};
        grabber.readFrameYUV(yuv);
        assertI420(COLORS[2], yuv);
        grabber.setFrameNumber(11);
        grabber.readFrameYUV(yuv);
        assertI420(COLORS[11], yuv);
        grabber.release();
    }

    @Test
    public void toneReadsBackAsStereoPcm() throws Exception {
        File mp4 = TestMedia.writeMp4(tmp.newFile("a.mp4"), 64, 48, 20, COLORS);
        AudioGrabber audio = new AudioGrabber(mp4.getPath());
        audio.start();
        assertEquals(44100, audio.getSampleRate());
        // The source tone runs 0.1 s past the video, but writeMp4 stops feeding audio at the last
        // frame's end time, so about 600000 us is expected, within 30 ms.
        assertEquals(600000, audio.getLengthInTime(), 30000);
        // One second of stereo shorts, enough room for the 0.6 s track.
        ShortBuffer pcm = ShortBuffer.allocate(44100 * 2);
        int chunks = 0;
        for (byte[] b; (b = audio.readSample()) != null; chunks++) {
            // Each chunk is little-endian 16-bit PCM, interleaved with the left channel at even
            // indices, as frequency and the neighbour check below assume.
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        assertEquals(audio.getLengthInSamples(), chunks, 1);
        // Measures from sample 4410 to 22050 (0.1 s to 0.5 s), away from both ends of the track.
        assertEquals(440, frequency(pcm, 4410, 22050), 5);
        // Stereo sample 2500: left equals right, because the recorder wrote one channel and it
        // reads back duplicated.
        assertEquals(pcm.get(5000), pcm.get(5001));

        // Seeks to 300 ms, half way. A 1024-sample FIFO read then returns 1024 samples * 2
        // channels * 2 bytes = 4096 bytes.
        audio.setTimestamp(300);
        assertEquals(4096, audio.readSampleFromFifo(1024).length);
        assertEquals(1024, audio.getReadFifoSampleSize());
        int left = 0;
        while (audio.readSampleFromFifo(1024) != null) {
            left += audio.getReadFifoSampleSize();
        }
        // About 0.3 s * 44100 = 13230 samples remain, minus the 1024 already read, with 1500
        // samples of tolerance.
        assertEquals(0.3 * 44100 - 1024, left, 1500);
        // The loop ended because the FIFO flagged end of file or error.
        assertEquals(AudioGrabber.READ_SAMPLE_FIFO_RET_FILE_END_OR_ERROR, audio.getReadSampleFifoFlag());
        audio.release();
    }

    @Test
    public void volumeSpeedAndMixShapeThePcm() throws Exception {
        File mp4 = TestMedia.writeMp4(tmp.newFile("a.mp4"), 64, 48, 20, COLORS);
        AudioGrabber video = new AudioGrabber(mp4.getPath());
        video.start();
        AudioGrabber music = new AudioGrabber(TestMedia.writeTone(tmp.newFile("m.wav"), 2, 1000).getPath());
        music.start();

        // Loudness at full volume is the reference. After the volume change the test reconfigures
        // the filters and rewinds before reading again.
        double full = rms(read(video, 10));
        video.setVolume(0.5f);
        video.configureFilters();
        video.setTimestamp(0);
        assertEquals(0.5, rms(read(video, 10)) / full, 0.02);

        // Muted sound with the music mixed in gives the music alone, at its own volume.
        video.setVolume(0f);
        video.setMixAudio(music);
        music.setVolume(0.25f);
        video.configureFilters();
        music.configureFilters();
        ShortBuffer mixed = read(video, 10);
        // Measured over the first half of the mixed samples, the pitch must be the music's 1000
        // Hz, since the video's own sound is muted.
        assertEquals(1000, frequency(mixed, 0, mixed.limit() / 2), 10);
        // The music tone's amplitude is 8000, which is 2000 at volume 0.25, and a sine's RMS is
        // its peak over the square root of 2, about 1414.
        assertEquals(2000 / Math.sqrt(2), rms(mixed), 10);

        video.setMixAudio(null);
        video.setVolume(1f);
        video.setAudioSpeed(2f);
        video.configureFilters();
        video.setTimestamp(0);
        // At double speed the 0.6 s track gives about 0.6 * 44100 / 2 = 13230 stereo samples,
        // counted as limit / 2 shorts. Up to 100 chunks leaves room for the whole track.
        assertEquals(0.6 * 44100 / 2, read(video, 100).limit() / 2, 2048);
        video.release();
        music.release();
        // After release, readSample returns null.
        assertNull(video.readSample());
    }

    private static ShortBuffer read(AudioGrabber audio, int chunks) {
        // Sized for 2048 shorts per chunk, 1024 stereo samples; flip afterwards makes limit mark
        // the end of what was read.
        ShortBuffer pcm = ShortBuffer.allocate(chunks * 2048);
        byte[] b;
        for (int i = 0; i < chunks && (b = audio.readSample()) != null; i++) {
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        pcm.flip();
        return pcm;
    }

    /** Frequency of the left channel from its rising zero crossings in [from, to) samples. */
    private static double frequency(ShortBuffer pcm, int from, int to) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // A rising crossing is a negative left sample followed by a non-negative one. For
            // example, 176 crossings over 17640 samples give 176 * 44100 / 17640 = 440 Hz.
            if (pcm.get(2 * i - 2) < 0 && pcm.get(2 * i) >= 0) crossings++;
        }
        return crossings * 44100.0 / (to - from);
    }

    private static double rms(ShortBuffer pcm) {
        double sum = 0;
        // Sums over every short in the buffer, both channels together.
        for (int i = 0; i < pcm.limit(); i++) sum += pcm.get(i) * (double) pcm.get(i);
        return Math.sqrt(sum / pcm.limit());
    }

    /**
     * Loads the bytes as a 64 x 48 RGB_565 bitmap and compares the center pixel channel by
     * channel, within 16, which allows for 5- and 6-bit channels and encoding loss.
     */
    private static void assertRgb565(int color, byte[] rgb) {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
        int got = bmp.getPixel(32, 24);
        assertEquals(Color.red(color), Color.red(got), 16);
        assertEquals(Color.green(color), Color.green(got), 16);
        assertEquals(Color.blue(color), Color.blue(got), 16);
    }

    /** BT.601 limited range, as the encoder stores it. */
    private static void assertI420(int color, byte[][] yuv) {
        double r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Y is read at the center pixel (32, 24) of the 64-wide plane; U and V are read at (16,
        // 12) of the 32-wide planes. For pure red, Y = 16 + 65.481 = 81.5, U = 128 - 37.797 = 90.2
        // and V = 128 + 112 = 240.
        assertEquals(16 + (65.481 * r + 128.553 * g + 24.966 * b) / 255, yuv[0][64 * 24 + 32] & 0xff, 6);
        assertEquals(128 + (-37.797 * r - 74.203 * g + 112 * b) / 255, yuv[1][32 * 12 + 16] & 0xff, 6);
        assertEquals(128 + (112 * r - 93.786 * g - 18.214 * b) / 255, yuv[2][32 * 12 + 16] & 0xff, 6);
    }
}
