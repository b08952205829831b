/*
 * Robolectric tests of TrimVideoActivity. open writes a 64x48 clip into DCIM, scans it and puts
 * the scanned list into GalleryVideoActivity.OutVideoInfoList, then builds the visible screen and
 * waits for its layout. Tests drive the screen with clicks and with simulated drags over the
 * thumbnail strip. They read the results from the static TrimVideoActivity.videoProject, from view
 * layout params and from the intent Next starts. run lets real time pass for decoding threads
 * while advancing the main looper's clock by the same amount. close destroys the screen after each
 * test unless a test has already done so.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;
import com.sylavo.filmmaker.imovie.maker.resources.BgColorImageRes;
import com.sylavo.filmmaker.imovie.maker.resources.BgImageRes;
import com.sylavo.filmmaker.imovie.maker.resources.BgTileImageRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoInfoProvider;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;

/**
 * The trim screen on the video the gallery hands it (64x48): the trim window, rotation, canvas
 * ratio and background, and Next into the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {
    /**
     * Kept so that close and the editor test can drive the lifecycle.
     */
    private ActivityController<TrimVideoActivity> controller;
    private TrimVideoActivity trim;

    /** Records frames at rate fps, lets the gallery's provider list it and opens the screen. */
    private void open(int frames, double rate) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        int[] colors = new int[frames];
        for (int i = 0; i < frames; i++) {
            // Red steps by 8 through 30 levels and then wraps (i = 29 gives 242, i = 30 gives 10
            // again), so neighbouring frames differ.
            colors[i] = Color.rgb(10 + 8 * (i % 30), 100, 100);
        }
        MediaStoreProvider.scan(TestMedia.writeMp4(new File(dir, "clip.mp4"), 64, 48, rate, colors));
        // Set before the activity is built, so the screen finds the scanned clip in this static
        // list.
        GalleryVideoActivity.OutVideoInfoList = new VideoInfoProvider(RuntimeEnvironment.getApplication()).getList();
        // visible() attaches the window, so views get laid out and sized.
        controller = Robolectric.buildActivity(TrimVideoActivity.class).setup().visible();
        trim = controller.get();
        // Loaded once the player has laid out the video's overlays.
        View overlay = trim.findViewById(R.id.draw_sticker_view);
        // Waits up to 2000 × 10 ms: the duration text must be set, and the overlay's laid-out
        // width must equal the width it was asked for.
        for (int i = 0; i < 2000 && (text(R.id.time_txt).isEmpty() || overlay.getWidth() != overlay.getLayoutParams().width); i++) {
            run(10);
        }
        run(100);
    }

    @After
    public void close() throws InterruptedException {
        // controller is null if open failed before building. isDestroyed is true when a test has
        // already torn the screen down.
        if (controller != null && !trim.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Gives player threads time to stop and lets their posted work run.
        run(50);
    }

    private void run(long ms) throws InterruptedException {
        // The sleep lets background threads progress in real time; idleFor then runs the
        // main-looper tasks due within the same span.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) trim.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        trim.findViewById(id).performClick();
        run(50);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Uses the same down and event time with meta state 0; only the action and x/y change
        // between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags a finger across the thumbnail strip (and the trim thumbs over it) in ten steps. */
    private void drag(float x0, float x1) throws InterruptedException {
        View control = trim.findViewById(R.id.trim_video_control_view);
        // The thumbs can be grabbed once the screen has shown them.
        control.draw(new Canvas(Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888)));
        // Events go to the parent, so both the strip and the thumb control over it receive them.
        ViewGroup strip = (ViewGroup) control.getParent();
        touch(strip, MotionEvent.ACTION_DOWN, x0, 30);
        for (int i = 1; i <= 10; i++) {
            // Moves in equal tenths; for example drag(316, 236) steps 8 px at a time, through 308
            // and 300 down to 236.
            touch(strip, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, 30);
            run(30);
        }
        touch(strip, MotionEvent.ACTION_UP, x1, 30);
        // Gives the time text and the trim window time to update after the finger lifts.
        run(300);
    }

    /** Next: the editor's intent with the trim window in ms. */
    private Intent next() throws InterruptedException {
        click(R.id.btn_cut_done);
        // Next finishes the trim screen; this is checked before its started intent is read.
        assertTrue(trim.isFinishing());
        return shadowOf(trim).getNextStartedActivity();
    }

    private static VideoProject project() {
        // Static, so it stays readable after the trim screen is destroyed and carries over between
        // screens.
        return TrimVideoActivity.videoProject;
    }

    private View layoutOf(int id) {
        return trim.findViewById(id);
    }

    private static String size(View v) {
        // Reads the sizes the screen sets in layout params, not the measured sizes.
        return v.getLayoutParams().width + "x" + v.getLayoutParams().height;
    }

    @Test
    public void trimWindowIsAtMostTwoMinutesAndMovesWithTheStrip() throws Exception {
        // 125 frames at 1 fps: a part of 123 s, of which two minutes are kept.
        open(125, 1);
        assertEquals(123000, project().getLengthInTime());
        assertEquals("120 sec", text(R.id.time_txt));
        // The seek bar spans the window, not the whole video.
        assertEquals(120000L, (long) ReflectionHelpers.getField(trim.findViewById(R.id.pic_seek_view), "totalTime"));
        // The 320 px wide thumbs span the 120 s window: the end thumb cannot go past it.
        drag(316, 330);
        // The end thumb at 316 is pulled 14 px past the strip's edge, yet the window stays at 120
        // s.
        assertEquals("120 sec", text(R.id.time_txt));
        drag(316, 236);
        // 80 px of the 320 px span is a quarter of 120 s, so 30 s: 120 − 30 = 90.
        assertEquals("90 sec", text(R.id.time_txt));
        drag(5, 85);
        // Moving the start thumb another 80 px takes off another 30 s, leaving a window from 30000
        // to 90000 ms before any scrolling.
        assertEquals("60 sec", text(R.id.time_txt));

        // Scrolling the strip moves the window over the video by the strip's share scrolled.
        RecyclerView strip = (RecyclerView) trim.findViewById(R.id.recycler_view);
        // Dragging leftwards between the thumbs scrolls the strip while the 60 s window length
        // stays the same.
        drag(200, 150);
        int scrolled = strip.computeHorizontalScrollOffset();
        int stripWidth = strip.computeHorizontalScrollRange();
        assertTrue(scrolled > 0);
        assertEquals("60 sec", text(R.id.time_txt));
        Intent editor = next();
        // The shift is the new start minus the 30000 ms start the thumbs gave before scrolling.
        long shift = editor.getLongExtra(TrimVideoActivity.START_TIME_KEY, -1) - 30000;
        // The expected shift is 123000 ms times the scrolled share of the strip's range, with a 1
        // s tolerance.
        assertEquals(123000.0 * scrolled / stripWidth, shift, 1000);
        // The end moves with the start, so the window stays 60 s long.
        assertEquals(90000 + shift, editor.getLongExtra(TrimVideoActivity.END_TIME_KEY, -1));
    }

    @Test
    public void rotateFlipAndMirrorTurnThePartAndTheCanvas() throws Exception {
        open(30, 10);
        View video = layoutOf(R.id.oes_play_view);
        // The 64x48 clip is 4:3, so it is shown at 320x240.
        assertEquals("320x240", size(video));
        click(R.id.btn_trim_direction);
        assertEquals(View.VISIBLE, trim.findViewById(R.id.tool_layout).getVisibility());

        VideoPart part = project().getVideoPart(0);
        click(R.id.btn_direction_right);
        // Turned, the video is 48x64, so the scale is 48/64 = 0.75 and the view swaps to 240x320.
        assertEquals(90, part.getRotate());
        // The canvas follows the video, so it turns upright.
        assertEquals(0.75f, project().getVideoScale(), 0.001);
        assertEquals("240x320", size(video));
        click(R.id.btn_direction_left);
        click(R.id.btn_direction_left);
        // Two left turns from 90 go to 0 and then wrap to 270.
        assertEquals(270, part.getRotate());
        assertEquals(0.75f, project().getVideoScale(), 0.001);
        click(R.id.btn_direction_flip);
        click(R.id.btn_direction_mirror);
        assertTrue(part.isFlip());
        assertTrue(part.isMirror());
        click(R.id.btn_direction_mirror);
        // A second mirror click clears only mirror; flip stays set.
        assertFalse(part.isMirror());

        click(R.id.btn_secondary_menu_ok);
        assertEquals(View.GONE, trim.findViewById(R.id.tool_layout).getVisibility());
    }

    @Test
    public void canvasRatioSetsTheProjectsScale() throws Exception {
        open(30, 10);
        click(R.id.btn_trim_scale);
        View canvas = layoutOf(R.id.color_bg_view);
        View video = layoutOf(R.id.oes_play_view);
        click(R.id.btn_canvas_11);
        assertEquals(1f, project().getVideoScale(), 0);
        assertFalse(project().isCanvasScaleFollowVideo());
        // The 1:1 canvas is 320x320, and the video keeps its own 320x240 inside it.
        assertEquals("320x320", size(canvas));
        assertEquals("320x240", size(video));
        click(R.id.btn_canvas_45);
        assertEquals(0.8f, project().getVideoScale(), 0);
        // 4:5 fits 320 px of height, so the canvas is 256 wide; the 4:3 video fitted to 256 px of
        // width is 192 tall.
        assertEquals("256x320", size(canvas));
        assertEquals("256x192", size(video));
        click(R.id.btn_canvas_169);
        assertEquals(16f / 9, project().getVideoScale(), 0.001);
        assertEquals("320x180", size(canvas));
        // The 16:9 canvas is 320x180; the video fitted to 180 px of height is 240 wide.
        assertEquals("240x180", size(video));
        click(R.id.btn_canvas_ori);
        // Original returns to the video's 4:3 and follows the video again.
        assertEquals(4f / 3, project().getVideoScale(), 0.001);
        assertTrue(project().isCanvasScaleFollowVideo());
        assertEquals("320x240", size(canvas));
    }

    @Test
    public void backgroundIsBlurColourPatternOrImage() throws Exception {
        open(30, 10);
        click(R.id.btn_trim_bg);
        RecyclerView choices = (RecyclerView) trim.findViewById(R.id.bg_recyclerview);
        View canvas = layoutOf(R.id.color_bg_view);

        // Blur: the video fills a canvas made square, as the canvas matched the video.
        choose(choices, 0);
        assertTrue(project().getBackgroundRes() instanceof BlurBackgroundRes);
        // With the canvas following the video, blur switches to a square scale.
        assertEquals(1f, project().getVideoScale(), 0);
        assertEquals(View.GONE, canvas.getVisibility());
        // The colour canvas is hidden and the video fills the whole 320x320.
        assertEquals("320x320", size(layoutOf(R.id.oes_play_view)));

        // White: the canvas around the video is painted white.
        choose(choices, 1);
        assertTrue(project().getBackgroundRes() instanceof BgColorImageRes);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertEquals("320x320", size(canvas));
        assertEquals("320x240", size(layoutOf(R.id.oes_play_view)));
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(drawn));
        // A pixel near the corner, outside the 320x240 video in the 320x320 canvas.
        assertEquals(Color.WHITE, drawn.getPixel(5, 5));

        // A pattern and an image further along the list; the 1:1 canvas now stays.
        click(R.id.btn_trim_scale);
        // A ratio is picked first, to check that later background choices keep it.
        click(R.id.btn_canvas_169);
        click(R.id.btn_trim_bg);
        // The list is looked up again after the panel is reopened.
        choices = (RecyclerView) trim.findViewById(R.id.bg_recyclerview);
        choose(choices, 6);
        assertTrue(project().getBackgroundRes() instanceof BgTileImageRes);
        // A pattern keeps the chosen 16:9 ratio, unlike blur, which made the canvas square.
        assertEquals(16f / 9, project().getVideoScale(), 0.001);
        choose(choices, 12);
        // An exact class comparison, so a subclass of BgImageRes would not pass.
        assertEquals(BgImageRes.class, project().getBackgroundRes().getClass());
        // Reads the canvas view's private bmp field; a bitmap that is not recycled can still be
        // drawn.
        Bitmap image = ReflectionHelpers.getField(canvas, "bmp");
        assertFalse(image.isRecycled());
    }

    private void choose(RecyclerView choices, int position) throws InterruptedException {
        // Rows off screen have no view holder, so the list is scrolled to the row first.
        choices.scrollToPosition(position);
        run(50);
        choices.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon_img).performClick();
        run(50);
    }

    @Test
    public void nextOpensTheEditorOnTheTrimmedPart() throws Exception {
        // 30 frames at 10 fps: a part of 2.8 s.
        open(30, 10);
        // Here the thumbs span the whole 2800 ms part, so 80 px is 2800 × 80 / 320 = 700 ms.
        drag(5, 85);
        drag(316, 236);
        assertEquals("1 sec", text(R.id.time_txt));
        click(R.id.btn_trim_direction);
        click(R.id.btn_direction_right);
        Intent intent = next();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(700, intent.getLongExtra(TrimVideoActivity.START_TIME_KEY, -1));
        // The end thumb takes 700 ms off the end: 2800 − 700 = 2100.
        assertEquals(2100, intent.getLongExtra(TrimVideoActivity.END_TIME_KEY, -1));
        // The project outlives the trim screen for the editor.
        controller.pause().stop().destroy();
        assertEquals(1, project().getVideoPartSize());

        // Cleared, so the loop below only sees the project the editor loads from the intent.
        ReflectionHelpers.setStaticField(VideoActivity.class, "videoProject", null);
        ActivityController<VideoActivity> editor = Robolectric.buildActivity(VideoActivity.class, intent).setup().visible();
        VideoProject edited = null;
        // Waits up to 2000 × 10 ms for the editor to publish its project.
        for (int i = 0; i < 2000 && edited == null; i++) {
            run(10);
            edited = ReflectionHelpers.getStaticField(VideoActivity.class, "videoProject");
        }
        run(200);
        VideoPart part = edited.getVideoPart(0);
        // At 10 fps, 700 ms is frame 7 and 2100 ms is frame 21.
        assertEquals(7, part.getStartFrameIndex());
        assertEquals(21, part.getEndFrameIndex());
        assertEquals(90, part.getRotate());
        // The rotation and the upright 0.75 scale carry into the editor.
        assertEquals(0.75f, edited.getVideoScale(), 0.001);
        editor.pause().stop().destroy();
        // Cleared again, so later tests start without this project.
        ReflectionHelpers.setStaticField(VideoActivity.class, "videoProject", null);
    }
}
