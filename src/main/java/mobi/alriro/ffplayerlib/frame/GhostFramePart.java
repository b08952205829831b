/*
 * Sends animated ghosts rising up the canvas in response to touches. The four bitmaps are static
 * and shared by every instance, loaded in the constructor and recycled in release only when the
 * record calls return true. onTouch limits how often ghosts are added. addAnimImage gives each
 * ghost all four bitmaps, a random start delay, a width and a horizontal quarter. It then attaches
 * a shrinking width, a linear rise and a looping bmpIndex animator.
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

public class GhostFramePart extends AbsTouchAnimPart {

    private boolean isFirst = true;

    private static String[] paths = {
            "frame/ghost/01.png",
            "frame/ghost/02.png",
            "frame/ghost/03.png",
            "frame/ghost/04.png",
    };

    private static Bitmap[] bmps = new Bitmap[paths.length];
    /**
     * Cycles 0 to 3 to pick the quarter for the next ghost.
     */
    private int flag = 0;

    public GhostFramePart(Context context, long creatTime) {
        super(context, creatTime);

        if (addCreateObjectRecord(GhostFramePart.class)) {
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

        // Each later ghost needs more than a twentieth of duration since the last. With duration
        // 2000 the gap must exceed 100, so touches every 50 add ghosts at 0, 150 and 300.
        if (Math.abs(time - lastAddTime) > duration / 20) {
            addAnimImage(0, 0, time - startTime);
            lastAddTime = time;
        }

    }

    @Override
    public void release() {
        if (delCreateObjectRecord(GhostFramePart.class)) {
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
        // Every bitmap goes into the image, in path order, for the bmpIndex animator to index.
        for (int i = 0; i < bmps.length; i++) {
            images.add(bmps[i]);
        }

        image.setImages(images);

        long start = time + random.nextInt(200);
        long end = start + duration;

        long realDuration = end - start;

        image.setStartTime(start);
        image.setEndTime(end);

        int maxX = (int) canvasWidth;

        int randomW = getIValueFromRelative(20);

        int w = getIValueFromRelative(150) + random.nextInt(randomW);
        // spread consecutive images over the four quarters of the canvas
        if (flag == 0) {
            // Quarters are used first, third, second, fourth, each position shifted left by half
            // the width w.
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

        // The width shrinks linearly by a relative 20 over the ghost's life.
        ObjectAnimator showWidthAnimator = ObjectAnimator.ofFloat(image, "showWidth", w, w - getIValueFromRelative(20));
        setAnim(showWidthAnimator, realDuration);
        animators.add(showWidthAnimator);

        // Rises from the bottom edge to above the top, the reverse of the deer fall.
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(image, "y", canvasHeight, -getIValueFromRelative(300));
        setAnim(yAnimator, realDuration);
        animators.add(yAnimator);

        // Unlike the one-shot animators, this one animates bmpIndex from 0 to 4 every 400. It
        // restarts with no repeat limit.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(image, "bmpIndex", 0, 4);
        alphaAnimator.setDuration(400);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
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
        // All ghost parts share one hash code, taken from a fixed string.
        return "ghost".hashCode();
    }

}
