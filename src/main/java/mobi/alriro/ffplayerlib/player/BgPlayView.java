/*
 * GPU view that renders video through an external OES texture filter. Its transform matrix
 * rotates, scales to fill and mirrors the picture. initLayout, or at least changeVideoSize, must
 * run before postRotateVideo or postMirrorVideo, because those use oesFilter, transform and
 * rotateBase, which are set there. update() requests one render per frame, and the bitmap and YUV
 * frame callbacks do nothing. setBackgroundRes switches between the video filter and a
 * solid-colour image, and rotation changes apply only while the background is a blur resource.
 */
package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.AttributeSet;

import java.nio.ByteBuffer;

import mobi.alriro.ffplayerlib.core.VideoRotation;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.ffplayerlib.resource.ColorBackgroundRes;
import mobi.alriro.lib.filter.gpu.GPUImageView;
import mobi.alriro.lib.filter.gpu.advance.GPUImageGaussianBlurFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.normal.GPUImageExternalOES;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

public class BgPlayView extends GPUImageView implements VideoPlayObserver {
    private BackgroundRes backgroundRes;

    private GPUImageExternalOES oesFilter;
    private GPUImageFilter showFilter;


    private Bitmap bgBitmap;


    private Handler handler = new Handler();
    private float[] transform;
    private int videoRotate;
    private int rotateBase;
    private VideoRotation videoRotation = VideoRotation.ROTATE_0;
    private float bgScale;
    private float topScale;
    private Bitmap drawBitmap;

