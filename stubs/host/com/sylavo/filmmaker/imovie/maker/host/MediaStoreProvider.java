package com.sylavo.filmmaker.imovie.maker.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaFile;
import android.net.Uri;
import android.provider.MediaStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the device's media provider (authority "media", read through MediaStore) and its
 * media scanner. Robolectric's own store refuses rows that name their file (_data), so no gallery
 * would list a file. This one keeps an in-memory SQLite table per collection the app uses
 * (images, video, audio) with MediaStore's column names, and answers insert, query (projection,
 * selection with its arguments, sort order) and delete, on a collection or one row of it. An
 * insert naming a file fills in what the provider reads from the file itself. The scanner part
 * adds or drops a file's row: scan(File) for a test that puts media on external storage, and
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts. TestRightVideoApplication registers both.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video", "audio"};

    private SQLiteDatabase db;

    /**
     * Makes a new provider the answer for authority "media" and starts the scanner.
     */
    public static void register(Context context) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    scan(new File(intent.getData().getPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, filter);
    }

    /**
     * What the device's scanner does for one file: the rows for its path are dropped, and a file
     * that exists gets a new row in the collection of its type, with the type and the width and
     * height of an image or video, and the length (ms) and tags of a video or audio file (audio
     * counting as music). Returns the new row's uri, or null when there is none.
     */
    public static Uri scan(File file) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String path = file.getAbsolutePath();
        for (String table : TABLES) {
            resolver.delete(collection(table), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        String mimeType = MediaFile.getMimeTypeForFile(path);
        if (!file.exists() || mimeType == null) {
            return null;
        }
        String table = mimeType.startsWith("image/") ? "images"
                : mimeType.startsWith("video/") ? "video"
                : mimeType.startsWith("audio/") ? "audio" : null;
        if (table == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (table.equals("images")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
        } else {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            grabber.start();
            try {
                values.put(MediaStore.MediaColumns.DURATION, grabber.getLengthInTime() / 1000);
                if (table.equals("video")) {
                    values.put(MediaStore.MediaColumns.WIDTH, grabber.getImageWidth());
                    values.put(MediaStore.MediaColumns.HEIGHT, grabber.getImageHeight());
                } else {
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
                }
                if (grabber.getMetadata("title") != null) {
                    values.put(MediaStore.MediaColumns.TITLE, grabber.getMetadata("title"));
                }
                values.put(MediaStore.MediaColumns.ARTIST, tag(grabber, "artist"));
                values.put(MediaStore.MediaColumns.ALBUM, tag(grabber, "album"));
            } finally {
                grabber.stop();
                grabber.release();
            }
        }
        return resolver.insert(collection(table), values);
    }

    private static String tag(FFmpegFrameGrabber grabber, String key) {
        String value = grabber.getMetadata(key);
        return value == null || value.isEmpty() ? MediaStore.UNKNOWN_STRING : value;
    }

    private static Uri collection(String table) {
        return Uri.parse("content://media/external/" + table + "/media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, _display_name TEXT, title TEXT, title_key TEXT, mime_type TEXT,"
                    + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                    + " duration INTEGER, width INTEGER, height INTEGER, artist TEXT, album TEXT,"
                    + " is_music INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
        }
        return true;
    }

    /**
     * The table of content://media/external/TABLE/media[/ID].
     */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(1);
        for (String known : TABLES) {
            if (known.equals(table)) {
                return table;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * On one row (content://media/external/TABLE/media/ID), the caller's selection and the row's
     * id.
     */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 3
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row naming its file gets, where the caller gave none, the file's name, title (the name
     * without extension), size, dates (in seconds; datetaken in ms) and folder, as the device's
     * provider does; a title gets its sort key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            fill(row, MediaStore.MediaColumns.DISPLAY_NAME, name);
            fill(row, MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            fill(row, MediaStore.MediaColumns.SIZE, file.length());
            fill(row, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            fill(row, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            fill(row, MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
            fill(row, MediaStore.MediaColumns.BUCKET_ID, (long) file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
            fill(row, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        }
        if (row.getAsString(MediaStore.MediaColumns.TITLE) != null) {
            fill(row, MediaStore.Audio.AudioColumns.TITLE_KEY, MediaStore.Audio.keyFor(row.getAsString(MediaStore.MediaColumns.TITLE)));
        }
        long id = db.insert(table, null, row);
        Uri item = ContentUris.withAppendedId(collection(table), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    private static void fill(ContentValues row, String key, String value) {
        if (!row.containsKey(key)) {
            row.put(key, value);
        }
    }

    private static void fill(ContentValues row, String key, long value) {
        if (!row.containsKey(key)) {
            row.put(key, value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media row");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
