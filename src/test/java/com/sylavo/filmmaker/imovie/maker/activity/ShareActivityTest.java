/*
 * Robolectric tests that drive the export-and-share screen end to end and check the MP4 it writes
 * by decoding it again. Each test builds a VideoProject, either through the video or photo editor
 * screens or directly. It hands the project over in the screens' static videoProject fields, which
 * clearProjects empties before and after every test. It then starts ShareActivity and calls pump
 * until the save text or a toast appears. pump alternates real sleeps, which let the export's
 * worker threads run, with advancing the main looper, which lets their posted UI updates land.
 * Frames are compared with assertColor, the sound through frequency, and every intent a button
 * starts through the shadow's started-activity queue.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;
import com.sylavo.filmmaker.imovie.maker.type.StickerTypeEnum;
import com.sylavo.filmmaker.imovie.maker.widgets.TagDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.PicPart;
import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorderTest;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.ColorBackgroundRes;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoStickerRes;
import mobi.alriro.lib.io.BitmapIoCache;
import mobi.alriro.lib.packages.OtherAppPackages;

/**
 * The export and share screen, reached from the editors' quality dialog: the MP4 it writes, read
 * back, holds what the project holds; a cancelled export leaves no file; the saved file is played
 * and shared through the intents the code builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Background colour set on the first test's canvas. It is sampled at (360, 40): the 720 x 540
     * clip centred in 720 x 720 leaves bands of (720 - 540) / 2 = 90 rows, so row 40 lies in the
     * top band.
     */
    private static final int BG = 0xff2060a0;

    /**
     * Holds the generated input clips and tone files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shadow of the main looper. pump advances it with idleFor so that tasks posted to the main
     * thread, delayed ones included, fall due.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** The screens hand their projects on in static fields: none is left from or for another test. */
    @Before
    @After
    public void clearProjects() {
        TrimVideoActivity.videoProject = null;
        ShareActivity.videoProject = null;
        // These two fields are set through reflection, as the test reads them elsewhere, instead
        // of by plain assignment like the two above.
        ReflectionHelpers.setStaticField(VideoActivity.class, "videoProject", null);
        ReflectionHelpers.setStaticField(PicActivity.class, "videoProject", null);
    }

    /**
     * A 3 s cut (frames 2 to 32) of a 10 fps 64 x 48 clip on a square canvas over a colour, with a
     * sticker and music added in the editor, saved at 720p: 30 frames of 720 x 720 with the clip
     * fitted between bands of the colour, the sticker over it, and the music's tone.
     */
    @Test
    public void videoFromTheEditorExportsItsClipStickerAndMusic() throws Exception {
        // One colour per source frame, 36 frames, which is 3.6 s at 10 fps. Neighbouring entries
        // differ, so an output off by one frame fails: entry 1 is (67, 131, 200) and entry 2 is
        // (134, 6, 0), since 262 % 256 = 6.
        int[] colors = new int[36];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb((i * 67) % 256, (i * 131) % 256, (i % 2) * 200);
        }
        VideoSource source = new VideoSource();
        source.setDataSource(TestMedia.writeMp4(tmp.newFile("clip.mp4"), 64, 48, 10, colors).getPath());
        TrimVideoActivity.videoProject = new VideoProject();
        // The part itself starts at frame 0; the 2-frame cut comes from the start and end times
        // put on the editor's intent.
        TrimVideoActivity.videoProject.addVideoPart(new VideoPart(source, 0, source.getLengthInFrames() - 2));
        TrimVideoActivity.videoProject.setVideoScale(1f);
        ColorBackgroundRes bg = new ColorBackgroundRes();
        bg.setColor(BG);
        TrimVideoActivity.videoProject.setBackgroundRes(bg);

        // 200 ms and 3200 ms at 10 fps are source frames 2 and 32. That gives 30 output frames
        // lasting 3000 ms, and output frame i shows colors[2 + i].
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(TrimVideoActivity.START_TIME_KEY, 200L)
                .putExtra(TrimVideoActivity.END_TIME_KEY, 3200L);
        // visible() attaches the window so the play view is laid out. The loop below then waits,
        // up to 30 s of real time, for the editor to put its project into the play view.
        ActivityController<VideoActivity> editor = Robolectric.buildActivity(VideoActivity.class, intent).setup().visible();
        VideoActivity activity = editor.get();
        View playView = activity.findViewById(R.id.video_play_view);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && ReflectionHelpers.getField(playView, "videoProject") == null; ) {
            pump(10);
        }
        // Playback is paused and left to settle for 200 ms before the project is read and edited.
        activity.pause();
        pump(200);
        // This is the editor's own project, and the same instance reaches the share screen, as the
        // assertSame below checks.
        VideoProject project = ReflectionHelpers.getStaticField(VideoActivity.class, "videoProject");
        // First resource of the FIRE sticker type. addVideoSticker returns the placed sticker,
        // whose times and matrix the frame checks use later.
        VideoStickerRes res = (VideoStickerRes) new VideoStickerManager(activity, StickerTypeEnum.FIRE).getRes(0);
        VideoSticker sticker = activity.addVideoSticker(res);
        addMusic(project, 1000);

        // The dialog preselects 640p on this narrow screen; 720p is chosen.
        activity.findViewById(R.id.btn_share).performClick();
        // Clicking share opens the quality dialog. Its preselected size, bitrate and quality are
        // asserted before the choice, and the bitrate again after it, to show it follows the
        // chosen size.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(VideoOutputSize.DPI_640, project.getOutputSize());
        assertEquals(415000, project.getOutBitrate());
        assertEquals(4, project.getMediaCodecQuality());
        dialog.findViewById(R.id.btn_720p).performClick();
        // getNextStartedActivity hands back started intents in order and removes each, so every
        // later call reads the next start.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareActivity.VIDEO, share.getIntExtra(ShareActivity.SHARE_KEY, 0));
        assertSame(project, ShareActivity.videoProject);
        assertEquals(VideoOutputSize.DPI_720, project.getOutputSize());
        assertEquals(478000, project.getOutBitrate());
        assertFalse(dialog.isShowing());
        // The video editor finishes when it hands off; the slideshow test checks the opposite for
        // the photo editor.
        assertTrue(activity.isFinishing());
        editor.pause().stop().destroy();

        // setup() runs create, start and resume; nothing else starts the export, so awaitSave only
        // has to wait.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        ShareActivity screen = controller.get();
        String path = awaitSave(screen);
        assertEquals("MagoVideo : Save done", ShadowToast.getTextOfLatestToast());

        // The media store row added through the screen's own insert reads back.
        Cursor row = screen.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration", "mime_type"}, "_data=?", new String[]{path}, null);
        assertTrue(row.moveToFirst());
        assertEquals(3000, row.getLong(0));
        assertEquals("video/mp4", row.getString(1));
        row.close();

        VideoGrabber out = new VideoGrabber(path);
        out.start();
        assertEquals(30, out.getLengthInFrames());
        assertEquals(720, out.getImageWidth());
        assertEquals(720, out.getImageHeight());
        assertEquals(10, out.getFrameRate(), 0.01);
        // The length is in microseconds, with 50 ms of tolerance.
        assertEquals(3000000, out.getLengthInTime(), 50000);
        // The sticker bitmap's centre pixel is the colour looked for in the frames. toOut scales
        // canvas coordinates to output pixels; for example, a 360-wide canvas gives 2, so a centre
        // at x 100 lands at output x 200.
        Bitmap stickerBmp = sticker.getStickerBmp();
        int stickerColor = stickerBmp.getPixel(stickerBmp.getWidth() / 2, stickerBmp.getHeight() / 2);
        float toOut = 720f / sticker.getCanvasWidth();
        // RGB_565 uses two bytes per pixel, so one 720 x 720 frame is 1,036,800 bytes. The buffer
        // must match the bitmap's config for copyPixelsFromBuffer.
        byte[] rgb = new byte[720 * 720 * 2];
        Bitmap frame = Bitmap.createBitmap(720, 720, Bitmap.Config.RGB_565);
        int stickerFrames = 0;
        for (int i = 0; i < 30; i++) {
            out.readFrameToArray(rgb);
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
            // 64 x 48 fitted in 720 x 720 is 720 x 540, with bands of the colour above and below.
            assertColor(BG, frame.getPixel(360, 40));
            // Point (150, 360) lies inside the fitted clip, rows 90 to 630 across the full width.
            assertColor(colors[2 + i], frame.getPixel(150, 360));
            // Each output frame lasts 100 ms at 10 fps.
            long t = i * 100;
            // Only frames more than 600 ms inside the sticker's shown span are checked, so frames
            // near its start and end are not.
            if (t > sticker.getStartTime() + 600 && t < sticker.getEndTime() - 600) {
                float[] centre = {stickerBmp.getWidth() / 2f, stickerBmp.getHeight() / 2f};
                // getShowMatrix(t) maps the bitmap's centre to canvas coordinates at time t; toOut
                // then scales them to the frame.
                sticker.getShowMatrix(t).mapPoints(centre);
                assertColor(stickerColor, frame.getPixel(Math.round(centre[0] * toOut), Math.round(centre[1] * toOut)));
                stickerFrames++;
            }
        }
        out.release();
        assertTrue(stickerFrames > 9);

        // The clip's own 440 Hz is muted under the music, which lasts as long as the video.
        assertEquals(1000, frequency(path, 3000), 20);

        // Play: the file's content Uri, which reads back the file.
        screen.findViewById(R.id.video_save_done_play).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(screen.getPackageName(), view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the whole stream and counting bytes shows the Uri resolves to the saved file
        // itself.
        InputStream in = screen.getContentResolver().openInputStream(view.getData());
        long length = 0;
        for (byte[] b = new byte[8192]; ; ) {
            int n = in.read(b);
            if (n < 0) break;
            length += n;
        }
        in.close();
        assertEquals(new File(path).length(), length);

        // Back to editing: the editor opens again on the same project, sticker and all.
        screen.findViewById(R.id.gallery_bark).performClick();
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), back.getComponent().getClassName());
        controller.pause().stop().destroy();
        // The new editor gets the project from the static field, so the same instance, with its
        // sticker, comes back. This is also why clearProjects runs around each test.
        ActivityController<VideoActivity> again = Robolectric.buildActivity(VideoActivity.class, back).setup();
        View againView = again.get().findViewById(R.id.video_play_view);
        assertSame(project, ReflectionHelpers.getField(againView, "videoProject"));
        assertTrue(project.getVideoStickerList().contains(sticker));
        again.pause().stop().destroy();
    }

    /**
     * Three 4:5 photos for 500, 700 and 600 ms in the slideshow editor, with a sticker and music,
     * saved at 640p: 36 frames of 640 x 800 at 20 fps showing the photos in order for their times,
     * the sticker over them and the music's tone. The editor stays open under the screen, and
     * back only leaves the screen.
     */
    @Test
    public void slideshowFromTheEditorExportsItsPhotosInOrder() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // The times run back to back: photo 0 from 0 to 500 ms, photo 1 from 500 to 1200 ms, photo
        // 2 from 1200 to 1800 ms. At 20 fps that is 36 frames of 50 ms.
        ArrayList<Integer> times = new ArrayList<Integer>(Arrays.asList(500, 700, 600));
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < colors.length; i++) {
            // The photos as the arrange screen renders them at the canvas ratio.
            Bitmap photo = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colors[i]);
            // The photos are stored as JPEGs under these names, and the editor loads them by the
            // names in the intent. The compression is one reason assertColor allows a tolerance.
            BitmapIoCache.putJPG("share_photo_" + i, photo);
            names.add("share_photo_" + i);
        }
        // The extra keys are plain strings and must equal those PicActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicActivity.class)
                .putIntegerArrayListExtra("partTimeList", times)
                .putStringArrayListExtra("sendBmpNameList", names);
        ActivityController<PicActivity> editor = Robolectric.buildActivity(PicActivity.class, intent).setup().visible();
        PicActivity activity = editor.get();
        View playView = activity.findViewById(R.id.pic_play_view);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && ReflectionHelpers.getField(playView, "videoProject") == null; ) {
            pump(10);
        }
        activity.pause();
        pump(200);
        VideoProject project = ReflectionHelpers.getStaticField(PicActivity.class, "videoProject");
        VideoSticker sticker = activity.addVideoSticker((VideoStickerRes) new VideoStickerManager(activity, StickerTypeEnum.FIRE).getRes(0));
        addMusic(project, 1000);

        activity.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_640p).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareActivity.PIC, share.getIntExtra(ShareActivity.SHARE_KEY, 0));
        assertSame(project, ShareActivity.videoProject);
        assertEquals(VideoOutputSize.DPI_640, project.getOutputSize());
        // The photo editor stays open. It is only paused here, as an activity under the share
        // screen would be, and is stopped at the end.
        assertFalse(activity.isFinishing());
        editor.pause();

        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        ShareActivity screen = controller.get();
        String path = awaitSave(screen);
        VideoGrabber out = new VideoGrabber(path);
        out.start();
        assertEquals(36, out.getLengthInFrames());
        assertEquals(640, out.getImageWidth());
        assertEquals(800, out.getImageHeight());
        assertEquals(20, out.getFrameRate(), 0.01);
        // 36 frames of 50 ms make 1.8 s, given in microseconds.
        assertEquals(1800000, out.getLengthInTime(), 50000);
        Bitmap stickerBmp = sticker.getStickerBmp();
        int stickerColor = stickerBmp.getPixel(stickerBmp.getWidth() / 2, stickerBmp.getHeight() / 2);
        float toOut = 640f / sticker.getCanvasWidth();
        // 640 x 800 pixels at two bytes each for RGB_565.
        byte[] rgb = new byte[640 * 800 * 2];
        Bitmap frame = Bitmap.createBitmap(640, 800, Bitmap.Config.RGB_565);
        int[] shown = new int[colors.length];
        int stickerFrames = 0;
        for (int i = 0; i < 36; i++) {
            out.readFrameToArray(rgb);
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
            long t = i * 50;
            // Each photo fills the frame while its time runs; a frame on a change may show either.
            int photo = t < 500 ? 0 : t < 1200 ? 1 : 2;
            // i = 10 (t = 500) and i = 24 (t = 1200) fall on changes and are skipped.
            if (t != 500 && t != 1200) {
                // Two points near opposite corners must both show the photo's colour, so it fills
                // the whole frame.
                assertColor(colors[photo], frame.getPixel(40, 40));
                assertColor(colors[photo], frame.getPixel(600, 760));
                shown[photo]++;
            }
            if (t > sticker.getStartTime() + 600 && t < sticker.getEndTime() - 600) {
                float[] centre = {stickerBmp.getWidth() / 2f, stickerBmp.getHeight() / 2f};
                sticker.getShowMatrix(t).mapPoints(centre);
                assertColor(stickerColor, frame.getPixel(Math.round(centre[0] * toOut), Math.round(centre[1] * toOut)));
                stickerFrames++;
            }
        }
        out.release();
        // Photo 0 covers t = 0 to 450 (10 frames), photo 1 covers 550 to 1150 (13), photo 2 covers
        // 1250 to 1750 (11). With the two skipped frames that makes 36.
        assertEquals(Arrays.asList(10, 13, 11), Arrays.asList(shown[0], shown[1], shown[2]));
        assertTrue(stickerFrames > 3);
        assertEquals(1000, frequency(path, 1800), 20);

        // After a save, back only finishes the screen; no editor is started, unlike gallery_bark
        // in the video test.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.pause().stop().destroy();
        editor.stop().destroy();
    }

    /**
     * Leaving a running export asks first: cancel goes on encoding, OK stops it, deletes the
     * unfinished file and goes back to the video editor.
     */
    @Test
    public void cancellingAnExportDeletesTheUnfinishedFile() throws Exception {
        // 200 frames make 20 s at 10 fps, long enough for the export to still be running when it
        // is cancelled. Each channel stays within 0 to 255.
        int[] colors = new int[200];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(i, 255 - i, 128);
        }
        VideoSource source = new VideoSource();
        source.setDataSource(TestMedia.writeMp4(tmp.newFile("long.mp4"), 64, 48, 10, colors).getPath());
        VideoProject project = new VideoProject();
        project.addVideoPart(new VideoPart(source, 0, source.getLengthInFrames() - 2));
        project.setOutputSize(VideoOutputSize.DPI_640);
        project.setVideoScale(1f);
        // The project is handed over directly. The VIDEO kind on the intent decides that leaving
        // returns to VideoActivity.
        ShareActivity.videoProject = project;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra(ShareActivity.SHARE_KEY, ShareActivity.VIDEO);
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity screen = controller.get();
        TextView progress = (TextView) screen.findViewById(R.id.save_progress_text);
        // The loop waits until the progress text shows a positive percent, so the export is known
        // to be under way.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && percent(progress) <= 0; ) {
            pump(10);
        }
        // The output file already exists while it is being encoded.
        File file = new File(project.getVideoOutPath());
        assertTrue(file.exists());

        screen.findViewById(R.id.gallery_bark).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_message), ((TextView) ask.findViewById(R.id.txt_exit_title)).getText().toString());
        // Cancel only closes the dialog; the loop below then waits for the percent to rise past
        // its earlier value.
        ask.findViewById(R.id.txt_exit_cancel).performClick();
        assertFalse(ask.isShowing());
        float before = percent(progress);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && percent(progress) <= before; ) {
            pump(10);
        }
        assertTrue(percent(progress) > before);
        assertFalse(screen.isFinishing());

        // The hardware back key asks the same question as gallery_bark.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.txt_exit_ok).performClick();
        // A percent below 100 shows the export was stopped part-way, not completed.
        assertTrue(percent(progress) < 100);
        assertTrue(screen.isFinishing());
        assertEquals(VideoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The file may be deleted after the screen finishes, so the test waits up to 30 s for it
        // to disappear.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && file.exists(); ) {
            pump(10);
        }
        assertFalse(file.exists());
        // After a further 300 ms, the share panel is still hidden: the stopped export never
        // reaches the saved state.
        pump(300);
        assertEquals(View.GONE, screen.findViewById(R.id.share_content_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * After a save, the share buttons send the file's content Uri: to YouTube with the hashtags, to
     * WhatsApp, to Messenger's store page when it is missing, to Instagram once the edited caption
     * is copied, and to any app; back closes the caption dialog before the screen.
     */
    @Test
    public void sharesTheSavedVideoToTheChosenApps() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        ActivityController<ShareActivity> controller = exportSlideshow(photo);
        ShareActivity screen = controller.get();
        String path = awaitSave(screen);

        // YouTube, WhatsApp and Instagram are installed, with the store; Messenger is not.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(OtherAppPackages.youtubePackage, Intent.ACTION_SEND, null);
        install(OtherAppPackages.whatsappPackage, Intent.ACTION_SEND, null);
        install(OtherAppPackages.instagramPackage, Intent.ACTION_SEND, null);
        // A store package with a VIEW filter for the market scheme lets the store link for the
        // missing app resolve.
        install("com.android.vending", Intent.ACTION_VIEW, "market");

        screen.findViewById(R.id.btn_share_youtube).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The stream Uri from this first share is kept and compared with the ones the later
        // buttons send.
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertSent(sent, OtherAppPackages.youtubePackage, "#magovideo #videoshop #VivaVideo #Musical.ly #followme");
        assertEquals("content", uri.getScheme());
        assertEquals(screen.getPackageName(), uri.getAuthority());
        assertEquals(new File(path).getName(), uri.getLastPathSegment());

        screen.findViewById(R.id.btn_share_whatsapp).performClick();
        sent = shadowOf(screen).getNextStartedActivity();
        assertSent(sent, OtherAppPackages.whatsappPackage, "");
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.findViewById(R.id.btn_share_messager).performClick();
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=" + OtherAppPackages.messagePackage, sent.getDataString());

        ViewGroup dialogs = (ViewGroup) screen.findViewById(R.id.dialog);
        // The first tap only shows the caption dialog inside the dialog container; nothing is
        // started until copy is pressed.
        screen.findViewById(R.id.btn_share_ins).performClick();
        pump(200);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, dialogs.getChildCount());
        EditText caption = (EditText) dialogs.findViewById(R.id.txt_dialog_content);
        assertEquals(TagDialog.defaultTag, caption.getText().toString());
        caption.setText("#mine #video");
        // Copy puts the edited text, not the default tag, on the clipboard and then starts the
        // share. After 700 ms the dialog has been removed from the container.
        dialogs.findViewById(R.id.btn_dialog_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#mine #video", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        sent = shadowOf(screen).getNextStartedActivity();
        assertSent(sent, OtherAppPackages.instagramPackage, "");
        pump(700);
        assertEquals(0, dialogs.getChildCount());

        screen.findViewById(R.id.btn_share_more).performClick();
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // No package is set and the flags are exactly the read grant, so the system leaves the
        // choice of app open.
        assertNull(sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags());
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.findViewById(R.id.btn_share_ins).performClick();
        pump(200);
        // With the caption dialog open, the first back only closes it; the second back finishes
        // the screen without asking, since the save is done.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pump(700);
        assertEquals(0, dialogs.getChildCount());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * With the save folder taken by a plain file, no encoder can write the output: the screen says
     * the save failed, drops its progress and lets back leave without asking.
     */
    @Test
    public void anExportThatCannotWriteSaysSaveFailed() throws Exception {
        // A plain file created under the save folder's name takes that folder's place.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        assertTrue(new File(root, AppContext.save_folder_name).createNewFile());
        ActivityController<ShareActivity> controller = exportSlideshow(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        ShareActivity screen = controller.get();
        // The loop waits for whatever toast comes first, then checks that it is the save-failed
        // text.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && ShadowToast.getTextOfLatestToast() == null; ) {
            pump(10);
        }
        assertEquals(screen.getString(R.string.share_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.save_progress_text).getVisibility());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    /** Opens the share screen on a one-photo slideshow of 200 ms at 320 dpi, which starts its export. */
    private static ActivityController<ShareActivity> exportSlideshow(Bitmap photo) {
        // A single 200 ms photo keeps the export short. The intent carries no SHARE_KEY extra.
        VideoProject project = new VideoProject();
        project.setSlideshow(true);
        project.setFrameWaitTime(50);
        project.addPicPart(new PicPart(photo, 200));
        project.setOutputSize(VideoOutputSize.DPI_320);
        project.setVideoScale(1f);
        ShareActivity.videoProject = project;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /** An app with an activity taking action on videos (or on the scheme's links). */
    private static void install(String packageName, String action, String scheme) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme == null) {
            filter.addDataType("video/*");
        } else {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Checks a direct share: ACTION_SEND aimed at one package, video type, the given text, an
     * empty subject, and the read grant bit among whatever other flags are set.
     */
    private static void assertSent(Intent sent, String packageName, String text) {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The progress shown, in percent, or -1 before the first. */
    private static float percent(TextView progress) {
        String text = progress.getText().toString();
        // For example, "37.5%" gives 37.5, and text without a trailing % gives -1.
        return text.endsWith("%") ? Float.parseFloat(text.substring(0, text.length() - 1)) : -1;
    }

    /** Music over the whole project, as the editors add it: the clip's sound off, the music on. */
    private void addMusic(VideoProject project, int hz) throws Exception {
        AudioSource music = new AudioSource();
        music.setDataSource(TestMedia.writeTone(tmp.newFile("music" + hz + ".wav"), 3, hz).getPath());
        project.addMusicPart(new AddMusicPart(new AudioPart(music, 0, 3000), 0, project.getLengthInTime()));
        project.setVideoVolume(0f);
        project.setMusicVolume(1f);
    }

    /** Runs the screen until it says where it saved, and gives that path. */
    private String awaitSave(ShareActivity screen) throws InterruptedException {
        TextView saveDone = (TextView) screen.findViewById(R.id.txt_save_done);
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
                && !saveDone.getText().toString().startsWith("Save to"); ) {
            pump(20);
        }
        String path = ShareActivity.videoProject.getVideoOutPath();
        assertEquals("Save to ：" + path, saveDone.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.share_content_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_save_done_play).getVisibility());
        assertTrue(path.endsWith(".mp4"));
        return path;
    }

    /** The tone's frequency in the left channel of the file's sound, which lasts millis. */
    private static double frequency(String path, long millis) {
        AudioGrabber sound = new AudioGrabber(path);
        sound.start();
        assertEquals(millis * 1000, sound.getLengthInTime(), 50000);
        // Room for stereo 16-bit samples at 44.1 kHz, plus 500 ms of headroom. For example, 3000
        // ms gives 44100 * 2 * 3500 / 1000 = 308,700 shorts. If the sound held more than that, put
        // would throw.
        ShortBuffer pcm = ShortBuffer.allocate((int) (44100 * 2 * (millis + 500) / 1000));
        for (byte[] b; (b = sound.readSample()) != null; ) {
            // Each sample chunk is read as little-endian 16-bit values.
            pcm.put(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        sound.release();
        // For 3000 ms the second bound is 132,300 - 4,410 = 127,890 samples.
        return VideoRecorderTest.frequency(pcm, 4410, (int) (millis * 44.1) - 4410);
    }

    /** Lets the workers run and the main thread's tasks fall due. */
    private void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Each channel may differ by up to 24 of 255, which covers the loss from JPEG, video encoding
     * and RGB_565. The message shows both colours in hex.
     */
    private static void assertColor(int expected, int got) {
        String msg = Integer.toHexString(expected) + " != " + Integer.toHexString(got);
        assertEquals(msg, Color.red(expected), Color.red(got), 24);
        assertEquals(msg, Color.green(expected), Color.green(got), 24);
        assertEquals(msg, Color.blue(expected), Color.blue(got), 24);
    }
}
