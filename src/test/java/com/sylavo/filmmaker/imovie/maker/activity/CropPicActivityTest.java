/*
 * Drives the photo arrange screen end to end under Robolectric. Before each test it writes four
 * small PNG photos to external storage, clears the static CropPicActivity.videoProject and opens
 * the screen with the first three photo uris, then waits until its play view has a player. Each
 * test clicks, drags or feeds activity results, then checks three things kept in step: the static
 * project's parts, the static imageUris list and the views. The helpers photos() and uriPhotos()
 * turn both lists back into photo numbers. pump() advances real time and the main looper together
 * so the screen's background work can finish.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.BgImageManager;
import com.sylavo.filmmaker.imovie.maker.view.CropPicPlayView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.alriro.ffplayerlib.core.PicPart;
import mobi.alriro.lib.io.BitmapIoCache;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;

/**
 * The arrange screen, opened as the photo gallery opens it with three photos on storage: each job
 * changes the slideshow project, the parallel uri list and the views as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class CropPicActivityTest {
    /** Photo i is (40 + 20 i) x 30 px, so a part's ratio tells which photo it holds; 3 is added later. */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    /**
     * File uris of all four photos, indexed by photo number; uriPhotos() uses indexOf on this list
     * to turn a uri back into its number.
     */
    private final List<String> uris = new ArrayList<String>();
    /**
     * Main looper shadow; tests advance it by hand, so posted and delayed main-thread tasks run
     * only when idle or idleFor is called.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ActivityController<CropPicActivity> controller;
    private CropPicActivity activity;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < COLORS.length; i++) {
            // Widths 40, 60, 80 and 100 px at height 30 give ratios 1.33, 2, 2.67 and 3.33, which
            // photos() inverts.
            Bitmap bmp = Bitmap.createBitmap(40 + 20 * i, 30, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(COLORS[i]);
            // A white 6 x 6 mark in the top left corner shows how the photo was turned.
            for (int x = 0; x < 6; x++) {
                for (int y = 0; y < 6; y++) {
                    bmp.setPixel(x, y, Color.WHITE);
                }
            }
            File file = new File(dir, "p" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            uris.add(Uri.fromFile(file).toString());
        }
        // The project is static and outlives a test, so it is cleared before the launch; otherwise
        // photos() below could read a project left by an earlier test.
        CropPicActivity.videoProject = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPicActivity.class)
                .putStringArrayListExtra("uris", new ArrayList<String>(uris.subList(0, 3)));
        // setup() runs create, start and resume, and visible() attaches the window so the views
        // get laid out and can be clicked.
        controller = Robolectric.buildActivity(CropPicActivity.class, intent).setup().visible();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View playView = activity.findViewById(R.id.pic_play_view);
        // Polls for up to 20 s of wall time until the play view's private slideshowPlayer field is
        // set; if it never is, the loop just ends and the assertion below decides.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ReflectionHelpers.getField(playView, "slideshowPlayer") == null; ) {
            pump(10);
        }
        // A further 300 ms lets the list and project settle before the starting order is checked.
        pump(300);
        assertEquals(Arrays.asList(0, 1, 2), photos());
    }

    @After
    public void close() {
        // Some tests destroy the screen themselves, so it is only torn down here while still
        // alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void longPressAndDragMovesAPhoto() throws Exception {
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout lets the list treat the gesture as a drag rather
        // than a tap or a scroll.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Past the third photo, one step at a time as a finger moves.
        for (int i = 1; i <= 25; i++) {
            // Each of the 25 moves adds 2.3 / 25 of an item width, so the finger ends 2.3 widths
            // to the right, past the third item's centre at 2 widths.
            touch(MotionEvent.ACTION_MOVE, x + i * first.getWidth() * 2.3f / 25, y);
            pump(10);
        }
        touch(MotionEvent.ACTION_UP, x + first.getWidth() * 2.3f, y);
        // A second of looper time lets any delayed work from the drop run before the order is
        // read.
        looper.idleFor(Duration.ofSeconds(1));
        pump(100);
        // Photo 0 moved behind 1 and 2 in both the project and imageUris, so the two lists stay
        // parallel.
        assertEquals(Arrays.asList(1, 2, 0), photos());
        assertEquals(Arrays.asList(1, 2, 0), uriPhotos());
    }

    @Test
    public void addsAPhotoFromTheGallery() throws Exception {
        // The list has one item more than there are photos; adapter position 3 holds the add
        // button.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_crop_pic_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryPicActivity.class.getName(), started.intent.getComponent().getClassName());
        // Key 3 is the add mode in which the gallery returns a single tapped photo, as
        // GalleryPicActivityTest checks.
        assertEquals(3, started.intent.getIntExtra("start_activity_key", 0));
        assertEquals(CropPicActivity.ADD_PICK_IMAGE, started.requestCode);

        // A gallery left without a choice adds nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Result code 2 with a "uri" extra is what the gallery sends back in add mode; here it
        // carries photo 3.
        shadowOf(activity).receiveResult(started.intent, 2, new Intent().putExtra("uri", uris.get(3)));
        // The new part appears only after pumped work, so this waits up to 20 s for a fourth part.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && photos().size() < 4; ) {
            pump(10);
        }
        pump(100);
        assertEquals(Arrays.asList(0, 1, 2, 3), photos());
        assertEquals(Arrays.asList(0, 1, 2, 3), uriPhotos());
        // The new part gets 2000 ms, so the total is 4 × 2000 = 8000 ms, shown as 00:08.0.
        assertEquals(2000, CropPicActivity.videoProject.getPicPart(3).getLengthInTime());
        assertEquals("00:08.0", ((TextView) activity.findViewById(R.id.total_time_txt)).getText().toString());
    }

    @Test
    public void deletesAPhotoButNeverTheLast() throws Exception {
        // Deleting photo 1 leaves 0 and 2; deleting position 0 then leaves only photo 2.
        delete(1);
        assertEquals(Arrays.asList(0, 2), photos());
        delete(0);
        assertEquals(Arrays.asList(2), photos());
        assertEquals(Arrays.asList(2), uriPhotos());
        // Deleting the last remaining part is refused with a toast, which leaves one part of 2000
        // ms, shown as 00:02.0.
        delete(0);
        assertEquals(Arrays.asList(2), photos());
        assertEquals(activity.getString(R.string.del_pic_part_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals("00:02.0", ((TextView) activity.findViewById(R.id.total_time_txt)).getText().toString());
    }

    @Test
    public void duplicatesTheSelectedPhoto() throws Exception {
        // Clicking an item's icon selects it, and the copy button then acts on that selection.
        select(1);
        click(R.id.crop_selected_copy_btn);
        // The copy lands right after the original, in both the project and imageUris.
        assertEquals(Arrays.asList(0, 1, 1, 2), photos());
        assertEquals(Arrays.asList(0, 1, 1, 2), uriPhotos());
        // The original and the copy share one bitmap name.
        assertEquals(CropPicActivity.videoProject.getPicPart(1).getBmpName(), CropPicActivity.videoProject.getPicPart(2).getBmpName());
        // Four parts of 2000 ms each make 8000 ms.
        assertEquals(8000, CropPicActivity.videoProject.getLengthInTime(), 0);
    }

    @Test
    public void setsTheSelectedPhotosDuration() throws Exception {
        select(0);
        click(R.id.crop_selected_time_btn);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.pic_duration_seek_bar);
        // A part of 2000 ms opens the bar at progress 20, and 35 below gives 3500 ms, so each step
        // is 100 ms across these two points.
        assertEquals(20, bar.getProgress());
        bar.setProgress(35);
        click(R.id.btn_crop_time_ok);
        // Only the selected first part changes; the others keep 2000 ms.
        assertEquals(Arrays.asList(3500L, 2000L, 2000L), lengths());
        // The item shows 3500 ms as 00:03.500, and the total is 3500 + 2000 + 2000 = 7500 ms.
        assertEquals("00:03.500", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_time_txt)).getText().toString());
        assertEquals("00:07.500", ((TextView) activity.findViewById(R.id.total_time_txt)).getText().toString());
    }

    @Test
    public void setsAllDurationsAfterTheConfirm() throws Exception {
        // The bottom time button sets every part at once instead of only the selected one.
        click(R.id.crop_time_bottom_btn);
        ((SeekBar) activity.findViewById(R.id.pic_duration_seek_bar)).setProgress(0);
        // Confirming the bar only raises a dialog, so the parts still hold 2000 ms at this point.
        click(R.id.btn_crop_time_ok);
        assertEquals(Arrays.asList(2000L, 2000L, 2000L), lengths());
        // Every photo's own duration is overwritten only after the confirm.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        // Progress 0 is applied as 100 ms for each part, not as 0.
        assertEquals(Arrays.asList(100L, 100L, 100L), lengths());
    }

    @Test
    public void mirrorsFlipsAndRotatesTheSelectedPhoto() throws Exception {
        select(0);
        // Each of these three buttons changes one field of the selected part, and the fields are
        // read back below.
        click(R.id.crop_selected_mirror_btn);
        click(R.id.crop_selected_filp_btn);
        click(R.id.crop_selected_rotate_btn);
        PicPart part = CropPicActivity.videoProject.getPicPart(0);
        assertTrue(part.isMirror());
        assertTrue(part.isFlip());
        // One rotate click gives 90 degrees.
        assertEquals(90, part.getRotate());
        // Turned a quarter right, then upside down and mirrored: the mark ends bottom left.
        ImageView shown = (ImageView) activity.findViewById(R.id.top_image);
        Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The 40 x 30 photo, turned a quarter, becomes 30 x 40.
        assertEquals(30, bmp.getWidth());
        assertEquals(40, bmp.getHeight());
        // Trace of the 6 x 6 mark: a quarter turn right moves it top right, upside down moves it
        // bottom right, and mirroring moves it bottom left, so pixel (2, 37) lies in x 0 to 5, y
        // 34 to 39.
        assertClose(Color.WHITE, bmp.getPixel(2, 37));
        // The top right corner, at (27, 2), is plain red from photo 0.
        assertClose(COLORS[0], bmp.getPixel(27, 2));
    }

    @Test
    public void setsTheCanvasRatio() throws Exception {
        click(R.id.crop_scale_bottom_btn);
        View canvas = activity.findViewById(R.id.gpu_image_view);
        int[] buttons = {R.id.btn_canvas_ori, R.id.btn_canvas_11, R.id.btn_canvas_45, R.id.btn_canvas_169};
        // The original ratio is 4/3, from photo 0's 40 x 30 size; the others are 1:1, 4:5 and
        // 16:9.
        float[] ratios = {4 / 3f, 1, 0.8f, 16 / 9f};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(ratios[i], CropPicActivity.videoProject.getVideoScale(), 0.001);
            ViewGroup.LayoutParams lp = canvas.getLayoutParams();
            // The canvas view's layout size must match the same ratio to within 0.01.
            assertEquals(ratios[i], lp.width / (float) lp.height, 0.01);
            // The clicked ratio button is marked selected.
            assertTrue(activity.findViewById(buttons[i]).isSelected());
        }
        click(R.id.btn_crop_bg_ok);
        // The ok button empties the secondary menu container.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.secondary_menu)).getChildCount());
    }

    @Test
    public void setsTheBackground() throws Exception {
        click(R.id.crop_scale_bg_btn);
        RecyclerView bgList = (RecyclerView) activity.findViewById(R.id.bg_recyclerview);
        CropPicPlayView playView = (CropPicPlayView) activity.findViewById(R.id.pic_play_view);
        // Photo 0's bitmap is rendered through the play view for each background.
        Bitmap photo = CropPicActivity.videoProject.getPicPart(0).getBitmap();

        // Colour, pattern (tiled) and image: the render's corner is the background's.
        int[] entries = {1, 3, 12};
        // Entries 1, 3 and 12 are the colour, pattern and image cases named above.
        for (int entry : entries) {
            // Scrolling first makes sure the entry's view holder exists before it is clicked.
            bgList.scrollToPosition(entry);
            pump(50);
            bgList.findViewHolderForAdapterPosition(entry).itemView.findViewById(R.id.icon_img).performClick();
            pump(200);
            // The expected corner is pixel (0, 0) of the entry's own bitmap from BgImageManager.
            Bitmap bg = ((BackgroundRes) BgImageManager.getInstance(activity).getRes(entry)).getLocalImageBitmap();
            Bitmap render = playView.getResult(photo);
            int expected = bg.getPixel(0, 0);
            assertClose(expected, render.getPixel(0, 0));
            // The centre of the render still shows photo 0's red.
            assertClose(COLORS[0], render.getPixel(render.getWidth() / 2, render.getHeight() / 2));
        }
        // Blur: the photo itself, blurred and lightened by a fifth of white.
        bgList.scrollToPosition(0);
        pump(50);
        // Entry 0 is the blur background.
        bgList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon_img).performClick();
        pump(200);
        Bitmap render = playView.getResult(photo);
        // Photo red (255, 0, 0) lightened by a fifth of white gives 0 + 255 / 5 = 51 on green and
        // blue, while red stays 255, so the corner is (255, 51, 51).
        assertClose(Color.rgb(255, 51, 51), render.getPixel(render.getWidth() - 1, render.getHeight() - 1));
    }

    @Test
    public void goOnRendersThePhotosAndOpensTheEditor() throws Exception {
        // Sets the canvas to 4:5 before going on, so the rendered bitmaps take that shape.
        click(R.id.crop_scale_bottom_btn);
        click(R.id.btn_canvas_45);
        click(R.id.btn_crop_bg_ok);
        // Done renders each part and starts the editor; the loop waits up to 20 s for that start.
        click(R.id.btn_cut_done);
        Intent started = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && started == null; ) {
            pump(10);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PicActivity.class.getName(), started.getComponent().getClassName());
        // Each part's default 2000 ms is passed as a plain integer list.
        assertEquals(Arrays.asList(2000, 2000, 2000), started.getIntegerArrayListExtra("partTimeList"));
        ArrayList<String> names = started.getStringArrayListExtra("sendBmpNameList");
        assertEquals(3, names.size());
        // The rendered width comes from the quality setting and the height follows the 4:5 canvas;
        // for example, a width of 720 gives round(720 / 0.8) = 900.
        int width = SysConfig.getImageQuality();
        for (int i = 0; i < 3; i++) {
            Bitmap bmp = BitmapIoCache.getBitmap(names.get(i));
            assertEquals(width, bmp.getWidth());
            assertEquals(Math.round(width / 0.8f), bmp.getHeight());
            // The centre of render i shows photo i's colour, so the order of the names matches the
            // parts.
            assertClose(COLORS[i], bmp.getPixel(width / 2, bmp.getHeight() / 2));
        }
        // The screen finishes itself after starting the editor.
        assertTrue(activity.isFinishing());

        // What was arranged is kept for coming back from the editor, and let go after that.
        controller.pause().stop().destroy();
        // Reopening with isPicActivity true and no uris rebuilds the screen from the kept static
        // project.
        ActivityController<CropPicActivity> back = Robolectric.buildActivity(CropPicActivity.class,
                new Intent().putExtra("isPicActivity", true)).setup().visible();
        pump(200);
        // Four items: the three photos plus the add item.
        assertEquals(4, ((RecyclerView) back.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The 4:5 canvas survived the round trip.
        assertEquals(0.8f, CropPicActivity.videoProject.getVideoScale(), 0.001);
        back.pause().stop().destroy();
        // Destroying the reopened screen clears the static imageUris list.
        assertNull(ReflectionHelpers.getStaticField(CropPicActivity.class, "imageUris"));
    }

    @Test
    public void anUnreadablePhotoClosesTheScreen() throws Exception {
        // The screen opened in setup is torn down so that a new one can be launched with a bad
        // list.
        controller.pause().stop().destroy();
        CropPicActivity.videoProject = null;
        // A uri to a file that was never written.
        String missing = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/none.png")).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPicActivity.class)
                .putStringArrayListExtra("uris", new ArrayList<String>(Arrays.asList(uris.get(0), missing)));
        controller = Robolectric.buildActivity(CropPicActivity.class, intent).setup().visible();
        activity = controller.get();
        // Holds the progress dialog field as it is at launch, so the test can check later that it
        // was dismissed.
        Dialog progress = ReflectionHelpers.getField(activity, "processDialog");
        // Waits up to 20 s for the screen to finish itself.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !activity.isFinishing(); ) {
            pump(10);
        }
        assertTrue("screen left open", activity.isFinishing());
        assertFalse("progress still showing", progress.isShowing());
        // The missing photo ends in the no-image warning toast.
        assertEquals(activity.getString(R.string.warning_no_image), ShadowToast.getTextOfLatestToast());
    }

    /** Photo numbers of the project's parts, in order. */
    private List<Integer> photos() {
        List<Integer> photos = new ArrayList<Integer>();
        // Returns an empty list while no project exists.
        if (CropPicActivity.videoProject != null) {
            for (PicPart part : CropPicActivity.videoProject.getPicPartList()) {
                // Inverts the photo size: picScale is width / height = (40 + 20 i) / 30, so for
                // photo 2, 2.667 × 30 = 80, minus 40 is 40, and 40 / 20 is 2.
                photos.add(Math.round((part.getPicScale() * 30 - 40) / 20));
            }
        }
        return photos;
    }

    private List<Integer> uriPhotos() {
        List<Integer> photos = new ArrayList<Integer>();
        // Reads the activity's private static imageUris and maps each entry back to its photo
        // number; a uri not in the list gives -1.
        for (Uri uri : ReflectionHelpers.<List<Uri>>getStaticField(CropPicActivity.class, "imageUris")) {
            photos.add(uris.indexOf(uri.toString()));
        }
        return photos;
    }

    private List<Long> lengths() {
        List<Long> lengths = new ArrayList<Long>();
        // Part durations in ms, in list order.
        for (PicPart part : CropPicActivity.videoProject.getPicPartList()) {
            lengths.add(part.getLengthInTime());
        }
        return lengths;
    }

    private void select(int position) throws InterruptedException {
        // Clicking the item's icon image selects that part.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bg_icon_image).performClick();
        pump(100);
    }

    private void delete(int position) throws InterruptedException {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_delete).performClick();
        pump(100);
    }

    private void click(int id) throws InterruptedException {
        // Each click is followed by 100 ms of pumping so that work posted by the click runs.
        activity.findViewById(id).performClick();
        pump(100);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent straight to the list, so its touch handling sees the gesture as a user's would.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lets the player's thread run and the main thread's tasks that fall due. */
    private void pump(long millis) throws InterruptedException {
        // Alternates 10 ms of real sleep with 10 ms of looper time, so threads running on wall
        // time make progress while due main-thread tasks execute; 100 ms is about ten rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
        }
    }

    private static void assertClose(int expected, int actual) {
        // Each of red, green and blue may differ by at most 11, and alpha is not compared; the
        // failure message shows both colours in hex.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }
}
