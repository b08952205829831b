/*
 * Loads a picked picture through AsyncBitmapCropExecute.asyncBitmapCrop with a size limit of 100.
 * The listener stores each result and the thread it ran on, and crop() waits up to 10 s, idling
 * the main looper, until a result arrives. A 400x200 PNG must come back as 100x50 on the main
 * thread. A missing file must bring exactly one null.
 */
package mobi.alriro.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The picked picture keeps its aspect (the part's ratio is taken from it) and the listener is
 * always called on the main thread, null on failure, since it closes the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncBitmapCropExecuteTest {

    /**
     * Filled by the listener. crop() polls results to know when to stop; the test reads threads to
     * check where the callback ran.
     */
    private final List<Bitmap> results = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private void crop(Context context, Uri uri) throws InterruptedException {
        AsyncBitmapCropExecute.asyncBitmapCrop(context, uri, 100, new OnBitmapCropListener() {
            @Override
            public void onBitmapCropFinish(Bitmap bmp) {
                results.add(bmp);
                threads.add(Thread.currentThread());
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // The callback is posted to the main looper, so idleMainLooper is needed each round for it
        // to run.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void decodesWithinMaxSizeKeepingAspectAndCallsBackOnTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        crop(context, Uri.fromFile(file));
        assertEquals(100, results.get(0).getWidth());
        // The longer side is cut to 100 and the other scaled alike: 400x200 becomes 100x50.
        assertEquals(50, results.get(0).getHeight());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        results.clear();
        crop(context, Uri.fromFile(new File(context.getCacheDir(), "missing.png")));
        // Exactly one call must come back, even when loading fails.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
