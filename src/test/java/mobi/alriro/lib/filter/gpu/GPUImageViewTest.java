/*
 * Checks that a GPUImageView's renderer hands the SurfaceTexture it creates to its
 * CreateTextureListener, and that the callback runs on a thread other than the main looper's. The
 * view is put in a started activity, texture creation and a render are queued, and the main looper
 * is drained. The test then blocks on a latch that only the callback releases.
 */
package mobi.alriro.lib.filter.gpu;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mobi.alriro.lib.filter.gpu.core.GPUImageRenderer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPUImageViewTest {

    @Test
    public void viewRendererReportsItsSurfaceTextureFromTheGlThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GPUImageView view = new GPUImageView(activity, null);
        activity.setContentView(view);
        final CountDownLatch created = new CountDownLatch(1);
        // AtomicReferences carry the callback's results from whichever thread runs it back to the
        // test thread, since an anonymous class cannot assign the test's plain locals.
        final AtomicReference<SurfaceTexture> texture = new AtomicReference<SurfaceTexture>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        view.mGPUImage.getRenderer().setCreateTextureListener(new GPUImageRenderer.CreateTextureListener() {
            @Override
            public void onCreate(int textureID, SurfaceTexture surfaceTexture) {
                texture.set(surfaceTexture);
                thread.set(Thread.currentThread());
                created.countDown();
            }
        });
        // Texture creation is asked for first and a render after it; the assertions below hold
        // only if the callback then fires within five seconds.
        view.mGPUImage.getRenderer().createSurfaceTexture();
        view.mGPUImage.requestRender();
        // Runs the tasks pending on the main looper, so anything posted there during setup has run
        // before the test blocks on the latch.
        shadowOf(Looper.getMainLooper()).idle();

        // await returns false on timeout, so a renderer that never calls back fails here instead
        // of hanging the test.
        assertTrue(created.await(5, TimeUnit.SECONDS));
        assertNotNull(texture.get());
        // Comparing with the main looper's thread shows that the callback came from a different
        // thread.
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }
}
