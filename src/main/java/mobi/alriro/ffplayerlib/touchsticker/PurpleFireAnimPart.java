/*
 * Emits purple flame sprites that rise from the touch point, spin, dim and fade. The two asset
 * bitmaps live in a static array shared by all instances, and only the first is drawn here.
 * onTouch spawns two sprites per step through addFireAnim whenever the touch time moves. Each
 * sprite gets a randomised upward path and a lifetime, and the inherited endTime is extended to
 * cover it. release recycles the shared bitmaps when delCreateObjectRecord returns true.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class PurpleFireAnimPart extends AbsTouchAnimPart {

    private static Bitmap[] bmps;
    private static String[] paths = {"touchanim/fire/tex_fire_flame_purple.png","touchanim/fire/tex_fullscreen_fog.png"};

    static{
        bmps = new Bitmap[paths.length];
    }
    private long lastAddTime;

    public PurpleFireAnimPart(Context context, long startTime) {
        super(context, startTime);
        if(addCreateObjectRecord(PurpleFireAnimPart.class)){
            for (int i = 0;i < paths.length;i++){
                // Each store into the shared array holds its monitor.
                synchronized (bmps) {
                    bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
                }
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // There is no first-touch burst. Any change of at least 1 in touch time spawns two flames,
        // so a continuous drag leaves a steady trail.
        if(Math.abs(time - lastAddTime) >= 1) {
            int addCount = 2;
            for (int j = 0;j < addCount;j++) {
                addFireAnim(x, y, time - startTime);
            }
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        if(delCreateObjectRecord(PurpleFireAnimPart.class)){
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

    private void addFireAnim(float x,float y,long time){
        if(bmps == null){
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        bmpList.add(bmps[0]);
        animImage.setImages(bmpList);

        // The start is delayed by 0–99. The lifetime runs from duration to just under 3·duration.
        // With duration 500, a flame lives 500–1499.
        long addTime = time + random.nextInt(100);
        long endTime = addTime + duration + random.nextInt((int)duration * 2);
        if(this.endTime < startTime + endTime) {
            this.endTime = startTime + endTime;
        }
        long animDuration = endTime - addTime;
        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);

        animImage.setAlpha(255);

        int imageWidth = getIValueFromRelative(100);
        int imageHeight = Math.round(imageWidth / animImage.getWhScale());

        // The flame is centred on the touch point, with no random scatter.
        animImage.setX(x - imageWidth / 2);
        animImage.setY(y - imageHeight / 2);
        animImage.setShowWidth(imageWidth);

        List<ValueAnimator> animators = new ArrayList<>();
        // The angle is 80–89°, so paths are near vertical. Only the x sign is randomised, and y is
        // subtracted so flames always rise. The distance is 500–999 relative units.
        int angle = 80 + random.nextInt(10);
        int distance = getIValueFromRelative(500) + random.nextInt(getIValueFromRelative(500));
        double xd = Math.cos(Math.toRadians(angle)) * distance;
        double yd = Math.sin(Math.toRadians(angle)) * distance;
        xd *= random.nextInt(2) == 0 ? -1 : 1;
        ObjectAnimator xa = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX()+Math.round(xd)});
        xa.setDuration(animDuration);
        xa.setInterpolator(new LinearInterpolator());
        xa.setRepeatCount(0);
        animators.add(xa);

        ObjectAnimator ya = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY() - Math.round(yd)});
        ya.setDuration(animDuration);
        // Acceleration on y makes flames speed up as they climb.
        ya.setInterpolator(new AccelerateInterpolator());
        ya.setRepeatCount(0);
        animators.add(ya);

        // Over the first quarter of the lifetime the width grows by 10 to its full size.
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{imageWidth - 10, imageWidth});
        showWidtha.setDuration(animDuration / 4);
        showWidtha.setInterpolator(new LinearInterpolator());
        showWidtha.setRepeatCount(0);
        animators.add(showWidtha);

        ObjectAnimator alphaa = ObjectAnimator.ofInt(animImage, "alpha", new int[]{250,0});
        setAnim(alphaa,animDuration);
        animators.add(alphaa);

        // The sprite turns 360–959° with deceleration. A repeat count of 1 plays that turn twice.
        ObjectAnimator rotatea = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0,random.nextInt(600) + 360});
        rotatea.setDuration(animDuration);
        rotatea.setInterpolator(new DecelerateInterpolator());
        rotatea.setRepeatCount(1);
        animators.add(rotatea);

        // Brightness decays from 90 to either 0 or 20, chosen at random.
        ObjectAnimator brightness = ObjectAnimator.ofInt(animImage, "brightness", new int[]{90,random.nextInt(2) == 0 ? 0 : 20});
        brightness.setDuration(animDuration);
        brightness.setInterpolator(new DecelerateInterpolator());
        brightness.setRepeatCount(0);
        animators.add(brightness);

        animImage.setAnimators(animators);

        animImages.add(animImage);

    }

    /**
     * Unlike the other animators here, these use deceleration, so alpha falls fastest at the
     * start.
     */
    private void setAnim(ObjectAnimator anim, long duration){
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "PurpleFireAnimPart".hashCode();
    }
}
