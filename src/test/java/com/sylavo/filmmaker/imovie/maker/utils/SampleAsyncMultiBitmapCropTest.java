/*
 * Drives SampleAsyncMultiBitmapCrop at quality 800 on PNG files written to the cache folder. crop
 * starts the decode, then polls up to 500 times, 10 ms apart, running the main looper between
 * polls. It returns what the listener collected: the bitmaps, or the single string "fail".
 */
package com.sylavo.filmmaker.imovie.maker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.alriro.lib.bitmap.multi.AsyncMultiBitmapsCrop;

/**
 * The arrange screen's decode of the chosen photos: in their order, the longer side at most the
 * quality, the aspect kept; one unreadable photo fails the whole call.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAsyncMultiBitmapCropTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a blank width x height PNG to the cache folder and returns its file Uri; reusing a
     * name overwrites the earlier file.
     */
    private Uri png(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private List<Object> crop(List<Uri> uris) throws InterruptedException {
        final List<Object> result = new ArrayList<>();
        SampleAsyncMultiBitmapCrop.AsyncMutiBitmapCropExecute(context, uris, 800, new AsyncMultiBitmapsCrop.OnMultiBitmapCropListener() {
            @Override
            public void onMultiBitmapCropStart() {
            }

            @Override
            public void onMultiBitmapCropSuccess(List<Bitmap> bmps) {
                result.addAll(bmps);
            }

            @Override
            public void onMultiBitmapCropFail() {
                result.add("fail");
            }
        });
        // Stops at the first callback that adds anything, or after about 5 s, when an empty result
        // means no callback came. Idling the main looper runs whatever was posted to it, so
        // callbacks sent there get delivered.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void decodesInOrderWithinTheQuality() throws Exception {
        List<Object> bmps = crop(Arrays.asList(png("wide.png", 2000, 1000), png("tall.png", 300, 600)));
        assertEquals(2, bmps.size());
        // 2000 x 1000 is over 800, so the longer side becomes 800 and the height 1000 * 800 / 2000
        // = 400.
        assertEquals(800, ((Bitmap) bmps.get(0)).getWidth());
        assertEquals(400, ((Bitmap) bmps.get(0)).getHeight());
        // 300 x 600 already fits within 800 and comes back at its own size, not enlarged.
        assertEquals(300, ((Bitmap) bmps.get(1)).getWidth());
        assertEquals(600, ((Bitmap) bmps.get(1)).getHeight());

        // A readable 10 x 10 photo followed by a missing file must give only the fail marker, with
        // no bitmap for the readable photo.
        List<Object> failed = crop(Arrays.asList(png("ok.png", 10, 10), Uri.fromFile(new File(context.getCacheDir(), "none.png"))));
        assertTrue(failed.equals(Arrays.<Object>asList("fail")));
    }
}
