/*
 * Scatters red hearts outward from each touch, shrinking and fading them as they go. One heart
 * bitmap is kept in a static field shared by all instances and loaded when addCreateObjectRecord
 * returns true. onTouch spawns bursts of six sprites through addAnimImage: one burst on the first
 * touch, then more once the gap passes a quarter of duration. Each sprite's lifetime extends the
 * inherited endTime. release recycles the bitmap when delCreateObjectRecord returns true.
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

public class RedHeartAnimPart extends AbsTouchAnimPart {
    private static Bitmap bmp;

    private long lastAddTime;
    private boolean isFirst = true;

    public RedHeartAnimPart(Context context, long startTime) {
        super(context, startTime);
        if(addCreateObjectRecord(RedHeartAnimPart.class)){
            bmp = BitmapUtil.getImageFromAssetsFile(context.getResources(), "touchanim/heart/heart_red.png");
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // The first touch bursts at once. Setting lastAddTime here stops the interval check below
        // from firing in the same call.
        if(isFirst){
            int addCount = 6;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            isFirst = false;
            lastAddTime = time;
        }

        // Repeat bursts require more than duration/4 between touch times.
        if(Math.abs(time - lastAddTime) > duration / 4){
            int addCount = 6;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(RedHeartAnimPart.class)){
            // The field is nulled only when it held a live bitmap, and that also makes
            // addAnimImage skip spawning.
            if(bmp != null && !bmp.isRecycled()){
                bmp.recycle();
                bmp = null;
            }
        }
    }

    private void addAnimImage(float x,float y,long time){
        if(bmp == null){
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        bmpList.add(bmp);
        animImage.setImages(bmpList);

        // Start jitter is 0 to duration/4 - 1, and the lifetime is 1.5·duration up to just under
        // 2.5·duration. With duration 800, a heart lives 1200–1999.
        long addTime = time + random.nextInt((int)duration / 4);
        long endTime = addTime + duration + random.nextInt((int)(duration)) + duration / 2;
        if(this.endTime < startTime + endTime) {
            this.endTime = startTime + endTime;
        }
        long animDuration = endTime - addTime;

        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);

        animImage.setAlpha(0xff);

        int imageWidth = getIValueFromRelative(100);
        int imageHeight = Math.round(imageWidth / animImage.getWhScale());


        animImage.setX(x - imageWidth / 2);
        animImage.setY(y - imageHeight / 2);
        animImage.setShowWidth(imageWidth);

        List<ValueAnimator> animators = new ArrayList<>();
        // The width shrinks from 100 to 10 relative units over the whole lifetime.
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{imageWidth, getIValueFromRelative(10)});
        setAnim(showWidtha,animDuration);
        animators.add(showWidtha);

        // The angle is 0–89° and both axis signs are flipped at random, so hearts can fly into any
        // quadrant. The distance is 120 to 219 relative units.
        int angle = random.nextInt(90);
        int distance = getIValueFromRelative(120) + random.nextInt(getIValueFromRelative(100));
        double xd = Math.cos(Math.toRadians(angle)) * distance;
        double yd = Math.sin(Math.toRadians(angle)) * distance;
        xd *= random.nextInt(2) == 0 ? -1 : 1;
        yd *= random.nextInt(2) == 0 ? -1 : 1;

        ObjectAnimator xa = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX()+Math.round(xd)});
        setAnim(xa,animDuration);
        animators.add(xa);

        ObjectAnimator ya = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()+Math.round(yd)});
        setAnim(ya,animDuration);
        animators.add(ya);


        // The animation starts at 220 rather than the 0xff set earlier, so the heart drops to that
        // value once the animator begins and then fades linearly to 0.
        ObjectAnimator alphaa = ObjectAnimator.ofInt(animImage, "alpha", new int[]{220,0});
        setAnim(alphaa,animDuration);
        animators.add(alphaa);
        animImage.setAnimators(animators);
        animImages.add(animImage);

    }

    private void setAnim(ObjectAnimator anim, long duration){
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "RedHeartAnimPart".hashCode();
    }
}
