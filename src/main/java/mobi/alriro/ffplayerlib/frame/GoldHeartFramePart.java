/*
 * Touch effect that rains gold hearts. The first touch, and any later touch more than duration
 * after the last burst, adds a burst of 7 large type-0 images and 14 small images drawn from types
 * 1 to 3. Each image falls a fixed relative distance at a random horizontal position and keeps
 * full alpha until it fades out near the end. The four asset bitmaps live in a static array that
 * is loaded and recycled according to the create/delete record calls.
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

public class GoldHeartFramePart extends AbsTouchAnimPart {
    private static String[] paths = new String[]{
            "frame/gold_heart/01.webp",
            "frame/gold_heart/010.webp",
            "frame/gold_heart/012.webp",
            "frame/gold_heart/013.webp"};
    private static Bitmap[] bmps = new Bitmap[paths.length];
    private long lastAddTime;
    private boolean isFirst = true;

    public GoldHeartFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(GoldHeartFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long touchTime) {
        //按下创建
        if (isFirst) {
            // 7 large hearts use bitmap 0; the 14 below use the other three bitmaps.
            for (int i = 0; i < 7; i++) {
                addAnimImage(touchTime - startTime, 0);
            }
            for (int i = 0; i < 14; i++) {
                addAnimImage(touchTime - startTime, 1);
            }
            isFirst = false;
            lastAddTime = touchTime;
        }

        // Repeat bursts are spaced more than one full duration apart; the gap is taken as an
        // absolute value.
        if (Math.abs(touchTime - lastAddTime) > duration) {

            for (int i = 0; i < 7; i++) {
                addAnimImage(touchTime - startTime, 0);
            }
            for (int i = 0; i < 14; i++) {
                addAnimImage(touchTime - startTime, 1);
            }
            lastAddTime = touchTime;
        }
    }

    @Override
    public void release() {
        // Entries are nulled after recycling so the shared array holds no recycled bitmaps.
        if (delCreateObjectRecord(GoldHeartFramePart.class)) {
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

    private void addAnimImage(long time, int i) {
        if (bmps != null) {
            AnimImage animImage = new AnimImage(context);
            List<Bitmap> listBmps = new ArrayList<>();
            int type;
            if(i == 1) {
                // nextInt(3) + 1 picks bitmap 1, 2 or 3; bitmap 0 is kept for the large hearts.
                type = random.nextInt(bmps.length - 1);
                type += 1;
            }else {
                type = 0;
            }

            listBmps.add(bmps[type]);
            animImage.setImages(listBmps);

            // The start is spread randomly over a full duration, so each burst trickles in rather
            // than appearing at once.
            long startTime = time + random.nextInt((int) duration);
            long endTime = startTime + duration;

            animImage.setStartTime(startTime);
            animImage.setEndTime(endTime);

            // Horizontal spread is a fixed relative 1080, not the canvas width.
            int width = getIValueFromRelative(1080f);

            int showWidth = 0;
            int Let;
            // Small hearts vary by a relative 10 in width, large ones by 60.
            if(i == 1) {
                Let = getIValueFromRelative(10f);// 宽度随机容差
            } else {
                Let = getIValueFromRelative(60f);// 宽度随机容差
            }

            if (type == 0) {
                showWidth = getIValueFromRelative(170f) + random.nextInt(Let);
            } else {
                // Types 1 to 3 get a base width of a relative 10 plus the tolerance.
                showWidth = getIValueFromRelative(10f) + random.nextInt(Let);
            }

            // Random center point across the spread, shifted by half the display width.
            animImage.setX(random.nextInt(width) - showWidth / 2.0F);
            animImage.setShowWidth(showWidth);
            List<ValueAnimator> anims = new ArrayList<>();

            int moveLeng;
            // Large hearts start a relative 300 higher than small ones, and both travel the same
            // relative 750.
            if(i == 1) {
                moveLeng = 0;
            }else {
                moveLeng = getIValueFromRelative(300f);
            }

            ObjectAnimator alpha = ObjectAnimator.ofFloat(animImage, "y",
                    -moveLeng, getIValueFromRelative(750f) - moveLeng);//一次流的高度
            setAnim(alpha, duration);
            anims.add(alpha);

            ObjectAnimator mObjectAnimator = ObjectAnimator
                    .ofInt(animImage, "alpha",  new int[] {255,255,255,255,255,0});
            mObjectAnimator.setDuration(duration);
            mObjectAnimator.setInterpolator(new DecelerateInterpolator());
            mObjectAnimator.setRepeatCount(0);

            anims.add(mObjectAnimator);

            animImage.setAlpha(255);
            animImage.setAnimators(anims);
            animImages.add(animImage);
        }
    }

    private void setAnim(ObjectAnimator anim, long duration) {
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "snowman".hashCode();
    }

}
