package mobi.alriro.lib.bitmap.multi;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Cropping several pictures at once. Success hands over the bitmaps in the order of the input.
 */
public class AsyncMultiBitmapsCrop {

    public interface OnMultiBitmapCropListener {
        void onMultiBitmapCropStart();

        void onMultiBitmapCropSuccess(List<Bitmap> bmps);

        void onMultiBitmapCropFail();
    }
}
