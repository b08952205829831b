/*
 * Image sticker resource that stores an addTime value and loads its bitmap from app resources,
 * assets or a file, depending on its location type. getIconBitmap always reads imageFileName from
 * assets. getLocalImageBitmap picks the source from imageType and, for file-backed images, decodes
 * the icon file path. getDiyIconBitmap decodes that file only for CACHE images.
 */
package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;

/**
 * 图片素材对象
 * 继承VideoStickerRes,在此基础上可获取自己获取图片状态
 */

public class ImgStickerRes extends VideoStickerRes{

    private long addTime;

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * Passes 2 as an extra argument to the assets loader, unlike the two-argument call in
     * getLocalImageBitmap.
     */
    @Override
    public Bitmap getIconBitmap() {
        return BitmapUtil.getImageFromAssetsFile(getResources(), getImageFileName(), 2);
    }

    @Override
    public Bitmap getLocalImageBitmap() {

        Bitmap imageBitmap = null;

        // A null imageType yields null before any branch is tried.
        if (imageType == null) {
            return null;
        } else if (imageType == WBRes.LocationType.RES) {
            imageBitmap = BitmapUtil.getImageFromResourceFile(getResources(), iconID);
        } else if (imageType == WBRes.LocationType.ASSERT) {
            imageBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), imageFileName);
        } else if (iconType == WBRes.LocationType.CACHE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decodes at reduced resolution to limit memory for file images.
            options.inSampleSize = 3;
            options.inPurgeable = true;// 内存不够的时候也就是调用系统gc时进行清理，如果内存够用一直存在内存
            options.inInputShareable = true;
            // Reset to false so decodeFile returns pixels and not only bounds.
            options.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeFile(getIconFileName(), options);
        } else {
            imageBitmap = super.getLocalImageBitmap();
        }

        return imageBitmap;
    }

    /**
     * Returns null unless imageType is CACHE.
     */
    public Bitmap getDiyIconBitmap() {

        Bitmap imageBitmap = null;

        if (imageType == WBRes.LocationType.CACHE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 3;
            options.inPurgeable = true;// 内存不够的时候也就是调用系统gc时进行清理，如果内存够用一直存在内存
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeFile(getIconFileName(), options);
        }

        return imageBitmap;
    }
}
