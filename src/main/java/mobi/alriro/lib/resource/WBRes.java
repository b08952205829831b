package mobi.alriro.lib.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * A named menu item with an icon. The icon's location type says where iconFileName or iconID
 * points: an Android resource, the assets, or a file.
 */
public class WBRes {

    public enum LocationType {
        RES, ASSERT, CACHE
    }

    private Context context;
    private String name;
    protected String iconFileName;
    // -1 means no resource id.
    protected int iconID = -1;
    protected LocationType iconType;

    public void setContext(Context context) {
        this.context = context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public LocationType getIconType() {
        return iconType;
    }

    public void setIconType(LocationType iconType) {
        this.iconType = iconType;
    }

    /**
     * Decodes a new icon bitmap on every call, or returns null when there is none.
     */
    public Bitmap getIconBitmap() {
        return decodeBitmap(iconType, iconFileName);
    }

    /**
     * A RES bitmap uses iconID; the others are read from fileName.
     */
    Bitmap decodeBitmap(LocationType type, String fileName) {
        if (type == LocationType.RES) {
            return BitmapUtil.getImageFromResourceFile(getResources(), iconID);
        } else if (type == LocationType.ASSERT) {
            return BitmapUtil.getImageFromAssetsFile(getResources(), fileName);
        } else if (type == LocationType.CACHE) {
            return BitmapFactory.decodeFile(fileName);
        }
        return null;
    }
}
