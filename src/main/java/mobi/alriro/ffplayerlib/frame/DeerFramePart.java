/*
 * Drops deer images down the canvas in response to touches. The four bitmaps are static, so every
 * DeerFramePart shares one copy. The constructor decodes them from assets and release recycles
 * them, each only when its record call returns true. onTouch limits how often images are added.
 * addAnimImage picks a random bitmap, a start delay and a horizontal quarter, then attaches width
 * and falling animators before queueing the image in animImages.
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

public class DeerFramePart extends AbsTouchAnimPart {


    private boolean isFirst = true;

    private static String[] paths = {
            "frame/deer/deer_01.webp",
            "frame/deer/deer_02.webp",
            "frame/deer/deer_03.webp",
            "frame/deer/deer_04.webp",
    };

    /**
     * Shared by all instances; entries stay null until a constructor loads them and are nulled
     * again by release.
     */
    private static Bitmap[] bmps = new Bitmap[paths.length];
    /**
     * Cycles 0, 1, 2, 3 to choose the horizontal quarter of the next image.
     */
    private int flag = 0;

    public DeerFramePart(Context context, long creatTime) {
        super(context, creatTime);

        if (addCreateObjectRecord(DeerFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }


    private long lastAddTime;

    @Override
    public void onTouch(float x, float y, long time) {

        if (isFirst) {
            addAnimImage(0, 0, time - startTime);
            isFirst = false;
            lastAddTime = time;
        }

        // After the first image, a touch adds another only when more than a twelfth of duration
        // has passed since the last add. With duration 2400 the gap is 200, so touches at 0, 150
        // and 250 add images at 0 and 250.
        if (Math.abs(time - lastAddTime) > duration / 12) {
            addAnimImage(0, 0, time - startTime);
            lastAddTime = time;
        }

    }

    @Override
    public void release() {
        if (delCreateObjectRecord(DeerFramePart.class)) {
            for (Bitmap bitmap : bmps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            for (int i = 0; i < bmps.length; i++) {
                bmps[i] = null;
            }
        }
    }

    private void addAnimImage(float x, float y, long time) {
        if (bmps == null) {
            return;
        }
        AnimImage image = new AnimImage(context);

        List<Bitmap> images = new ArrayList<>();
        int index = random.nextInt(bmps.length);
        images.add(bmps[index]);

        image.setImages(images);

        // A random delay below 200 shifts each start time, and realDuration always comes out equal
        // to duration.
        long start = time + random.nextInt(200);
        long end = start + duration;

        long realDuration = end - start;

        image.setStartTime(start);
        image.setEndTime(end);

        int maxX = (int) canvasWidth;
        // Keeps maxX / 4 at least 5, so the random.nextInt bounds below stay positive on a tiny
        // canvas.
        if (maxX < 20) {
            maxX = 20;
        }

        int randomW = getIValueFromRelative(20);

        int w = getIValueFromRelative(100) + random.nextInt(randomW);
        // spread consecutive images over the four quarters of the canvas
        if (flag == 0) {
            // Slots go first, third, second and fourth quarter in turn, each centred by
            // subtracting w / 2. For maxX 1080 the random positions fall in 0–269, 540–809,
            // 270–539 and 810–1079 before that shift.
            image.setX(random.nextInt(maxX / 4) - w / 2);
            flag = 1;
        } else if (flag == 1) {
            image.setX(maxX / 2 + random.nextInt(maxX / 4) - w / 2);
            flag = 2;
        } else if (flag == 2) {
            image.setX(maxX / 4 + random.nextInt(maxX / 4) - w / 2);
            flag = 3;
        } else if (flag == 3) {
            image.setX(maxX * 3 / 4 + random.nextInt(maxX / 4) - w / 2);
            flag = 0;
        }

        image.setShowWidth(w);

        List<ValueAnimator> animators = new ArrayList<>();

        ObjectAnimator showWidthAnimator = ObjectAnimator.ofFloat(image, "showWidth", w, w - getIValueFromRelative(20));
        setAnim(showWidthAnimator, realDuration);
        animators.add(showWidthAnimator);

        // A linear fall from above the top edge to below the bottom edge, so the image enters and
        // leaves off screen.
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(image, "y", -getIValueFromRelative(150), canvasHeight + getIValueFromRelative(300));
        setAnim(yAnimator, realDuration);
        animators.add(yAnimator);

        image.setAlpha(255);
        image.setAnimators(animators);
        animImages.add(image);
    }

    private void setAnim(ObjectAnimator anim, long duration) {
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        // Every DeerFramePart yields the same hash code, whatever its state.
        return "deer".hashCode();
    }
}
