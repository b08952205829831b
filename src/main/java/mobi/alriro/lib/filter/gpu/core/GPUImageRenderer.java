/*
 * GLSurfaceView renderer used both on screen by GPUImage and for off-screen filtering. Public
 * setters may be called from any thread. They queue Runnables in mRunOnDraw, which onDrawFrame
 * runs in order before drawing, so the GL work happens on the GL thread. Each frame draws through
 * mFilter either the bitmap texture or, when none is loaded, the external SurfaceTexture. The quad
 * and texture coordinates it draws with are rebuilt by adjustImageScaling whenever the image,
 * output size, rotation or scale type changes.
 */
package mobi.alriro.lib.filter.gpu.core;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.util.OpenGlUtils;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * Draws an image, or the frames of a SurfaceTexture it creates, through a filter. Changes are
 * queued and made on the GL thread before the next frame.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer {
    /**
     * Marks an empty texture slot; mGLTextureId and mSurfaceTextureId hold it when nothing is
     * loaded.
     */
    private static final int NO_IMAGE = OpenGlUtils.NO_TEXTURE;

    public interface CreateTextureListener {
        void onCreate(int textureID, SurfaceTexture surfaceTexture);
    }

    private GPUImageFilter mFilter;
    private int mGLTextureId = NO_IMAGE;
    private int mSurfaceTextureId = NO_IMAGE;
    private SurfaceTexture mSurfaceTexture;
    private CreateTextureListener mCreateTextureListener;
    /**
     * Quad vertex positions, shrunk for CENTER_INSIDE. The buffer is refilled in place, never
     * replaced.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Guarded by its own lock, because tasks are added from any thread while the GL thread polls
     * them.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    /**
     * The rotation, flip and scale fields are written on the caller's thread and read later in
     * adjustImageScaling on the GL thread.
     */
    private Rotation mRotation = Rotation.NORMAL;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;
    private GPUImage.ScaleType mScaleType = GPUImage.ScaleType.CENTER_INSIDE;

    public GPUImageRenderer(GPUImageFilter filter) {
        mFilter = filter;
        mGLCubeBuffer = OpenGlUtils.createFloatBuffer(OpenGlUtils.CUBE);
        mGLTextureBuffer = OpenGlUtils.createFloatBuffer(OpenGlUtils.textureCoordinates(mRotation, false, false));
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Every new context needs the filter's program again.
        mFilter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // The filter learns the size before the quad is recomputed. Until this first call both
        // sizes are 0, so adjustImageScaling keeps the full quad.
        mFilter.onOutputSizeChanged(width, height);
        adjustImageScaling();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Queued changes run before the texture is chosen, so a bitmap or filter set before this
        // frame already shows in it.
        runAll();
        int textureId;
        // This is the same lock that createSurfaceTexture and releaseSurfaceTexture take, so a
        // SurfaceTexture released elsewhere is not updated here afterwards.
        synchronized (this) {
            // The latest decoded frame is latched before it is drawn.
            if (mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
            }
            // A loaded bitmap takes precedence over the SurfaceTexture. With neither, NO_IMAGE
            // reaches the filter.
            textureId = mGLTextureId != NO_IMAGE ? mGLTextureId : mSurfaceTextureId;
        }
        mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
    }

    /**
     * Each task is taken under the lock but run outside it, so a task may queue more work, which
     * this same loop runs in this frame.
     */
    private void runAll() {
        while (true) {
            Runnable task;
            synchronized (mRunOnDraw) {
                task = mRunOnDraw.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * Replaces the filter; the old one is destroyed first, so the new one may be one of its
     * members.
     */
    public void setFilter(final GPUImageFilter filter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The old filter is destroyed before the new one is initialised. The output size
                // is passed again because the new filter has not seen onSurfaceChanged.
                GPUImageFilter oldFilter = mFilter;
                mFilter = filter;
                oldFilter.destroy();
                mFilter.init();
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean recycle) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mImageWidth = bitmap.getWidth();
                mImageHeight = bitmap.getHeight();
                // The previous texture id is passed along, and the image size is recorded first so
                // the rescaling that follows uses it.
                mGLTextureId = OpenGlUtils.loadTexture(bitmap, mGLTextureId, recycle);
                adjustImageScaling();
            }
        });
    }

    public void deleteImage() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                OpenGlUtils.deleteTexture(mGLTextureId);
                mGLTextureId = NO_IMAGE;
                // Zero sizes make adjustImageScaling fall back to the full quad.
                mImageWidth = 0;
                mImageHeight = 0;
                adjustImageScaling();
            }
        });
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        // Stored at once, but the buffers change only when the queued task runs before the next
        // frame.
        mScaleType = scaleType;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                adjustImageScaling();
            }
        });
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // As with the scale type, the values are stored now and applied to the buffers on the GL
        // thread.
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                adjustImageScaling();
            }
        });
    }

    public void setCreateTextureListener(CreateTextureListener listener) {
        mCreateTextureListener = listener;
    }

    /**
     * Creates an external texture and its SurfaceTexture on the GL thread, draws it when no image
     * is set, and reports both to the CreateTextureListener from that thread.
     */
    public void createSurfaceTexture() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread because the texture must belong to the current context.
                int textureId = OpenGlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
                // Published under the lock onDrawFrame takes, so a frame sees the id and the
                // SurfaceTexture together.
                synchronized (GPUImageRenderer.this) {
                    mSurfaceTextureId = textureId;
                    mSurfaceTexture = surfaceTexture;
                }
                // The listener is read when the task runs, so one set after this call but before
                // the next frame is still told.
                if (mCreateTextureListener != null) {
                    mCreateTextureListener.onCreate(textureId, surfaceTexture);
                }
            }
        });
    }

    /**
     * Releases the SurfaceTexture now; its texture is deleted on the GL thread.
     */
    public void releaseSurfaceTexture() {
        // The id is captured under the lock before the field is reset, so the queued delete still
        // knows which texture to remove. Releasing here, rather than on the GL thread, stops
        // onDrawFrame from updating the SurfaceTexture afterwards.
        final int textureId;
        synchronized (this) {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            textureId = mSurfaceTextureId;
            mSurfaceTextureId = NO_IMAGE;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                OpenGlUtils.deleteTexture(textureId);
            }
        });
    }

    /**
     * Sets the texture coordinates for the rotation and flips, and for CENTER_INSIDE shrinks the
     * quad so the whole image fits the output with its aspect ratio.
     */
    private void adjustImageScaling() {
        // A copy, so the shared CUBE constant is never scaled.
        float[] cube = OpenGlUtils.CUBE.clone();
        if (mScaleType == GPUImage.ScaleType.CENTER_INSIDE
                && mImageWidth > 0 && mImageHeight > 0 && mOutputWidth > 0 && mOutputHeight > 0) {
            // A quarter turn swaps which side of the image is shown as width.
            boolean turned = mRotation == Rotation.ROTATION_90 || mRotation == Rotation.ROTATION_270;
            float shownWidth = turned ? mImageHeight : mImageWidth;
            float shownHeight = turned ? mImageWidth : mImageHeight;
            // Example: a 400 x 200 image on a 1000 x 1000 output gives scale = min(2.5, 5) = 2.5,
            // ratioWidth 1.0 and ratioHeight 0.5. The quad keeps full width and half height,
            // leaving bars above and below.
            float scale = Math.min(mOutputWidth / shownWidth, mOutputHeight / shownHeight);
            float ratioWidth = shownWidth * scale / mOutputWidth;
            float ratioHeight = shownHeight * scale / mOutputHeight;
            for (int i = 0; i < cube.length; i += 2) {
                cube[i] *= ratioWidth;
                cube[i + 1] *= ratioHeight;
            }
        }
        // clear resets position and limit before the refill, and position(0) readies each buffer
        // for the next draw.
        mGLCubeBuffer.clear();
        mGLCubeBuffer.put(cube).position(0);
        mGLTextureBuffer.clear();
        mGLTextureBuffer.put(OpenGlUtils.textureCoordinates(mRotation, mFlipHorizontal, mFlipVertical)).position(0);
    }
}
