/*
 * Spawns falling mosaic images in response to touches, built on the AbsTouchAnimPart base. The
 * four mosaic bitmaps are static and shared; addCreateObjectRecord and delCreateObjectRecord
 * decide when they are loaded and recycled. Each qualifying touch adds a burst of ten AnimImages
 * to animImages, each with a random bitmap, a random start, a width that depends on the bitmap,
 * and animators that shrink it while moving it from above the canvas to below it. Horizontal
 * positions rotate through the four quarters of the canvas.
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

public class MosaicFramePart extends AbsTouchAnimPart {

    private static String[] paths = new String[]{"frame/mosaic/mosaic_01.png", "frame/mosaic/mosaic_02.png", "frame/mosaic/mosaic_03.png", "frame/mosaic/mosaic_04.png"};
    private static Bitmap[] bmps = new Bitmap[paths.length];
    /**
     * Chooses the quarter band for the next image's x, taking the values 0, 1, 2 and 3 in turn.
     */
    private int flag = 0;
    private boolean isFirst = true;
    private long lastAddTime;

    public MosaicFramePart(Context context, long startTime) {
        super(context, startTime);
        // Static bitmaps are filled only when the base class's record method returns true.
        if (addCreateObjectRecord(MosaicFramePart.class)) {
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }

    }

    @Override
    public void onTouch(float x, float y, long time) {
        // The first touch always spawns a burst and starts the timer for the next one.
        if (isFirst) {
            for (int i = 0; i < 10; i++) {
                addAnimImage(0.0F, 0.0F, time - this.startTime);
            }
            isFirst = false;
            lastAddTime = time;
        }
        // Later touches spawn another burst of ten only when more than duration/8 has passed since
        // the last burst.
        if (Math.abs(time - lastAddTime) > (duration / 8)) {
            for (int i = 0; i < 10; i++) {
                addAnimImage(0.0F, 0.0F, time - this.startTime);
            }
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        // The shared bitmaps are recycled and their slots nulled only when the base record method
        // returns true.
        if(delCreateObjectRecord(MosaicFramePart.class)){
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
        int type = random.nextInt(bmps.length);
        bs.add(bmps[type]);
        aniImg.setImages(bs);

        long start = time + random.nextInt(200);
        long end = start + duration;
        end = end - (random.nextInt(100) - 200);

        long duration2 = end - start;
        aniImg.setStartTime(start);
        aniImg.setEndTime(end);

        int width = (int) canvasWidth;
        // A minimum width of 20 keeps width/4 at 5 or more, so random.nextInt gets a positive
        // bound.
        if (width < 20) width = 20;
        int imgWidth = 0;
        int v = getIValueFromRelative(20);
        // Each bitmap type has its own base size plus a random extra up to the relative value 20.
        if (type == 0) {
            imgWidth = getIValueFromRelative(33) + random.nextInt(v);
        } else if (type == 1) {
            imgWidth = getIValueFromRelative(12) + random.nextInt(v);
        } else if (type == 2) {
            imgWidth = getIValueFromRelative(9) + random.nextInt(v);
        } else if (type == 3) {
            imgWidth = getIValueFromRelative(27) + random.nextInt(v);
        }

        // Bands are visited in the order first, third, second and fourth quarter. The x value is
        // the band start plus a random offset, minus half the image width to centre it. For
        // example, at width 1080 with flag 1 and imgWidth 100, x falls between 490 and 759.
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

        // The image falls from 70 relative units above the canvas to 300 units below its bottom
        // edge over its whole lifetime.
        ObjectAnimator ya = ObjectAnimator.ofFloat(aniImg, "y", new float[]{-getIValueFromRelative(70), canvasHeight + getIValueFromRelative(300)});
        setAnim(ya, duration2);
        as.add(ya);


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
        return "mosaic".hashCode();
    }
}
