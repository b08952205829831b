/*
 * Builds a list of the video and audio files that sit directly in the app's save folder on
 * external storage, by querying the MediaStore, turning each row into a VideoItemInfo and sorting
 * the result by modification time, newest first. Only video rows with MIME type video/mp4 are
 * kept, while all audio rows are kept. Query errors are printed and whatever was gathered is
 * returned, so getList never returns null. deleteVideoItemInfo removes a file and asks the media
 * scanner to rescan its path.
 */
package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.player.AppContext;

public class StudioInfoProvider {
    /**
     * Used for the content resolver and the broadcast; when null, getList returns an empty list.
     */
    private Context context;

    public StudioInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty list when the context, storage directory or both cursors are null.
     */
    public List<VideoItemInfo> getList() {
        List<VideoItemInfo> list = null;
        if (context != null) {
            try {
                File file = Environment.getExternalStorageDirectory();
                if(file != null){
                    // The same where clause filters both the video and the audio query;
                    // Images.Media.DATA is the shared MediaColumns data column.
                    String dir = file.getAbsolutePath() + "/" + AppContext.save_folder_name;
                    // files directly inside the save folder, not in its subfolders
                    String where = MediaStore.Images.Media.DATA + " LIKE '" + dir + "/%'"
                            + " AND " + MediaStore.Images.Media.DATA + " NOT LIKE '" + dir + "/%/%'";

                    // A null projection returns all columns, which the init methods look up by
                    // name.
                    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,null, where, null, null);
                    int count;
                    if (cursor != null) {
                        list = new ArrayList<VideoItemInfo>();
                        // The do-while reads the first row before moving on, which is only valid
                        // because a count of zero is handled separately.
                        cursor.moveToFirst();
                        count = cursor.getCount();
                        if(count == 0){
                            cursor.close();
                        }else{
                            try {
                                do {
                                    initVideoCursor(cursor, list);
                                }while(cursor.moveToNext());
                            } finally {
                                cursor.close();
                            }
                        }
                    }

                    // Audio rows are appended to the same list after the videos, and this query
                    // runs even if the video cursor was null.
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null, where, null, null);
                    if (cursor != null) {
                        if(list == null){
                            list = new ArrayList<VideoItemInfo>();
                        }

                        cursor.moveToFirst();
                        count = cursor.getCount();
                        if(count == 0){
                            cursor.close();
                        }else{
                            try {
                                do {
                                    initAudioCursor(cursor, list);
                                }while(cursor.moveToNext());
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // An exception from a row, such as a missing column, ends the scan; rows already
                // added are kept.
                e.printStackTrace();
            }
        }

        if(list == null) {
            list = new ArrayList<VideoItemInfo>();
        }

        // A failed sort is printed and the list is still returned.
        if (list.size() > 1) {
            SortComparator sort = new SortComparator();
            try {
                Collections.sort(list, sort);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The scan broadcast is sent even when the file did not exist, and the result of delete is
     * ignored.
     */
    public void deleteVideoItemInfo(VideoItemInfo videoItemInfo){
        File file = new File(videoItemInfo.getPath());
        if(file.exists()){
            file.delete();
        }
        Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intentBc.setData(uri);
        context.sendBroadcast(intentBc);

    }


    /**
     * Reads the cursor's current row; a non-mp4 row is fully read and then discarded.
     */
    private void initVideoCursor(Cursor cursor, List<VideoItemInfo> list) {
        int nId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        String nTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        String nAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
        String nArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
        String nDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        String nMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        String nPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

        // DATE_MODIFIED is in seconds and becomes milliseconds, so 1500 is stored as the string
        // "1500000".
        long adddate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000;
        long nDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        long nSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        VideoItemInfo videoItemInfo = new VideoItemInfo(nId, nTitle, nAlbum, nArtist, nDisplayName, nMimeType, nPath, nSize, nDuration);
        // Keeps the text after the last slash, so "/a/b/clip.mp4" gives "clip.mp4"; a path with no
        // slash is kept whole.
        String name = nPath.substring(nPath.lastIndexOf("/") + 1, nPath.length());
        videoItemInfo.setName(name);
        videoItemInfo.setAddedTime(String.valueOf(adddate));
        videoItemInfo.setVideo(true);
        if("video/mp4".equals(nMimeType)){
            list.add(videoItemInfo);
        }
    }


    /**
     * Same mapping as initVideoCursor, but marked as not video and added regardless of MIME type.
     */
    private void initAudioCursor(Cursor cursor, List<VideoItemInfo> list) {

        int nId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String nTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String nAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        String nArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        String nDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
        String nMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        String nPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        long adddate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED)) * 1000;
        long nDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        long nSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        VideoItemInfo videoItemInfo = new VideoItemInfo(nId, nTitle, nAlbum, nArtist, nDisplayName, nMimeType, nPath, nSize, nDuration);
        String name = nPath.substring(nPath.lastIndexOf("/") + 1, nPath.length());
        videoItemInfo.setName(name);
        videoItemInfo.setAddedTime(String.valueOf(adddate));
        videoItemInfo.setVideo(false);
        list.add(videoItemInfo);
    }

    /**
     * Orders items by addedTime parsed as a long, largest first: 2000 against 1000 returns -1, so
     * 2000 comes first.
     */
    private class SortComparator implements Comparator<VideoItemInfo> {
        public SortComparator() {
        }

        @Override
        public int compare(VideoItemInfo f1, VideoItemInfo f2) {
            long long1 = 0;
            long long2 = 0;

            String refTime1 = (String) f1.getAddedTime();
            String refTime2 = (String) f2.getAddedTime();
            // If either time is null both stay 0 and the pair compares equal.
            if (refTime1 != null && refTime2 != null) {
                long1 = Long.valueOf(refTime1);
                long2 = Long.valueOf(refTime2);
            }

            if(long1 > long2) {
                return -1;
            } else if(long1 < long2) {
                return 1;
            }

            return 0;
        }
    }
}
