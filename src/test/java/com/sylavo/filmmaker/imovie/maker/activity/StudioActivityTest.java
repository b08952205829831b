/*
 * Robolectric tests of StudioActivity. save writes a one-second MP4 under the external save
 * folder, dates it and scans it. open builds the screen and pumps the main looper until the list
 * or the no-file text has settled. tile reaches a view inside one laid-out row. Each test saves
 * its files before calling open, because the list is only read when an activity is set up. For
 * that reason the first test opens a second activity after saving.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;
import com.sylavo.filmmaker.imovie.maker.utils.StudioInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import mobi.alriro.ffplayerlib.core.TestMedia;

/**
 * My Studio lists the videos saved in the save folder, newest first, and plays, shares and
 * (after asking) deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {

    /**
     * Also used to build the sibling folder "VideoMaker2" and the path inside the expected content
     * URI.
     */
    private static final String SAVE_FOLDER = "VideoMaker";

    /**
     * A 1 s MP4 in the save folder (or a sub-folder of it, or with "../" a folder beside it) dated
     * time, as the device's scanner adds it.
     */
    private static File save(String name, long time) throws Exception {
        // normalize() resolves "../", so "../VideoMaker2/other.mp4" lands beside the save folder,
        // even though its path begins with the save folder's name.
        File file = new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER + "/" + name).toPath().normalize().toFile();
        // Creates sub-folders such as drafts; the result is ignored because the folder may already
        // exist.
        file.getParentFile().mkdirs();
        // Ten colour frames at rate 10 give the 1 s length that the listing test expects to see as
        // "00:01".
        TestMedia.writeMp4(file, 32, 32, 10, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000,
                0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000);
        // Dated before the scan, so the scanner records this time, which the studio sorts and
        // displays by.
        file.setLastModified(time);
        MediaStoreProvider.scan(file);
        return file;
    }

    /** My Studio once its list has loaded. */
    private static StudioActivity open() throws InterruptedException {
        // Loading finishes on the main looper after setup, so the loop below waits up to 500 × 10
        // ms.
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        RecyclerView list = (RecyclerView) studio.findViewById(R.id.recycler_view);
        // Stops once the folder is found empty, or once every adapter item has a laid-out child;
        // until then tile would get a null holder. A null adapter keeps it waiting.
        for (int i = 0; i < 500 && studio.findViewById(R.id.studio_no_file_text).getVisibility() != View.VISIBLE
                && (list.getAdapter() == null || list.getChildCount() < list.getAdapter().getItemCount()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return studio;
    }

    private static View tile(StudioActivity studio, int position, int id) {
        RecyclerView list = (RecyclerView) studio.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition is null for a row that is not laid out, which open
        // prevents for every listed position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void savedVideosAreListedNewestFirstOrTheNoFileText() throws Exception {
        StudioActivity studio = open();
        // Nothing has been saved yet in this test, so the empty state shows.
        assertEquals(View.VISIBLE, studio.findViewById(R.id.studio_no_file_text).getVisibility());

        save("older.mp4", 1400000000000L);
        save("newer.mp4", 1500000000000L);
        save("drafts/other.mp4", 1600000000000L);
        // Both this file and drafts/other.mp4 are newer than the other two, yet the count of 2
        // shows that only files directly in the save folder are listed.
        save("../" + SAVE_FOLDER + "2/other.mp4", 1700000000000L);
        // A fresh activity is needed, because the list is read when the screen opens.
        studio = open();
        assertEquals(View.GONE, studio.findViewById(R.id.studio_no_file_text).getVisibility());
        assertEquals(2, ((RecyclerView) studio.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The pattern and the default time zone must match the tile's formatting for the strings
        // to be equal.
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // 1500000000000 is the later time, so newer.mp4 takes position 0.
        assertEquals(date.format(1500000000000L), ((TextView) tile(studio, 0, R.id.studio_time_text)).getText());
        assertEquals(date.format(1400000000000L), ((TextView) tile(studio, 1, R.id.studio_time_text)).getText());
        assertEquals("00:01", ((TextView) tile(studio, 0, R.id.video_time_text)).getText());
    }

    @Test
    public void playAndShareHandOverTheVideosContentUri() throws Exception {
        File video = save("saved.mp4", 1500000000000L);
        StudioActivity studio = open();
        // Selecting the tile shows its selected layout before play and share are pressed.
        tile(studio, 0, R.id.img_studio_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tile(studio, 0, R.id.studio_selected_layout).getVisibility());
        // The app's authority, then "external/", then the path relative to external storage.
        Uri uri = Uri.parse("content://com.sylavo.filmmaker.imovie.maker/external/" + SAVE_FOLDER + "/saved.mp4");

        tile(studio, 0, R.id.btn_studio_play).performClick();
        Intent play = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(uri, play.getData());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI's size through the content resolver shows that it resolves to the saved
        // file.
        assertEquals(video.length(), studio.getContentResolver().openFileDescriptor(uri, "r").getStatSize());

        tile(studio, 0, R.id.btn_studio_share).performClick();
        Intent share = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Unlike play, which only needs the grant bit, share must carry exactly that flag and no
        // other.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileAndItsTile() throws Exception {
        File video = save("saved.mp4", 1500000000000L);
        StudioActivity studio = open();
        RecyclerView list = (RecyclerView) studio.findViewById(R.id.recycler_view);

        tile(studio, 0, R.id.btn_studio_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(studio.getString(R.string.studio_dialog_title),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling leaves both the file and its row.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        tile(studio, 0, R.id.btn_studio_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(list.findViewHolderForAdapterPosition(0));
        assertEquals(View.VISIBLE, studio.findViewById(R.id.studio_no_file_text).getVisibility());
        // A fresh StudioInfoProvider reads storage again, so this proves the deletion reached the
        // listing and not only the adapter.
        assertTrue(new StudioInfoProvider(studio).getList().isEmpty());
    }
}
