/*
 * Builds each output frame of a recording on a canvas: it scales a source frame to fill the
 * canvas, runs GPU filters on it, then paints touch animations, stickers, frame parts and a
 * watermark on top. Every step reads nowTime as the current position. GPU work runs on a new
 * worker thread while the calling thread waits on that thread object for at most three seconds; if
 * the wait times out, the unfiltered image is kept. The filter fields and cached bitmaps are
 * shared by these methods and subclasses. rewindSources puts all media back at time zero before a
 * new pass.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.lib.filter.gpu.AsyncGpuFliterUtil;
import mobi.alriro.lib.filter.gpu.GPUFilterFactory;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.blend.GPUImageAddMatBlendFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.vignette.GPUImageVignetteFilter;

public abstract class AbsRecorder implements Recorder{
    /**
     * Reused by every onDrawBgInCanvas call: dstRect is the crop taken from the bitmap, showRect
     * the full canvas.
     */
    private Rect dstRect = new Rect();
    private RectF showRect = new RectF();
    /**
     * Current playback position; the drawing steps cast it to long and compare it with part start
     * and end times.
     */
    protected double nowTime = 0;
    protected GPUImageFilter videoFilter;
    protected GPUFilterType filterType;
    protected GPUImageFilterGroup filterGroup;
    protected VideoProject videoProject;
    protected FilterPartHandler filterPartHandler;
    protected int outImageWidth;
    protected int outImageHeight;
    protected Bitmap cacheBitamp;
    protected Bitmap blendCacheFrame;
    protected GPUImageAddMatBlendFilter blendFilter;

    protected Bitmap cacheFrame;
    protected GPUImageVignetteFilter vignetteFilter;

    /**
     * Only the filter-part handler is destroyed here; the cached bitmaps and filters are left as
     * they are.
     */
    public void release(){
        if(filterPartHandler != null){
            filterPartHandler.destroy();
        }
    }

    /**
     * Draws the bitmap center-cropped so that it fills the whole canvas.
     */
    protected void onDrawBgInCanvas(Canvas canvas, Bitmap bitmap){
        int videoW = bitmap.getWidth();
        int videoH = bitmap.getHeight();
        int with = 0;
        int hight = 0;
        // Compares aspect ratios to pick the side that fits. For a 1920x1080 bitmap on a 1000x1000
        // canvas, 0.5625 is not greater than 1.0, so the crop keeps the full height: hight=1080,
        // with=1080, l=420, p=0, and source (420,0,1500,1080) is stretched onto the canvas.
        if ((1.0f * videoH / videoW) > (1.0f * canvas.getHeight() / canvas.getWidth())) {
            with = videoW;
            hight = (int) (with * (1.0f * canvas.getHeight() / canvas.getWidth()));
        } else {
            hight = videoH;
            with = (int) (hight / (1.0f * canvas.getHeight() / canvas.getWidth()));
        }
        // Centres the crop, trimming the excess equally from both sides.
        int l = (videoW - with) / 2;
        int p = (videoH - hight) / 2;
        int r = l + with;
        int b = p + hight;
        dstRect.set(l, p, r, b);
        showRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, dstRect, showRect, null);
    }
    /**
     * Hands the result from the worker thread back to the caller, which reads it after its wait
     * ends.
     */
    Bitmap filterBmp;
    Thread filterThread;
    protected Bitmap onDrawFilterEffect(final Bitmap bitmap){
        return onDrawFilterEffect(bitmap,true);
    }
    /**
     * Picks the filter part active at nowTime and filters the bitmap with it on a worker thread.
     * When isRelease is true and filtering succeeds, the input bitmap is recycled, so the caller
     * must not use it afterwards.
     */
    protected Bitmap onDrawFilterEffect(final Bitmap bitmap,final boolean isRelease){
        filterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker can only enter this block once the caller's wait has released the
                // monitor; its notify then wakes the caller. With no filter set, it sleeps 20 ms
                // and then notifies.
                synchronized (filterThread){
                    if(videoFilter!=null){
                        filterBmp = AsyncGpuFliterUtil.filter(bitmap, videoFilter,false);
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    filterThread.notify();
                }
            }
        });

        synchronized (filterThread) {
            // The handler is created lazily on the first call where the project has filter parts,
            // and it is kept afterwards.
            if (filterPartHandler == null && videoProject.getFilterPartSize() > 0) {
                filterPartHandler = new FilterPartHandler(videoProject, AppContext.context);
            }

            if (filterPartHandler != null) {
                filterPartHandler.playTime((long) (nowTime));
                FilterPart nowFilterPart = filterPartHandler.getNowFilterPart();
                if (nowFilterPart != null) {
                    // Spotlight parts rebuild their filter and redraw for the current time on
                    // every frame; other parts get a fresh filter of their type.
                    if(nowFilterPart instanceof SpotlightFilterPart){
                        SpotlightFilterPart spotlightFilterPart = (SpotlightFilterPart) nowFilterPart;
                        spotlightFilterPart.createFilter();
                        spotlightFilterPart.onDrawBitmap((long) nowTime);
                        videoFilter = spotlightFilterPart.getFilter();
                    } else {
                        videoFilter = GPUFilterFactory.createFilterForType(AppContext.context, nowFilterPart.getFilterType());
                    }
                    // Cleared so that a timeout or failed filter shows up as null below.
                    filterBmp = null;
                    filterThread.start();
                    try {
                        // Waiting releases the monitor so the worker can run; this returns after
                        // the worker's notify or after 3000 ms.
                        filterThread.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // On timeout or a null result, the original bitmap is returned and is not
                    // recycled.
                    if (filterBmp == null) {
                        filterBmp = bitmap;
                    } else {
                        if (isRelease) {
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                        }
                    }
                    return filterBmp;
                }
            }
        }
        // With no handler or no active part, the input comes back untouched.
        return bitmap;
    }

    protected void onDrawFilter(final Canvas canvas){
        // The pass runs when a filter group other than NOFILTER is set, or when a vignette is set.
        // The worker itself filters only through filterGroup and only when cacheBitamp is still
        // usable.
        if((filterGroup !=null && filterType != GPUFilterType.NOFILTER)||vignetteFilter != null){

            // The blend filter gets its overlay frame before the worker runs the group, which may
            // contain it.
            if(blendFilter != null) {
                blendFilter.setBitmap(blendCacheFrame);
            }

            filterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (filterThread){
                        if(cacheBitamp != null && !cacheBitamp.isRecycled()&& filterGroup!=null){
                            Bitmap bmp = AsyncGpuFliterUtil.filter(cacheBitamp,filterGroup,false);
                            // The filtered copy is painted at the origin onto the caller's canvas
                            // from the worker thread, then recycled once drawn.
                            canvas.drawBitmap(bmp,0,0,null);
                            if(bmp != null && !bmp.isRecycled()){
                                bmp.recycle();
                            }
                        } else {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        filterThread.notify();
                    }
                }
            });

            // Uses the same start-then-wait handshake as onDrawFilterEffect, with the same
            // three-second limit.
            synchronized (filterThread) {
                filterThread.start();
                try {
                    filterThread.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Layers are painted in a fixed order, so each one covers the earlier ones: filter pass, touch
     * animations, stickers, frame parts, and the watermark last.
     */
    protected void onDraw(Canvas canvas){
        onDrawFilter(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        List<AbsTouchAnimPart> absTouchAnimPartList = videoProject.getTouchAnimPartList();
        if (absTouchAnimPartList != null) {
            for (AbsTouchAnimPart absTouchAnimPart : absTouchAnimPartList) {
                if (absTouchAnimPart.contains((long) nowTime))
                    absTouchAnimPart.onDraw(canvas, (long) nowTime);
            }
        }
        List<VideoSticker> videoStickerList = videoProject.getVideoStickerList();
        if (videoStickerList != null) {
            for (VideoSticker videoSticker : videoStickerList) {
                // Stickers are shown when nowTime is inclusive at both ends of their range.
                if (videoSticker.getStartTime() <= nowTime && nowTime <= videoSticker.getEndTime()) {
                    videoSticker.drawInBitmapCanvas(canvas, (long) nowTime);
                }
            }
        }
        List<PartInterface> frameParts = videoProject.getFramePartList();
        if (frameParts != null) {
            for (PartInterface f : frameParts) {
                // Only FramePart entries are drawn; other part types in this list are skipped.
                if (f instanceof FramePart) {
                    if (f.contains((long)nowTime)) {
                        ((FramePart) f).draw(canvas, (long)nowTime);
                    }
                }
            }
        }
        WatermarkHandler watermarkHandler = videoProject.getWatermarkHandler();
        if (watermarkHandler != null) {
            Bitmap wmBitmap = watermarkHandler.getWatermarkBitmap();
            if (wmBitmap != null && !wmBitmap.isRecycled()) {
                // Sizes and places the watermark from the output size. With 720x1280, width scale
                // 0.2, wh scale 2, right and bottom scales 0.05: w=144, h=72, wr=36, hb=64, so
                // left=540 and top=1144.
                float w = outImageWidth * watermarkHandler.getWidthScale();
                float h = w / watermarkHandler.getWhScale();

                float wr = outImageWidth * watermarkHandler.getRightScale();
                float hb = outImageHeight * watermarkHandler.getBottomScale();

                float left = outImageWidth - w - wr;
                float top = outImageHeight - h - hb;
                canvas.drawBitmap(wmBitmap, new Rect(0, 0, wmBitmap.getWidth(), wmBitmap.getHeight()), new RectF(left, top, left + w, top + h), null);
            }
        }
        canvas.setDrawFilter(null);
    }

    /** Rewinds each source of the project once, and the first audio part of each music part, to the start. */
    protected void rewindSources() {
        // Duplicates are removed with indexOf, so a source shared by several video parts is seeked
        // only once.
        List<VideoSource> videoSources = new ArrayList<>();
        for (VideoPart videoPart : videoProject.getVideoPartList()) {
            if (videoSources.indexOf(videoPart.getVideoSource()) < 0) {
                videoSources.add(videoPart.getVideoSource());
            }
        }
        for (VideoSource source : videoSources) {
            source.seekFrame(0);
            source.seekAudio(0);
        }
        if (videoProject.getMusicPartSize() > 0) {
            for (AddMusicPart addMusicPart : videoProject.getMusicPartList()) {
                if (addMusicPart.getAudioPartList() != null && addMusicPart.getAudioPartList().size() > 0) {
                    // Only the first audio part's source is reset, because all clones in a music
                    // part share that source.
                    addMusicPart.getAudioPartList().get(0).getAudioSource().seekTime(0);
                }
            }
        }
    }
}
