/*
 * Loads a downsized bitmap from a content Uri off the main thread. asyncBitmapCrop starts a new
 * thread that calls decode. decode reads the Uri twice through decodeStream: first for the bounds
 * only, then for the sampled pixels. It then rescales the result if it is still too large. The
 * result, or null when decoding failed or threw, is posted to the main looper for the listener.
 */
package mobi.alriro.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public class AsyncBitmapCropExecute {

    /**
     * Decodes the picture at uri on a worker thread with its longer side at most maxSize, keeping
     * its aspect. The listener is always called, on the main thread, with null on failure.
     */
    public static void asyncBitmapCrop(final Context context, final Uri uri, final int maxSize,
                                       final OnBitmapCropListener listener) {
        // The handler is bound to the main looper rather than the caller's thread, so the callback
        // lands on the main thread whoever calls.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                // Any Throwable, out-of-memory included, is caught here, so the listener is still
                // called, with null.
                try {
                    bmp = decode(context, uri, maxSize);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final Bitmap result = bmp;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapCropFinish(result);
                    }
                });
            }
        }).start();
    }

    private static Bitmap decode(Context context, Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        // Power-of-two sampling first, then an exact scale for the rest.
        int sample = 1;
        // Halves until another halving would drop below maxSize. Example: longer 4000, maxSize
        // 1000: 2000 >= 1000 gives 2, 1000 >= 1000 gives 4, 500 stops, so sample is 4 and about
        // 1000 pixels are decoded.
        while (longer / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is false again and real pixels are decoded with the
        // chosen sample.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bmp = decodeStream(context, uri, options);
        if (bmp == null) {
            return null;
        }
        longer = Math.max(bmp.getWidth(), bmp.getHeight());
        if (longer <= maxSize) {
            return bmp;
        }
        // Example: sampling leaves 1500 x 1000 with maxSize 1000, so scale is 0.667 and the result
        // is 1000 x 667.
        float scale = (float) maxSize / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        // createScaledBitmap may hand back the same bitmap, and recycling it then would free the
        // result.
        if (scaled != bmp) {
            bmp.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // A new stream is opened on each call because the bounds pass has already consumed the
        // first.
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
