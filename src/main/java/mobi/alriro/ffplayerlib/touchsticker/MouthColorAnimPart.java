/*
 * Spawns short-lived mouth-colour sprites around touch points for a touch-sticker effect. The
 * constructor loads six asset bitmaps into a static array that all instances share. Each onTouch
 * call may spawn a burst of four AnimImage sprites through addAnimImage. Each sprite drifts away
 * from the touch, shrinks and fades out, driven by ObjectAnimators. The inherited endTime is
 * stretched so the part lasts until its last sprite ends, and release recycles the shared bitmaps
 * when delCreateObjectRecord allows it.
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

public class MouthColorAnimPart extends AbsTouchAnimPart {
    /**
     * Shared by every instance and filled once per record cycle in the constructor; entries become
     * null after release.
     */
    private static Bitmap[] bmps;
    private static String[] paths = {"touchanim/mouth_color/201.png","touchanim/mouth_color/202.png","touchanim/mouth_color/203.png",
            "touchanim/mouth_color/204.png","touchanim/mouth_color/205.png","touchanim/mouth_color/206.png"};

    static{
        bmps = new Bitmap[paths.length];
    }

    private long lastAddTime;
    private boolean isFirst = true;

    public MouthColorAnimPart(Context context, long startTime) {
        super(context, startTime);
        // Bitmaps are decoded only when addCreateObjectRecord returns true, so instances whose
        // call returns false reuse what is already in the static array.
        if(addCreateObjectRecord(MouthColorAnimPart.class)){
            for (int i = 0;i < paths.length;i++){
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }

        }
    }

    @Override
    public void onTouch(float x, float y,long time) {
        // On the first touch a burst is spawned at once. Setting lastAddTime to the same time
        // keeps the check below from spawning a second burst in the same call.
        if(isFirst){
            int addCount = 4;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            isFirst = false;
            lastAddTime = time;
        }
        // Later bursts need more than a quarter of duration since the last one. With duration
        // 1000, a touch 300 after the last burst spawns four sprites, while one 200 after spawns
        // none.
        if(Math.abs(time - lastAddTime) > duration / 4){
            int addCount = 4;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        // The bitmaps are static and shared, so they are recycled and cleared only when
        // delCreateObjectRecord returns true.
        if(delCreateObjectRecord(MouthColorAnimPart.class)){
            for (Bitmap bmp : bmps) {
                if(bmp != null && !bmp.isRecycled()){
                    bmp.recycle();
                }
            }

            for (int i = 0;i < bmps.length;i++){
                bmps[i] = null;
            }

        }
    }

    /**
     * Here time is relative to startTime. The part's own endTime is pushed out so it covers the
     * latest sprite.
     */
    private void addAnimImage(float x,float y,long time){
        if(bmps == null){
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        int index = random.nextInt(bmps.length);
        bmpList.add(bmps[index]);
        animImage.setImages(bmpList);

        // Start jitter is 0 to duration/4 - 1, and the bound must be positive. Lifetime is
        // 1.5·duration up to just under 2.5·duration. With duration 1000, a sprite added at t=100
        // might start at 180 and end between 1680 and 2679.
        long addTime = time + random.nextInt((int)duration / 4);
        long endTime = addTime + duration + random.nextInt((int)(duration)) + duration / 2;
        // this.endTime is absolute, so the relative end is shifted by startTime before comparing.
        // It only ever grows.
        if(this.endTime < startTime + endTime) {
            this.endTime = startTime + endTime;
        }
        long animDuration = endTime - addTime;
        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);

        animImage.setAlpha(0xff);

        int imageWidth = getIValueFromRelative(180);
        int imageHeight = Math.round(imageWidth / animImage.getWhScale());

        // The spawn box is 60 relative units either side of the touch, clipped to the canvas.
        float minX = x - getFValueFromRelative(60);
        float maxX = x + getFValueFromRelative(60);
        float minY = y - getFValueFromRelative(60);
        float maxY = y + getFValueFromRelative(60);
        if(minX < 0){
            minX = 0;
        }
        if(maxX > canvasWidth){
            maxX = canvasWidth;
        }
        if(minY < 0){
            minY = 0;
        }
        if(maxY > canvasHeight){
            maxY = canvasHeight;
        }

        int offsetx = (int) (maxX - minX);
        // If clipping collapses the box (for example, a touch outside the canvas), a width of 10
        // keeps the nextInt bound positive.
        if(offsetx < 1){
            offsetx = 10;
        }

        int offsety = (int) (maxY - minY);
        if(offsety < 1){
            offsety = 10;
        }

        // A random point in the box becomes the sprite's centre, because half the size is
        // subtracted.
        animImage.setX(minX + random.nextInt(offsetx) - imageWidth / 2);
        animImage.setY(minY + random.nextInt(offsety) - imageHeight / 2);
        animImage.setShowWidth(imageWidth);

        List<ValueAnimator> animators = new ArrayList<>();
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{imageWidth, getIValueFromRelative(80)});
        setAnim(showWidtha,animDuration);
        animators.add(showWidtha);

        // The angle is 0–179°, and each axis sign is flipped at random, so the drift can head in
        // any direction. Its length is 120 to 179 relative units.
        int angle = random.nextInt(180);
        int distance = getIValueFromRelative(120) + random.nextInt(getIValueFromRelative(60));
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

        // Keyframes are spaced evenly over the lifetime, so the sprite stays mostly opaque and
        // fades sharply in the last quarter.
        ObjectAnimator alphaa = ObjectAnimator.ofInt(animImage, "alpha", new int[]{255,240,230,220,10});
        setAnim(alphaa,animDuration);
        animators.add(alphaa);

        animImage.setAnimators(animators);
        animImages.add(animImage);

    }

    /**
     * Every animator here is linear, plays once and spans the given duration.
     */
    private void setAnim(ObjectAnimator anim, long duration){
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "MouthColorAnimPart".hashCode();
    }
}
