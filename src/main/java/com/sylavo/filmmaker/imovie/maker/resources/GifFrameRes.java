/*
 * Frame entry that stores the path of its frame asset and loads its icon either from app resources
 * or from assets.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.graphics.Bitmap;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBImageRes;
import mobi.alriro.lib.resource.WBRes;

public class GifFrameRes extends WBImageRes {

    private String framePath;

    public String getFramePath() {
        return framePath;
    }

    public void setFramePath(String framePath) {
        this.framePath = framePath;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bitmap = null;
        // Loads only when an icon file name is set or the icon ID is not -1; other location types
        // give null, and asset icons always get the extra argument 2.
        if ((iconFileName != null) || (iconID != -1)) {
            if (iconType == WBRes.LocationType.RES) {
                bitmap = BitmapUtil.getImageFromResourceFile(getResources(), iconID);
            } else if (iconType == WBRes.LocationType.ASSERT) {
                bitmap = BitmapUtil.getImageFromAssetsFile(getResources(), iconFileName, 2);
            }
        }
        return bitmap;
    }
}
