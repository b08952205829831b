/*
 * Touch effect that drops randomly chosen images from one of three shared bitmaps, falling from
 * above the top edge to below the bottom edge. The bitmaps are static: they are loaded when
 * addCreateObjectRecord returns true, and recycled and nulled when delCreateObjectRecord returns
 * true. onTouch adds at most one image per duration/20 of touch time. addAnimImage cycles through
 * six horizontal slots so that the images spread across the width.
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

/**
 * 感恩节
 */

public class TurkeyFramePart extends AbsTouchAnimPart {
    private static String[] paths = {"frame/turkey/img_turkey_01.png",
            "frame/turkey/img_turkey_02.png", "frame/turkey/img_turkey_03.png"};
    /**
     * Static and sized from paths, so index i always matches paths[i] for every instance.
     */
    private static Bitmap bmps[] = new Bitmap[paths.length];
    private long lastAddTime;
    private int flag = 0;
    private boolean isFirst = true;

    public TurkeyFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(TurkeyFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }

        }
    }

    @Override
    public void onTouch(float rx, float ry, long time) {
        if (isFirst) {
            addAnimImage(0.0F, 0.0F, time - startTime);
            isFirst = false;
            lastAddTime = time;
        }
        // Throttles the drop rate. For example, a duration of 2000 ms allows one new image per 100
        // ms of continuous touch.
        if (Math.abs(time - lastAddTime) > duration / 20) {
            addAnimImage(0.0F, 0.0F, time - startTime);
            lastAddTime = time;
        }

    }

    @Override
    public void release() {
        if (delCreateObjectRecord(TurkeyFramePart.class)) {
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

    private void addAnimImage(float moveX, float moveY, long time) {
        if (bmps == null) {
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList();
        int type = random.nextInt(bmps.length);//随机取一种火鸡图片进行绘制
        bmpList.add(bmps[type]);
        animImage.setImages(bmpList);
        // Each image starts 0 to 149 ms after the touch time, so the drops are staggered.
        // dinamicPlay therefore always equals duration.
        long addTime = time + random.nextInt(150);
        long end = addTime + duration;
        long dinamicPlay = end - addTime;
        animImage.setStartTime(addTime);
        animImage.setEndTime(end);

        // Clamping cw to at least 20 keeps cw/6 at 3 or more, because Random.nextInt throws on a
        // bound of 0.
        int cw = (int) (canvasWidth >= 20 ? canvasWidth : 20);
        int range = getIValueFromRelative(20);
        int ww;
        if (type == 2){
            ww = getIValueFromRelative(129) + random.nextInt(range);
        }else{
            ww = getIValueFromRelative(119) + random.nextInt(range);
        }
        // The height follows from the width and the image's width-to-height ratio, and is used
        // only to shift X.
        int hh = Math.round(ww / animImage.getWhScale());//高度应该根据宽度来算
        // flag cycles 0 to 5 and picks slots starting at 0, 1/2, 1/6, 2/3, 1/3 and 5/6 of cw, so
        // consecutive drops alternate between the left and right halves. For cw 1080 the slots
        // start at 0, 540, 180, 720, 360 and 900, each plus a random 0 to 179, minus hh/2.
        if (flag == 0){//六分布图
            animImage.setX(random.nextInt(cw / 6) - hh / 2);
            flag = 1;
        }else if (flag == 1){
            animImage.setX(cw/2 + random.nextInt(cw/6) - hh/2);
            flag = 2;
        }else if(flag == 2){
            animImage.setX(cw/6 + random.nextInt(cw/6) - hh/2);
            flag = 3;
        }else if(flag == 3){
            animImage.setX(cw*2 /3 + random.nextInt(cw/6) - hh/2);
            flag = 4;
        }else if(flag == 4){
            animImage.setX(cw/3 + random.nextInt(cw/6) - hh/2);
            flag = 5;
        }else if(flag == 5){
            animImage.setX(cw*5/6 + random.nextInt(cw/6) - hh/2);
            flag = 0;
        }
        animImage.setShowWidth(ww);
        List<ValueAnimator> animatorList = new ArrayList();

        // The width shrinks linearly by 20 relative units over the fall.
        ObjectAnimator showWidth = ObjectAnimator.ofFloat(animImage, "showWidth", ww, ww - getIValueFromRelative(20));
        setAnim(showWidth, dinamicPlay);
        animatorList.add(showWidth);

        // Starts 160 relative units above the top and ends 300 below the bottom edge, so the image
        // enters and leaves fully off screen.
        ObjectAnimator y = ObjectAnimator.ofFloat(animImage, "y",
                -getIValueFromRelative(160), canvasHeight + getIValueFromRelative(300));
        setAnim(y, dinamicPlay);
        animatorList.add(y);

        animImage.setAlpha(255);
        animImage.setAnimators(animatorList);
        animImages.add(animImage);
    }

    /**
     * Sets a linear, single-run animator of the given length. Callers may override the repeat
     * count afterwards.
     */
    private void setAnim(ObjectAnimator animator, long duration) {
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
    }
    @Override
    public int hashCode() {
        return "turkey".hashCode();
    }
}
