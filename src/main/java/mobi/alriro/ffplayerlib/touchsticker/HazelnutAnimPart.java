/*
 * Spawns single two-frame images at touch points that float upward, cycle their frames and fade
 * out. Both bitmaps live in a static array shared by all instances. The array is filled when
 * addCreateObjectRecord returns true, and recycled and cleared when delCreateObjectRecord returns
 * true. onTouch makes the time relative to startTime and adds at most one image per eighth of
 * duration. addAnimImage gives each image its timing, position and animators and extends the
 * part's endTime to cover it.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class HazelnutAnimPart extends AbsTouchAnimPart {
    private static String[] filePaths = {
            "touchanim/hazelnut/01.png",
            "touchanim/hazelnut/02.png",
    };
    private long lastAddTime;//最后一次添加动画的时间
    private boolean isFirst = true;//第一次是否按下屏幕
    private static Bitmap[] bmps = new Bitmap[filePaths.length];


    public HazelnutAnimPart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(HazelnutAnimPart.class)) {
            Resources res = context.getResources();
            for (int i = 0; i < filePaths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(res, filePaths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        time -= startTime;
        if (isFirst) {
            addAnimImage(x, y, time);
            lastAddTime = time;
            isFirst = false;
        }

        // After the first image, another is added only when more than duration/8 has passed since
        // the last one, in either direction. With duration 2000 that means more than 250 ms.
        if (Math.abs(time - lastAddTime) > duration/8) {
            addAnimImage(x, y, time);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(HazelnutAnimPart.class)) {
            for (Bitmap b : bmps) {
                if (b != null && !b.isRecycled()) b.recycle();
            }

            // Clearing the slots leaves the static array itself in place, so a later instance can
            // refill it.
            for(int i=0;i<bmps.length;i++) bmps[i]=null;
        }
    }


    private void addAnimImage(float x, float y, long time) {
        if (bmps == null) return;

        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();

        // Every image gets both frames, in file order.
        for (int i = 0; i < bmps.length; i++) bmpList.add((bmps[i]));
        animImage.setImages(bmpList);
        long startTime = time+ random.nextInt((int)duration/8);
        long endTime = startTime+this.duration;
        // nextInt(100) gives 0 to 99, so subtracting that value minus 200 lengthens the lifetime
        // by 101 to 200 ms. With duration 2000, an image lasts 2101 to 2200 ms after a delay below
        // 250 ms.
        endTime -= random.nextInt(100) - 200;
        if(this.endTime<this.startTime+endTime) this.endTime =this.startTime+ endTime ;
        long duration =endTime-startTime;
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);

        // Here height is fixed, and width is height times getWhScale.
        int height = getIValueFromRelative(143);

        int width = Math.round(height * animImage.getWhScale());
        animImage.setX(x - width / 2);
        animImage.setY(y - height / 2);
        animImage.setShowWidth(width);

        List<ValueAnimator> animators = new ArrayList<>();

        // The keyframes are evenly spaced, so the image stays nearly opaque for two thirds of its
        // lifetime and fades to zero in the last third.
        ObjectAnimator animator = ObjectAnimator.ofInt(animImage, "alpha", 255, 250, 240, 0);
        setAnim(animator, duration);
        animators.add(animator);


        animator = ObjectAnimator.ofFloat(animImage, "y", animImage.getY(), animImage.getY() - getIValueFromRelative(300));
        setAnim(animator, duration);
        animators.add(animator);


        // The frame index runs from 0 to 2 every 400 ms and restarts, repeating for as long as the
        // image is driven.
        animator = ObjectAnimator.ofInt(animImage, "bmpIndex", 0, 2);
        animator.setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animators.add(animator);


        animImage.setAnimators(animators);
        animImages.add(animImage);
    }

    private void setAnim(ObjectAnimator animator, long duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
    }
    @Override
    public int hashCode() {
        return "HazelnutAnimPart".hashCode();
    }
}
