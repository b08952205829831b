/*
 * Lists external-storage videos from the platform media store and removes a video file from disk.
 * getList(selection) reads every row into a VideoItemInfo, keeps only rows whose MIME type is
 * "video/mp4", then sorts them newest first by their date-taken value. getList() runs the same
 * query with no filter. The Context given at construction is used both for the content query and
 * for the scanner broadcast sent after a deletion.
 */
package mobi.alriro.ffplayerlib.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoInfoProvider {
    private Context context;

    public VideoInfoProvider(Context context) {
        super();
        this.context = context;
    }

    /**
     * Gets the list of files on SD card videos
     */
    public List<VideoItemInfo> getList() {
        return getList(null); // Do not filter, get all content
    }

    /**
     * Whether or not the file existed or was deleted, a scan request is broadcast for its path so
     * the media store can update its entry; the result of delete() is not checked.
     */
    public void deleteVideoItemInfo(VideoItemInfo item) {
        File file = new File(item.getPath()); // File path
        if (file.exists()) { // If the file exists
            file.delete(); // Delete this file
        }
        Intent scannerIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scannerIntent.setData(uri);
        context.sendBroadcast(scannerIntent);
    }

    /**
     * According to the given SQL select statement for external storage media retrieve data
     *
     * @param selection
     */
    public List<VideoItemInfo> getList(String selection) {
        // Returns null when the context is null, the cursor is null or the query has no rows. It
        // returns an empty list when rows exist but none is "video/mp4". If an exception
        // interrupts the loop, the items gathered so far are still sorted and returned.
        List<VideoItemInfo> list = null;
        try {
            if (context != null) {
                //1- request uri
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                //2- query database - this returns a cursor
                @SuppressWarnings("deprecation")
                Cursor cursor = context.getContentResolver().query(uri, null,
                        selection, null, null);
                //3- read results
                if (cursor != null) {
                    list = new ArrayList<VideoItemInfo>();
                    // The result of moveToFirst() is not checked; the count test below is what
                    // guards the empty case, closing the cursor before returning null.
                    cursor.moveToFirst();

                    // Loop through all the search results
                    int count = cursor.getCount();
                    if (count == 0) {
                        cursor.close();
                        return null;
                    }
                    try {
                    do {
                        int id = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        String title = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                        String album = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                        String artist = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                        String displayName = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        String mimeType = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        String path = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        String addTime = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));

                        // DURATION is read with getInt and then widened to long.
                        long duration = cursor
                                .getInt(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        long size = cursor
                                .getLong(cursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        VideoItemInfo info = new VideoItemInfo(id, title, album,
                                artist, displayName, mimeType, path, size,
                                duration);
                        // The name is whatever follows the last slash: for "/sdcard/Movies/a.mp4"
                        // the last slash is at index 14, so substring(15, 20) gives "a.mp4". With
                        // no slash the index is -1 and the whole path is kept. A null path throws
                        // here and is caught by the outer handler.
                        int start = path.lastIndexOf("/");
                        int end = path.length();
                        String name = path.substring(start + 1, end);
                        info.setName(name);
                        info.setAddedTime(addTime);
                        info.setVideo(true);
                        // Every row is converted first, but only MP4 rows are added to the list.
                        if ("video/mp4".equals(mimeType)) {
                            list.add(info);
                        }
                    } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // Log the exception
            e.printStackTrace();
        }
        //list sort
        if (null!=list){
            Comparator comparator = new SortComparator();
            try {
                // A date-taken value that is not a valid number makes Long.valueOf throw inside
                // the comparator; this catch prints the error, and the list is still returned.
                Collections.sort(list,comparator);
            } catch (Exception e) {
                // Log the exception
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * List ordering comparator: newest added time first.
     */
    private class SortComparator implements Comparator<VideoItemInfo> {
        /**
         * Added times are parsed as longs and ordered descending, so "1500" comes before "1200"
         * (compare returns -1). If either value is null, both sides stay 0 and the pair compares
         * as equal.
         */
        @Override
        public int compare(VideoItemInfo lhs, VideoItemInfo rhs) {

            long itemLast = 0;
            long antherLast = 0;

            String s1 = lhs.getAddedTime();
            String s2 = rhs.getAddedTime();
            if (s1 != null && s2 != null) {
                itemLast = Long.valueOf(lhs.getAddedTime());
                antherLast = Long.valueOf(rhs.getAddedTime());
            }

            if (itemLast > antherLast) {
                return -1;
            } else if (itemLast < antherLast) {
                return 1;
            }
            return 0;
        }

    }
}
