/*
 * Shows a shower of purple heart sprites, created when the overlay is touched. The constructor
 * fills a static bitmap array that all instances share, and it loads the bitmaps only when
 * addCreateObjectRecord returns true. onTouch adds a batch of sprites on the first touch, and
 * again once more than one duration has passed since the last batch. Each batch holds 7 sprites of
 * type 0 (bitmap 0, large) and 14 of type 1 (bitmaps 1 to 3, small). addAnimImage gives each
 * sprite a random start, position, width and tilt, a linear fall and a late fade, then appends it
 * to the inherited animImages list. release recycles the shared bitmaps only when
 * delCreateObjectRecord returns true.
 */
package mobi.alriro.ffplayerlib.frame;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.AnimImage;
import mobi.alriro.lib.bitmap.BitmapUtil;

public class PurpleHeartFramePart extends AbsTouchAnimPart {
    /**
     * Order matters: index 0 is the only bitmap type 0 uses, and type 1 picks at random from
     * indices 1 to 3.
     */
    private static String[] paths = new String[]{"frame/purple_heart/03.webp", "frame/purple_heart/031.png", "frame/purple_heart/032.webp", "frame/purple_heart/033.webp"};
    /**
     * Static, so every instance draws from the same bitmaps, and a release that recycles them
     * affects all of them.
     */
    private static Bitmap[] bmps = new Bitmap[paths.length];
    private int flag;
    private boolean isFirst = true;
    /**
     * Time of the last batch, in the same clock as onTouch's time argument; it is compared against
     * duration.
     */
    private long lastAddTime;

    public PurpleHeartFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(PurpleHeartFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    public void onTouch(float x, float y, long time) {
        int i;
        // The first touch always adds a batch and records its time, so the check below sees a gap
        // of zero and does not add a second batch at once.
        if (this.isFirst) {
            for (i = 0; i < 7; i++) {
                // Sprite times are offsets from this part's startTime, not absolute times.
                addAnimImage(time - this.startTime, 0);
            }
            for (i = 0; i < 14; i++) {
                addAnimImage(time - this.startTime, 1);
            }
            this.isFirst = false;
            this.lastAddTime = time;
        }
        // Math.abs also fires when time moves backward by more than one duration, as after seeking
        // to an earlier point.
        if (Math.abs(time - this.lastAddTime) > this.duration) {
            for (i = 0; i < 7; i++) {
                addAnimImage(time - this.startTime, 0);
            }
            for (i = 0; i < 14; i++) {
                addAnimImage(time - this.startTime, 1);
            }
            this.lastAddTime = time;
        }
    }

    public void release() {
        if (delCreateObjectRecord(PurpleHeartFramePart.class)) {
            for (Bitmap bitmap : bmps) {
                if (!(bitmap == null || bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            }
            for (int i = 0; i < bmps.length; i++) {
                bmps[i] = null;
            }
        }
    }

    private void addAnimImage(long time, int type) {
        if (bmps != null) {
            AnimImage animImage = new AnimImage(this.context);
            List<Bitmap> bmpList = new ArrayList();
            int index = 0;
            if (type == 1) {
                // nextInt(3) + 1 yields 1, 2 or 3 with four paths, so type 1 never uses bitmap 0.
                index = this.random.nextInt(bmps.length - 1) + 1;
            }
            bmpList.add(bmps[index]);
            animImage.setImages(bmpList);
            // Start is spread over one duration after the touch; duration must be positive and fit
            // in an int, or nextInt throws.
            long st = this.random.nextInt((int) this.duration) + time;
            animImage.setStartTime(st);
            animImage.setEndTime(this.duration + st);
            // x is drawn from [0, tmpx) and shifted left by half the width, so a sprite is centred
            // on a random point and may hang past either edge.
            int tmpx = getIValueFromRelative(1080.0f);
            // tmax bounds the random extra width: up to 60 scaled units for type 0, 10 for type 1.
            int tmax = getIValueFromRelative(60.0f);
            if (type == 1) {
                tmax = getIValueFromRelative(10.0f);
            }
            int tmpw;
            // Only type 0 reaches index 0, so large hearts get 150 plus a random extra and small
            // ones get 10 plus a random extra.
            if (index == 0) {
                tmpw = getIValueFromRelative(150.0f) + this.random.nextInt(tmax);
            } else {
                tmpw = getIValueFromRelative(10.0f) + this.random.nextInt(tmax);
            }
            animImage.setX(((float) this.random.nextInt(tmpx)) - (((float) tmpw) / 2.0f));
            animImage.setShowWidth(tmpw);
            List<ValueAnimator> animators = new ArrayList();
            animImage.setRotate(this.random.nextInt(30));
            // Type 0 starts 300 units above the top and type 1 starts at 0; both fall 750 units in
            // a straight line over the duration.
            ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "y", new float[]{(float) (-(type == 1 ? 0 : getIValueFromRelative(300.0f))), (float) (getIValueFromRelative(750.0f) - (type == 1 ? 0 : getIValueFromRelative(300.0f)))});
            setAnim(animator, this.duration);
            animators.add(animator);
            // Six evenly spaced keyframes hold 255 until fraction 0.8 and then drop to 0. Under
            // the decelerate curve 1-(1-t)^2, fraction 0.8 is reached at t of about 0.55, so the
            // fade fills roughly the last 45% of the time.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(animImage, "alpha", new int[]{255, 255, 255, 255, 255, 0});
            alphaAnimator.setDuration(this.duration);
            alphaAnimator.setInterpolator(new DecelerateInterpolator());
            alphaAnimator.setRepeatCount(0);
            animators.add(alphaAnimator);
            animImage.setAlpha(255);
            animImage.setAnimators(animators);
            this.animImages.add(animImage);
        }
    }

    private void setAnim(ObjectAnimator animator, long duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
    }

    /**
     * All instances share one fixed hash code, taken from a constant string.
     */
    public int hashCode() {
        return "snowman".hashCode();
    }
}
