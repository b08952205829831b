/*
 * Exports a video project and checks the result by reading it back. project() builds the input
 * from a generated MP4 and a music tone. The export test starts VideoRecorder2 and, from its
 * onError callback, VideoRecorder with the same listener. It then opens the output with
 * VideoGrabber and AudioGrabber to check frame count, size, colours and pitch. Other tests check
 * that stopping removes the output, that PhotoToVideoRecorder reports an error, and which bitmap
 * onDrawFilterEffect returns. Events, idleUntil and frequency are public and static so the tool
 * tests can record callbacks, drive Robolectric's main looper until one arrives, and measure pitch
 * the same way.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.alriro.ffplayerlib.frame.ImgFramePart;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.ColorBackgroundRes;
import mobi.alriro.lib.filter.gpu.GPUFilterType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video project exported as ShareActivity does it: VideoRecorder2 first, and VideoRecorder when
 * it reports onError (this host lists no codec).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    /**
     * Background colour of the canvas; the export test expects it at the output's left margin,
     * within assertColor's tolerance.
     */
    private static final int BG = 0xff2060a0;

    /**
     * Each test gets a fresh folder for its generated media, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Frames 2..13 of a 20-frame 64x48 video with a 440 Hz tone, turned 90 degrees on a square
     * canvas over a colour, music at 1000 Hz over it.
     */
    private VideoProject project(int[] colors) throws Exception {
        // The export test expects output frame i to show colors[2 + i], so frame k of this file is
        // taken to carry colors[k].
        File mp4 = TestMedia.writeMp4(tmp.newFile("in.mp4"), 64, 48, 20, colors);
        VideoSource source = new VideoSource();
        source.setDataSource(mp4.getPath());
        // The returned value is unused; the call is made before the source goes into a part, as in
        // every project builder in these tests.
        source.getLengthInFrames();
        VideoProject project = new VideoProject();
        // With start 2 and end 14 the export reads back 12 frames, source frames 2 through 13.
        VideoPart part = new VideoPart(source, 2, 14);
        part.setRotate(90);
        project.addVideoPart(part);
        // The export test expects this size to give a 320x320 output.
        project.setOutputSize(VideoOutputSize.DPI_320);
        project.setVideoScale(1f);
        ColorBackgroundRes bg = new ColorBackgroundRes();
        bg.setColor(BG);
        project.setBackgroundRes(bg);
        AudioSource music = new AudioSource();
        music.setDataSource(TestMedia.writeTone(tmp.newFile("m.wav"), 2, 1000).getPath());
        // The music spans the whole project, from 0 to getLengthInTime, so the output sound can be
        // compared to the project's length.
        project.addMusicPart(new AddMusicPart(new AudioPart(music, 0, 2000), 0, project.getLengthInTime()));
        // What adding music does in the editor.
        project.setVideoVolume(0f);
        // With the part's 440 Hz sound at volume 0 and the music at 1, any pitch measured in the
        // output must come from the 1000 Hz music.
        project.setMusicVolume(1f);
        return project;
    }

    @Test
    public void exportThroughFallbackMatchesProject() throws Exception {
        // Neighbouring frames get clearly different colours, so a frame shifted by one fails
        // assertColor. For example, i = 2 gives rgb(134, 6, 0) and i = 3 gives rgb(201, 137, 200).
        int[] colors = new int[20];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb((i * 67) % 256, (i * 131) % 256, (i % 2) * 200);
        }
        final VideoProject project = project(colors);
        // A frame drawn over the first 120 ms: a white square in the middle of the canvas.
        Bitmap square = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(square).drawRect(120, 120, 200, 200, white);
        // The frame part covers 0 to 120 ms. At 20 fps the frames at 0, 50 and 100 ms fall inside
        // it, which is why the loop expects white only for i < 3.
        project.addFramePart(new ImgFramePart(320, square, 0, 120, 320, 320));

        // The fallback reuses this listener, so the log reads "error" from VideoRecorder2, then
        // "start" and "stop" from VideoRecorder.
        final Events events = new Events() {
            @Override
            public void onError() {
                super.onError();
                new VideoRecorder(project).startCodeing(this);
            }
        };
        new VideoRecorder2(project).startCodeing(events);
        // The recorders report back through the main looper, so the test must run that looper
        // until "stop" arrives.
        idleUntil(events, "stop");
        assertEquals(Arrays.asList("error", "start", "stop"), events.log);
        // The last progress value must be 1000, the top of the listener's progress scale.
        assertEquals(1000, events.progress);

        VideoGrabber out = new VideoGrabber(project.getVideoOutPath());
        out.start();
        assertEquals(12, out.getLengthInFrames());
        assertEquals(320, out.getImageWidth());
        assertEquals(320, out.getImageHeight());
        assertEquals(20, out.getFrameRate(), 0.01);
        // The times differ in unit by a factor of 1000. Twelve frames at 20 fps is about 600000 in
        // the grabber's unit. The tolerance of 25000 is half a frame's 50000.
        assertEquals(project.getLengthInTime() * 1000, out.getLengthInTime(), 25000);
        // RGB_565 uses 2 bytes per pixel, so a 320x320 frame needs 320*320*2 bytes.
        byte[] rgb = new byte[320 * 320 * 2];
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.RGB_565);
        for (int i = 0; i < 12; i++) {
            out.readFrameToArray(rgb);
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
            // 48x64 as shown, fitted in 320x320, is 240x320, with the background left and right.
            assertColor(BG, frame.getPixel(20, 160));
            // x = 60 lies inside the video, which spans x = 40 to 280 once 240 px are centred in
            // 320.
            assertColor(colors[2 + i], frame.getPixel(60, 160));
            // The centre pixel shows the white square while the frame part is active, and the
            // video after it ends.
            assertColor(i < 3 ? Color.WHITE : colors[2 + i], frame.getPixel(160, 160));
        }
        out.release();

        // The part's own sound is muted and the music plays for the project's length.
        AudioGrabber sound = new AudioGrabber(project.getVideoOutPath());
        sound.start();
        assertEquals(project.getLengthInTime() * 1000, sound.getLengthInTime(), 50000);
        // This holds one second of 16-bit stereo at 44100 Hz, more than the roughly 0.6 s output.
        // Reading more would overflow the buffer and fail the test.
        ShortBuffer pcm = ShortBuffer.allocate(44100 * 2);
        for (byte[] b; (b = sound.readSample()) != null; ) {
            // Each sample buffer is read as interleaved little-endian 16-bit values, left channel
            // at even indexes.
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        // The window from sample 4410 to 22050 is 0.1 to 0.5 s and skips the start of the track;
        // ±20 Hz is allowed.
        assertEquals(1000, frequency(pcm, 4410, 22050), 20);
        sound.release();
    }

    /**
     * Stopping straight after starting must delete the output and must never report "stop".
     */
    @Test
    public void stopDeletesUnfinishedFile() throws Exception {
        VideoProject project = project(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN,
                Color.BLUE, Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN, Color.BLUE, Color.RED,
                Color.GREEN, Color.BLUE, Color.RED});
        VideoRecorder recorder = new VideoRecorder(project);
        File file = new File(project.getVideoOutPath());
        // The file already has content before coding starts, so its later absence shows that the
        // stop removed it.
        assertTrue(file.length() > 0);
        Events events = new Events();
        recorder.startCodeing(events);
        recorder.stopCodeing();
        // The test polls for up to 20 s of wall time while advancing the main looper, since the
        // delete may come from another thread.
        long end = System.currentTimeMillis() + 20000;
        while (file.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertFalse(file.exists());
        // A further 500 ms of looper time gives any late "stop" a chance to arrive before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(events.log.contains("stop"));
    }

    /**
     * A slideshow of one 500 ms picture; on this host the recorder must report only onError and
     * never start.
     */
    @Test
    public void photoVideoReportsErrorWithoutCodec() throws Exception {
        VideoProject project = new VideoProject();
        project.setSlideshow(true);
        project.setFrameWaitTime(50);
        project.addPicPart(new PicPart(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 500));
        Events events = new Events();
        new PhotoToVideoRecorder(project, new String[]{"a.png"}).startCodeing(events);
        idleUntil(events, "error");
        assertEquals(Arrays.asList("error"), events.log);
    }

    @Test
    public void filterPartWithoutFilterPassesTheFrameThrough() {
        AppContext.context = RuntimeEnvironment.getApplication();
        VideoProject project = new VideoProject();
        // The filter parts cover times 0 to 100 and 101 to 200, so nowTime 50 picks the gray
        // filter and nowTime 150 picks MAGOVIDEO_NONE.
        project.addFilterPart(new FilterPart(GPUFilterType.VIDEO_GRAY, 0, 100));
        project.addFilterPart(new FilterPart(GPUFilterType.MAGOVIDEO_NONE, 101, 200));
        AbsRecorder recorder = new AbsRecorder() {
            @Override
            public void startCodeing(VideoCodingListener listener) {
            }

            @Override
            public void stopCodeing() {
            }
        };
        recorder.videoProject = project;
        recorder.nowTime = 50;
        // The gray filter's frame is not checked; this call only has to complete without throwing.
        recorder.onDrawFilterEffect(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), false);
        // The factory gives no filter for MAGOVIDEO_NONE, so the frame itself comes back.
        recorder.nowTime = 150;
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertSame(frame, recorder.onDrawFilterEffect(frame, false));
    }

    /**
     * Records listener callbacks in arrival order. It keeps only the latest progress, which stays
     * -1 until codingProgress is first called.
     */
    public static class Events implements VideoCodingListener {
        public final List<String> log = new ArrayList<String>();
        public int progress = -1;

        @Override
        public void start() {
            log.add("start");
        }

        @Override
        public void stop() {
            log.add("stop");
        }

        @Override
        public void onError() {
            log.add("error");
        }

        @Override
        public void codingProgress(int progress) {
            this.progress = progress;
        }
    }

    /** Runs the main looper, and its clock, until the listener has heard what. */
    public static void idleUntil(Events events, String what) throws InterruptedException {
        // The deadline is 60 s of wall time; on timeout the assertion fails with the log heard so
        // far.
        long end = System.currentTimeMillis() + 60000;
        while (!events.log.contains(what)) {
            assertTrue("no " + what + " in " + events.log, System.currentTimeMillis() < end);
            // idleFor moves the Robolectric clock 50 ms and runs the main-looper tasks due by
            // then. The real sleep gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Frequency of the left channel from its rising zero crossings in [from, to) samples. */
    public static double frequency(ShortBuffer pcm, int from, int to) {
        // Counts rising zero crossings on the left channel. Over 0.4 s, 17640 samples, a 1000 Hz
        // tone gives about 400 crossings, and 400 * 44100 / 17640 = 1000.
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // Stereo samples are interleaved, so left sample i sits at index 2i. A crossing is
            // counted when sample i - 1 is negative and sample i is not.
            if (pcm.get(2 * i - 2) < 0 && pcm.get(2 * i) >= 0) crossings++;
        }
        return crossings * 44100.0 / (to - from);
    }

    /**
     * Alpha is ignored and each RGB channel may differ by 24, which absorbs RGB_565 rounding and
     * video compression.
     */
    private static void assertColor(int expected, int got) {
        String msg = Integer.toHexString(expected) + " != " + Integer.toHexString(got);
        assertEquals(msg, Color.red(expected), Color.red(got), 24);
        assertEquals(msg, Color.green(expected), Color.green(got), 24);
        assertEquals(msg, Color.blue(expected), Color.blue(got), 24);
    }
}
