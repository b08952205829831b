package mobi.alriro.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapCrop {

    /**
     * Crops the centre of src to the width:height aspect and scales it, up or down, to exactly
     * width x height. The result is a new mutable bitmap; src is left as it is.
     */
    public static Bitmap cropCenterScaleBitmap(Bitmap src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Rect cropRect;
        if ((long) srcWidth * height > (long) srcHeight * width) {
            // Wider than the target: cut the left and right.
            int cropWidth = Math.round((float) srcHeight * width / height);
            int left = (srcWidth - cropWidth) / 2;
            cropRect = new Rect(left, 0, left + cropWidth, srcHeight);
        } else {
            int cropHeight = Math.round((float) srcWidth * height / width);
            int top = (srcHeight - cropHeight) / 2;
            cropRect = new Rect(0, top, srcWidth, top + cropHeight);
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(src, cropRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }
}
