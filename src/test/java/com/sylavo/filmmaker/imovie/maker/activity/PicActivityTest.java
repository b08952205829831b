/*
 * Exercises the slideshow editor under Robolectric, where the editor's player runs on its own
 * thread in real time. pump() therefore sleeps and idles the main looper in 10 ms steps. Before
 * each test, three solid-colour bitmaps go into BitmapIoCache under the names the intent passes,
 * and the editor opens with three 1000 ms parts. Tests drive clicks, touches and holds on its
 * panels, then inspect the project read from PicActivity's static videoProject field. Private
 * fields such as playNowTime and isPlay are read by reflection, and close() clears the static
 * project so tests never share one.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.utils.FileUtils;
import com.sylavo.filmmaker.imovie.maker.view.PicPlayView;
import com.sylavo.filmmaker.imovie.maker.widgets.EditorStickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.FilterPart;
import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.ffplayerlib.core.PicPart;
import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.frame.GrassFramePart;
import mobi.alriro.ffplayerlib.player.SlideshowPlayer;
import mobi.alriro.ffplayerlib.player.VideoPlayObserver;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.ffplayerlib.resource.TouchGifVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchWebpVideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.AnimImage;
import mobi.alriro.ffplayerlib.touchsticker.GoodAnimPart;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.io.BitmapIoCache;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * The slideshow editor, opened as the arrange screen opens it with three rendered photos of one
 * second each: each tool puts into the project what the code says, and leaving releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class PicActivityTest {
    /**
     * Shadow of the main looper, used by pump() to run main-thread tasks as they fall due
     * alongside real sleeps.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Cache keys for the three bitmaps; passed in the intent, and checked to be evicted once the
     * editor is destroyed.
     */
    private final ArrayList<String> names = new ArrayList<String>(Arrays.asList("pa", "pb", "pc"));
    private ActivityController<PicActivity> controller;
    private PicActivity activity;
    private PicPlayView playView;
    /**
     * The editor's project as read from the static field after opening; it stays readable after
     * the editor clears the field, so the release test can inspect it.
     */
    private VideoProject project;

    @Before
    public void open() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Each bitmap is 60 by 40, and 60/40 is 1.5, the video scale asserted below.
            Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(colors[i]);
            BitmapIoCache.putJPG(names.get(i), bmp);
        }
        // The field is static and outlives each activity, so it is cleared before the editor
        // starts in case an earlier test left a project.
        ReflectionHelpers.setStaticField(PicActivity.class, "videoProject", null);
        // partTimeList and sendBmpNameList are parallel, one duration per cached name: three of
        // 1000 give the 3000 project length asserted below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicActivity.class)
                .putIntegerArrayListExtra("partTimeList", new ArrayList<Integer>(Arrays.asList(1000, 1000, 1000)))
                .putStringArrayListExtra("sendBmpNameList", names);
        controller = Robolectric.buildActivity(PicActivity.class, intent).setup().visible();
        activity = controller.get();
        playView = (PicPlayView) activity.findViewById(R.id.pic_play_view);
        // Waits up to 20 real seconds for the view's slideshowPlayer field to be set, pumping so
        // that work posted to the main thread can run meanwhile.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ReflectionHelpers.getField(playView, "slideshowPlayer") == null; ) {
            pump(10);
        }
        // A further 300 ms of pumping lets the player settle before the project is read and
        // checked.
        pump(300);
        project = ReflectionHelpers.getStaticField(PicActivity.class, "videoProject");
        assertEquals(3000, project.getLengthInTime());
        assertEquals(1.5f, project.getVideoScale(), 0.01);
    }

    @After
    public void close() {
        // Tests that leave through the back dialog have already destroyed the editor; a second
        // destroy is skipped.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Left without going back, the editor keeps its project for the share screen.
        ReflectionHelpers.setStaticField(PicActivity.class, "videoProject", null);
    }

    @Test
    public void holdsAFilterOverATimeRangeAndUndoesIt() throws Exception {
        click(R.id.btn_effect);
        // Item 7 is the grey filter, held for about half a second from the start.
        hold(list(R.id.filter_list), 6, 500);
        // Position 6 is the seventh item in the list, and the hold must add exactly one filter
        // part.
        List<FilterPart> parts = project.getFilterPartList();
        assertEquals(1, parts.size());
        assertEquals(GPUFilterType.VIDEO_GRAY, parts.get(0).getFilterType());
        // A start within the first 100 ms is taken as the start.
        assertEquals(0, parts.get(0).getStartTime());
        long end = parts.get(0).getEndTime();
        // The end is only bounded because the hold runs on real time; it must also match the
        // editor's play position within 100 ms, since play stops where the filter ends.
        assertTrue("ends at " + end, 300 < end && end < 1500);
        assertEquals(end, playTime(), 100);

        // btn_del serves as undo for the filter: it is visible while a part exists and gone once
        // that part is removed.
        View undo = activity.findViewById(R.id.btn_del);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        assertEquals(0, project.getFilterPartList().size());
        assertEquals(View.GONE, undo.getVisibility());
    }

    @Test
    public void holdsFramesOverTimeRanges() throws Exception {
        click(R.id.btn_frame);
        RecyclerView frames = list(R.id.frame_list);
        // A GIF frame, then a drawn frame animation (item 1, grass) from where the first ended.
        hold(frames, 3, 400);
        // The play position between the two holds is where the first frame must end and the second
        // must begin.
        long middle = playTime();
        hold(frames, 0, 400);
        List<PartInterface> parts = project.getFramePartList();
        assertEquals(2, parts.size());
        // Parts are listed in the order they were held: position 3 gave a FramePart, then position
        // 0 gave a GrassFramePart.
        assertTrue(parts.get(0) instanceof FramePart);
        assertEquals(0, ((FramePart) parts.get(0)).getStartTime());
        assertEquals(middle, ((FramePart) parts.get(0)).getEndTime(), 100);
        assertTrue(parts.get(1) instanceof GrassFramePart);
        AbsTouchAnimPart grass = (AbsTouchAnimPart) parts.get(1);
        assertEquals(middle, grass.getStartTime(), 100);
        assertTrue(grass.getEndTime() > middle + 200);
        // The grass frame also appears in the touch animation list, as its only entry.
        assertEquals(Arrays.asList(grass), project.getTouchAnimPartList());
    }

    @Test
    public void touchAnimationsStartWhereTheVideoIsTapped() throws Exception {
        click(R.id.btn_touch);
        // Item 5 is the thumbs-up; the editor plays until the part ends, then pauses.
        RecyclerView anims = list(R.id.recycler_view);
        // Position 4 is the fifth item; clicking its icon chooses the animation that the touch
        // then places.
        anims.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.icon_img).performClick();
        View touchView = activity.findViewById(R.id.touch_sticker_view);
        // A press at (40, 30) and a move to (50, 35) add one part; no UP is sent.
        touch(touchView, MotionEvent.ACTION_DOWN, 40, 30);
        touch(touchView, MotionEvent.ACTION_MOVE, 50, 35);
        assertEquals(1, project.getTouchAnimPartList().size());
        AbsTouchAnimPart part = project.getTouchAnimPartList().get(0);
        assertTrue(part instanceof GoodAnimPart);
        // A start under 100 ms shows the part begins at the editor's position when it was touched,
        // near the beginning.
        assertTrue(part.getStartTime() < 100);
        pump(2000);
        long paused = playTime();
        // After two real seconds, play has passed the part's end and stopped within 200 ms of it;
        // the next 200 ms leaving playTime unchanged shows it is paused.
        assertTrue("paused at " + paused, part.getEndTime() < paused && paused < part.getEndTime() + 200);
        pump(200);
        assertEquals(paused, playTime());
    }

    @Test
    public void addsImageGifAndWebpStickers() throws Exception {
        // Group 4 holds images, group 5 GIFs and group 1 animated WebPs.
        assertTrue(addSticker(3) instanceof TouchVideoSticker);
        // btn_share keeps the new sticker and closes its editor before the next one is added; back
        // instead discards it, as removesANewAndAReopenedSticker shows.
        click(R.id.btn_share);
        assertTrue(addSticker(4) instanceof TouchGifVideoSticker);
        click(R.id.btn_share);
        assertTrue(addSticker(0) instanceof TouchWebpVideoSticker);
        click(R.id.btn_share);
        assertEquals(3, project.getVideoStickerList().size());
        // Each starts where the editor stood and lasts its 3 s or to the end.
        for (VideoSticker sticker : project.getVideoStickerList()) {
            // Every sticker starts at the editor's position and ends at 3000, the project's
            // length.
            assertEquals(3000, sticker.getEndTime());
            // Each is shown a sixth of the screen wide.
            float[] m = new float[9];
            // m[0] is the matrix's x scale when there is no rotation, so m[0] times the image's
            // pixel width is its shown width.
            sticker.getLocationList().get(0).matrix.getValues(m);
            int imageWidth = ReflectionHelpers.getField(sticker, "imageWidth");
            // For example, a 480 px wide screen needs a shown width of 80 px, give or take 1.
            assertEquals(Math.round(ScreenInfoUtil.screenWidth(activity) / 6f), m[0] * imageWidth, 1);
        }
    }

    @Test
    public void movesScalesRotatesAndTimesASticker() throws Exception {
        TouchVideoSticker sticker = (TouchVideoSticker) addSticker(3);
        View stickerView = activity.findViewById(R.id.draw_sticker_view);
        float cx = stickerView.getWidth() / 2f;
        float cy = stickerView.getHeight() / 2f;
        long now = playTime();

        // A quick drag moves it.
        touch(stickerView, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stickerView, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(stickerView, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        // The location is read at the play time from before the drag; a quick drag moves the
        // sticker's position at that time without starting play.
        PointF at = sticker.getPointLocation(now);
        assertEquals(cx + 30, at.x, 0.5);
        assertEquals(cy + 20, at.y, 0.5);

        // The corner control, pulled half as far again from the centre and a quarter turn round,
        // scales it by 1.5 and turns it 90 degrees.
        Matrix before = sticker.getScaleAndRotateMat(now);
        // Drawing the screen places the control on the sticker's corner.
        stickerView.draw(new Canvas(Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Read by reflection after the draw; its centre is where the scale and rotate control is
        // grabbed.
        Rect ctrl = ReflectionHelpers.getField(sticker, "btnCtrlRect");
        // (dx, dy) is the control's offset from the sticker's centre, which the first drag moved
        // to (cx + 30, cy + 20).
        float dx = ctrl.centerX() - (cx + 30);
        float dy = ctrl.centerY() - (cy + 20);
        touch(stickerView, MotionEvent.ACTION_DOWN, ctrl.centerX(), ctrl.centerY());
        // (-dy, dx) is (dx, dy) turned 90 degrees; scaled by 1.5 it gives the drop point. For
        // example, an offset of (40, 20) drops at the centre plus (-30, 60).
        touch(stickerView, MotionEvent.ACTION_MOVE, cx + 30 - 1.5f * dy, cy + 20 + 1.5f * dx);
        touch(stickerView, MotionEvent.ACTION_UP, cx + 30 - 1.5f * dy, cy + 20 + 1.5f * dx);
        float[] b = new float[9];
        float[] a = new float[9];
        before.getValues(b);
        sticker.getScaleAndRotateMat(now).getValues(a);
        // hypot(m[0], m[3]) is the matrix's scale whatever its rotation, and atan2(m[3], m[0]) is
        // its angle, so both are compared before and after the pull.
        assertEquals(1.5 * Math.hypot(b[0], b[3]), Math.hypot(a[0], a[3]), 0.02);
        assertEquals(90, Math.toDegrees(Math.atan2(a[3], a[0]) - Math.atan2(b[3], b[0])), 1);

        // Held, then moved: the editor plays and the finger's path is recorded until it lifts,
        // and the sticker then ends where the path does.
        touch(stickerView, MotionEvent.ACTION_DOWN, cx + 30, cy + 20);
        // A real 350 ms pause after the press, with no move and no pumping, makes this a hold
        // rather than the quick drag above.
        Thread.sleep(350);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 4 px take the finger 40 px left, from cx + 30 to cx - 10, with 50 ms of
            // play between moves.
            touch(stickerView, MotionEvent.ACTION_MOVE, cx + 30 - 4 * i, cy + 20);
            pump(50);
        }
        touch(stickerView, MotionEvent.ACTION_UP, cx - 10, cy + 20);
        pump(200);
        long end = sticker.getEndTime();
        // The end is bounded loosely because the path is recorded on real time.
        assertTrue("ends at " + end, 300 < end && end < 1500);
        // Just before its end the sticker sits at the lift point; halfway through it is still to
        // the right, on its way there.
        assertEquals(cx - 10, sticker.getPointLocation(end - 100).x, 0.5);
        assertTrue(sticker.getPointLocation(end / 2).x > cx - 10);
        // Play pauses once the finger lifts: 200 ms more leaves the position unchanged.
        long paused = playTime();
        pump(200);
        assertEquals(paused, playTime());
    }

    @Test
    public void removesANewAndAReopenedSticker() throws Exception {
        addSticker(3);
        // Back on a sticker that was just added discards it from the project.
        editor().findViewById(R.id.btn_back).performClick();
        assertEquals(0, project.getVideoStickerList().size());

        addSticker(3);
        click(R.id.btn_share);
        assertEquals(1, project.getVideoStickerList().size());
        View stickerView = activity.findViewById(R.id.draw_sticker_view);
        // A press on the kept sticker's centre reopens it; back then removes it too and hides the
        // second bottom panel.
        touch(stickerView, MotionEvent.ACTION_DOWN, stickerView.getWidth() / 2f, stickerView.getHeight() / 2f);
        pump(100);
        editor().findViewById(R.id.btn_back).performClick();
        pump(100);
        assertEquals(0, project.getVideoStickerList().size());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_fl_2).getVisibility());
    }

    @Test
    public void addsAndRemovesBuiltInMusic() throws Exception {
        // Copies the built-in tracks into the home screen's music folder before the music panel
        // lists them.
        FileUtils.getInstance(activity).copyAssetsToSD("music", HomeActivity.dir);
        click(R.id.btn_music);
        // The volume bar is hidden right after the panel opens, before any track is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.music_seek_bar_layout).getVisibility());
        // Position 2 is a built-in track; it spans the whole project, 0 to 3000.
        tapMusic(2);
        assertEquals(1, project.getMusicPartSize());
        AddMusicPart part = project.getMusicPartList().get(0);
        assertEquals("Do it right", part.getMusicRes().getMusicName());
        assertEquals(0, part.getStartVideoTime());
        assertEquals(3000, part.getEndVideoTime());
        // The source's length is in microseconds, so more than 1000000 means a track longer than
        // one second.
        assertTrue(part.getAudioPartList().get(0).getAudioSource().getLengthInTime() > 1000000);

        // Position 0 removes the music, leaving the video volume at 1 and the music volume at 0.
        tapMusic(0);
        assertEquals(0, project.getMusicPartSize());
        assertEquals(1f, project.getVideoVolume(), 0);
        assertEquals(0f, project.getMusicVolume(), 0);
    }

    @Test
    public void addsMusicFromTheDevice() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File tone = TestMedia.writeTone(new File(dir, "tone.wav"), 2, 440);
        click(R.id.btn_music);
        // Position 1 opens the device library for a result instead of adding a track.
        tapMusic(1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LibraryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(PicActivity.AUDIO, started.requestCode);
        // VIDEO_TIME carries the project length, 3000, which LibraryActivity uses as the length of
        // its window.
        assertEquals(3000, started.intent.getLongExtra(PicActivity.VIDEO_TIME, 0));

        MusicRes res = new MusicRes();
        res.setMusicName("tone");
        res.setMusicNativePath(tone.getPath());
        res.setMusicTotalTime(2000);
        // receiveResult delivers the result as if LibraryActivity had finished with RESULT_OK; the
        // MusicRes is built by hand with a total time of 2000.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("AUDIO_RES", res));
        // Gives the editor time to load the track into the project.
        pump(400);
        assertEquals(1, project.getMusicPartSize());
        AddMusicPart part = project.getMusicPartList().get(0);
        assertEquals(tone.getPath(), part.getMusicRes().getMusicNativePath());
        // The source's length is in microseconds.
        assertEquals(2000, part.getAudioPartList().get(0).getAudioSource().getLengthInTime() / 1000, 50);
    }

    @Test
    public void playsPausesAndScrubs() throws Exception {
        click(R.id.btn_play);
        pump(500);
        long playing = playTime();
        // Only a lower bound of 200 is checked, since play runs on the player's real-time thread.
        assertTrue("at " + playing, playing >= 200);
        click(R.id.btn_play);
        long paused = playTime();
        pump(300);
        assertEquals(paused, playTime());

        // A tap on the seek bar at 2.1 s of 3 shows the third photo.
        View seek = activity.findViewById(R.id.video_seek_view);
        int width = seek.findViewById(R.id.recycler_view).getWidth();
        // x is the tap's share of the seek list's width: 2100/3000 = 0.7, for example 700 px on a
        // 1000 px list.
        float x = 2100 / 3000f * width;
        touch(seek, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f);
        pump(300);
        assertEquals(2100, playTime(), 60);
        // Pictures are indexed from 0 and last 1000 each, so 2100 falls in the third, index 2.
        assertEquals(2, project.getCurPicPos(playTime()));
    }

    @Test
    public void playsOnPastTheEndAfterTheFramePanelIsClosed() throws Exception {
        // The frame panel is opened, then closed with btn_share, before play starts.
        click(R.id.btn_frame);
        click(R.id.btn_share);
        click(R.id.btn_play);
        // The project is 3 s long: at its end playback goes round again and is not paused.
        pump(3500);
        // isPlay still true after 3.5 s means reaching the 3 s end did not pause play.
        assertTrue("paused at the end", ReflectionHelpers.<Boolean>getField(activity, "isPlay"));
        long at = playTime();
        pump(300);
        assertTrue("stuck at " + at, playTime() != at);
    }

    @Test
    public void theSlideshowPlayerPlaysAgainAfterItsEnd() throws Exception {
        // A bare project with one picture of 500 and a frame wait of 50 gives the ten frames
        // counted below: 500 / 50 = 10.
        VideoProject slides = new VideoProject();
        slides.setSlideshow(true);
        slides.setFrameWaitTime(50);
        slides.addPicPart(new PicPart(null, 500));
        // It plays once set up; its thread ends with the last of the 10 frames.
        SlideshowPlayer player = new SlideshowPlayer(slides, new ArrayList<VideoPlayObserver>());
        player.iniData();
        // join waits up to 5 s for the player's thread to finish its single pass.
        ReflectionHelpers.<Thread>getField(player, "mPlayerThread").join(5000);
        assertEquals(10, player.getNowPartFrameNumber());
        // play() after the end must start again from the beginning, so the frame number drops
        // below 10 within 5 s.
        player.play();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && player.getNowPartFrameNumber() == 10; ) {
            Thread.sleep(10);
        }
        assertTrue("still at the end", player.getNowPartFrameNumber() < 10);
        player.stop();
    }

    @Test
    public void leavingAsksThenReturnsToTheArrangeScreenAndReleases() throws Exception {
        click(R.id.btn_back);
        // Back asks first; cancel keeps the editor open.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_exit_cancel).performClick();
        assertTrue(!activity.isFinishing());
        click(R.id.btn_back);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_exit_ok).performClick();
        assertTrue(activity.isFinishing());
        // Confirming returns to the arrange screen, CropPicActivity, with a flag marking that it
        // comes from this editor.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropPicActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isPicActivity", false));
        // After destroy, the static project is cleared, its picture parts are emptied and each
        // cached bitmap is evicted.
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(PicActivity.class, "videoProject"));
        assertEquals(0, project.getPicPartList().size());
        for (String name : names) {
            assertNull(BitmapIoCache.getBitmap(name));
        }
    }

    /** Opens the sticker picker, turns to a group and taps its first sticker. */
    private VideoSticker addSticker(int group) throws InterruptedException {
        // count is the list size before adding, so the new sticker sits at index count.
        int count = project.getVideoStickerList().size();
        click(R.id.btn_sticker);
        View picker = ((ViewGroup) activity.findViewById(R.id.bottom_fl_2)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(group).performClick();
        pump(100);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
        // instantiateItem gives the Fragment for page group; its view is the grid of stickers.
        RecyclerView grid = (RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, group)).getView();
        // The new sticker must start at the play position at the moment it was tapped.
        long at = playTime();
        grid.getChildAt(0).performClick();
        pump(200);
        assertEquals(count + 1, project.getVideoStickerList().size());
        assertEquals(at, project.getVideoStickerList().get(count).getStartTime());
        // After adding, the bottom panel holds the sticker editor, which back and btn_share then
        // act on.
        assertTrue(editor() instanceof EditorStickerView);
        return project.getVideoStickerList().get(count);
    }

    /**
     * First child of the second bottom area, where the sticker picker and then the sticker editor
     * are shown.
     */
    private View editor() {
        return ((ViewGroup) activity.findViewById(R.id.bottom_fl_2)).getChildAt(0);
    }

    /**
     * Taps a row's music_item and waits 400 ms for the choice to take effect.
     */
    private void tapMusic(int position) throws InterruptedException {
        RecyclerView music = list(R.id.recycler_view);
        music.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.music_item).performClick();
        pump(400);
    }

    /** The list of the panel open in the bottom bar. */
    private RecyclerView list(int id) {
        // Child 1 of the bottom bar is taken as the open panel's view, and the id then picks its
        // list.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.bottom_fl)).getChildAt(1).findViewById(id);
    }

    /** Presses an effect item, keeps it down while the editor plays, then lifts it. */
    private void hold(RecyclerView list, int position, long millis) throws InterruptedException {
        // Scrolls the row into place and pumps so the RecyclerView lays it out before its holder
        // is fetched.
        list.scrollToPosition(position);
        pump(50);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        touch(item, MotionEvent.ACTION_DOWN, 5, 5);
        // A real 250 ms sleep between the press and the first move, with the main looper not
        // idled.
        Thread.sleep(250);
        touch(item, MotionEvent.ACTION_MOVE, 5, 6);
        pump(millis);
        touch(item, MotionEvent.ACTION_UP, 5, 6);
        pump(100);
    }

    private long playTime() {
        // The editor's current play position, read by reflection and unboxed into the long return
        // value.
        return ReflectionHelpers.getField(activity, "playNowTime");
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Each click is followed by 100 ms of pumping, so the views it adds are laid out before
        // the test looks them up.
        pump(100);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position vary
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Lets the player's thread run and the main thread's tasks that fall due. */
    private void pump(long millis) throws InterruptedException {
        // Alternates 10 ms of real sleep, for the player's thread, with 10 ms of virtual
        // main-looper time, so both clocks advance at about the same pace.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void touchAnimationImagesFlyOutAtAnyAngleOfTheQuadrant() {
        // Forty bursts of six thumbs-up; each image flies off at a random angle up to 90 degrees.
        GoodAnimPart part = new GoodAnimPart(activity, 0);
        part.setDuration(1000);
        part.setCanvasWidth(1080);
        for (int i = 0; i < 40; i++) {
            // Forty touches at one point, 300 ms apart, each adding a burst of images.
            part.onTouch(500, 500, i * 300);
        }
        double steepest = 0;
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (AnimImage image : ReflectionHelpers.<List<AnimImage>>getField(part, "animImages")) {
            float x = image.getX();
            float y = image.getY();
            // Drawing at the image's full life moves it to its end position; the absolute values
            // fold the direction into an angle between 0 and 90 degrees.
            image.onDraw(canvas, image.getEndTime() - image.getStartTime(), 1);
            double angle = Math.toDegrees(Math.atan2(Math.abs(image.getY() - y), Math.abs(image.getX() - x)));
            steepest = Math.max(steepest, angle);
        }
        part.release();
        // Above 45 degrees means at least one image flew off steeper than the diagonal, so the
        // angles are not confined to the lower half of the quadrant.
        assertTrue("steepest " + steepest, steepest > 45);
    }
}
