/*
 * Spawns bursts of six tilted copies of one shared bitmap at touch points and sends them outward
 * while they fade. The static bitmap is loaded when addCreateObjectRecord returns true and
 * recycled when delCreateObjectRecord returns true. onTouch converts the time to a time relative
 * to startTime and throttles the bursts against lastAddTime. addAnimImage sets each copy's timing,
 * tilt, centred position and three decelerating animators, and extends the part's endTime to its
 * latest copy.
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

public class MouthAnimPart extends AbsTouchAnimPart {
    private long lastAddTime;//最后一次添加动画的时间
    private boolean isFirst = true;//第一次是否按下屏幕

    /**
     * Shared by every instance. addAnimImage adds nothing while it is null.
     */
    private static Bitmap bitmap;


    public MouthAnimPart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(MouthAnimPart.class)) {
            Resources res = context.getResources();
            bitmap = BitmapUtil.getImageFromAssetsFile(res, "touchanim/mouth/mouth.png");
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

        // Repeat bursts need more than a quarter of duration since the last one, in either
        // direction. With duration 2000, that means more than 500 ms.
        if (Math.abs(time - lastAddTime) > duration/4) {
            for (int i = 0; i < 6; i++) addAnimImage(x, y, time);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(MouthAnimPart.class)) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The field is set to null even if the bitmap was already recycled, so later touches
            // on any instance add nothing.
            bitmap = null;
        }
    }

    private void addAnimImage(float x, float y, long time) {
        if (bitmap == null) return;

        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmps = new ArrayList<>();

        bmps.add(bitmap);
        animImage.setImages(bmps);
        long startTime = time+ random.nextInt((int)duration/4);
        // The delay is below duration/4, so (int)duration must be at least 4 for nextInt. The
        // lifetime is 1.5*duration plus a random part below duration: 3000 to 4999 ms for duration
        // 2000.
        long endTime = startTime+this.duration+random.nextInt((int)this.duration)+this.duration/2;
        if(this.endTime<this.startTime+endTime) this.endTime =this.startTime+ endTime ;
        long duration = endTime - startTime;
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);
        // Each copy gets a fixed tilt from -14 to 15 degrees that its animators never change.
        animImage.setRotate(15 - random.nextInt(30));
        animImage.setAlpha(255);

        // Width stays at 100 relative units, because no animator changes showWidth here.
        int width = getIValueFromRelative(100);
        int height = Math.round(width / animImage.getWhScale());
        animImage.setX(x - width / 2);
        animImage.setY(y - height / 2);
        animImage.setShowWidth(width);

        List<ValueAnimator> animators = new ArrayList<>();

        // A random 0 to 89 degree angle with a random sign on each axis sends copies in any
        // diagonal quadrant, 120 to just under 220 relative units away.
        int angle = random.nextInt(90);
        int showLen = getIValueFromRelative(120) + random.nextInt(getIValueFromRelative(100));
        double xLen = (Math.cos(Math.toRadians(angle)) * showLen);
        double yLen = (Math.sin(Math.toRadians(angle)) * showLen);

        xLen *= random.nextInt(2) == 0 ? -1 : 1;
        yLen *= random.nextInt(2) == 0 ? -1 : 1;

        ObjectAnimator animator = ObjectAnimator.ofFloat(animImage, "x", animImage.getX(), animImage.getX() + Math.round(xLen));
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
        // Decelerate makes the copies move and fade quickly at first and slow toward the end.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "mouth".hashCode();
    }
}
