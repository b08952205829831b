/*
 * Spawns pairs of leaves near touch points, each picked at random from four shared bitmaps, that
 * drift upward, turn and fade. The static bitmap array is filled when addCreateObjectRecord
 * returns true and recycled and cleared when delCreateObjectRecord returns true. onTouch makes the
 * time relative to startTime and adds two leaves at most once per eighth of duration. addAnimImage
 * picks the leaf, which decides its width and lifetime, then sets its scattered start position and
 * animators and extends the part's endTime.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class LeafAnimPart extends AbsTouchAnimPart {
    private static String[] filePaths = {
            "touchanim/leaf/01.png",
            "touchanim/leaf/02.png",
            "touchanim/leaf/03.png",
            "touchanim/leaf/04.png",
    };
    private long lastAddTime;//最后一次添加动画的时间
    private boolean isFirst = true;//第一次是否按下屏幕
    private static Bitmap[] bmps = new Bitmap[filePaths.length];
    public LeafAnimPart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(LeafAnimPart.class)) {
            Resources res = context.getResources();
            for (int i = 0; i < filePaths.length; i++) {
                // Each store into a slot locks on the shared static array.
                synchronized (bmps) {
                    bmps[i] = BitmapUtil.getImageFromAssetsFile(res, filePaths[i]);
                }
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        time -= startTime;
        if (isFirst) {
            //在当前位置添加两个动画
            for (int i = 0; i < 2; i++) addAnimImage(x, y, time);
            lastAddTime = time;
            isFirst = false;
        }

        // Two more leaves are added only when over duration/8 has passed since the last pair. With
        // duration 2000, that means over 250 ms.
        if (Math.abs(time - lastAddTime) > duration/8) {
            for (int i = 0; i < 2; i++) addAnimImage(x, y, time);
            lastAddTime = time;
        }
    }


    @Override
    public void release() {
        if(delCreateObjectRecord(LeafAnimPart.class)) {
            for (Bitmap b : bmps) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
            for(int i=0;i<bmps.length;i++) bmps[i]=null;
        }
    }

    private void addAnimImage(float x, float y, long time) {
        if (bmps == null) return;

        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        // animType picks one of the four bitmaps and also decides the width and the lifetime rule
        // below.
        int animType = random.nextInt(bmps.length);
        bmpList.add((bmps[animType]));
        animImage.setImages(bmpList);
        long startTime = time+ random.nextInt((int)duration/8);
        long endTime = startTime+this.duration;
        // Only leaves other than the first get the extra 101 to 200 ms. The first leaf lives
        // exactly duration after its random delay below duration/8.
        if (animType != 0) endTime -= random.nextInt(100) - 200;
        if(this.endTime<this.startTime+endTime) this.endTime =this.startTime+ endTime ;
        long duration = endTime - startTime;
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);

        int width = 0;
        if (animType == 0) width = getIValueFromRelative(144);// 144  131   95   126
        else if (animType == 1) width = getIValueFromRelative(131);
        else if (animType == 2) width = getIValueFromRelative(95);
        else if (animType == 3) width = getIValueFromRelative(126);
        int height = Math.round(width / animImage.getWhScale());

        int showLen = getIValueFromRelative(100);
        // The start is shifted by 0 to just under 100 relative units right and down from the touch
        // point, never left or up, and then centred by half the size.
        animImage.setX(x + random.nextInt(showLen) - width / 2);
        animImage.setY(y + random.nextInt(showLen) - height / 2);
        animImage.setShowWidth(width);
        List<ValueAnimator> animators = new ArrayList<>();

        // Every leaf rises 300 relative units at a linear pace over its lifetime.
        ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "y", animImage.getY(), animImage.getY() - getIValueFromRelative(300));
        setAnim(animator, duration);
        animators.add(animator);


        // Even keyframes keep the leaf nearly opaque for two thirds of its life, then fade it out.
        animator = ObjectAnimator.ofInt(animImage, "alpha", 255, 250, 240, 0);
        setAnim(animator, duration);
        animators.add(animator);


        // The rotation ends at 0 to 44 degrees with deceleration. A repeat count of 1 runs a
        // second pass from 0 after the first.
        animator = ObjectAnimator.ofFloat(animImage, "rotate", 0, random.nextInt(45));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(1);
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
        // A fixed string makes every instance hash the same.
        return "LeafAnimPart".hashCode();
    }
}
