/*
 * Builds MusicRes entries from the music tracks in the device's external audio media store, sorted
 * by title key. Rows not flagged as music are skipped. So is any track whose title equals the name
 * of one in MusicManager's own list. Missing or empty titles and artists become "unknown".
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sylavo.filmmaker.imovie.maker.resources.MusicManager;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;

public class MusicInfoProvider {
    private Context context;
    public MusicInfoProvider(Context context) {
        this.context=context;
    }
    /**
     * Returns an empty list if the query yields no cursor, and null if the cursor has no rows. On
     * an exception it prints it and returns the entries built before the exception was thrown.
     */
    public List<MusicRes> getList(){
        List<MusicRes> list = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        try {
            Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
            if (cur != null) {

                int count = cur.getCount();
                // This path closes the cursor itself, because the finally block below covers only
                // the loop.
                if (count == 0) {
                    cur.close();
                    list = null;
                } else if (cur.moveToFirst()) {
                    try {
                    do {
                        cur.getInt(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        String title = cur.getString(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        String author = cur.getString(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String url = cur.getString(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // Duration in milliseconds, read as an int and then widened to long.
                        long duration = cur.getInt(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        cur.getLong(cur
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                        int is_music = cur.getInt(cur
                                .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

                        // skip tracks already provided by the built-in music list
                        boolean isAdd=true;
                        // Scans the whole built-in list for each track and matches by exact,
                        // case-sensitive title.
                        for (MusicRes res: MusicManager.getInstance(context).getResList()){
                            if (res.getMusicName().equals(title)){
                                isAdd=false;
                            }
                        }

                        // An is_music value of 0 means the row is not a music track.
                        if (is_music != 0 && isAdd) {
                         if(title.equals("<unknown>")||title.equals("")){
                             title="unknown";
                         }
                         if("<unknown>".equals(author)||"".equals(author)){
                             author="unknown";
                         }
                            list.add(initItem(title, author, url, duration));
                        }
                    } while (cur.moveToNext());
                    } finally {
                        // Closes the cursor even if reading a row throws.
                        cur.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return list;
    }


    /**
     * Copies the four values into a new MusicRes; no other field is set here.
     */
    private MusicRes initItem(String name,String author,String url,long duration){
        MusicRes res=new MusicRes();
        res.setMusicName(name);
        res.setMusicAuthor(author);
        res.setMusicNativePath(url);

        res.setMusicTotalTime(duration);
        return res;
    }
}
