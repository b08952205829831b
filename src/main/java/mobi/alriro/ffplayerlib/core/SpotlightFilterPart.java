/*
 * Feeds an animated mask image to a spotlight two-input GPU filter. Frames come from a webp
 * frame-sequence asset; on each advance a frame is decoded onto a black bitmap, cropped centrally
 * to the project's aspect ratio, and set as the filter's second input. In playback, setPlayTime
 * drives onShowView; when the part is marked as recording, setPlayTime does nothing and
 * onDrawBitmap is the remaining path. Both paths share frameIndex and runTime, and after
 * destroyImage has cleared the frame sequence, both do nothing.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.rastermill.FrameSequenceHolder;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.effect.GPUImageSpotlightFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageTwoInputFilter;

public class SpotlightFilterPart extends FilterPart{

    private FrameSequenceHolder frameSequenceHolder;
    private int frameIndex;

    /**
     * The minimum time between frame advances; it stays 0 unless it is set, and then every
     * strictly later time advances a frame.
     */
    private long intervalTime;

    /**
     * The time of the last frame advance; frames advance only once the time has moved more than
     * intervalTime past it.
     */
    private long runTime;
    private boolean isRecorder=false;
    private String path="filter/spotlight/spotlight.webp";
    private Bitmap bitmap;
    private GPUImageTwoInputFilter filter;
    private VideoProject videoProject;

    public SpotlightFilterPart(GPUFilterType filterType, long startTime, long endTime, VideoProject videoProject) {
        super(filterType, startTime, endTime);
        createFilter();
        this.videoProject=videoProject;
        createFrameSequence();
    }

    public void createFilter() {
        filter = new GPUImageSpotlightFilter();
    }

    public void destroyImage() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        if (frameSequenceHolder!=null)
            frameSequenceHolder.release();
        frameSequenceHolder=null;
        bitmap = null;

    }
    private void createFrameSequence() {
        // AppContext.context must already be set, because the asset is opened here during
        // construction.
        frameSequenceHolder = new FrameSequenceHolder(AppContext.context, path);
        frameSequenceHolder.createFrameSequence();
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }

    public boolean isRecorder() {
        return isRecorder;
    }

    public void setRecorder(boolean recorder) {
        isRecorder = recorder;
    }

    @Override
    public void setPlayTime(long playTime) {
        if(!isRecorder){
            onShowView(playTime);
        }
    }

    /**
     * Unlike onShowView, this rebuilds the bitmap on every call, using the current frame even when
     * no advance is due, and it does not recycle the previously set bitmap.
     */
    public void onDrawBitmap(long time) {
        if (frameSequenceHolder != null) {
            // A time earlier than runTime, as after seeking back, resets the reference point so
            // interval counting starts again.
            if (time - runTime < 0) {
                runTime = time;
            }

            int drawIndex=frameIndex;
            if (time - runTime > intervalTime) {
                // The frame index wraps to 0 once it reaches the frame count, so the animation
                // loops.
                if (frameIndex >= frameSequenceHolder.getFrameCount()) {
                    frameIndex = 0;
                }
                drawIndex=frameIndex;
                runTime = time;
                frameIndex++;
            }

            int imageWidth = frameSequenceHolder.getWidth();
            int imageHeight = frameSequenceHolder.getHeight();


            if (imageWidth > 0 && imageHeight > 0) {
                Bitmap srcBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(srcBitmap);
                canvas.drawColor(Color.BLACK);
                frameSequenceHolder.getFrame(srcBitmap, drawIndex, drawIndex - 6);
                int bmpWidth = srcBitmap.getWidth();
                int bmpHeight = srcBitmap.getHeight();
                // crop the frame centrally to the video's aspect ratio
                float scale=videoProject.getVideoScale();
                int width,height;
                // For example, a 600 × 600 frame with scale 1.5 is cropped to 600 × 400 starting
                // at (0, 100); with scale 0.5 it is cropped to 300 × 600 starting at (150, 0).
                if(scale>1.0) {
                    width = bmpWidth;
                    height = (int) (bmpHeight / scale);
                }else {
                    width = (int) (bmpWidth * scale);
                    height = bmpHeight;
                }
                bitmap = Bitmap.createBitmap(srcBitmap,(bmpWidth-width)/2,(bmpHeight-height)/2, width, height);
                if (!srcBitmap.isRecycled())
                    srcBitmap.recycle();
                if (bitmap != null && !bitmap.isRecycled()) {
                    filter.setBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Does work only when an advance is due; the old bitmap is recycled first, and the filter
     * receives the new crop in the same call.
     */
    private void onShowView(long time) {
        if (frameSequenceHolder != null) {
            if (time - runTime < 0) {
                runTime = time;
            }
            if (time - runTime > intervalTime) {
                if (frameIndex >= frameSequenceHolder.getFrameCount()) {
                    frameIndex = 0;
                }
                int imageWidth = frameSequenceHolder.getWidth();
                int imageHeight = frameSequenceHolder.getHeight();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (imageWidth > 0 && imageHeight > 0) {
                    Bitmap srcBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(srcBitmap);
                    canvas.drawColor(Color.BLACK);
                    frameSequenceHolder.getFrame(srcBitmap, frameIndex, frameIndex - 6);
                    int bmpWidth = srcBitmap.getWidth();
                    int bmpHeight = srcBitmap.getHeight();
                    float scale=videoProject.getVideoScale();
                    int width,height;
                    if(scale>1.0) {
                        width = bmpWidth;
                        height = (int) (bmpHeight / scale);
                    }else {
                        width = (int) (bmpWidth * scale);
                        height = bmpHeight;
                    }
                    bitmap = Bitmap.createBitmap(srcBitmap,(bmpWidth-width)/2,(bmpHeight-height)/2, width, height);
                    if (!srcBitmap.isRecycled())
                        srcBitmap.recycle();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        filter.setBitmap(bitmap);
                    }
                }
                runTime = time;
                frameIndex++;
            }
        }
    }

    public GPUImageTwoInputFilter getFilter() {
        return filter;
    }

}
