/*
 * Background entry that loads its image and icon bitmaps from assets, using a different loader
 * call on low-end devices, and records which BgResType it is.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.graphics.Bitmap;

import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;

public class BgImageRes extends BackgroundRes {
    /**
     * Defaults to IMAGE until the manager sets it.
     */
    private BgResType bgType = BgResType.IMAGE;
    private String showName;

    @Override
    public Bitmap getLocalImageBitmap() {
        // With no image location set there is nothing to load, so null is returned; non-asset
        // locations fall back to the parent's loading.
        if (imageType == null) {
            return null;
        } else if (imageType == WBRes.LocationType.ASSERT) {
            // When RightVideoApplication.isLowPhone is set, the asset loader gets the extra
            // argument 2; otherwise the two-argument form is used.
            if (RightVideoApplication.isLowPhone) {
                return BitmapUtil.getImageFromAssetsFile(getResources(), imageFileName, 2);
            } else {
                return BitmapUtil.getImageFromAssetsFile(getResources(), imageFileName);
            }
        } else {
            return super.getLocalImageBitmap();
        }
    }

    @Override
    public Bitmap getIconBitmap() {
        // Unlike the image path, a null icon type is not special-cased here and goes to the parent
        // method.
        if (getIconType() == WBRes.LocationType.ASSERT) {
            if (RightVideoApplication.isLowPhone) {
                return BitmapUtil.getImageFromAssetsFile(getResources(), getIconFileName(), 2);
            } else {
                return BitmapUtil.getImageFromAssetsFile(getResources(), getIconFileName());
            }
        } else {
            return super.getIconBitmap();
        }
    }

    public BgResType getBgType() {
        return bgType;
    }

    public void setBgType(BgResType bgType) {
        this.bgType = bgType;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
}
