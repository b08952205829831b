/*
 * Shows thumbCount thumbnails sampled evenly across one VideoPart, each drawn from a frame read
 * through a VideoGrabber. Binding a row queues getThumb on a single background thread. getThumb
 * seeks the grabber, reads raw pixels into pixs, copies them into the shared cacheFrame and draws
 * it scaled and rotated into a new bitmap, which is halved and posted to the main thread. getThumb
 * and the cacheFrame recycle in release share the adapter's lock, and the volatile isRelease flag
 * makes pending work stop once release runs.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;

public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int FILL_HOLDER = 1;
    private final static int THUMB_HOLDER = 2;

    /**
     * Number of rows, and of equal frame intervals the part is split into.
     */
    private int thumbCount = 8;
    /**
     * Width and height start as dp values that the constructor converts to pixels; the setters
     * store their arguments unchanged.
     */
    private int thumbWidth = 48;
    private int thumbHeight = 60;
    private Context context;
    private VideoPart videoPart;
    private VideoGrabber previewGrabber;
    private List<ThumbHolder> thumbHolders;
    private ExecutorService executorService;
    /**
     * Raw frame bytes, two per pixel to match RGB_565: a 640x360 frame needs 460800 bytes. Reused
     * for every read.
     */
    private byte[] pixs;
    private Bitmap cacheFrame;
    private Handler handler = new Handler();
    /**
     * Checked by getThumb between slow steps; volatile so the background thread sees release set
     * it.
     */
    private volatile boolean isRelease;

    public PreviewAdapter(Context context, VideoPart videoPart, VideoGrabber preview) {
        this.context = context;
        this.videoPart = videoPart;
        previewGrabber = preview;
        int imageWidth = previewGrabber.getImageWidth();
        int imageHeight = previewGrabber.getImageHeight();
        pixs = new byte[imageWidth * imageHeight * 2];
        // With a zero dimension no cacheFrame is made and getThumb returns blank thumbnails.
        if (imageWidth > 0 && imageHeight > 0) {
            cacheFrame = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
        }
        thumbWidth = ScreenInfoUtil.dip2px(context, thumbWidth);
        thumbHeight = ScreenInfoUtil.dip2px(context, thumbHeight);

        thumbHolders = new ArrayList<>();
        // One thread, so frames are grabbed one after another in the order rows are bound.
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == FILL_HOLDER) {
            View view = new View(context);
            holder = new FillHolder(view);
        } else if (viewType == THUMB_HOLDER) {
            ImageView imageView = new IgnoreRecycleImageView(context);
            holder = new ThumbHolder(imageView);
            // Kept so release can reach every thumbnail view.
            thumbHolders.add((ThumbHolder) holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FillHolder) {
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ScreenInfoUtil.screenWidth(context) / 2, thumbHeight);
            holder.itemView.setLayoutParams(lp);
        } else if (holder instanceof ThumbHolder) {
            final ImageView imageView = ((ImageView) holder.itemView);
            BitmapUtil.RecycleImageView(imageView);
            // Null after release, when no more thumbnails are queued.
            if (executorService != null) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // position is the adapter position, used as the frame interval index.
                        final Bitmap bmp = getThumb(position);
                        if (bmp == null) {
                            return;
                        }
                        // Halves the thumbnail, e.g. 144x180 to 72x90; the view's layout params
                        // stay thumbWidth by thumbHeight.
                        final Bitmap thumb = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(thumb);
                                // The full-size bitmap is recycled on the main thread, after the
                                // scaled copy has been set.
                                bmp.recycle();
                            }
                        });
                    }
                });
            }
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(thumbWidth, thumbHeight);
            imageView.setLayoutParams(lp);
        }
    }

    /**
     * Total strip width in pixels; at density 3, 144 * 8 = 1152.
     */
    public int getShowPartWidth() {
        return thumbWidth * thumbCount;
    }

    /**
     * Synchronized so one frame decode and draw runs at a time, and release can't recycle
     * cacheFrame in the middle of it.
     */
    private synchronized Bitmap getThumb(int position){
        if (isRelease) {
            return null;
        }
        Bitmap thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        if (isRelease) {
            if (!thumbBitmap.isRecycled()) {
                thumbBitmap.recycle();
            }
            return null;
        }
        // Frames per interval: 240 frames over 8 thumbnails gives 30, so position 3 seeks to start
        // + 90.
        int seekFrameSum = videoPart.getFrameLength() / thumbCount;
        Canvas canvas = new Canvas(thumbBitmap);
        Matrix matrix = new Matrix();
        float stWH = ((float) thumbWidth) / thumbHeight;
        // Without a usable cacheFrame the blank thumbnail is returned.
        if (cacheFrame == null || cacheFrame.isRecycled()) {
            return thumbBitmap;
        }
        int imageWidth = cacheFrame.getWidth();
        int imageHeight = cacheFrame.getHeight();

        int rotate = previewGrabber.getVideoRotate();
        // For a 90 or 270 degree rotation the displayed width and height swap.
        if (rotate == 90 || rotate == 270) {
            imageWidth = cacheFrame.getHeight();
            imageHeight = cacheFrame.getWidth();
        }
        float siWH = ((float) imageWidth) / imageHeight;

        float scale;
        // Picks a scale that covers the thumbnail and crops the overflow. With no rotation, thumb
        // 144x180 (0.8) and frame 640x360 (1.78): 0.8 < 1.78 so scale = 180/360 = 0.5, giving
        // 320x180, and the translate of (144 - 320) / 2 = -88 centres it horizontally.
        if (stWH > siWH) {
            if (rotate == 90 || rotate == 270) {
                scale = ((float) thumbHeight) / imageWidth;
            } else {
                scale = ((float) thumbWidth) / imageWidth;
            }
        } else {
            scale = ((float) thumbHeight) / imageHeight;
        }

        // Scale first, then rotate about the thumbnail centre, then shift to centre the scaled
        // image.
        matrix.setScale(scale, scale);
        matrix.postRotate(rotate, thumbWidth / 2, thumbHeight / 2);
        matrix.postTranslate((thumbWidth - imageWidth*scale) / 2, (thumbHeight - imageHeight*scale) / 2);

        previewGrabber.setFrameNumber(videoPart.getStartFrameIndex() + (seekFrameSum * position));

        // Release may have run during the seek; stop before reading a frame.
        if (isRelease) {
            if (!thumbBitmap.isRecycled()) {
                thumbBitmap.recycle();
            }
            return null;
        }
        previewGrabber.readFrameToArray(pixs);

        if (isRelease) {
            if (!thumbBitmap.isRecycled()) {
                thumbBitmap.recycle();
            }
            return null;
        }
        ByteBuffer pixsBuffer = ByteBuffer.wrap(pixs);
        // The bytes are read as cacheFrame's RGB_565 pixels, so pixs must hold width * height * 2
        // bytes.
        cacheFrame.copyPixelsFromBuffer(pixsBuffer);
        canvas.drawBitmap(cacheFrame, matrix, null);
        matrix.postTranslate(thumbWidth, 0);
        return thumbBitmap;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a thumbnail.
        return THUMB_HOLDER;
    }

    @Override
    public int getItemCount() {
        return thumbCount;
    }

    /**
     * Read by getItemCount and by the frame spacing in getThumb.
     */
    public void setThumbCount(int thumbCount) {
        this.thumbCount = thumbCount;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Pixels, stored without dp conversion.
     */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /**
     * Sets the flag first so queued and running getThumb calls return null at their next check,
     * recycles the thumbnails, then takes the lock so cacheFrame isn't recycled while getThumb
     * draws. shutdown lets queued tasks run, but they return null at once. The grabber is then
     * seeked back to frame 0.
     */
    public void release() {
        isRelease = true;

        for (ThumbHolder holder : thumbHolders) {
            if (holder.itemView instanceof ImageView) {
                BitmapUtil.RecycleImageView((ImageView) holder.itemView);
            }
        }
        thumbHolders.clear();

        synchronized (this) {
            if (cacheFrame != null && !cacheFrame.isRecycled()) {
                cacheFrame.recycle();
            }
        }
        if (executorService != null){
            executorService.shutdown();
            executorService = null;
        }
        if (previewGrabber != null) {
            previewGrabber.setFrameNumber(0);
        }
    }

    public class ThumbHolder extends RecyclerView.ViewHolder {

        ThumbHolder(View item) {
            super(item);
        }
    }

    public class FillHolder extends RecyclerView.ViewHolder {

        FillHolder(View item) {
            super(item);
        }
    }
}
