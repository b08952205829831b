/*
 * Touch effect that spins one shared bitmap, scaled well beyond the canvas and centred on it. The
 * constructor loads the bitmap into a static field when addCreateObjectRecord returns true.
 * release recycles it when delCreateObjectRecord returns true. onTouch adds one AnimImage on the
 * first touch, then another only after more than `duration` has passed since the last one, so
 * spins do not overlap.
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

/**
 * 雪人触摸特效
 */

public class SnowmanFramePart extends AbsTouchAnimPart {
    private static String path = "frame/snowman/01.webp";
    /**
     * Static, so every instance draws the same bitmap, and release of one instance can recycle it
     * for all.
     */
    private static Bitmap bmp;
    private long lastAddTime;
    private boolean isFirst = true;

    public SnowmanFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(SnowmanFramePart.class)) {
            bmp = BitmapUtil.getImageFromAssetsFile(context.getResources(), path);
        }
    }

    @Override
    public void onTouch(float rx, float ry, long time) {
        if (isFirst) {
            addAnimImage(0.0F, 0.0F, time - startTime);
            isFirst = false;
            lastAddTime = time;
        }
        // The first-touch branch has just set lastAddTime to time, so this check fails on that
        // same call and no second image is added. Math.abs lets a touch time earlier than the last
        // one also count as far enough away.
        if (Math.abs(time - lastAddTime) > duration) {
            addAnimImage(0.0F, 0.0F, time - startTime);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if (delCreateObjectRecord(SnowmanFramePart.class)) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    private void addAnimImage(float moveX, float moveY, long time) {
        if (bmp == null) {
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList();
        bmpList.add(bmp);
        animImage.setImages(bmpList);
        animImage.setStartTime(time);
        animImage.setEndTime(time + duration);
        // The offsets centre the enlarged image on the canvas. For example, canvasWidth 1080 and
        // width 1480 give X = -(400 / 2) = -200. Y is worked out from the width too, so it centres
        // only if the shown height equals the width.
        int width = getIValueFromRelative(1480);
        animImage.setX(-((width - canvasWidth) / 2));
        animImage.setY(-((width - canvasHeight) / 2));
        animImage.setShowWidth(width);

        List<ValueAnimator> animatorList = new ArrayList();
        ObjectAnimator rotate = ObjectAnimator.ofFloat(animImage, "rotate", 0F, 360F);
        setAnim(rotate, duration);
        // This overrides the repeat count of 0 set by setAnim, so the 0 to 360 degree turn runs
        // twice, each turn taking `duration`.
        rotate.setRepeatCount(1);
        animatorList.add(rotate);
        animImage.setAlpha(255);
        animImage.setAnimators(animatorList);
        animImages.add(animImage);
    }

    private void setAnim(ObjectAnimator animator, long duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
    }

    /**
     * A fixed hash, so every instance of this effect hashes the same.
     */
    @Override
    public int hashCode() {
        return "snowman".hashCode();
    }
}
