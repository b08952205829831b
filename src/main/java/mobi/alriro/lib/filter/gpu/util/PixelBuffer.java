/*
 * Renders a GLSurfaceView.Renderer into an off-screen EGL pbuffer and hands the result back as a
 * Bitmap. The constructor sets up the display, an 8-bit RGBA ES 2 config, the context and the
 * pbuffer surface, and makes them current. setRenderer then calls the renderer's surface-created
 * and surface-changed callbacks with the pbuffer size, and each getBitmap draws one frame and
 * reads it back. destroy releases and frees the context and surface and terminates the display.
 */
package mobi.alriro.lib.filter.gpu.util;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

/**
 * An off-screen EGL pbuffer of width x height with a GLES 2 context, current on the thread that
 * made it; everything else must be called on that thread too.
 */
public class PixelBuffer {
    protected int mWidth;
    protected int mHeight;
    protected Bitmap mBitmap;
    private GLSurfaceView.Renderer mRenderer;
    private final EGLDisplay mEGLDisplay;
    private final EGLContext mEGLContext;
    private final EGLSurface mEGLSurface;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);

        // Asks for 8 bits per channel including alpha, ES 2 rendering and pbuffer support; only
        // the first matching config is kept.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // The surface is exactly mWidth x mHeight, the area the readback later reads.
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs, 0);
        // From here GL calls on this thread draw into the pbuffer, which the renderer callbacks
        // rely on.
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        // The callbacks get null GL10 and config arguments, so the renderer has to use the static
        // GLES20 calls.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    /**
     * Draws a frame and reads it back.
     */
    public Bitmap getBitmap() {
        // Each call allocates a new bitmap; the one it replaces in mBitmap is dropped without
        // being recycled.
        mRenderer.onDrawFrame(null);
        convertToBitmap();
        return mBitmap;
    }

    public void destroy() {
        // Releasing the current surface and context first lets EGL free them right away instead of
        // when they stop being current.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);
    }

    /**
     * Reads the pbuffer into mBitmap as ARGB_8888. Rows come in GL order, bottom row first, so
     * renderers that want an upright bitmap flip vertically.
     */
    protected void convertToBitmap() {
        // Four bytes per pixel: a 640 x 480 pbuffer needs 1,228,800 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(mWidth * mHeight * 4);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(buffer);
    }
}
