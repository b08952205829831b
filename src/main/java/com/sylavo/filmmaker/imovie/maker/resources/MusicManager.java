/*
 * Builds the fixed list of music choices once and exposes it both as a typed list and by position
 * through WBManager. Each MusicRes gets a display name, an assets path, a device path formed from
 * HomeActivity.dir, an asset icon and a total-time value. The first two entries have empty paths
 * and a time of 0, unlike the bundled tracks after them.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import com.sylavo.filmmaker.imovie.maker.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class MusicManager implements WBManager {

    private static MusicManager manager;

    /**
     * Only the first call's context is kept; the instance and its paths are fixed from then on.
     */
    public static MusicManager getInstance(Context context) {
        if (manager == null) {
            manager = new MusicManager(context);
        }
        return manager;
    }

    private List<MusicRes> resList;
    private Context context;

    private MusicManager(Context context) {
        this.context = context;
        resList = new ArrayList<>();
        resList.add(initItem("None", "", "", "music/icons/img_music_icon_none.png", 0));
        // These two entries sit at positions 0 and 1, so bundled tracks start at index 2.
        resList.add(initItem("My Music", "", "", "music/icons/img_music_icon_library.png", 0));

        // HomeActivity.dir is read once here and the file name is appended with no separator
        // added, so the result depends on that field's value at this moment.
        resList.add(initItem("Do it right", "music/Do_It_Right.mp3", HomeActivity.dir + "Do_It_Right.mp3", "music/icons/img_music_icon_14.png", 31000));
        resList.add(initItem("Dell", "music/The_Farmer_In_The_Dell.mp3", HomeActivity.dir + "The_Farmer_In_The_Dell.mp3", "music/icons/img_music_icon_12.png", 19000));
        resList.add(initItem("Little star", "music/Twinkle_Twinkle_Little_Star_vocal.mp3", HomeActivity.dir + "Twinkle_Twinkle_Little_Star_vocal.mp3", "music/icons/img_music_icon_13.png", 35000));

        resList.add(initItem("Apart", "music/Apart1.mp3", HomeActivity.dir + "Apart1.mp3", "music/icons/img_music_icon_apart.png", 29000));
        resList.add(initItem("Automatic", "music/Automatic1.mp3", HomeActivity.dir + "Automatic1.mp3", "music/icons/img_music_icon_automatic.png", 28000));
        resList.add(initItem("Boom", "music/Boom.mp3", HomeActivity.dir + "Boom.mp3", "music/icons/img_music_icon_boom.png", 29000));
        resList.add(initItem("Brightersun", "music/BrighterSun1.mp3", HomeActivity.dir + "BrighterSun1.mp3", "music/icons/img_music_icon_brightersun.png", 26000));
        resList.add(initItem("DDJ", "music/DDJ1.mp3",HomeActivity.dir + "DDJ1.mp3", "music/icons/img_music_icon_ddj.png", 33000));
        resList.add(initItem("It'sAlright", "music/ItsAlright1.mp3", HomeActivity.dir + "ItsAlright1.mp3", "music/icons/img_music_icon_itsalright.png", 33000));
        resList.add(initItem("Shalala", "music/Shalala.mp3", HomeActivity.dir + "Shalala.mp3", "music/icons/img_music_icon_shalalala.png", 30000));
    }

    /**
     * The last argument goes straight to setMusicTotalTime; nothing here converts or checks it.
     */
    private MusicRes initItem(String name, String assetsPath, String nativePath, String iconFileName, int totalTime) {
        MusicRes musicRes = new MusicRes();
        musicRes.setContext(context);
        musicRes.setMusicName(name);
        musicRes.setMusicAssetsPath(assetsPath);
        musicRes.setMusicNativePath(nativePath);
        musicRes.setMusicTotalTime(totalTime);
        musicRes.setIconFileName(iconFileName);
        musicRes.setIconType(WBRes.LocationType.ASSERT);
        return musicRes;
    }

    /**
     * Returns the internal list itself, so changes made through it are seen by getCount and
     * getRes.
     */
    public List<MusicRes> getResList() {
        return resList;
    }

    @Override
    public int getCount() {
        return resList.size();
    }

    @Override
    public WBRes getRes(int i) {
        return resList.get(i);
    }

    @Override
    public WBRes getRes(String s) {
        return null;
    }

    @Override
    public boolean isRes(String s) {
        return false;
    }


}
