/*
 * Spawns bursts of six hearts at touch points, each one picked at random from two shared bitmaps,
 * and sends them outward while they shrink and fade. The static bitmap array is loaded and
 * released through the same create and delete record checks as the other parts. onTouch throttles
 * the bursts against lastAddTime. addAnimImage chooses a bitmap, which also sets the heart's size,
 * then builds its timing and four decelerating animators and extends the part's endTime.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class HeartAnimPart extends AbsTouchAnimPart {
    private static String[] filePaths = {
            "touchanim/heart/heart_01.png",
            "touchanim/heart/heart_02.png",
    };
    private long lastAddTime;//最后一次添加动画的时间
    private boolean isFirst = true;//第一次是否按下屏幕
    /**
     * Shared across instances. A slot stays null until a constructor fills it.
     */
    private static Bitmap[] bmps = new Bitmap[filePaths.length];

    public HeartAnimPart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(HeartAnimPart.class)) {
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
            //在当前位置添加六个动画
            for (int i = 0; i < 6; i++) addAnimImage(x, y, time);
            lastAddTime = time;
            isFirst = false;
        }

        // Repeat bursts need more than duration/4 since the last one. With duration 2000, that
        // means more than 500 ms.
        if (Math.abs(time - lastAddTime) > duration/4) {
            for (int i = 0; i < 6; i++) addAnimImage(x, y, time);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(HeartAnimPart.class)) {
            for (Bitmap b : bmps) {
                if (b != null && !b.isRecycled()) b.recycle();
            }

            for(int i=0;i<bmps.length;i++) bmps[i]=null;
        }
    }


    private void addAnimImage(float x, float y, long time) {
        if (bmps == null) return;


        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmps1 = new ArrayList<>();
        // One of the two hearts is chosen at random for each copy, and the same index picks the
        // size below.
        int bmpIndex = random.nextInt(bmps.length);
        bmps1.add(bmps[bmpIndex]);
        animImage.setImages(bmps1);
        long startTime = time+ random.nextInt((int)duration/4);
        // The delay is below duration/4 and the lifetime is 1.5*duration plus a random part below
        // duration. With duration 2000, a heart lives 3000 to 4999 ms.
        long endTime = startTime+this.duration+random.nextInt((int)this.duration)+this.duration/2;
        // this.startTime is the part's field, because the locals shadow it. The part's absolute
        // end grows to cover its latest heart.
        if(this.endTime<this.startTime+endTime) this.endTime =this.startTime+ endTime ;

        long duration = endTime - startTime;
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);
        animImage.setAlpha(255);

        int width;
        // The first heart starts 150 relative units wide and the second 100. Both shrink to 10
        // over their lifetime.
        if (bmpIndex == 0) width = getIValueFromRelative(150);
        else width = getIValueFromRelative(100);
        int height = Math.round(width / animImage.getWhScale());
        animImage.setX(x - width / 2);
        animImage.setY(y - height / 2);
        animImage.setShowWidth(width);
        List<ValueAnimator> animators = new ArrayList<>();

        ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "showWidth", width, getIValueFromRelative(10));
        setAnim(animator, duration);
        animators.add(animator);

        // A random 0 to 89 degree angle with a random sign on each axis covers all four
        // directions, over 120 to just under 220 relative units.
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
        // Decelerate makes the motion, shrink and fade fast at first and slow toward the end.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        // All instances share one hash value, taken from a fixed string.
        return "heart".hashCode();
    }
}
