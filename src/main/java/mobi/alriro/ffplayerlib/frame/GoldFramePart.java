/*
 * Touch effect that drops showers of gold images. The constructor decodes four shared asset
 * bitmaps into a static array when addCreateObjectRecord reports true. onTouch adds one image on
 * the first touch, then adds batches of ten whenever a touch comes more than duration/8 after the
 * last batch. Each image gets a random bitmap, a size tied to that bitmap, a horizontal slot and a
 * set of animators for falling, shrinking and spinning, and is then appended to animImages.
 * release recycles the shared bitmaps when delCreateObjectRecord reports true.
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

public class GoldFramePart extends AbsTouchAnimPart {
    private static String[] paths = new String[]{
            "frame/gold/gold_01.webp",
            "frame/gold/gold_02.webp",
            "frame/gold/gold_03.webp",
            "frame/gold/gold_04.webp"};
    /**
     * Shared by all instances; filled and recycled only as the create/delete record calls allow.
     */
    private static Bitmap[] bmps = new Bitmap[paths.length];
    private long lastAddTime;
    private boolean isFirst = true;
    /**
     * Cycles 0→1→2→3→0 to place successive images in the 1st, 3rd, 2nd and 4th quarters of the
     * width, spreading each batch across the screen.
     */
    private int flag = 0;

    public GoldFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(GoldFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long touchTime) {

        //按下创建
        if (isFirst) {
            // Times passed on are relative to this part's startTime.
            addAnimImage(0, 0, touchTime - startTime);
            isFirst = false;
            lastAddTime = touchTime;
        }

        // Absolute difference, so a touch time earlier than the last batch also counts once the
        // gap exceeds duration/8.
        if (Math.abs(touchTime - lastAddTime) > (duration / 8)) {
            for (int i = 0; i < 10; i++) {
                addAnimImage(0, 0, touchTime - startTime);
            }
            lastAddTime = touchTime;
        }
    }

    @Override
    public void release() {
        // Entries are set to null after recycling so that later code sees no recycled bitmap in
        // the shared array.
        if (delCreateObjectRecord(GoldFramePart.class)) {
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
        if (bmps != null) {
            AnimImage animImage = new AnimImage(context);
            List<Bitmap> listBmps = new ArrayList<>();
            // The bitmap index also selects the base display width below.
            int type = random.nextInt(bmps.length);

            listBmps.add(bmps[type]);
            animImage.setImages(listBmps);

            // Up to 199 ms of random delay, so the images of one batch do not all start together.
            long startTime = time + random.nextInt(200);
            long endTime = startTime + duration;
            long allDuration = endTime - startTime;

            animImage.setStartTime(startTime);
            animImage.setEndTime(endTime);

            int width = (int) canvasWidth;
            // The minimum of 20 keeps width/4 at 5 or more, since Random.nextInt needs a positive
            // bound.
            if (width < 20) {
                width = 20;
            }
            int showWidth = 0;
            // Random extra width added to each base width; it must be positive for nextInt.
            int Let = getIValueFromRelative(20f);// 宽度随机容差
            if (type == 0) {
                showWidth = getIValueFromRelative(110f) + random.nextInt(Let);
            } else if (type == 1) {
                showWidth = getIValueFromRelative(40f) + random.nextInt(Let);
            } else if (type == 2) {
                showWidth = getIValueFromRelative(70f) + random.nextInt(Let);
            } else if (type == 3) {
                showWidth = getIValueFromRelative(35f) + random.nextInt(Let);
            }
            if (flag == 0) {
                // Quarter slot plus a random offset, shifted left by half the display width to
                // center the image there; e.g. width 720 and showWidth 110 put the first image
                // between -55 and 124.
                animImage.setX(random.nextInt(width / 4) - showWidth / 2);// 一次流第一个随机在x坐标第一个四分之一处
                flag = 1;
            } else if (flag == 1) {
                animImage.setX(width / 2 + random.nextInt(width / 4) - showWidth / 2);// 一次流第2个随机在x坐标第3个四分之一处
                flag = 2;
            } else if (flag == 2) {
                animImage.setX(width / 4 + random.nextInt(width / 4) - showWidth / 2);// 一次流第3个随机在x坐标第2个四分之一处
                flag = 3;
            } else if (flag == 3) {
                animImage.setX(width * 3 / 4 + random.nextInt(width / 4) - showWidth / 2);// 一次流第4个随机在x坐标第4个四分之一处
                flag = 0;
            }
            animImage.setShowWidth(showWidth);
            List<ValueAnimator> anims = new ArrayList<>();


            // Width shrinks by a relative 20 over the image's lifetime.
            ObjectAnimator shrink = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{showWidth, showWidth - getIValueFromRelative(20f)});
            setAnim(shrink, allDuration);
            anims.add(shrink);

            // Falls from a relative 300 above the canvas to 300 below it, so the image enters and
            // leaves fully off screen.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(animImage, "y",
                    -getIValueFromRelative(300), canvasHeight + getIValueFromRelative(300));
            setAnim(alpha, allDuration);
            anims.add(alpha);

            ObjectAnimator animationRotate;
            // The spin direction is chosen at random for each image.
            if (random.nextInt(2) == 0) {
                animationRotate = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0f, 360f});
            } else {
                animationRotate = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{360f, 0f});
            }

            // The spin takes about half the lifetime plus up to 199 ms and repeats without end, so
            // it turns roughly twice while the image falls.
            animationRotate.setDuration(allDuration / 2 + random.nextInt(Math.round(200f)));
            animationRotate.setInterpolator(new LinearInterpolator());
            animationRotate.setRepeatCount(ValueAnimator.INFINITE);
            animationRotate.setRepeatMode(ValueAnimator.RESTART);
            anims.add(animationRotate);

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
        return "gold".hashCode();
    }

}
