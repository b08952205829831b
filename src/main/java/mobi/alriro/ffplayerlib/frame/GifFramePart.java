/*
 * Plays an animated image file as a timed overlay. The constructor looks up the decoder for the
 * file path in a static table, or creates one, so that parts showing the same path share one
 * decoder. draw works out which frame belongs to the current time and decodes it into a reusable
 * bitmap only when the index changes. It then center-crops that bitmap and stretches it over the
 * whole canvas. GifUseTable records which parts use each decoder, and release frees the decoder
 * once its last user is gone.
 */
package mobi.alriro.ffplayerlib.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.rastermill.FrameSequenceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.alriro.ffplayerlib.player.AppContext;

/**
 * webp片段
 */
public class GifFramePart extends FramePart {
    /**
     * Decoder shared with every other part that has an equal gifPath; it is set to null in
     * release, after which draw does nothing.
     */
    protected FrameSequenceHolder frameSequenceHolder;
    protected String gifPath;
    /**
     * Frame interval in ms; the constructor rounds it so that frame count times interval is a
     * whole number of milliseconds.
     */
    protected double waitGifFrameTime;//每一帧间隔
    protected int gifNumber;
    /**
     * Index of the frame now held in frameBmp; starting at -1 makes the first draw always decode.
     */
    protected int gifCurrentIndex = -1;
    protected long gifDuration;
    protected Context context;

    /**
     * webp图片集合
     */
    protected static HashMap<String, GifUseTable> gifUseTable = new HashMap<String, GifUseTable>();

    public GifFramePart(int phoneWidth, Context context, String gifPath, long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth, startTime, endTime, frameWidth, frameHeight);
        // The table is keyed by path string equality, so copies built from a new String of the
        // same path still find this entry.
        GifUseTable table = gifUseTable.get(gifPath);

        this.context = context;
        this.gifPath = gifPath;

        // First part for this path: build and load the decoder and register this part as its first
        // user.
        if (table == null) {
            frameSequenceHolder = new FrameSequenceHolder(context, gifPath);
            frameSequenceHolder.createFrameSequence();
            GifUseTable tmp = new GifUseTable(frameSequenceHolder);
            tmp.addUsePart(this);
            gifUseTable.put(gifPath, tmp);
        } else {
            if (table.size() == 0) {
                frameSequenceHolder = new FrameSequenceHolder(AppContext.context, gifPath);
                frameSequenceHolder.createFrameSequence();
                table.setFrameSequenceHolder(frameSequenceHolder);
                table.addUsePart(this);
            } else {
                // Decoder already live: join its user list and reuse it rather than decoding the
                // file again.
                table.addUsePart(this);
                frameSequenceHolder = table.getFrameSequenceHolder();
            }
        }
        if (frameSequenceHolder != null) {
            waitGifFrameTime = frameSequenceHolder.getWaitGifFrameTime();
            gifNumber = frameSequenceHolder.getFrameCount();
            // Total loop length, rounded to whole ms; e.g. 10 frames at 33.3 ms give 333.
            gifDuration = Math.round(gifNumber * waitGifFrameTime);
            // Long division, so 333 / 10 gives 33, which is stored as 33.0.
            waitGifFrameTime = gifDuration / gifNumber;

            // Bitmap sized to the decoder's own dimensions; each decoded frame is written into it.
            frameBmp = Bitmap.createBitmap((int) frameSequenceHolder.getWidth(), (int) frameSequenceHolder.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public void draw(Canvas canvas, long currentTime) {
        int left, right, top, bottom;

        if (startTime <= currentTime && currentTime <= endTime) {
            // Elapsed time divided by the rounded interval, wrapped by the frame count so the
            // animation loops; e.g. 100 ms elapsed at 33 ms per frame gives index 3.
            long frameIndex = (currentTime - startTime) / Math.round(waitGifFrameTime);
            int newGifCurrentIndex = (int) frameIndex % gifNumber;

            if (frameSequenceHolder != null) {
                if (newGifCurrentIndex != gifCurrentIndex) {
                    gifCurrentIndex = newGifCurrentIndex;

                    Canvas frameCanvas = new Canvas(frameBmp);
                    // The bitmap is cleared before decoding so that transparent pixels of the new
                    // frame do not show the previous one.
                    frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    frameSequenceHolder.getFrame(frameBmp, gifCurrentIndex);
                }

                if (frameBmp != null && !frameBmp.isRecycled()) {
                    // frameWidth and frameHeight are in screen units relative to phoneWidth; the
                    // ratio converts them to bitmap pixels. E.g. a 720 px bitmap with phoneWidth
                    // 1080 and frameWidth 900 gives 600, so the crop runs from 60 to 660.
                    float ratio = frameBmp.getWidth() / (float) phoneWidth;
                    float bmpFrameWidth = frameWidth * ratio;
                    float bmpFrameHeight = frameHeight * ratio;

                    // The crop is centered when the scaled frame is narrower than the bitmap;
                    // otherwise the full width is used. Height is handled the same way below.
                    if (frameBmp.getWidth() > bmpFrameWidth) {
                        left = (frameBmp.getWidth() - (int) (bmpFrameWidth)) / 2;
                        right = left + (int) (bmpFrameWidth);
                    } else {
                        left = 0;
                        right = frameBmp.getWidth();
                    }
                    if (frameBmp.getHeight() > bmpFrameHeight) {
                        top = (frameBmp.getHeight() - (int) (bmpFrameHeight)) / 2;
                        bottom = top + (int) (bmpFrameHeight);
                    } else {
                        top = 0;
                        bottom = frameBmp.getHeight();
                    }
                    Rect src = new Rect(left, top, right, bottom);
                    // The destination is the whole canvas, so the cropped region is stretched to
                    // fill it whatever its aspect ratio.
                    RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

                    canvas.drawBitmap(frameBmp, src, dst, mPaint);
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
        GifUseTable table = gifUseTable.get(gifPath);

        if (table != null) {
            // This part is removed from its path's users. When none remain, the entry leaves the
            // static table and the decoder is released, so the next part for this path creates a
            // fresh one.
            int size = table.delUsePart(this);
            // 当不在使用时，清空数据
            if (size == 0) {
                gifUseTable.remove(gifPath);
                table.release();
            }
        }
        frameSequenceHolder = null;
    }

    public String getGifPath() {
        return gifPath;
    }

    /**
     * Per-path record pairing one decoder with the list of parts currently using it.
     */
    public class GifUseTable {
        private FrameSequenceHolder holder;
        private List<GifFramePart> useList = new ArrayList<GifFramePart>();

        public GifUseTable(FrameSequenceHolder holder) {
            super();
            this.holder = holder;
        }

        public FrameSequenceHolder getFrameSequenceHolder() {
            return holder;
        }

        public void setFrameSequenceHolder(FrameSequenceHolder holder) {
            this.holder = holder;
        }

        public void addUsePart(GifFramePart addPart) {
            useList.add(addPart);
        }

        /**
         * Returns the number of users left so the caller can tell when the decoder may be
         * released.
         */
        public int delUsePart(GifFramePart addPart) {
            useList.remove(addPart);
            return useList.size();
        }

        public int size() {
            return useList.size();
        }

        public void release() {
            if (holder != null)
                holder.release();
            holder = null;
        }
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        // Builds a new part through the constructor, so the copy registers as another user of the
        // same shared decoder.
        return new GifFramePart(phoneWidth, context, new String(gifPath), startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new GifFramePart(phoneWidth, context, new String(gifPath), startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        // Hash follows the path alone, so parts showing the same file hash alike whatever their
        // times or sizes.
        return gifPath.hashCode();
    }
}
