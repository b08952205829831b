/*
 * Builds a fixed catalog of 23 frame entries, named "1" to "23" in order, and exposes them by
 * position through WBManager. Two initAssetsItem overloads split the entries by their third
 * argument. A path string yields a GifFrameRes that remembers the path, while a Class yields a
 * TouchAnimRes that carries that class. All icons are read from assets. The instance is created
 * once, on the first getInstance call, and keeps that call's Context.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.frame.EggFramePart;
import mobi.alriro.ffplayerlib.frame.GoldFramePart;
import mobi.alriro.ffplayerlib.frame.GoldHeartFramePart;
import mobi.alriro.ffplayerlib.frame.GrassFramePart;
import mobi.alriro.ffplayerlib.frame.MosaicFramePart;
import mobi.alriro.ffplayerlib.frame.PurpleHeartFramePart;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class FrameItemMananger implements WBManager {

    private static FrameItemMananger itemManager;

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static FrameItemMananger getInstance(Context context) {
        if (itemManager == null) {
            itemManager = new FrameItemMananger(context);
        }
        return itemManager;
    }

    private Context context;
    private List<WBRes> resList;

    private FrameItemMananger(Context context) {
        this.context = context;
        // List order fixes the index each entry has in getRes(int), while names are literal
        // strings, so inserting an entry mid-list shifts later indexes away from their names.
        resList = new ArrayList<>();
        resList.add(initAssetsItem("1", "frame/icon/img_frame_33.png", GrassFramePart.class));
        // Frame paths are plain asset path strings; some point at a single .webp file and some
        // have no extension, and both forms are stored unchanged.
        resList.add(initAssetsItem("2", "frame/icon/img_frame_34.png", "frame/rabbit"));
        resList.add(initAssetsItem("3", "frame/icon/img_frame_35.png", EggFramePart.class));
        resList.add(initAssetsItem("4", "frame/icon/img_frame_icon_30.webp", "frame/gif/15.webp"));
        resList.add(initAssetsItem("5", "frame/icon/img_frame_icon_31.webp", GoldHeartFramePart.class));
        resList.add(initAssetsItem("6", "frame/icon/img_frame_icon_32.webp", PurpleHeartFramePart.class));
        resList.add(initAssetsItem("7", "frame/icon/img_frame_icon_28.webp", "frame/gif/12.webp"));
        resList.add(initAssetsItem("8", "frame/icon/img_frame_icon_29.webp", "frame/light"));
        resList.add(initAssetsItem("9", "frame/icon/img_frame_icon_24.webp", "frame/hat"));
        resList.add(initAssetsItem("10", "frame/icon/img_frame_icon_26.webp", "frame/gif/13.webp"));
        resList.add(initAssetsItem("11", "frame/icon/img_frame_icon_27.webp", "frame/gif/14.webp"));
        resList.add(initAssetsItem("12", "frame/icon/img_frame_icon_12.webp", GoldFramePart.class));
        resList.add(initAssetsItem("13", "frame/icon/img_frame_icon_13.webp", "frame/gif/11.webp"));
        resList.add(initAssetsItem("14", "frame/icon/img_frame_icon_20.webp", MosaicFramePart.class));
        resList.add(initAssetsItem("15", "frame/icon/img_frame_icon_02.webp", "frame/gif/02.webp"));
        resList.add(initAssetsItem("16", "frame/icon/img_frame_icon_03.webp", "frame/gif/03.webp"));
        resList.add(initAssetsItem("17", "frame/icon/img_frame_icon_05.webp", "frame/gif/05.webp"));
        resList.add(initAssetsItem("18", "frame/icon/img_frame_icon_06.webp", "frame/gif/06.webp"));
        resList.add(initAssetsItem("19", "frame/icon/img_frame_icon_07.webp", "frame/gif/07.webp"));
        resList.add(initAssetsItem("20", "frame/icon/img_frame_icon_08.webp", "frame/gif/08.webp"));
        resList.add(initAssetsItem("21", "frame/icon/img_frame_icon_09.webp", "frame/gif/09.webp"));
        resList.add(initAssetsItem("22", "frame/icon/img_frame_icon_10.webp", "frame/gif/10.webp"));
        resList.add(initAssetsItem("23", "frame/icon/img_frame_icon_11.webp", "frame/rain"));

    }

    /**
     * Path-based frames: the icon location is set to assets and the path is stored as given,
     * without any check that it exists.
     */
    private GifFrameRes initAssetsItem(String name, String iconFileName, String framePath) {
        GifFrameRes gifFrameRes = new GifFrameRes();
        gifFrameRes.setContext(context);
        gifFrameRes.setName(name);
        gifFrameRes.setIconType(WBRes.LocationType.ASSERT);
        gifFrameRes.setIconFileName(iconFileName);
        gifFrameRes.setFramePath(framePath);
        return gifFrameRes;
    }

    /**
     * Class-based frames: the raw Class is passed to setaClass as given, alongside an asset icon.
     */
    private TouchAnimRes initAssetsItem(String name, String iconFileName, Class aClass) {
        TouchAnimRes touchAnimRes = new TouchAnimRes();
        touchAnimRes.setContext(context);
        touchAnimRes.setName(name);
        touchAnimRes.setaClass(aClass);
        touchAnimRes.setIconFileName(iconFileName);
        touchAnimRes.setIconType(WBRes.LocationType.ASSERT);
        return touchAnimRes;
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
