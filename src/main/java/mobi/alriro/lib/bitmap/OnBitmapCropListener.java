package mobi.alriro.lib.bitmap;

import android.graphics.Bitmap;

/**
 * The bitmap may be null when the crop failed.
 */
public interface OnBitmapCropListener {
    void onBitmapCropFinish(Bitmap bmp);
}
