/*
 * Plays a GIF as a frame, choosing the GIF frame from the elapsed time and drawing it as a centred
 * square that fits the canvas. Decoders are shared: a static map keyed by gifPath holds one
 * FrameSequenceHolder per GIF together with the list of parts using it. Each constructor joins
 * that list, and each release leaves it, releasing the decoder and removing the map entry once the
 * list is empty. Each part still decodes into its own bitmap, so parts sharing a GIF at different
 * times do not overwrite each other's image.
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

public class LoveFramePart extends FramePart {
    /**
     * Index of the GIF frame now in frameBmp; -1 makes the first draw always decode.
     */
    protected int gifCurrentIndex = -1;
    protected String gifPath;
    protected Context context;
    protected double waitGifFrameTime;
    protected FrameSequenceHolder frameSequenceHolder;
    protected long gifDuration;
    protected int gifNumber;

    /**
     * Shared across all instances and keyed by gifPath, so two parts built with equal path strings
     * share one decoder.
     */
    protected static HashMap<String, GifUseTable> gifUseTable = new HashMap<String, GifUseTable>();

    /**
     * Pairs one decoder with the parts currently using it; its list size works as a reference
     * count.
     */
    public class GifUseTable {
        private List<LoveFramePart> useList = new ArrayList<LoveFramePart>();
        private FrameSequenceHolder frameSequenceHolder;

        public GifUseTable(FrameSequenceHolder holder) {
            frameSequenceHolder = holder;
        }

        public FrameSequenceHolder getFrameSequenceHolder() {
            return frameSequenceHolder;
        }

        public void setFrameSequenceHolder(FrameSequenceHolder frameSequenceHolder) {
            this.frameSequenceHolder = frameSequenceHolder;
        }

        public void addUsePart(LoveFramePart part) {
            useList.add(part);
        }

        /**
         * Returns how many parts remain after removal, which release() uses to decide whether to
         * free the decoder.
         */
        public int delUsePart(LoveFramePart part) {
            useList.remove(part);
            return useList.size();
        }

        public int size() {
            return useList.size();
        }

        public void release() {
            if (frameSequenceHolder != null) frameSequenceHolder.release();
            frameSequenceHolder = null;
        }
    }

    public LoveFramePart(int phoneWidth, Context context, String gifPath, long startTime, long endTime, float width, float height) {
        super(phoneWidth, startTime, endTime, width, height);
        GifUseTable useTable = gifUseTable.get(gifPath);
        this.context = context;
        this.gifPath = gifPath;
        // Three cases: no entry yet (create a decoder and entry), an entry left with no users
        // (create a fresh decoder using AppContext.context and put it in that entry), or an entry
        // in use (just join it).
        if (useTable == null) {
            frameSequenceHolder = new FrameSequenceHolder(context, gifPath);
            frameSequenceHolder.createFrameSequence();
            useTable = new GifUseTable(frameSequenceHolder);
            useTable.addUsePart(this);
            gifUseTable.put(gifPath, useTable);
        } else {
            if (useTable.size() == 0) {
                frameSequenceHolder = new FrameSequenceHolder(AppContext.context, gifPath);
                frameSequenceHolder.createFrameSequence();
                useTable.setFrameSequenceHolder(frameSequenceHolder);
                useTable.addUsePart(this);
            } else {
                useTable.addUsePart(this);
            }
            // Both the second and third cases read the holder back from the table, so this part
            // uses the decoder the table holds.
            frameSequenceHolder = useTable.getFrameSequenceHolder();
        }

        if (frameSequenceHolder == null) return;

        waitGifFrameTime = frameSequenceHolder.getWaitGifFrameTime();
        gifNumber = frameSequenceHolder.getFrameCount();
        gifDuration = Math.round(gifNumber * waitGifFrameTime);
        waitGifFrameTime = gifDuration / gifNumber;

        // A per-instance ARGB bitmap the size of the GIF, into which frames are decoded.
        frameBmp = Bitmap.createBitmap((int) (float) frameSequenceHolder.getWidth(), (int) (float) frameSequenceHolder.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void draw(Canvas canvas, long timestamp) {
        if (startTime > timestamp || timestamp > endTime) return;

        long waitTime = Math.round(waitGifFrameTime);
        long step = (timestamp - startTime) / waitTime;

        // Elapsed time over the per-frame wait gives a step count, which wraps around the frame
        // count to loop the GIF.
        int currentIndex = (int) step % gifNumber;

        if (frameSequenceHolder == null) return;

        // Decoding only runs when the index changes, so repeated draws within one GIF frame reuse
        // the bitmap.
        if (currentIndex != gifCurrentIndex) {
            gifCurrentIndex = currentIndex;
            Canvas bmpCanvas = new Canvas(frameBmp);
            // Clears the bitmap to fully transparent before decoding, so no pixels are left over
            // from the previous frame.
            bmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            frameSequenceHolder.getFrame(frameBmp, gifCurrentIndex, gifCurrentIndex - 3);
        }

        if (frameBmp == null || frameBmp.isRecycled()) return;

        float showWidth, showHeight;
        // The side of the square is the shorter canvas side, centred on the other axis; a
        // 1080×1920 canvas gives a 1080 px square placed 420 px down.
        if (canvas.getWidth() < canvas.getHeight()) {
            showWidth = canvas.getWidth();
            showHeight = canvas.getWidth();
        } else {
            showWidth = canvas.getHeight();
            showHeight = canvas.getHeight();
        }
        float xLocate = (canvas.getWidth() - showWidth) / 2;
        float yLocate = (canvas.getHeight() - showHeight) / 2;

        Rect bmpRect = new Rect(0, 0, frameBmp.getWidth(), frameBmp.getHeight());
        RectF canvasRect = new RectF(xLocate, yLocate, xLocate + showWidth, yLocate + showHeight);
        canvas.drawBitmap(frameBmp, bmpRect, canvasRect, mPaint);
    }

    @Override
    public void release() {
        super.release();
        GifUseTable useTable = gifUseTable.get(gifPath);

        if (useTable != null) {
            int useTableSize = useTable.delUsePart(this);
            // When the last user leaves, the entry is dropped and the decoder released; a later
            // constructor then takes the first branch and builds a new one.
            if (useTableSize == 0) {
                gifUseTable.remove(gifPath);
                useTable.release();
            }
        }
        frameSequenceHolder = null;
    }

    public String getGifPath() {
        return gifPath;
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        return new LoveFramePart(phoneWidth, context, new String(gifPath), startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new LoveFramePart(phoneWidth, context, new String(gifPath) , startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        return gifPath.hashCode();
    }
}
