/*
 * Draws one static frame bitmap over the whole canvas between startTime and endTime, inclusive.
 * Bitmaps come from every file in the asset folder named by the path. They sit in a static list
 * that instances with a non-null path share and count through createSum. The first counted
 * instance loads the list from its own folder, and later instances reuse that list whatever path
 * they carry. Each release lowers the count and recycles the bitmaps at zero, so every constructed
 * or copied instance needs exactly one release.
 */
package mobi.alriro.ffplayerlib.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.bitmap.BitmapUtil;

public class RabbitFramePart extends FramePart {
    private static List<Bitmap> bitmapList = new ArrayList();
    /**
     * Counts live instances whose path is non-null; instances with a null path are never counted.
     */
    private static int createSum;
    private String framePath;

    public RabbitFramePart(int phoneWidth, long startTime, long endTime, float frameWidth, float frameHeight, String path) {
        super(phoneWidth, startTime, endTime, frameWidth, frameHeight);
        this.framePath = path;
        if (this.framePath != null) {
            if (createSum == 0) {
                loadBitmapList();
            }
            createSum++;
        }
    }

    public void draw(Canvas canvas, long time) {
        if (bitmapList != null && !bitmapList.isEmpty() && (this.startTime <= time && time <= this.endTime)) {
            // Only the first file is drawn, so nothing is drawn while the list holds no file.
            this.frameBmp = bitmapList.get(0);
            if (this.frameBmp != null && !this.frameBmp.isRecycled()) {
                int left;
                int right;
                int top;
                int btm;
                Rect src;
                RectF dst;
                // r converts phone-width units to bitmap pixels. Example: bitmap 1080x1920,
                // phoneWidth 720, frame 720x720: r = 1.5 and fw = fh = 1080. The width is not
                // larger, so the crop spans 0 to 1080. The height is, so top = (1920-1080)/2 = 420
                // and btm = 1500, a centred square crop.
                float r = ((float) this.frameBmp.getWidth()) / ((float) this.phoneWidth);
                float fw = this.frameWidth * r;
                float fh = this.frameHeight * r;
                if (((float) this.frameBmp.getWidth()) > fw) {
                    left = (this.frameBmp.getWidth() - ((int) fw)) / 2;
                    right = ((int) fw) + left;
                } else {
                    left = 0;
                    right = this.frameBmp.getWidth();
                }
                if (((float) this.frameBmp.getHeight()) > fh) {
                    top = (this.frameBmp.getHeight() - ((int) fh)) / 2;
                    btm = ((int) fh) + top;
                } else {
                    top = 0;
                    btm = this.frameBmp.getHeight();
                }
                src = new Rect(left, top, right, btm);
                // The crop is stretched to fill the whole canvas, whatever the canvas's aspect
                // ratio.
                dst = new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight());
                canvas.drawBitmap(this.frameBmp, src, dst, this.mPaint);
            }
        }
    }

    private void loadBitmapList() {
        bitmapList = new ArrayList();
        try {
            // An IOException leaves the list with only the files added before it, possibly none;
            // draw then skips drawing.
            String[] list_image = AppContext.context.getAssets().list(this.framePath);
            for (String fileName : list_image) {
                bitmapList.add(BitmapUtil.getImageFromAssetsFile(AppContext.context.getResources(), this.framePath + "/" + fileName));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        super.release();
        // Matches the constructor, which counts only instances with a non-null path.
        if (this.framePath == null) {
            return;
        }
        createSum--;
        if (createSum == 0 && bitmapList != null) {
            for (Bitmap tmpb : bitmapList) {
                if (!(tmpb == null || tmpb.isRecycled())) {
                    tmpb.recycle();
                }
            }
            // Clearing the list makes draw's isEmpty check skip; the next counted constructor
            // builds a fresh list.
            bitmapList.clear();
        }
    }

    /**
     * Copies go through the constructor, so each one raises createSum and must be released on its
     * own.
     */
    public FramePart copy(long startTime, long endTime) {
        return new RabbitFramePart(this.phoneWidth, startTime, endTime, this.frameWidth, this.frameHeight, this.framePath);
    }

    public FramePart copy() {
        return new RabbitFramePart(this.phoneWidth, this.startTime, this.endTime, this.frameWidth, this.frameHeight, this.framePath);
    }

    public int hashCode() {
        return "RabbitFramePart".hashCode();
    }
}
