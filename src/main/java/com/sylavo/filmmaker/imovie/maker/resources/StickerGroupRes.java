/*
 * The name and icon come from WBRes; StickerMenuManager sets the manager when it builds each
 * group.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import mobi.alriro.lib.resource.WBRes;

/**
 * 贴纸组资源，持有该组的贴纸管理器
 */
public class StickerGroupRes extends WBRes {
    private VideoStickerManager stickerManager;

    public VideoStickerManager getStickerManager() {
        return stickerManager;
    }

    public void setStickerManager(VideoStickerManager stickerManager) {
        this.stickerManager = stickerManager;
    }
}
