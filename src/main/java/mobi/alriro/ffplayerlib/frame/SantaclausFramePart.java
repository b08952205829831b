/*
 * Drops a stream of falling sprites from six shared bitmaps whenever the overlay is touched. The
 * constructor loads the static bitmap array only when addCreateObjectRecord returns true. onTouch
 * adds 15 sprites on the first touch, and again each time more than a quarter of the duration has
 * passed. Before each later batch it sets isAdd, so that batch's first sprite uses the large
 * bitmap 0. addAnimImage gives each sprite a start time, a lifetime, a width by bitmap, and an x
 * band taken in turn from flag. It adds linear shrink and fall animators, then appends the sprite
 * to the inherited animImages list. release recycles the shared bitmaps only when
 * delCreateObjectRecord returns true.
 */
package mobi.alriro.ffplayerlib.frame;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.AnimImage;
import mobi.alriro.lib.bitmap.BitmapUtil;

public class SantaclausFramePart extends AbsTouchAnimPart {
    private static String[] paths = new String[]{"frame/santaclaus/santaclaus_01.png", "frame/santaclaus/santaclaus_02.png", "frame/santaclaus/santaclaus_03.png", "frame/santaclaus/santaclaus_04.png", "frame/santaclaus/santaclaus_05.png", "frame/santaclaus/santaclaus_06.png"};
    private static Bitmap[] bmps = new Bitmap[paths.length];
    /**
     * Cycles 0, 1, 2, 3 across calls and batches, choosing the horizontal quarter band of the next
     * sprite in the order 1st, 3rd, 2nd, 4th quarter.
     */
    private int flag = 0;
    /**
     * Starts true, so the very first sprite created uses bitmap 0; it is cleared after one use.
     */
    private boolean isAdd = true;
    private boolean isFirst = true;
    private long lastAddTime;

    public SantaclausFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(SantaclausFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    public void onTouch(float x, float y, long time) {
        int i;
        if (this.isFirst) {
            for (i = 0; i < 15; i++) {
                addAnimImage(0.0f, 0.0f, time - this.startTime);
            }
            this.isFirst = false;
            this.lastAddTime = time;
        }
        // The cast and division are done in long arithmetic: a duration of 2000 gives a threshold
        // of 500.
        if (Math.abs(time - this.lastAddTime) > this.duration / 4) {
            this.isAdd = true;
            for (i = 0; i < 15; i++) {
                addAnimImage(0.0f, 0.0f, time - this.startTime);
            }
            this.lastAddTime = time;
        }
    }

    public void release() {
        if (delCreateObjectRecord(SantaclausFramePart.class)) {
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

    private void addAnimImage(float x, float y, long time) {
        if (bmps != null) {
            AnimImage animImage = new AnimImage(this.context);
            List<Bitmap> bmpList = new ArrayList();
            // nextInt(5) + 1 yields 1 to 5, so bitmap 0 appears only through isAdd.
            int index = this.random.nextInt(bmps.length - 1) + 1;
            if (this.isAdd) {
                index = 0;
                this.isAdd = false;
            }
            bmpList.add(bmps[index]);
            animImage.setImages(bmpList);
            // The cast applies before the division; (int) duration / 4 must be at least 1, or
            // nextInt throws.
            long st = this.random.nextInt((int) this.duration / 4) + time;
            long et = this.duration + st;
            if (index != 0) {
                // This subtracts a value in -200..-101, so the end moves later: a draw of 50 gives
                // 50-200 = -150, and et grows by 150.
                et -= (long) (this.random.nextInt(100) - 200);
            }
            // The lifetime of this sprite, used for its animators; it hides the duration field.
            long duration = et - st;
            animImage.setStartTime(st);
            animImage.setEndTime(et);
            // The floor of 20 keeps tmpx / 4 at 5 or more, so the band nextInt calls below get a
            // positive bound.
            int tmpx = (int) this.canvasWidth;
            if (tmpx < 20) {
                tmpx = 20;
            }
            int tmax = getIValueFromRelative(20.0f);
            int tmpw;
            // Base widths: 200 for bitmap 0, 75 for bitmap 4, 50 for bitmap 5 and 25 for the rest,
            // each plus up to 20 random scaled units.
            if (index == 0) {
                tmpw = getIValueFromRelative(200.0f) + this.random.nextInt(tmax);
            } else if (index == 4) {
                tmpw = getIValueFromRelative(75.0f) + this.random.nextInt(tmax);
            } else if (index == 5) {
                tmpw = getIValueFromRelative(50.0f) + this.random.nextInt(tmax);
            } else {
                tmpw = getIValueFromRelative(25.0f) + this.random.nextInt(tmax);
            }
            if (this.flag == 0) {
                // Band 0 is [0, tmpx/4), shifted left by half the width so the sprite's centre
                // falls in the band.
                animImage.setX((float) (this.random.nextInt(tmpx / 4) - (tmpw / 2)));
                this.flag = 1;
            } else if (this.flag == 1) {
                animImage.setX((float) (((tmpx / 2) - (tmpw / 2)) + this.random.nextInt(tmpx / 4)));
                this.flag = 2;
            } else if (this.flag == 2) {
                animImage.setX((float) (((tmpx / 4) - (tmpw / 2)) + this.random.nextInt(tmpx / 4)));
                this.flag = 3;
            } else if (this.flag == 3) {
                animImage.setX((float) ((((3 * tmpx) / 4) - (tmpw / 2)) + this.random.nextInt(tmpx / 4)));
                this.flag = 0;
            }
            animImage.setShowWidth((float) tmpw);
            List<ValueAnimator> animators = new ArrayList();
            // The width shrinks by 20 scaled units over the sprite's lifetime.
            ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{(float) tmpw, (float) (tmpw - getIValueFromRelative(20.0f))});
            setAnim(animator, duration);
            animators.add(animator);
            // Starts 240 units above the top and ends 300 units below the canvas bottom, so the
            // sprite enters and leaves out of view.
            ObjectAnimator animatory = ObjectAnimator.ofFloat(animImage, "y", new float[]{(float) (-getIValueFromRelative(240.0f)), ((float) getIValueFromRelative(300.0f)) + this.canvasHeight});
            setAnim(animatory, duration);
            animators.add(animatory);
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
        return "santaclaus".hashCode();
    }
}
