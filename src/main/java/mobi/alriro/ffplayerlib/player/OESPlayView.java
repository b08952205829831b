package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;

import mobi.alriro.lib.filter.gpu.GPUImageView;
import mobi.alriro.lib.filter.gpu.core.GPUImageRenderer;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.normal.GPUImageExternalOES;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageYUV420PFilter;
import mobi.alriro.lib.filter.gpu.vignette.GPUImageVignetteFilter;

/**
 * Shows the video of an FFmpegPlayer: the frames a MediaCodec decodes into the SurfaceTexture this
 * view creates, or the YUV planes of the FFmpeg source, turned, mirrored, flipped and fitted into
 * the view, then drawn through the filter of the filter parts and the vignette.
 */
public class OESPlayView extends GPUImageView implements VideoPlayObserver {

    private GPUImageExternalOES oesFilter;
    private GPUImageYUV420PFilter yuvFilter;
    // Draws the YUV filter's upright frame with the same transform the OES filter uses.
    private GPUImageNoFilter yuvTransformFilter;
    private GPUImageFilter videoFilter;
    private GPUImageVignetteFilter vignetteFilter;

    private boolean isUseVignette;
    // Which input is drawn: YUV planes after updateFrameToYUV, the external texture after update.
    private boolean isYUV;

    private float validWidthScale = 1.0f;
    private float validHeightScale = 1.0f;

    public OESPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        oesFilter = new GPUImageExternalOES();
        yuvFilter = new GPUImageYUV420PFilter(GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, 5, 6, 7);
        yuvTransformFilter = new GPUImageNoFilter();
        vignetteFilter = new GPUImageVignetteFilter();
        changeShowFilter();
    }

    /**
     * Creates the external texture and its SurfaceTexture on the GL thread and reports both to
     * the listener from that thread.
     */
    public void createTexture(GPUImageRenderer.CreateTextureListener listener) {
        mGPUImage.getRenderer().setCreateTextureListener(listener);
        mGPUImage.getRenderer().createSurfaceTexture();
        mGPUImage.requestRender();
    }

    /**
     * The input filter first, then the filter of the filter parts, then the vignette.
     */
    private synchronized void changeShowFilter() {
        GPUImageFilterGroup showFilter = new GPUImageFilterGroup();
        if (isYUV) {
            showFilter.addFilter(yuvFilter);
            showFilter.addFilter(yuvTransformFilter);
        } else {
            showFilter.addFilter(oesFilter);
        }
        if (videoFilter != null) {
            showFilter.addFilter(videoFilter);
        }
        if (isUseVignette) {
            showFilter.addFilter(vignetteFilter);
        }
        setFilter(showFilter);
    }

    /**
     * Sizes the view to viewWidth x viewHeight and fits the videoWidth x videoHeight frame in it,
     * turned clockwise by oriRotate + setRotate, then mirrored and flipped as shown.
     */
    public void initLayout(int videoWidth, int videoHeight, float viewWidth, float viewHeight, int oriRotate, int setRotate, boolean isMirror, boolean isFlip) {
        int rotate = oriRotate + setRotate;
        float showWidth = rotate % 180 == 0 ? videoWidth : videoHeight;
        float showHeight = rotate % 180 == 0 ? videoHeight : videoWidth;
        float scale = Math.min(viewWidth / showWidth, viewHeight / showHeight);

        // Applied to the quad from the last call to the first: the invalid right and bottom edges
        // are pushed out of the frame, the frame is turned, then mirrored, flipped and fitted.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, (isMirror ? -1 : 1) * showWidth * scale / viewWidth, (isFlip ? -1 : 1) * showHeight * scale / viewHeight, 1.0f);
        Matrix.rotateM(matrix, 0, -rotate, 0f, 0f, 1.0f);
        Matrix.translateM(matrix, 0, 1 / validWidthScale - 1, 1 - 1 / validHeightScale, 0);
        Matrix.scaleM(matrix, 0, 1 / validWidthScale, 1 / validHeightScale, 1.0f);
        oesFilter.setTransform(matrix);
        yuvTransformFilter.setTransform(matrix);

        // The view must already have layout params, that is, it must be attached to a parent.
        getLayoutParams().width = Math.round(viewWidth);
        getLayoutParams().height = Math.round(viewHeight);
        setLayoutParams(getLayoutParams());
        mGPUImage.requestRender();
    }

    public void setValidWidthScale(float validWidthScale) {
        this.validWidthScale = validWidthScale;
    }

    public void setValidHeightScale(float validHeightScale) {
        this.validHeightScale = validHeightScale;
    }

    public synchronized void setVideoFilter(GPUImageFilter filter) {
        videoFilter = filter;
        changeShowFilter();
    }

    public synchronized void setUseVignetteFilter(boolean useVignette) {
        isUseVignette = useVignette;
        changeShowFilter();
    }

    @Override
    public void updateFrame(Bitmap frame) {
    }

    @Override
    public synchronized void updateFrameToYUV(ByteBuffer[] yuv, int imageWidth, int imageHeight) {
        yuvFilter.buildTextures(yuv[0], yuv[1], yuv[2], imageWidth, imageHeight);
        if (!isYUV) {
            isYUV = true;
            changeShowFilter();
        }
        mGPUImage.requestRender();
    }

    /**
     * A MediaCodec frame has been decoded into the SurfaceTexture; the renderer latches it when
     * it draws.
     */
    @Override
    public synchronized void update() {
        if (isYUV) {
            isYUV = false;
            changeShowFilter();
        }
        mGPUImage.requestRender();
    }
}
