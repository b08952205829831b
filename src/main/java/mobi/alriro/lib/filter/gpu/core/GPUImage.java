/*
 * Pairs a GPUImageRenderer that starts with a pass-through filter with a GLSurfaceView.
 * setGLSurfaceView must be called first, because each setter hands its change to the renderer and
 * then asks that view to draw again.
 */
package mobi.alriro.lib.filter.gpu.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

/**
 * Shows an image through a filter on a GLSurfaceView, drawn on request.
 */
public class GPUImage {
    public enum ScaleType {
        /** The whole image is shown, as large as fits, keeping its aspect ratio. */
        CENTER_INSIDE
    }

    private final GPUImageRenderer mRenderer;
    private GLSurfaceView mGlSurfaceView;

    public GPUImage() {
        mRenderer = new GPUImageRenderer(new GPUImageNoFilter());
    }

    /**
     * Client version, config and format are set before setRenderer, as GLSurfaceView requires. In
     * on-demand mode nothing is redrawn until requestRender is called, which is why every setter
     * below calls it.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
        mGlSurfaceView = view;
        mGlSurfaceView.setEGLContextClientVersion(2);
        mGlSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGlSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        mGlSurfaceView.setRenderer(mRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGlSurfaceView.requestRender();
    }

    public void requestRender() {
        mGlSurfaceView.requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        // The bitmap is read later on the GL thread, so the caller must not recycle it before the
        // next frame.
        mRenderer.setImageBitmap(bitmap, false);
        requestRender();
    }

    public void deleteImage() {
        mRenderer.deleteImage();
        requestRender();
    }

    public void setScaleType(ScaleType scaleType) {
        mRenderer.setScaleType(scaleType);
        requestRender();
    }

    public GPUImageRenderer getRenderer() {
        return mRenderer;
    }
}
