/*
 * Spawns rising pumpkin images in response to touches, built on the AbsTouchAnimPart base. The two
 * pumpkin bitmaps are static and shared, loaded and recycled as the base class's create-record
 * methods decide. Each qualifying touch adds one AnimImage that holds both bitmaps. The image has
 * a random start and a horizontal band that rotates through the canvas quarters, and its animators
 * shrink it, move it upward and keep switching its bitmap index.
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

public class PumpkinFramePart extends AbsTouchAnimPart {

    private static String[] paths = new String[]{"frame/pumpkin/pumpkin_01.png", "frame/pumpkin/pumpkin_02.png"};
    private static Bitmap[] bmps = new Bitmap[paths.length];
    private int flag = 0;
    private boolean isFirst = true;
    private long lastAddTime;

    public PumpkinFramePart(Context context, long startTime) {
        super(context, startTime);
        // Shared bitmaps are loaded only when the base class's record method returns true.
        if (addCreateObjectRecord(PumpkinFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }

    }

    @Override
    public void onTouch(float x, float y, long time) {
        if (isFirst) {
            addAnimImage(0.0F, 0.0F, time - this.startTime);
            isFirst = false;
            lastAddTime = time;
        }
        // After the first touch, another image is added once more than duration/16 has passed
        // since the last one, twice as often as the mosaic bursts but one image at a time.
        if (Math.abs(time - lastAddTime) > (duration / 16)) {
            addAnimImage(0.0F, 0.0F, time - this.startTime);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        // Recycling of the shared bitmaps happens only when the base record method returns true.
        if(delCreateObjectRecord(PumpkinFramePart.class)){
            for (Bitmap bmp : bmps) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            for (int i = 0; i < bmps.length; i++) {
                bmps[i] = null;
            }
        }

    }

    private void addAnimImage(float x, float y, long time) {
        if (bmps == null) return;
        AnimImage aniImg = new AnimImage(context);
        List<Bitmap> bs = new ArrayList<Bitmap>();
        // Every pumpkin bitmap goes into each image, so the bmpIndex animator can switch between
        // them.
        for (int i = 0; i < bmps.length; i++) {
            bs.add(bmps[i]);
        }
        aniImg.setImages(bs);

        // Only the start is randomised, by 0 to 199 ms, so duration2 always equals duration.
        long start = time + random.nextInt(200);
        long end = start + duration;
        long duration2 = end - start;
        aniImg.setStartTime(start);
        aniImg.setEndTime(end);

        int width = (int) canvasWidth;
        // Keeping the width at 20 or more keeps every random.nextInt(width / 4) bound positive.
        if (width < 20) width = 20;
        int v = getIValueFromRelative(20);
        int imgWidth = getIValueFromRelative(150) + random.nextInt(v);
        // Same band rotation as the mosaic frame: first, third, second, then fourth quarter,
        // centred by subtracting half the image width.
        if (flag == 0) {
            aniImg.setX(random.nextInt(width / 4) - imgWidth / 2);
            flag = 1;
        } else if (flag == 1) {
            aniImg.setX(width / 2 + random.nextInt(width / 4) - imgWidth / 2);
            flag = 2;
        } else if (flag == 2) {
            aniImg.setX(width / 4 + random.nextInt(width / 4) - imgWidth / 2);
            flag = 3;
        } else if (flag == 3) {
            aniImg.setX(width * 3 / 4 + random.nextInt(width / 4) - imgWidth / 2);
            flag = 0;
        }
        aniImg.setShowWidth(imgWidth);


        List<ValueAnimator> as = new ArrayList<ValueAnimator>();
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(aniImg, "showWidth", new float[]{imgWidth, imgWidth - getIValueFromRelative(20)});
        setAnim(showWidtha, duration2);
        as.add(showWidtha);

        // The image rises from the canvas bottom to 300 relative units above the top over
        // duration2.
        ObjectAnimator ya = ObjectAnimator.ofFloat(aniImg, "y", new float[]{canvasHeight, -getIValueFromRelative(300)});
        setAnim(ya, duration2);

        as.add(ya);
        // Runs bmpIndex from 0 toward 2 every 200 ms and restarts indefinitely, unlike the
        // one-shot movement animators.
        ObjectAnimator indexa = ObjectAnimator.ofInt(aniImg, "bmpIndex", new int[]{0, 2});
        indexa.setDuration(200);
        indexa.setInterpolator(new LinearInterpolator());
        indexa.setRepeatCount(ValueAnimator.INFINITE);
        indexa.setRepeatMode(ValueAnimator.RESTART);
        as.add(indexa);

        aniImg.setAlpha(255);
        aniImg.setAnimators(as);
        animImages.add(aniImg);
    }

    private void setAnim(ObjectAnimator o, long duration2) {
        o.setDuration(duration2);
        o.setInterpolator(new LinearInterpolator());
        o.setRepeatCount(0);
    }


    @Override
    public int hashCode() {
        return "pumpkin".hashCode();
    }

}
