/*
 * Scatters falling egg shards and small gold-heart pieces across the width on each accepted touch.
 * The nine bitmaps are static and shared by every instance, loaded by the constructor and recycled
 * by release only when the record calls return true. onTouch emits bursts of 18 images and limits
 * how often they come, based on duration. addAnimImage gives each image a bitmap of its kind, a
 * random start delay, a width and a horizontal quarter, then a linear drop and a late fade.
 */
package mobi.alriro.ffplayerlib.frame;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.AnimImage;
import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * 打碎鸭蛋的动画效果
 * 点击手机屏幕，然后有一些碎片出现并掉下
 */

public class EggFramePart extends AbsTouchAnimPart {

    private boolean isFirst = true;

    private static String[] paths = {
            "frame/egg/01.webp",
            "frame/egg/02.webp",
            "frame/egg/03.webp",
            "frame/egg/04.webp",
            "frame/egg/05.webp",
            "frame/egg/06.webp",

            "frame/gold_heart/010.webp",
            "frame/gold_heart/012.webp",
            "frame/gold_heart/013.webp",
    };

    /**
     * Indices 0–5 hold the egg pieces and 6–8 the gold-heart pieces; addAnimImage picks by these
     * ranges.
     */
    private static Bitmap[] bmps = new Bitmap[paths.length];

    /**
     * Starts at 0 by default and cycles through the four horizontal quarters.
     */
    private int flag;

    public EggFramePart(Context context, long creatTime) {
        super(context, creatTime);

        if (addCreateObjectRecord(EggFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    private long lastAddTime;

    @Override
    public void onTouch(float x, float y, long time) {

        if (isFirst) {
            // A burst is six large type-0 images plus twelve small type-1 images.
            for (int i = 0; i < 6; i++) {
                addAnimImage(time - startTime, 0);
            }

            for (int i = 0; i < 12; i++) {
                addAnimImage(time - startTime, 1);
            }

            isFirst = false;
            lastAddTime = time;
        }

        // Later bursts need more than half of duration since the previous one. With duration 2000,
        // touches closer than 1000 apart add nothing.
        if (Math.abs(time - lastAddTime) > duration / 2) {

            for (int i = 0; i < 6; i++) {
                addAnimImage(time - startTime, 0);
            }

            for (int i = 0; i < 12; i++) {
                addAnimImage(time - startTime, 1);
            }

            lastAddTime = time;
        }

    }

    @Override
    public void release() {
        if (delCreateObjectRecord(EggFramePart.class)) {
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

    private void addAnimImage(long time, int type) {
        if (bmps == null) {
            return;
        }
        AnimImage image = new AnimImage(context);

        List<Bitmap> images = new ArrayList<>();
        int index;
        // Type 0 draws from the six egg pieces, type 1 from the three heart pieces at 6–8.
        if (type == 0) {
            index = random.nextInt(6);
        } else {
            index = random.nextInt(3) + 6;
        }
        images.add(bmps[index]);

        image.setImages(images);

        // The cast binds before the division, so the delay is below (int) duration / 2. This
        // spreads the 18 images of one burst over time.
        long start = time + random.nextInt((int) duration / 2);

        image.setStartTime(start);
        image.setEndTime(start + duration);

        // The width spans a fixed relative 1080 here, not canvasWidth.
        int maxX = getIValueFromRelative(1080);

        int w;
        if (type == 0) {
            // Large shards get a relative 100 plus a random extra below a relative 20; small
            // pieces get a relative 10 plus a random extra below a relative 10.
            w = getIValueFromRelative(100) + random.nextInt(getIValueFromRelative(20));
        } else {
            w = getIValueFromRelative(10) + random.nextInt(getIValueFromRelative(10));
        }

        // spread consecutive images over the four quarters of the width
        if (flag == 0) {
            // Quarters are used first, third, second, fourth, each position shifted left by half
            // the width.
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

        ObjectAnimator anim = ObjectAnimator.ofFloat(image, "y", -getIValueFromRelative(300), getIValueFromRelative(600));
        setAnim(anim, duration);
        animators.add(anim);

        // Keyframes hold 255 for the first four fifths of interpolated progress and fade to 0 in
        // the last fifth. Under the decelerating curve, that fifth starts about 55% into the real
        // duration.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(image, "alpha", 255, 255, 255, 255, 255, 0);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setRepeatCount(0);
        animators.add(alphaAnimator);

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
        return "EggFramePart".hashCode();
    }
}
