/*
 * Drives the editor end to end under Robolectric. Each test first writes a 70-frame 64x48 clip at
 * 25 fps into DCIM and scans it into the media store. It then opens the editor the way the app
 * does, by taking the intent that the trim screen's Next button starts. Tests act through clicks
 * and hand-built touch events. They check the static VideoProject the editor holds, and read
 * private fields such as playNowTime and isPlay by reflection. The player works on other threads
 * as well as the main looper, so every wait both sleeps and moves the looper's clock forward. The
 * static project is cleared before each opening and after each test, so parts from one test never
 * reach the next.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;
import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;
import com.sylavo.filmmaker.imovie.maker.type.StickerTypeEnum;
import com.sylavo.filmmaker.imovie.maker.utils.FileUtils;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import com.sylavo.filmmaker.imovie.maker.widgets.StickerSelectGridFragment;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.MusicListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.FilterPart;
import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoInfoProvider;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.frame.GrassFramePart;
import mobi.alriro.ffplayerlib.frame.LoveFramePart;
import mobi.alriro.ffplayerlib.resource.TouchGifVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchWebpVideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoStickerRes;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.CarrotAnimPart;
import mobi.alriro.lib.filter.gpu.GPUFilterFactory;
import mobi.alriro.lib.filter.gpu.GPUFilterType;

/**
 * The video editor, opened from the trim screen on a 2.72 s clip (64x48, 25 fps): timed filters
 * and frames, touch animations, undo, stickers, music, scrubbing, the exit dialog and the rate
 * prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Controller and activity of the editor now open; openEditor reassigns both when a test opens
     * the editor a second time.
     */
    private ActivityController<VideoActivity> editorController;
    private VideoActivity editor;
    /**
     * The editor's static project, taken by reflection after loading, so assertions read the very
     * lists the editor changes.
     */
    private VideoProject project;

    @Before
    public void openEditorFromTrimScreen() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Each frame gets its own red level, from 10 for frame 0 up to 10 + 3 * 69 = 217 for frame
        // 69, so no two frames look alike.
        int[] colors = new int[70];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(10 + 3 * i, 100, 100);
        }
        MediaStoreProvider.scan(TestMedia.writeMp4(new File(dir, "clip.mp4"), 64, 48, 25, colors));
        // The adapter's selection is static, so it is reset to row 0 here; otherwise a track
        // chosen in one test would carry into the next.
        MusicListAdapter.selectPos = 0;
        openEditor();
    }

    /** Trim screen on the gallery's choice, Next, and the editor it starts, loaded. */
    private void openEditor() throws Exception {
        // Cleared before every opening, so the project read after loading cannot be one left by an
        // earlier opening.
        ReflectionHelpers.setStaticField(VideoActivity.class, "videoProject", null);
        // Sets the gallery's static output list to every video the provider returns; here that is
        // only the clip written in setup.
        GalleryVideoActivity.OutVideoInfoList = new VideoInfoProvider(RuntimeEnvironment.getApplication()).getList();
        ActivityController<TrimVideoActivity> trim = Robolectric.buildActivity(TrimVideoActivity.class).setup().visible();
        TextView time = (TextView) trim.get().findViewById(R.id.time_txt);
        // Waits up to 2000 rounds of 10 ms, about 20 s, for the time label to get text, which is
        // the sign used here that the trim screen is ready for Next.
        for (int i = 0; i < 2000 && time.getText().length() == 0; i++) {
            run(10);
        }
        trim.get().findViewById(R.id.btn_cut_done).performClick();
        // Takes the intent that Next would start, then destroys the trim screen so that only the
        // editor stays live.
        Intent next = shadowOf(trim.get()).getNextStartedActivity();
        trim.pause().stop().destroy();
        editorController = Robolectric.buildActivity(VideoActivity.class, next).setup().visible();
        editor = editorController.get();
        // Loaded once the player has laid out the video's overlays and shown a frame.
        View overlay = editor.findViewById(R.id.draw_sticker_view);
        // Loading is done when the overlay's measured width equals the width set in its layout
        // params and play time has moved off zero; the loop gives up after about 20 s.
        for (int i = 0; i < 2000 && (overlay.getWidth() != overlay.getLayoutParams().width || now() == 0); i++) {
            run(10);
        }
        // Read after the wait, so it is the project held by the loaded editor.
        project = ReflectionHelpers.getStaticField(VideoActivity.class, "videoProject");
        // It plays on opening; the play button pauses.
        click(R.id.btn_play);
        run(50);
    }

    @After
    public void closeEditor() throws InterruptedException {
        // A test may already have destroyed the editor, as the exit tests do, so the lifecycle is
        // driven only if it is still alive.
        if (!editor.isDestroyed()) {
            editorController.pause().stop().destroy();
        }
        // Clears the static project so it does not outlive the test; the short run lets posted
        // work settle first.
        ReflectionHelpers.setStaticField(VideoActivity.class, "videoProject", null);
        run(50);
    }

    /**
     * Each click is followed by 50 ms on both clocks, so the click's posted work and the player's
     * threads catch up before the next assertion.
     */
    private void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        run(50);
    }

    /**
     * Sleeps in real time for the player's background threads, then moves the main looper's clock
     * on by the same time and runs whatever falls due in it. Both halves are needed, so that play
     * time and UI callbacks advance together.
     */
    private void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long now() {
        // The editor's current play position in ms, read from its private field.
        return ReflectionHelpers.getField(editor, "playNowTime");
    }

    /**
     * Down time and event time are both now, with no meta state; separate calls form one gesture
     * only by the order of their actions.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Presses an effect item, holds it while the video plays holdMs, and returns {start, end}. */
    private long[] hold(View item, long holdMs) throws InterruptedException {
        touch(item, MotionEvent.ACTION_DOWN, 5, 5);
        // The real 250 ms pause before the MOVE turns the press into a hold; DOWN followed at once
        // by UP is the tap case, which adds no part.
        Thread.sleep(250);
        touch(item, MotionEvent.ACTION_MOVE, 5, 5);
        // start is read once the hold has begun, so a part that began at the clip's start can read
        // slightly above zero.
        long start = now();
        run(holdMs);
        long end = now();
        touch(item, MotionEvent.ACTION_UP, 5, 5);
        run(20);
        // Any start under 100 ms is reported as 0; for example, a start read as 40 becomes 0.
        return new long[]{start < 100 ? 0 : start, end};
    }

    /** Drags the seek bar's cursor to time ms, a multiple of the 40 ms frame time. */
    private void seek(long ms) throws InterruptedException {
        View seekView = editor.findViewById(R.id.video_seek_view);
        View cursor = seekView.findViewById(R.id.cursor);
        // x is the cursor's centre in the seek view: its left margin plus half its width.
        float x = ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin + cursor.getWidth() / 2f;
        float width = seekView.findViewById(R.id.recycler_view).getWidth();
        // The seek view's own play time, so the drag is measured from where the cursor is now.
        long at = ReflectionHelpers.getField(seekView, "playTime");
        touch(seekView, MotionEvent.ACTION_DOWN, x, 10);
        // Pixels per ms are the list width over the project length. The extra 20 ms, half a frame,
        // aims at the middle of the wanted frame. With a 680 px list and a 2720 ms project, going
        // from 0 to 520 moves 540 * 680 / 2720 = 135 px.
        touch(seekView, MotionEvent.ACTION_MOVE, x + (ms + 20 - at) * width / project.getLengthInTime(), 10);
        touch(seekView, MotionEvent.ACTION_UP, x + (ms + 20 - at) * width / project.getLengthInTime(), 10);
        run(300);
        // After 300 ms for the player to seek, the position must match exactly, so every caller
        // can rely on now() equalling ms.
        assertEquals(ms, now());
    }

    private static Bitmap draw(View v) {
        // Draws the view into a fresh ARGB bitmap of its own size; comparing it with sameAs
        // against a blank bitmap tells whether anything was drawn.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    private static View child(RecyclerView list, int position) {
        // The item must be bound; for an unbound position findViewHolderForAdapterPosition returns
        // null, and reading itemView then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String shader(Object filter) {
        // Filters are compared by the source of their fragment shader. No filter gives null, which
        // never equals a real shader string.
        return filter == null ? null : (String) ReflectionHelpers.getField(filter, "mFragmentShader");
    }

    @Test
    public void filterHeldOverATimeRangeIsKeptAndPlayedBack() throws Exception {
        click(R.id.btn_effect);
        // Item 0 of the filter list is the RGB filter, as the type assertion below confirms.
        View rgb = child((RecyclerView) editor.findViewById(R.id.filter_list), 0);

        // A tap only flashes the item's hint.
        touch(rgb, MotionEvent.ACTION_DOWN, 5, 5);
        touch(rgb, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(0, project.getFilterPartSize());
        assertEquals(View.VISIBLE, rgb.findViewById(R.id.effect_remind).getVisibility());
        run(1100);
        assertEquals(View.INVISIBLE, rgb.findViewById(R.id.effect_remind).getVisibility());

        // Held through 800 ms of playback, the press adds one part that spans exactly the times
        // read at press and at release.
        long[] held = hold(rgb, 800);
        assertEquals(1, project.getFilterPartSize());
        FilterPart part = project.getFilterPart(0);
        assertEquals(GPUFilterType.VIDEO_RGB, part.getFilterType());
        assertEquals(held[0], part.getStartTime());
        assertEquals(held[1], part.getEndTime());
        assertTrue(held[1] > held[0]);
        // Once a part exists, the undo button shows.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_del).getVisibility());

        // Played from the start, the preview takes the filter inside the range only.
        String rgbShader = shader(GPUFilterFactory.createFilterForType(editor, GPUFilterType.VIDEO_RGB));
        View oes = editor.findViewById(R.id.oes_play_view);
        seek(0);
        click(R.id.btn_play);
        int inside = 0, after = 0;
        // Steps one 40 ms frame at a time, up to 250 times (10 s), until 400 ms past the part's
        // end.
        for (int i = 0; i < 250 && now() < part.getEndTime() + 400; i++) {
            run(40);
            long t = now();
            String s = shader(ReflectionHelpers.getField(oes, "videoFilter"));
            // Frames within 150 ms of either edge of the part are not checked; only times well
            // inside it or well after it count.
            if (t > part.getStartTime() + 150 && t < part.getEndTime() - 150) {
                assertEquals("at " + t, rgbShader, s);
                inside++;
            } else if (t > part.getEndTime() + 150) {
                assertFalse("at " + t, rgbShader.equals(s));
                after++;
            }
        }
        // Both kinds of sample must occur, so the loop cannot pass by seeing only one side of the
        // part.
        assertTrue(inside + " " + after, inside > 0 && after > 0);
    }

    @Test
    public void frameHeldOverATimeRangeIsDrawnInIt() throws Exception {
        click(R.id.btn_frame);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.frame_list);
        // Item 3 adds the love frame. The hold must cover more than 640 ms so that the seek to
        // start + 600 below still lands inside the part.
        long[] held = hold(child(list, 3), 1200);
        assertTrue(held[1] > held[0] + 640);
        assertEquals(1, project.getFramePartSize());
        PartInterface part = project.getFramePartList().get(0);
        assertTrue(part instanceof LoveFramePart);
        assertEquals(held[0], part.getStartTime());
        assertEquals(held[1], part.getEndTime());

        View frameView = editor.findViewById(R.id.draw_frame_view);
        Bitmap blank = Bitmap.createBitmap(frameView.getWidth(), frameView.getHeight(), Bitmap.Config.ARGB_8888);
        // It draws from its second picture on, 500 ms into it.
        seek(held[0] + 600);
        assertFalse(draw(frameView).sameAs(blank));
        // 520 ms past the end nothing is drawn, and the frame view matches a blank bitmap.
        seek(held[1] + 520);
        assertTrue(draw(frameView).sameAs(blank));

        // Less than 100 ms before the end a press adds nothing.
        seek(project.getLengthInTime() - 80);
        hold(child(list, 3), 200);
        assertEquals(1, project.getFramePartSize());
    }

    @Test
    public void touchAnimationsStartWhereTheVideoIsTapped() throws Exception {
        click(R.id.btn_touch);
        // The touch panel's icon list sits in the second child of the bottom container; icon 1
        // picks the carrot animation, as the type assertion shows.
        RecyclerView icons = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.bottom_fl)).getChildAt(1).findViewById(R.id.recycler_view);
        child(icons, 1).findViewById(R.id.icon_img).performClick();
        View video = editor.findViewById(R.id.touch_sticker_view);

        // Paused: a tap plays and starts an animation there, and playback stops at its end.
        long at = now();
        touch(video, MotionEvent.ACTION_DOWN, 100, 80);
        touch(video, MotionEvent.ACTION_MOVE, 120, 90);
        touch(video, MotionEvent.ACTION_UP, 120, 90);
        assertTrue((Boolean) ReflectionHelpers.getField(editor, "isPlay"));
        List<AbsTouchAnimPart> parts = project.getTouchAnimPartList();
        assertEquals(1, parts.size());
        assertTrue(parts.get(0) instanceof CarrotAnimPart);
        assertEquals(at, parts.get(0).getStartTime());
        // Polls every 50 ms, up to 100 times (5 s), until playback stops on its own.
        for (int i = 0; i < 100 && (Boolean) ReflectionHelpers.getField(editor, "isPlay"); i++) {
            run(50);
        }
        assertTrue(now() >= at + 1000);

        // Playing, a tap only pauses.
        touch(video, MotionEvent.ACTION_DOWN, 200, 150);
        touch(video, MotionEvent.ACTION_UP, 200, 150);
        // Playback had already stopped, so this first tap is the paused case again and adds a
        // second part; the tap after it is made while playing and only pauses.
        assertEquals(2, parts.size());
        run(100);
        touch(video, MotionEvent.ACTION_DOWN, 200, 150);
        touch(video, MotionEvent.ACTION_UP, 200, 150);
        assertFalse((Boolean) ReflectionHelpers.getField(editor, "isPlay"));
        assertEquals(2, parts.size());

        // With the panel closed no animation is chosen, and a tap adds none.
        click(R.id.btn_share);
        touch(video, MotionEvent.ACTION_DOWN, 100, 80);
        touch(video, MotionEvent.ACTION_UP, 100, 80);
        assertEquals(2, parts.size());
    }

    @Test
    public void undoRemovesTheLastEffectOfTheOpenPanel() throws Exception {
        click(R.id.btn_frame);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.frame_list);
        // Two holds of 400 ms each: item 3 adds love first, then item 0 adds grass.
        hold(child(list, 3), 400);
        hold(child(list, 0), 400);
        List<PartInterface> frames = project.getFramePartList();
        assertEquals(2, frames.size());
        assertTrue(frames.get(1) instanceof GrassFramePart);
        // The grass frame is also kept in the touch-animation list, so undoing it must remove it
        // from both lists.
        assertTrue(project.getTouchAnimPartList().contains(frames.get(1)));

        // The filter panel has nothing to undo.
        click(R.id.btn_share);
        click(R.id.btn_effect);
        assertEquals(View.GONE, editor.findViewById(R.id.btn_del).getVisibility());
        click(R.id.btn_share);

        click(R.id.btn_frame);
        View del = editor.findViewById(R.id.btn_del);
        assertEquals(View.VISIBLE, del.getVisibility());
        // Undo drops the newest part, grass, together with its touch-animation entry; frames is
        // the project's own list, so its size updates live.
        del.performClick();
        assertEquals(1, frames.size());
        assertTrue(frames.get(0) instanceof LoveFramePart);
        assertTrue(project.getTouchAnimPartList().isEmpty());
        del.performClick();
        assertTrue(frames.isEmpty());
        // When nothing is left to undo, the button hides.
        assertEquals(View.GONE, del.getVisibility());
    }

    /**
     * Opens the sticker panel, turns the pager to group and clicks the first sticker on that page.
     * It returns the last sticker in the project, which is the one just added.
     */
    private VideoSticker pickSticker(int group) throws InterruptedException {
        click(R.id.btn_sticker);
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        pager.setCurrentItem(group);
        // Gives the new page time to lay out its grid, since getChildAt(0) below needs a child to
        // be there.
        run(50);
        StickerSelectGridFragment page = (StickerSelectGridFragment) pager.getAdapter().instantiateItem(pager, group);
        ((RecyclerView) page.getView()).getChildAt(0).performClick();
        run(150);
        List<VideoSticker> stickers = project.getVideoStickerList();
        return stickers.get(stickers.size() - 1);
    }

    @Test
    public void imageStickerIsPlacedMovedTurnedRecordedAndRemoved() throws Exception {
        // Group 2 yields a still sticker, cast to TouchVideoSticker below.
        VideoSticker picked = pickSticker(2);
        assertEquals(1, project.getVideoStickerList().size());
        TouchVideoSticker sticker = (TouchVideoSticker) picked;
        long at = now();
        // 3 s from now, or to the end of the project.
        assertEquals(at, sticker.getStartTime());
        assertEquals(project.getLengthInTime(), sticker.getEndTime());
        View stickerView = editor.findViewById(R.id.draw_sticker_view);
        assertEquals(new PointF(stickerView.getWidth() / 2f, stickerView.getHeight() / 2f), sticker.getPointLocation(at));
        Bitmap drawn = draw(stickerView);
        // The centre pixel has some opacity and the corner at (2,2) stays fully transparent, so
        // only the sticker is drawn.
        assertTrue(Color.alpha(drawn.getPixel(stickerView.getWidth() / 2, stickerView.getHeight() / 2)) > 0);
        assertEquals(0, drawn.getPixel(2, 2));

        // A quick drag moves it.
        touch(stickerView, MotionEvent.ACTION_DOWN, 160, 120);
        touch(stickerView, MotionEvent.ACTION_MOVE, 150, 110);
        touch(stickerView, MotionEvent.ACTION_MOVE, 130, 100);
        touch(stickerView, MotionEvent.ACTION_UP, 130, 100);
        // The sticker's point ends at the finger's last position, which the following steps use as
        // its centre.
        assertEquals(new PointF(130, 100), sticker.getPointLocation(at));

        // Dragging the corner control away from the centre and round scales and turns it.
        draw(stickerView);
        Rect control = ReflectionHelpers.getField(sticker, "btnCtrlRect");
        float[] before = new float[9];
        sticker.getScaleAndRotateMat(at).getValues(before);
        // (dx, dy) runs from the centre to the control. Moving the finger to the centre plus 2 *
        // (-dy, dx) turns that vector by 90 degrees and doubles it: for example (10, 5) becomes
        // (-10, 20), twice as long.
        float dx = control.exactCenterX() - 130, dy = control.exactCenterY() - 100;
        touch(stickerView, MotionEvent.ACTION_DOWN, control.exactCenterX(), control.exactCenterY());
        touch(stickerView, MotionEvent.ACTION_MOVE, 130 - 2 * dy, 100 + 2 * dx);
        touch(stickerView, MotionEvent.ACTION_UP, 130 - 2 * dy, 100 + 2 * dx);
        float[] after = new float[9];
        sticker.getScaleAndRotateMat(at).getValues(after);
        // Scale is the length of the matrix's first column (scaleX, skewY), compared before and
        // after; the turn is that column's angle, atan2(skewY, scaleX).
        double scale = Math.hypot(after[Matrix.MSCALE_X], after[Matrix.MSKEW_Y]) / Math.hypot(before[Matrix.MSCALE_X], before[Matrix.MSKEW_Y]);
        assertEquals(2, scale, 0.05);
        assertEquals(90, Math.toDegrees(Math.atan2(after[Matrix.MSKEW_Y], after[Matrix.MSCALE_X])), 2);

        // Held, it records the finger's path while the video plays, and ends where the path ends.
        touch(stickerView, MotionEvent.ACTION_DOWN, 130, 100);
        // The 350 ms real pause makes this a hold, which starts playback and records the path.
        Thread.sleep(350);
        touch(stickerView, MotionEvent.ACTION_MOVE, 130, 100);
        List<Long> times = new ArrayList<Long>();
        // Six 100 ms steps, with the finger 10 px further right each time; times keeps the play
        // time after each move.
        for (int i = 1; i <= 6; i++) {
            run(100);
            touch(stickerView, MotionEvent.ACTION_MOVE, 130 + 10 * i, 100);
            times.add(now());
        }
        // Released at 140, yet the recorded point at the last time is near 190, the last moved-to
        // x, so release does not add a point.
        touch(stickerView, MotionEvent.ACTION_UP, 140, 100);
        assertFalse((Boolean) ReflectionHelpers.getField(editor, "isPlay"));
        assertTrue(times.get(5) > times.get(0));
        assertEquals(190, sticker.getPointLocation(times.get(5)).x, 10);
        assertTrue(sticker.getPointLocation(times.get(1)).x < sticker.getPointLocation(times.get(4)).x);
        assertTrue(sticker.getEndTime() < project.getLengthInTime());

        // Done plays it from its start; a tap on it reopens the editor, whose back removes it.
        click(R.id.btn_share);
        assertTrue((Boolean) ReflectionHelpers.getField(editor, "isPlay"));
        run(100);
        // The sticker's point at the current time, so the tap lands on it while it moves.
        PointF p = sticker.getPointLocation(now());
        touch(stickerView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(stickerView, MotionEvent.ACTION_UP, p.x, p.y);
        // The reopened sticker editor is the first child of bottom_fl_2; its back button removes
        // the sticker itself, not only the panel.
        View stickerEditor = ((ViewGroup) editor.findViewById(R.id.bottom_fl_2)).getChildAt(0);
        stickerEditor.findViewById(R.id.btn_back).performClick();
        assertTrue(project.getVideoStickerList().isEmpty());
    }

    @Test
    public void gifAndWebpStickersRunForTheirAnimation() throws Exception {
        View stickerView = editor.findViewById(R.id.draw_sticker_view);
        // Group 1 yields a gif sticker, which starts at the current time.
        VideoSticker gif = pickSticker(1);
        assertTrue(gif instanceof TouchGifVideoSticker);
        assertEquals(now(), gif.getStartTime());
        click(R.id.btn_share);
        // Done starts playback, as the still-sticker test shows, so this click pauses it before
        // the seek.
        click(R.id.btn_play);
        // The webp added next starts here, at 520.
        seek(520);
        Bitmap gifOnly = draw(stickerView);
        assertTrue(Color.alpha(gifOnly.getPixel(stickerView.getWidth() / 2, stickerView.getHeight() / 2)) > 0);
        VideoSticker webp = pickSticker(0);
        assertTrue(webp instanceof TouchWebpVideoSticker);
        assertEquals(2, project.getVideoStickerList().size());
        // Adding the webp changes the overlay's pixels, so both stickers are drawn together.
        assertFalse(draw(stickerView).sameAs(gifOnly));
        // Short animations are stretched to 3 s, which the 2.72 s project cuts.
        assertEquals(project.getLengthInTime(), gif.getEndTime());
        assertEquals(520, webp.getStartTime());
        assertEquals(project.getLengthInTime(), webp.getEndTime());
    }

    private ViewGroup openMusic() throws InterruptedException {
        click(R.id.btn_music);
        run(50);
        // The music panel is the first child of bottom_fl_2.
        return (ViewGroup) ((ViewGroup) editor.findViewById(R.id.bottom_fl_2)).getChildAt(0);
    }

    private static void tapMusic(ViewGroup musicView, int position) {
        // Clicks the music_item view inside the row at position; the row must already be bound.
        child((RecyclerView) musicView.findViewById(R.id.recycler_view), position).findViewById(R.id.music_item).performClick();
    }

    @Test
    public void builtInTrackIsMixedInAndNoneRemovesIt() throws Exception {
        // Home copies the built-in tracks to storage when it shows.
        FileUtils.getInstance(editor).copyAssetsToSD("music", HomeActivity.dir);
        ViewGroup musicView = openMusic();
        SeekBar balance = (SeekBar) musicView.findViewById(R.id.sounds_seek_bar);
        // Row 2 is a built-in track, copied under HomeActivity.dir just above, as the path
        // assertion confirms.
        tapMusic(musicView, 2);
        run(300);
        assertEquals(1, project.getMusicPartSize());
        AddMusicPart music = project.getMusicPart(0);
        // The track spans the whole project, from 0 to its length.
        assertEquals(0, music.getStartVideoTime());
        assertEquals(project.getLengthInTime(), music.getEndVideoTime());
        AudioPart audio = (AudioPart) music.getAudioPartList().get(0);
        assertEquals(HomeActivity.dir + "Do_It_Right.mp3", music.getMusicRes().getMusicNativePath());
        assertTrue(audio.getAudioSource().getLengthInSamples() > 0);
        // Choosing music mutes the video, keeps the music at full volume, moves the slider to 0
        // and starts playback.
        assertEquals(0f, project.getVideoVolume(), 0);
        assertEquals(1f, project.getMusicVolume(), 0);
        assertEquals(0, balance.getProgress());
        assertTrue((Boolean) ReflectionHelpers.getField(editor, "isPlay"));

        // Row 0 removes the music: the video goes back to 1, the music to 0 and the slider to 100.
        tapMusic(musicView, 0);
        assertEquals(0, project.getMusicPartSize());
        assertEquals(1f, project.getVideoVolume(), 0);
        assertEquals(0f, project.getMusicVolume(), 0);
        assertEquals(100, balance.getProgress());
    }

    @Test
    public void deviceTrackComesBackFromMyMusic() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File track = TestMedia.writeTone(new File(dir, "song.wav"), 4, 660);
        MediaStoreProvider.scan(track);
        // Row 1 opens the library for a result and passes the project length under VIDEO_TIME.
        tapMusic(openMusic(), 1);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(LibraryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(project.getLengthInTime(), pick.getLongExtra(VideoActivity.VIDEO_TIME, 0));

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, pick).setup().visible().get();
        RecyclerView songs = (RecyclerView) library.findViewById(R.id.library_list);
        // Waits up to 500 rounds of 10 ms for the library list to show at least two rows.
        for (int i = 0; i < 500 && songs.getChildCount() < 2; i++) {
            run(10);
        }
        // Row 1 is the tone scanned above, as the path assertion shows.
        child(songs, 1).performClick();
        library.findViewById(R.id.library_ok_btn).performClick();
        // The library's result code and intent are handed to the editor by the test, which then
        // checks the music part that results.
        shadowOf(editor).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        run(300);
        assertEquals(1, project.getMusicPartSize());
        assertEquals(track.getPath(), project.getMusicPart(0).getMusicRes().getMusicNativePath());

        // A cancelled pick changes nothing.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
        run(300);
        assertEquals(1, project.getMusicPartSize());
    }

    @Test
    public void draggingTheCursorScrubsThePreview() throws Exception {
        View seekView = editor.findViewById(R.id.video_seek_view);
        View cursor = seekView.findViewById(R.id.cursor);
        float width = seekView.findViewById(R.id.recycler_view).getWidth();
        float x = ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin + cursor.getWidth() / 2f;
        long from = now();
        // Ten moves, each 100 ms of video further in pixels and 30 ms apart, with no UP, so the
        // finger stays down throughout.
        touch(seekView, MotionEvent.ACTION_DOWN, x, 10);
        for (int i = 1; i <= 10; i++) {
            touch(seekView, MotionEvent.ACTION_MOVE, x + width * 100 * i / project.getLengthInTime(), 10);
            run(30);
        }
        run(300);
        // The 40 ms tolerance is one frame.
        assertEquals(from + 1000, now(), 40);
        // Dragging pauses playback.
        assertFalse((Boolean) ReflectionHelpers.getField(editor, "isPlay"));
        int margin = ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin;
        // The cursor's left margin puts its centre 1000 ms along: the start x plus width * 1000 /
        // length, less half the cursor's width.
        assertEquals(x + width * 1000 / project.getLengthInTime() - cursor.getWidth() / 2f, margin, 2);
        // Past the end the cursor stays.
        touch(seekView, MotionEvent.ACTION_MOVE, x + 2 * width, 10);
        run(300);
        assertEquals(from + 1000, now(), 40);
        touch(seekView, MotionEvent.ACTION_UP, x + 2 * width, 10);
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin);
    }

    /** Drags the slider to fraction of its length. */
    private void slide(SeekBar bar, float fraction) throws InterruptedException {
        // x lies on the track between the paddings; for a 200 px bar with 10 px paddings, fraction
        // 0.25 gives 10 + 0.25 * 180 = 55.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        // DOWN, MOVE and UP all at one point, so the slider settles on that position.
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        run(20);
    }

    @Test
    public void sliderBalancesTheVideoAgainstTheMusic() throws Exception {
        ViewGroup musicView = openMusic();
        SeekBar balance = (SeekBar) musicView.findViewById(R.id.sounds_seek_bar);
        // Without music it sets the video's volume.
        slide(balance, 0.4f);
        // Without music, the slider's fraction is the video volume itself.
        assertEquals(0.4f, project.getVideoVolume(), 0.02);

        // With music the left half lowers the video and the right half the music.
        FileUtils.getInstance(editor).copyAssetsToSD("music", HomeActivity.dir);
        tapMusic(musicView, 3);
        run(300);
        // 0.25 is halfway along the left half, so the video drops to 0.5 and the music stays at 1;
        // 0.75, halfway along the right half, is the mirror case.
        slide(balance, 0.25f);
        assertEquals(0.5f, project.getVideoVolume(), 0.03);
        assertEquals(1f, project.getMusicVolume(), 0);
        slide(balance, 0.75f);
        assertEquals(1f, project.getVideoVolume(), 0);
        assertEquals(0.5f, project.getMusicVolume(), 0.03);
    }

    @Test
    public void backAsksBeforeLeavingAndReleasesTheProject() throws Exception {
        // Back closes an open panel first.
        openMusic();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, editor.findViewById(R.id.bottom_fl_2).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof HomeInsDialog);

        // btn_back opens the exit dialog; cancel closes it and the editor stays open.
        click(R.id.btn_back);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.dialog_message), ((TextView) dialog.findViewById(R.id.txt_exit_title)).getText().toString());
        dialog.findViewById(R.id.txt_exit_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // A sticker is added directly, so there is something for the release below to clear.
        editor.addVideoSticker((VideoStickerRes) new VideoStickerManager(editor, StickerTypeEnum.FIRE).getRes(0));
        assertEquals(1, project.getVideoStickerList().size());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // OK finishes the editor and starts the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_exit_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(GalleryVideoActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Destroying the editor nulls the static project and empties the lists of the project
        // object taken earlier, which this test still holds.
        editorController.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(VideoActivity.class, "videoProject"));
        assertTrue(project.getVideoPartList().isEmpty());
        assertTrue(project.getVideoStickerList().isEmpty());
    }

    /** The shown dialog that asks for a rating, or null. */
    private static AlertDialog ratePrompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The rate prompt is told apart from other dialogs by its visible neutral button.
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL) != null
                    && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void everySecondOpeningAsksForARatingAndFeedbackOpensMail() throws Exception {
        // No prompt on the first opening in this test.
        assertNull(ratePrompt());
        click(R.id.btn_back);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_exit_ok).performClick();
        // Takes the gallery intent off the queue, so the next started activity read later is the
        // mail chooser.
        shadowOf(editor).getNextStartedActivity();
        editorController.pause().stop().destroy();

        // Second opening, when the prompt shows.
        openEditor();
        AlertDialog prompt = ratePrompt();
        // The neutral button starts a chooser that wraps a mail intent of type message/rfc822 with
        // multiple attachments.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        run(50);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback  from magovideo ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
