/*
 * Builds a fixed, ordered catalog of background entries once and serves it through the WBManager
 * interface, by position or by name. The constructor fills one list through three initAssetItem
 * overloads, chosen by argument types. Two strings make a blur entry, a color int makes a
 * solid-color entry, and an image path plus a BgResType makes a plain or tiled image entry. Every
 * icon and image location is set to assets. The single shared instance keeps the Context given on
 * the first getInstance call.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class BgImageManager implements WBManager {

    private static BgImageManager bgImageManager;

    /**
     * Lazily creates the shared instance; later calls ignore their context argument and return the
     * same object.
     */
    public static BgImageManager getInstance(Context context) {
        if (bgImageManager == null) {
            bgImageManager = new BgImageManager(context);
        }
        return bgImageManager;
    }

    private Context context;
    private List<WBRes> resList = new ArrayList<>();

    private BgImageManager(Context context) {
        this.context = context;

        // Insertion order fixes the positions used by getRes(int) and indexOf, so reordering these
        // lines changes which entry each index returns.
        resList.add(initAssetItem("bg_blur", "bg/icon/blur.jpg"));
        resList.add(initAssetItem("bg_1", "bg/icon/01.png", Color.WHITE));
        resList.add(initAssetItem("bg_2", "bg/icon/02.jpg", Color.BLACK));
        //复活节背景
        resList.add(initAssetItem("bg_10", "bg/img_easter_bg_01.jpg", "bg/img_easter_bg_01.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_11", "bg/img_easter_bg_02.jpg", "bg/img_easter_bg_02.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_12", "bg/img_easter_bg_03.jpg", "bg/img_easter_bg_03.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_3", "bg/icon/03.jpg", "bg/img_bg_03.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_4", "bg/icon/04.jpg", "bg/img_bg_04.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_5", "bg/icon/05.jpg", "bg/img_bg_05.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_6", "bg/icon/06.jpg", "bg/img_bg_06.jpg", BgResType.TILE));
        resList.add(initAssetItem("bg_7", "bg/icon/07.jpg", "bg/img_bg_07.jpg", BgResType.TILE));
        // Only bg_8 and bg_9 pass IMAGE and stay plain BgImageRes; the TILE entries above become
        // BgTileImageRes.
        resList.add(initAssetItem("bg_8", "bg/icon/08.jpg", "bg/img_bg_01.webp", BgResType.IMAGE));
        resList.add(initAssetItem("bg_9", "bg/icon/09.jpg", "bg/img_bg_02.jpg", BgResType.IMAGE));

    }

    protected BgImageRes initAssetItem(String name, String iconName, String imageName, BgResType bgResType) {
        BgImageRes bgImageRes;
        // Only IMAGE gets the plain class; any other type passed here, including COLOR or BLUR,
        // produces a BgTileImageRes.
        if (bgResType == BgResType.IMAGE) {
            bgImageRes = new BgImageRes();
        } else {
            bgImageRes = new BgTileImageRes();
        }
        bgImageRes.setContext(context);
        bgImageRes.setName(name);
        bgImageRes.setIconFileName(iconName);
        bgImageRes.setIconType(WBRes.LocationType.ASSERT);
        bgImageRes.setBgType(bgResType);
        bgImageRes.setImageFileName(imageName);
        bgImageRes.setImageType(WBRes.LocationType.ASSERT);
        return bgImageRes;
    }

    /**
     * Blur entries get only a name and an icon; no image file or bg type is assigned here.
     */
    protected BlurBackgroundRes initAssetItem(String name, String iconName) {
        BlurBackgroundRes bgImageRes = new BlurBackgroundRes();
        bgImageRes.setContext(context);
        bgImageRes.setName(name);
        bgImageRes.setIconFileName(iconName);
        bgImageRes.setIconType(WBRes.LocationType.ASSERT);
        return bgImageRes;
    }

    /**
     * Solid-color entries carry the color and an icon but no image file name, and setBgType
     * replaces the IMAGE default with COLOR.
     */
    protected BgImageRes initAssetItem(String name, String iconName, int color) {
        BgColorImageRes bgImageRes = new BgColorImageRes();
        bgImageRes.setContext(context);
        bgImageRes.setName(name);
        bgImageRes.setColor(color);
        bgImageRes.setIconType(WBRes.LocationType.ASSERT);
        bgImageRes.setImageType(WBRes.LocationType.ASSERT);
        bgImageRes.setIconFileName(iconName);
        bgImageRes.setBgType(BgResType.COLOR);
        return bgImageRes;
    }

    @Override
    public int getCount() {
        return resList.size();
    }

    @Override
    public WBRes getRes(int pos) {
        return resList.get(pos);
    }

    @Override
    public WBRes getRes(String name) {
        // Linear scan that returns the first entry whose name matches exactly, or null when none
        // does; a null name makes compareTo throw NullPointerException.
        WBRes resmp = null;
        for (int i = 0; i < resList.size(); i++) {
            WBRes res = resList.get(i);
            if (res.getName().compareTo(name) == 0) {
                resmp = res;
                break;
            }
        }
        return resmp;
    }

    @Override
    public boolean isRes(String name) {
        return false;
    }

    /**
     * Delegates to List.indexOf, so it returns -1 when the entry is not in this manager's list.
     */
    public int indexOf(BgImageRes bgImageRes) {
        return resList.indexOf(bgImageRes);
    }

}
