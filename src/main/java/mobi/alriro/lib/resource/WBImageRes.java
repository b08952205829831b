package mobi.alriro.lib.resource;

import android.graphics.Bitmap;

/**
 * A menu item that also has a full-size image, located by imageType and imageFileName.
 */
public class WBImageRes extends WBRes {

    protected String imageFileName;
    // Null means no image.
    protected WBRes.LocationType imageType;

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public void setImageType(WBRes.LocationType imageType) {
        this.imageType = imageType;
    }

    /**
     * Decodes a new full-size image on every call, or returns null when there is none. A RES
     * image uses iconID.
     */
    public Bitmap getLocalImageBitmap() {
        return decodeBitmap(imageType, imageFileName);
    }
}
