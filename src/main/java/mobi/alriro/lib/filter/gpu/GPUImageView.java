/*
 * Hosts a GLSurfaceView as its only child and forwards filter and image changes to a GPUImage that
 * draws into it on request.
 */
package mobi.alriro.lib.filter.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import mobi.alriro.lib.filter.gpu.core.GPUImage;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;

/**
 * A view showing a bitmap through a GPU filter: a GLSurfaceView filling this layout, drawn by
 * mGPUImage.
 */
public class GPUImageView extends FrameLayout {
    public GPUImage mGPUImage;

    /**
     * The XML attributes are passed to the GLSurfaceView as well. The GPUImage configures that
     * view before any filter or image can be set.
     */
    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GLSurfaceView glSurfaceView = new GLSurfaceView(context, attrs);
        addView(glSurfaceView);
        mGPUImage = new GPUImage();
        mGPUImage.setGLSurfaceView(glSurfaceView);
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
    }
}
