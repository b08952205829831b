package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.view.VideoPlayView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.player.FFmpegPlayer;
import mobi.alriro.ffplayerlib.player.VideoPlayObserver;

/**
 * The video editor, opened on a clip cut from 400 to 2600 ms of a 5 fps test video (source frames
 * 2 to 12), plays it to its end through the play view, stops on pause, and shows the frame a tap
 * on the seek bar asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityPlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Source frame numbers of the frames the player hands its observers, read from their grey. */
    private final List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /** Adds to shown the frame number read from the grey in the middle of each frame. */
    private final VideoPlayObserver greys = new VideoPlayObserver() {
        @Override
        public void update() {
        }

        @Override
        public void updateFrame(Bitmap frame) {
        }

        @Override
        public void updateFrameToYUV(ByteBuffer[] yuv, int imageWidth, int imageHeight) {
            int luma = yuv[0].get(imageWidth * imageHeight / 2 + imageWidth / 2) & 0xff;
            shown.add(Math.round(((luma - 16) * 255 / 219f - 10) / 15f));
        }
    };

    @Test
    public void playPauseAndSeekShowTheClipsFrames() throws Exception {
        // Frame i is grey 10 + 15 i.
        int[] colors = new int[16];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(10 + 15 * i, 10 + 15 * i, 10 + 15 * i);
        }
        File mp4 = TestMedia.writeMp4(tmp.newFile("clip.mp4"), 64, 48, 5, colors);
        // As the trim screen makes it on a screen 1080 px wide: thumbnails have their own decoder.
        VideoSource source = new VideoSource();
        source.setUsePreviewGrabber(true);
        source.setDataSource(mp4.getPath());
        TrimVideoActivity.videoProject = new VideoProject();
        TrimVideoActivity.videoProject.addVideoPart(new VideoPart(source, 0, source.getLengthInFrames() - 2));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(TrimVideoActivity.START_TIME_KEY, 400L)
                .putExtra(TrimVideoActivity.END_TIME_KEY, 2600L);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).create().start().postCreate(null).resume();
        VideoActivity activity = controller.get();
        VideoPlayView playView = (VideoPlayView) activity.findViewById(R.id.video_play_view);

        // The player is made when the loaded project reaches the play view. Its thread starts once
        // the play view, shown and laid out, has made its texture, so an observer added first sees
        // every frame.
        FFmpegPlayer player = null;
        for (long end = System.currentTimeMillis() + 20000; player == null && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            player = ReflectionHelpers.getField(playView, "glFfmpegPlayer");
        }
        player.addPlayObserver(greys);

        controller.visible();
        View seekView = activity.findViewById(R.id.video_seek_view);
        View cursor = seekView.findViewById(R.id.cursor);
        int stripWidth = seekView.findViewById(R.id.recycler_view).getWidth();

        // Play: frames 2, 3, ... 12 in order, and the seek bar's cursor goes to the end with them.
        int farthest = 0;
        for (long end = System.currentTimeMillis() + 20000; !shown.contains(12) && System.currentTimeMillis() < end; ) {
            idle(10);
            farthest = Math.max(farthest, ((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin);
        }
        idle(30);
        farthest = Math.max(farthest, ((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin);
        assertTrue("frames " + shown, shown.contains(12));
        List<Integer> pass = new ArrayList<Integer>(shown.subList(0, shown.indexOf(12) + 1));
        assertEquals("frames " + pass, Integer.valueOf(2), pass.get(0));
        for (int i = 1; i < pass.size(); i++) {
            assertTrue("frames " + pass, pass.get(i) > pass.get(i - 1));
        }
        assertTrue("cursor at " + farthest + " of " + stripWidth, farthest > stripWidth * 0.85);

        // At the end the editor plays from the start again; pause while it does.
        for (long end = System.currentTimeMillis() + 20000; shown.size() < pass.size() + 3 && System.currentTimeMillis() < end; ) {
            idle(10);
        }
        activity.findViewById(R.id.btn_play).performClick();
        idle(300);
        int count = shown.size();
        int margin = ((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin;
        idle(600);
        assertEquals(count, shown.size());
        assertEquals(margin, ((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin);

        // A tap on the seek bar at 1700 ms of the 2200 ms clip asks for its frame 8, source frame 10.
        shown.clear();
        float x = 1700f / 2200 * stripWidth;
        float y = seekView.getHeight() / 2f;
        seekView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        for (long end = System.currentTimeMillis() + 20000; shown.isEmpty() && System.currentTimeMillis() < end; ) {
            idle(10);
        }
        idle(500);
        assertEquals(Collections.singletonList(10), shown);
    }

    @Test
    public void playAfterTheEndPlaysAgain() throws Exception {
        FFmpegPlayer player = barePlayer(8);
        player.play();
        Thread ended = ReflectionHelpers.getField(player, "mPlayerThread");
        ended.join(5000);
        assertFalse(ended.isAlive());

        shown.clear();
        player.play();
        idle(800);
        assertFalse("no frames after play at the end", shown.isEmpty());
        player.stop();
        ((Thread) ReflectionHelpers.getField(player, "mPlayerThread")).join(1500);
        looper.idle();
    }

    @Test
    public void stopWhileScrubbingEndsThePlayer() throws Exception {
        FFmpegPlayer player = barePlayer(8);
        player.play();
        player.setPreviewFrameNumber(3);
        for (long end = System.currentTimeMillis() + 5000; !shown.contains(3) && System.currentTimeMillis() < end; ) {
            idle(10);
        }
        assertTrue("frames " + shown, shown.contains(3));

        player.stop();
        Thread thread = ReflectionHelpers.getField(player, "mPlayerThread");
        thread.join(1500);
        assertFalse("player thread still running after stop", thread.isAlive());
        looper.idle();
    }

    /**
     * A player as the play view makes it, without a view: a 10 fps clip of frames grey
     * 10 + 15 i, whose frames go to shown.
     */
    private FFmpegPlayer barePlayer(int frames) throws Exception {
        int[] colors = new int[frames];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(10 + 15 * i, 10 + 15 * i, 10 + 15 * i);
        }
        VideoSource source = new VideoSource();
        source.setDataSource(TestMedia.writeMp4(tmp.newFile("bare.mp4"), 64, 48, 10, colors).getPath());
        VideoProject project = new VideoProject();
        project.addVideoPart(new VideoPart(source, 0, source.getLengthInFrames()));
        FFmpegPlayer player = new FFmpegPlayer(project, new ArrayList<VideoPlayObserver>());
        player.addPlayObserver(greys);
        player.setAutoPlay(false);
        player.iniData(0, null);
        return player;
    }

    private void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        looper.idle();
    }
}