    public BgPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGPUImage.getRenderer().createSurfaceTexture();
    }

    private BackgroundRes lastBackgroundColorRes;

    private GPUImageGaussianBlurFilter blurFilter;

    private float videoWidth;
    private float videoHeight;
    private float viewWidth;
    private float viewHeight;

    private float scaleWidth = 1.0f;
    private float scaleHeight = 1.0f;

    private float scaleVideoHW = 1.0f;
    private float scaleViewHW = 1.0f;



    /**
     * The view size must be stored before changeVideoSize, because scaleViewHW and initShowScale
     * read it. The layout params must already exist, which means the view has a parent.
     */
    public void initLayout(int videoWidth, int videoHeight, int viewWidth, int viewHeight, int rotate) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        changeVideoSize(videoWidth, videoHeight, rotate);

        getLayoutParams().width = viewWidth;
        getLayoutParams().height = viewHeight;
        setLayoutParams(getLayoutParams());
    }


    public void changeVideoSize(int videoWidth, int videoHeight, int rotate) {
        // A fresh identity matrix, so earlier rotations and mirroring do not pile up.
        transform = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f};


        if (rotate == 0) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        } else {
            this.videoHeight = videoWidth;
            this.videoWidth = videoHeight;
            videoWidth = (int) this.videoWidth;
            videoHeight = (int) this.videoHeight;

            Matrix.rotateM(transform, 0, 180 + rotate, 0f, 0f, 1.0f);
        }

        scaleVideoHW = (float) videoHeight / videoWidth;
        scaleViewHW = viewHeight / viewWidth;


        initShowScale(rotate);
        Matrix.translateM(transform, 0, 0, 0, 1f);
        Matrix.scaleM(transform, 0, scaleWidth, scaleHeight, 1.0f);

        // The filter group is built only once. Later calls just push the new transform into
        // oesFilter.
        if (showFilter == null) {
            showFilter = new GPUImageFilterGroup();
            oesFilter = new GPUImageExternalOES();

            ((GPUImageFilterGroup) showFilter).addFilter(oesFilter);

            setFilter(showFilter);
        }

        oesFilter.setTransform(transform);
        rotateBase = rotate;
    }


    /**
     * Stretches one axis so the video fills the view, with the other axis kept at 1. For example,
     * video 1080x1920 in a 1080x1080 view gives scaleViewHW 1 <= 1.78, so scaleY = 0.5625. With
     * rotate 0 this gives scaleHeight = 1080 / (1080 * 0.5625) = 1.78. Only rotate 0 and 180 take
     * the first branch of each pair. For any other value the axes are swapped, because the matrix
     * is rotated before it is scaled.
     */
    private void initShowScale(int rotate) {
        if (scaleViewHW <= scaleVideoHW) {
            float scaleY = viewHeight / videoHeight;
            if (rotate == 0 || rotate == 180) {
                scaleWidth = 1.0f;
                scaleHeight = viewWidth / (videoWidth * scaleY);
            } else {
                scaleHeight = 1.0f;
                scaleWidth = viewWidth / (videoWidth * scaleY);
            }
        } else {
            float scaleX = viewWidth / videoWidth;
            if (rotate == 0 || rotate == 180) {
                scaleHeight = 1.0f;
                scaleWidth = viewHeight / (videoHeight * scaleX);
            } else {
                scaleWidth = 1.0f;
                scaleHeight = viewHeight / (videoHeight * scaleX);
            }
        }
    }


    /**
     * Frames reach the view through the surface texture, so these callbacks do nothing and
     * update() only triggers a render.
     */
    @Override
    public void updateFrame(Bitmap bmp) {
    }

    @Override
    public void updateFrameToYUV(ByteBuffer[] yuv, int imageWidth, int imageHeight) {

    }

    @Override
    public void update() {
        mGPUImage.requestRender();
    }



    public BackgroundRes getBackgroundRes() {
        return backgroundRes;
    }

    public void setBackgroundRes(BackgroundRes backgroundRes) {
        // Remembers the outgoing colour resource. The identity check below then rebuilds the
        // bitmap only when a different colour resource arrives.
        if (this.backgroundRes instanceof ColorBackgroundRes) {
            lastBackgroundColorRes = this.backgroundRes;
        }
        this.backgroundRes = backgroundRes;


        if (backgroundRes instanceof BlurBackgroundRes) {
            setBgBlurSize(((BlurBackgroundRes) backgroundRes).getBlurRadius());
        } else if (backgroundRes instanceof ColorBackgroundRes) {
            // The colour path replaces the video filter group. Only postRotateVideo sets
            // showFilter again.
            setFilter(new GPUImageNoFilter());

            if (lastBackgroundColorRes != backgroundRes) {
                lastBackgroundColorRes = backgroundRes;

                if (bgBitmap != null && !bgBitmap.isRecycled()) {
                    bgBitmap.recycle();
                }

                // Every pixel has the same colour, so a small 60x60 bitmap is enough.
                int size = 60;

                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(bmp);
                int color = ((ColorBackgroundRes) backgroundRes).getColor();
                canvas.drawColor(color);
                bgBitmap = bmp;
            }
            if (bgBitmap != null && !bgBitmap.isRecycled()) {

                mGPUImage.setImage(bgBitmap);
            }
        }
        mGPUImage.requestRender();
    }


    /**
     * Acts only for blur backgrounds. With no base rotation, ROTATE_90 and ROTATE_270 map to 270
     * and 90 degrees. With a base rotation the mapping is offset by 180 and rotateBase is added.
     * For example, base 90 with ROTATE_0 turns by 270 degrees, the same as in changeVideoSize.
     */
    public void postRotateVideo(VideoRotation rotation) {

        if (backgroundRes instanceof BlurBackgroundRes) {
            videoRotation = rotation;

            transform = new float[]{
                    1.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f};

            if (rotateBase == 0) {
                switch (rotation) {
                    case ROTATE_0:
                        videoRotate = 0;
                        break;
                    case ROTATE_270:
                        videoRotate = 90;
                        break;
                    case ROTATE_180:
                        videoRotate = 180;
                        break;
                    case ROTATE_90:
                        videoRotate = 270;
                        break;
                }

                Matrix.rotateM(transform, 0, videoRotate, 0f, 0f, 1.0f);
            } else {
                switch (rotation) {
                    case ROTATE_0:
                        videoRotate = 180;
                        break;
                    case ROTATE_270:
                        videoRotate = 270;
                        break;
                    case ROTATE_180:
                        videoRotate = 0;
                        break;
                    case ROTATE_90:
                        videoRotate = 90;
                        break;
                }
                Matrix.rotateM(transform, 0, videoRotate + rotateBase, 0f, 0f, 1.0f);
            }
            // Scaling follows the base rotation from changeVideoSize, not the newly requested one.
            initShowScale(rotateBase);
            Matrix.scaleM(transform, 0, scaleWidth, scaleHeight, 1.0f);
            oesFilter.setTransform(transform);

            setFilter(showFilter);

            // A second render 50 ms later runs in addition to the immediate one below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mGPUImage != null) {
                        mGPUImage.requestRender();
                    }
                }
            }, 50);

            mGPUImage.requestRender();
        }
    }


    public void setBgBlurSize(int blurRadiusInPixels) {
    }

    /**
     * Multiplies the current transform, so two calls cancel each other out. The flip is on x when
     * there is no base rotation and on y otherwise. changeVideoSize and postRotateVideo rebuild
     * the matrix and drop the flip.
     */
    public void postMirrorVideo() {
        if (rotateBase == 0) {
            Matrix.scaleM(transform, 0, -1.0f, 1.0f, 1.0f);
        } else {
            Matrix.scaleM(transform, 0, 1.0f, -1.0f, 1.0f);
        }

        mGPUImage.requestRender();
    }


    public void setBgScale(float scale) {
        this.bgScale = scale;
    }


    public void setTopScale(float scale) {
        this.topScale = scale;
    }
}
