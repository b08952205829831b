package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.ffplayerlib.resource.ColorBackgroundRes;
import mobi.alriro.lib.filter.cpu.normal.FastBlurFilter;
import mobi.alriro.lib.filter.gpu.GPUFilterFactory;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.vignette.GPUImageVignetteFilter;

/**
 * Draws a video part's frames for VideoRecorder and VideoRecorder2.
 */
class VideoFrameDrawer {

    /**
     * The blurred background is made from a copy of the frame whose short side is this long.
     */
    private final static int BLURSIZE = 200;

    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bgBitmap;

    /**
     * The part's own filter and the project's vignette, for AbsRecorder's filter pass.
     */
    static void iniPartFilter(AbsRecorder recorder, VideoPart part) {
        recorder.filterType = part.getFilterType();
        recorder.filterGroup = null;
        recorder.vignetteFilter = null;
        GPUImageFilter filter = null;
        if (recorder.filterType != null && recorder.filterType != GPUFilterType.NOFILTER) {
            filter = GPUFilterFactory.createFilterForType(AppContext.context, recorder.filterType);
        }
        if (recorder.videoProject.isUseVignette()) {
            recorder.vignetteFilter = new GPUImageVignetteFilter();
        }
        if (filter != null || recorder.vignetteFilter != null) {
            recorder.filterGroup = new GPUImageFilterGroup();
            if (filter != null) {
                recorder.filterGroup.addFilter(filter);
            }
            if (recorder.vignetteFilter != null) {
                recorder.filterGroup.addFilter(recorder.vignetteFilter);
            }
        }
    }

    /**
     * Background, the frame with the timed filter fitted inside the canvas as VideoPlayView shows
     * it, then AbsRecorder's filter pass and overlays.
     */
    void draw(AbsRecorder recorder, Canvas canvas, Bitmap frame, VideoPart part, VideoSource source) {
        VideoProject videoProject = recorder.videoProject;
        int outImageWidth = recorder.outImageWidth;
        int outImageHeight = recorder.outImageHeight;
        int rotate = (source.getRotate() + part.getRotate()) % 360;

        if (videoProject.isBgMirrorFlag()) {
            canvas.save();
            canvas.scale(-1, 1, outImageWidth / 2f, outImageHeight / 2f);
        }
        BackgroundRes backgroundRes = videoProject.getBackgroundRes();
        if (backgroundRes instanceof BlurBackgroundRes) {
            // A blurred copy of the shown frame, centre-cropped to fill the canvas.
            float s = (float) BLURSIZE / Math.min(frame.getWidth(), frame.getHeight());
            int bw = Math.max(1, Math.round((rotate % 180 == 0 ? frame.getWidth() : frame.getHeight()) * s));
            int bh = Math.max(1, Math.round((rotate % 180 == 0 ? frame.getHeight() : frame.getWidth()) * s));
            Bitmap blur = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            new Canvas(blur).drawBitmap(frame, getShowMatrix(frame, rotate, part.isMirror(), part.isFlip(), bw, bh), paint);
            blur = FastBlurFilter.blur(blur, ((BlurBackgroundRes) backgroundRes).getBlurRadius(), true);
            recorder.onDrawBgInCanvas(canvas, blur);
            blur.recycle();
        } else if (backgroundRes instanceof ColorBackgroundRes) {
            canvas.drawColor(((ColorBackgroundRes) backgroundRes).getColor());
        } else if (backgroundRes != null) {
            if (bgBitmap == null) {
                bgBitmap = backgroundRes.getLocalImageBitmap();
            }
            canvas.drawColor(Color.BLACK);
            if (bgBitmap != null) {
                recorder.onDrawBgInCanvas(canvas, bgBitmap);
            }
        } else {
            canvas.drawColor(Color.BLACK);
        }
        if (videoProject.isBgMirrorFlag()) {
            canvas.restore();
        }

        Bitmap showFrame = recorder.onDrawFilterEffect(frame, false);
        canvas.drawBitmap(showFrame, getShowMatrix(showFrame, rotate, part.isMirror(), part.isFlip(), outImageWidth, outImageHeight), paint);

        recorder.onDraw(canvas);
    }

    /**
     * Turns the frame by rotate, mirrors and flips it as shown, and fits it centred inside
     * width x height. Example: a 1920 x 1080 frame in a 1080 x 1080 canvas shows at 1080 x 607.5.
     */
    private static Matrix getShowMatrix(Bitmap frame, int rotate, boolean mirror, boolean flip, float width, float height) {
        float showWidth = rotate % 180 == 0 ? frame.getWidth() : frame.getHeight();
        float showHeight = rotate % 180 == 0 ? frame.getHeight() : frame.getWidth();
        float scale = Math.min(width / showWidth, height / showHeight);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-frame.getWidth() / 2f, -frame.getHeight() / 2f);
        matrix.postRotate(rotate);
        matrix.postScale(mirror ? -scale : scale, flip ? -scale : scale);
        matrix.postTranslate(width / 2f, height / 2f);
        return matrix;
    }

    /**
     * Recycles the background image that draw loaded.
     */
    void release() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
    }
}
