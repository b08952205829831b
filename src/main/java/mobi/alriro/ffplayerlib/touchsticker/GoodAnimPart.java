/*
 * Spawns bursts of one shared bitmap at touch points, where each copy flies outward in a random
 * direction while it shrinks and fades. The constructor loads the bitmap into a static field only
 * when addCreateObjectRecord returns true, and release recycles it only when delCreateObjectRecord
 * returns true, so every instance draws the same bitmap. onTouch converts the absolute time to a
 * time relative to startTime and throttles the bursts. addAnimImage builds one AnimImage with its
 * animators, adds it to animImages and pushes the part's endTime out to cover it.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class GoodAnimPart extends AbsTouchAnimPart {
    private long lastAddTime;//最后一次添加动画的时间
    private boolean isFirst = true;//第一次是否按下屏幕
    /**
     * Shared by every instance. It is null before loading and after release, and while it is null
     * addAnimImage adds nothing.
     */
    private static Bitmap bmp;
    public GoodAnimPart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(GoodAnimPart.class)) {
            bmp = BitmapUtil.getImageFromAssetsFile(context.getResources(),"touchanim/good/img_good.png");
        }
    }


    @Override
    public void onTouch(float x, float y, long time) {
        time -= startTime;//相对时间

        if (isFirst) {
            //在当前位置添加六个动画
            for (int i = 0; i < 6; i++) addAnimImage(x, y, time);
            lastAddTime = time;
            isFirst = false;
        }

        // The first touch adds its burst above and sets lastAddTime to the same time, so this test
        // is false on that call. Later touches add six more copies only when they are more than a
        // quarter of duration from the last burst, in either direction. With duration 2000, a
        // touch 501 ms later adds a burst and a touch 500 ms later does not.
        if (Math.abs(time - lastAddTime) > duration/4) {
            for (int i = 0; i < 6; i++) addAnimImage(x, y, time);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(GoodAnimPart.class)) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                bmp = null;
            }
        }
    }


    private void addAnimImage(float x, float y, long time) {
        if (bmp == null) return;


        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmps = new ArrayList<>();

        bmps.add(bmp);
        animImage.setImages(bmps);
        // Each copy starts after a random delay below duration/4, so nextInt needs (int)duration
        // to be at least 4. Its lifetime is duration*1.5 plus a random part below duration: with
        // duration 2000, a copy lives 3000 to 4999 ms.
        long startTime = time+ random.nextInt((int)duration/4);
        long endTime = startTime+this.duration+random.nextInt((int)this.duration)+this.duration/2;
        // The locals shadow the fields, so this.startTime is the part's own start. The part's
        // absolute endTime is pushed out to the end of its latest copy.
        if(this.endTime<this.startTime+endTime) this.endTime =this.startTime+ endTime ;

        long duration = endTime - startTime;
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);
        animImage.setAlpha(255);

        // Offsetting by half the size centres the image on the touch point. Height is width
        // divided by getWhScale.
        int width = getIValueFromRelative(120);
        int height = Math.round(width / animImage.getWhScale());
        animImage.setX(x - width / 2);
        animImage.setY(y - height / 2);
        animImage.setShowWidth(width);
        List<ValueAnimator> animators = new ArrayList<>();

        ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "showWidth", width, getIValueFromRelative(10));
        setAnim(animator, duration);
        animators.add(animator);

        // An angle of 0 to 89 degrees, plus a random sign flip on each axis, spreads the copies
        // over all four quadrants. The distance is 120 relative units plus up to 100 more.
        int angle = random.nextInt(90);
        int showLen = getIValueFromRelative(120) + random.nextInt(getIValueFromRelative(100));
        double xLen = (Math.cos(Math.toRadians(angle)) * showLen);
        double yLen = (Math.sin(Math.toRadians(angle)) * showLen);

        xLen *= random.nextInt(2) == 0 ? -1 : 1;
        yLen *= random.nextInt(2) == 0 ? -1 : 1;

        animator = ObjectAnimator.ofFloat(animImage, "x", animImage.getX(), animImage.getX() + Math.round(xLen));
        setAnim(animator, duration);
        animators.add(animator);

        animator = ObjectAnimator.ofFloat(animImage, "y", animImage.getY(), animImage.getY() + Math.round(yLen));
        setAnim(animator, duration);
        animators.add(animator);

        animator = ObjectAnimator.ofInt(animImage, "alpha", 220, 0);
        setAnim(animator, duration);
        animators.add(animator);


        animImage.setAnimators(animators);
        animImages.add(animImage);
    }

    private void setAnim(ObjectAnimator animator, long duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
    }

    /**
     * Every instance returns the same value, taken from a fixed string.
     */
    @Override
    public int hashCode() {
        return "GoodAnimPart".hashCode();
    }
}
