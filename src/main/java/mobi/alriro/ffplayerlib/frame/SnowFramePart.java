/*
 * Makes snowflakes fall after the overlay is touched. Six bitmaps sit in a static array, loaded
 * only when addCreateObjectRecord returns true and recycled only when delCreateObjectRecord does.
 * onTouch adds 10 flakes on the first touch, and again each time more than an eighth of the
 * duration has passed since the last batch. Each flake picks any of the six bitmaps and starts
 * within 200 units of the touch offset. It lives exactly one duration, with a width set by its
 * bitmap and an x band taken in turn from flag. It gets animators that shrink it, move it down and
 * turn it, and is then appended to the inherited animImages list.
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

public class SnowFramePart extends AbsTouchAnimPart {
    private static String[] paths = new String[]{"frame/snow/snow_01.png", "frame/snow/snow_02.png", "frame/snow/snow_03.png", "frame/snow/snow_04.png", "frame/snow/snow_05.png", "frame/snow/snow_06.png"};
    private static Bitmap[] bmps = new Bitmap[paths.length];
    /**
     * Cycles 0, 1, 2, 3 across all calls, choosing the quarter band of the next flake in the order
     * 1st, 3rd, 2nd, 4th.
     */
    private int flag = 0;
    private boolean isFirst = true;
    private long lastAddTime;

    public SnowFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(SnowFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    public void onTouch(float x, float y, long time) {
        // The first touch records lastAddTime, so the gap check below sees zero and does not add a
        // second batch at the same time.
        if (this.isFirst) {
            for (int i = 0; i < 10; i++) {
                addAnimImage(0.0f, 0.0f, time - this.startTime);
            }
            this.isFirst = false;
            this.lastAddTime = time;
        }
        // Integer division: a duration of 4000 gives a threshold of 500; Math.abs also fires after
        // a jump backward of that size.
        if (Math.abs(time - this.lastAddTime) > this.duration / 8) {
            for (int i = 0; i < 10; i++) {
                addAnimImage(0.0f, 0.0f, time - this.startTime);
            }
            this.lastAddTime = time;
        }
    }

    public void release() {
        // Only the call for which delCreateObjectRecord returns true recycles and nulls the shared
        // bitmaps.
        if (delCreateObjectRecord(SnowFramePart.class)) {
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
            // Any index 0 to 5, so every bitmap can be chosen, and each of the branches below
            // matches exactly one index.
            int index = this.random.nextInt(bmps.length);
            bmpList.add(bmps[index]);
            animImage.setImages(bmpList);
            // Start times are spread 0 to 199 units after the touch offset, which keeps flakes in
            // a batch from appearing all at once.
            long st = this.random.nextInt(200) + time;
            long et = this.duration + st;
            // et - st always equals the duration field here, so every flake has the same lifetime.
            long duration = et - st;
            animImage.setStartTime(st);
            animImage.setEndTime(et);
            // The floor of 20 keeps tmpx / 4 at 5 or more, so the band nextInt calls get a
            // positive bound.
            int tmpx = (int) this.canvasWidth;
            if (tmpx < 20) {
                tmpx = 20;
            }
            int tmpw = 0;
            int tmax = getIValueFromRelative(20.0f);
            // Base widths by bitmap: 70, 7, 15, 25, 30 and 10 for indices 0 to 5, each plus up to
            // 20 random scaled units.
            if (index == 0) {
                tmpw = getIValueFromRelative(70.0f) + this.random.nextInt(tmax);
            } else if (index == 1) {
                tmpw = getIValueFromRelative(7.0f) + this.random.nextInt(tmax);
            } else if (index == 2) {
                tmpw = getIValueFromRelative(15.0f) + this.random.nextInt(tmax);
            } else if (index == 3) {
                tmpw = getIValueFromRelative(25.0f) + this.random.nextInt(tmax);
            } else if (index == 4) {
                tmpw = getIValueFromRelative(30.0f) + this.random.nextInt(tmax);
            } else if (index == 5) {
                tmpw = getIValueFromRelative(10.0f) + this.random.nextInt(tmax);
            }
            if (this.flag == 0) {
                // Each band spans a quarter of tmpx and is shifted left by half the width, so the
                // flake's centre lands in the band.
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
            ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{(float) tmpw, (float) (tmpw - getIValueFromRelative(20.0f))});
            setAnim(animator, duration);
            animators.add(animator);
            // The flake starts 100 units above the top and ends 300 units below the canvas bottom.
            ObjectAnimator animatory = ObjectAnimator.ofFloat(animImage, "y", new float[]{(float) (-getIValueFromRelative(100.0f)), ((float) getIValueFromRelative(300.0f)) + this.canvasHeight});
            setAnim(animatory, duration);
            animators.add(animatory);
            // With repeatCount 1 the 0 to 90 degree turn plays twice, each pass lasting one
            // duration and slowing toward 90.
            ObjectAnimator animatorr = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0.0f, 90.0f});
            animatorr.setDuration(duration);
            animatorr.setInterpolator(new DecelerateInterpolator());
            animatorr.setRepeatCount(1);
            animators.add(animatorr);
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

    public int hashCode() {
        return "snow".hashCode();
    }
}
