/*
 * Builds the ordered list of 13 sticker groups and serves them by position through WBManager. Each
 * group is a StickerGroupRes named "group1" to "group13", with an asset icon and its own
 * VideoStickerManager created for one StickerTypeEnum value. Callers get a group from getRes(int)
 * and reach its stickers through getStickerManager.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import com.sylavo.filmmaker.imovie.maker.type.StickerTypeEnum;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

/**
 * 用来整合所有贴纸组的管理器
 */
public class StickerMenuManager implements WBManager {

    private static StickerMenuManager stickerManager;

    /**
     * Returns one shared instance built on the first call; the constructor is public, so direct
     * construction makes a separate list not shared with this one.
     */
    public static StickerMenuManager getInstance(Context context) {
        if (stickerManager == null) {
            stickerManager = new StickerMenuManager(context);
        }
        return stickerManager;
    }

    private Context context;
    private List<StickerGroupRes> groupResList;

    public StickerMenuManager(Context context) {
        this.context = context;
        groupResList = new ArrayList<>();
        // All 13 VideoStickerManager objects are created here, during construction, rather than
        // when a group is first used.
        groupResList.add(initResItem(context, "group1","stickers/gif_easter/icon/01.webp", StickerTypeEnum.GIFEASTER));
        groupResList.add(initResItem(context, "group2","stickers/icon_group/img_qmoji_icon.webp", StickerTypeEnum.QMOJI));
        groupResList.add(initResItem(context, "group3","stickers/icon_group/img_easter_icon.webp", StickerTypeEnum.EASTER));
        groupResList.add(initResItem(context, "group4","stickers/pmoji/01.png", StickerTypeEnum.PMOJI));
        groupResList.add(initResItem(context, "group5","stickers/gif_emoji/icon/img_01.webp", StickerTypeEnum.GIFEMOJI));
        groupResList.add(initResItem(context, "group6","stickers/icon_group/img_cmoji_icon.webp", StickerTypeEnum.GIFCMOJI));
        groupResList.add(initResItem(context, "group7","stickers/icon_group/img_loveday_icon.webp", StickerTypeEnum.GIFLOVEDAY));
        groupResList.add(initResItem(context, "group8","stickers/loveday_1/01.webp", StickerTypeEnum.LOVEDAY1));
        groupResList.add(initResItem(context, "group9","stickers/loveday_2/01.webp", StickerTypeEnum.LOVEDAY2));
        groupResList.add(initResItem(context, "group10","stickers/icon_group/img_light_icon.webp", StickerTypeEnum.GIFLIGHT));
        groupResList.add(initResItem(context, "group11","stickers/icon_group/img_thuglife_icon.webp", StickerTypeEnum.GIFTHUGLIFE));
        groupResList.add(initResItem(context, "group12","stickers/icon_group/img_fire2_01.webp", StickerTypeEnum.FIRE));
        groupResList.add(initResItem(context, "group13","stickers/icon_group/img_icon_sticker01.webp", StickerTypeEnum.EMOJI));

    }

    /**
     * Each call creates a new VideoStickerManager, so no two groups share one, even if they were
     * given the same type.
     */
    private StickerGroupRes initResItem(Context context, String name,String iconFileName, StickerTypeEnum typeEnum) {
        StickerGroupRes stickerGroupRes = new StickerGroupRes();
        stickerGroupRes.setContext(context);
        stickerGroupRes.setName(name);
        stickerGroupRes.setIconType(WBRes.LocationType.ASSERT);
        stickerGroupRes.setIconFileName(iconFileName);
        stickerGroupRes.setStickerManager(new VideoStickerManager(context, typeEnum));
        return stickerGroupRes;
    }

    @Override
    public int getCount() {
        return groupResList.size();
    }

    @Override
    public WBRes getRes(int i) {
        return groupResList.get(i);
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
