/*
 * Holds a fixed, ordered list of eight GPU filter entries and exposes them by position through
 * WBManager. Each entry pairs an asset icon, a color and a GPUFilterType, and is named by its
 * one-based position as a string. The shared instance is built on the first getInstance call and
 * reused afterward.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.FilterRes;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class FilterItemMananger implements WBManager {

    private static FilterItemMananger itemManager;

    /**
     * The context is used only on the first call, when the list is built; arguments to later calls
     * are ignored.
     */
    public static FilterItemMananger getInstance(Context context) {
        if (itemManager == null) {
            itemManager = new FilterItemMananger(context);
        }
        return itemManager;
    }

    private List<WBRes> resList = new ArrayList<>();

    private FilterItemMananger(Context context) {
        // Color.parseColor reads these six-digit hex strings as fully opaque colors; a malformed
        // string would throw IllegalArgumentException during construction.
        resList.add(initAssetsItem(context, "1", "filter/icon/img_effect_icon_08.webp", Color.parseColor("#ff6b7d"), GPUFilterType.VIDEO_RGB));
        resList.add(initAssetsItem(context, "2", "filter/icon/img_effect_icon_01.webp", Color.parseColor("#de866c"), GPUFilterType.RIGHT_MIRROR));
        resList.add(initAssetsItem(context, "3", "filter/icon/img_effect_icon_02.webp", Color.parseColor("#ff9bcb"), GPUFilterType.FOUR_GRID));
        resList.add(initAssetsItem(context, "4", "filter/icon/img_effect_icon_03.webp", Color.parseColor("#e4a5c7"), GPUFilterType.VIDEO_BIG2));
        resList.add(initAssetsItem(context, "5", "filter/icon/img_effect_icon_04.webp", Color.parseColor("#d6a388"), GPUFilterType.VIDEO_INVERT));
        resList.add(initAssetsItem(context, "6", "filter/icon/img_effect_icon_05.webp", Color.parseColor("#ff90bc"), GPUFilterType.VIDEO_BIG1));
        resList.add(initAssetsItem(context, "7", "filter/icon/img_effect_icon_06.webp", Color.parseColor("#999999"), GPUFilterType.VIDEO_GRAY));
        resList.add(initAssetsItem(context, "8", "filter/icon/img_effect_icon_07.webp", Color.parseColor("#ff6b7d"), GPUFilterType.SPOTLIGHT));
    }


    /**
     * The manager keeps no Context field; each FilterRes receives the context that was given to
     * the constructor.
     */
    private FilterRes initAssetsItem(Context context, String name, String iconFileName, int color, GPUFilterType type) {
        FilterRes res = new FilterRes();
        res.setContext(context);
        res.setName(name);
        res.setIconType(WBRes.LocationType.ASSERT);
        res.setIconFileName(iconFileName);
        res.setColor(color);
        res.setGpuFilterType(type);
        return res;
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
