/*
 * Checks the media store the way the app queries it, with real files behind each row. Three videos
 * are inserted with path, duration and MIME type. titles keeps only files that sit directly in the
 * Maker folder and sorts them by duration, so the one in sub never appears. A scanner broadcast
 * for a deleted file drops its row, and one for a new PNG adds an image row with its size and
 * folder name.
 */
package com.sylavo.filmmaker.imovie.maker.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The media provider as the app uses it: ShareActivity's insert of a saved video, My Studio's
 * folder selection, and the scanner broadcast sent when a file is deleted or added.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * titles matches paths exactly one level below this folder.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Maker");

    @Test
    public void rowsAreSelectedOrderedAndFollowTheScanner() throws Exception {
        File[] files = {new File(dir, "a.mp4"), new File(dir, "b.mp4"), new File(dir, "sub/c.mp4")};
        for (int i = 0; i < files.length; i++) {
            files[i].getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(files[i]);
            // Files of 10, 20 and 30 bytes; titles checks that a reports 10 and b reports 20, so
            // _size follows each file's length.
            out.write(new byte[10 * (i + 1)]);
            out.close();
            ContentValues values = new ContentValues();
            values.put("_data", files[i].getPath());
            // Durations of 1000, 2000 and 3000 ms, so sorting in descending order puts b before a.
            values.put("duration", 1000 * (i + 1));
            values.put("mime_type", "video/mp4");
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        assertEquals("b a", titles());

        // The file is deleted first; the broadcast for the missing file then removes its row.
        files[1].delete();
        scanBroadcast(files[1]);
        assertEquals("a", titles());

        File png = new File(dir, "p.png");
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        scanBroadcast(png);
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{png.getPath()}, null);
        cursor.moveToFirst();
        assertEquals("image/png 6x4 Maker", cursor.getString(cursor.getColumnIndexOrThrow("mime_type"))
                + " " + cursor.getInt(cursor.getColumnIndexOrThrow("width"))
                + "x" + cursor.getInt(cursor.getColumnIndexOrThrow("height"))
                + " " + cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name")));
        cursor.close();
    }

    /**
     * Titles (taken from the file names) and sizes of the videos right in dir, longest first.
     */
    private String titles() {
        // The NOT LIKE pattern excludes subfolders: dir/sub/c.mp4 matches dir/%/% and is dropped.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_size"},
                "_data LIKE ? AND _data NOT LIKE ?", new String[]{dir + "/%", dir + "/%/%"}, "duration DESC");
        StringBuilder titles = new StringBuilder();
        while (cursor.moveToNext()) {
            // a must report 10 bytes; the only other title that can appear here is b, at 20.
            assertEquals(cursor.getString(0).equals("a") ? 10 : 20, cursor.getLong(1));
            titles.append(titles.length() > 0 ? " " : "").append(cursor.getString(0));
        }
        cursor.close();
        return titles.toString();
    }

    private void scanBroadcast(File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        // The broadcast is handled on the main looper, so the looper is idled before any query
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
