/*
 * Makes a touch-driven barrage effect: while touches arrive, it adds an image at most about once
 * per twentieth of the effect duration, and each image scrolls from the right edge to past the
 * left edge. Images are drawn at random from eleven asset bitmaps kept in a static array that all
 * instances share, loaded and recycled according to the create and delete records of the base
 * class. Vertical placement walks a six-step cycle, so consecutive images land in different bands
 * of the canvas.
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

public class BarrageFramePart extends AbsTouchAnimPart {
    private long lastAddTime;

    private static String[] paths = new String[]{
            "frame/barrage/01.png", "frame/barrage/02.png", "frame/barrage/03.png",
            "frame/barrage/04.png", "frame/barrage/05.png", "frame/barrage/06.png",
            "frame/barrage/07.png", "frame/barrage/08.png", "frame/barrage/09.png",
            "frame/barrage/10.png", "frame/barrage/11.png"
    };

    private static Bitmap[] bmps = new Bitmap[paths.length];
    private int flag = 0;
    private boolean isFirst = true;

    public BarrageFramePart(Context context, long startTime){
        super(context, startTime);

        // Bitmaps are loaded only when addCreateObjectRecord returns true; otherwise the instance
        // reuses the static array.
        if(addCreateObjectRecord(BarrageFramePart.class)){
            for(int i =0 ; i< paths.length ; i++){
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // The first touch adds an image at once and sets lastAddTime, so the check below sees a
        // gap of 0 and adds no second image. Later touches need a gap above duration/20, for
        // example more than 200 ms when duration is 4000; image times are relative to startTime.
        if(isFirst){
            addAnimImage(0,0, time-startTime);
            isFirst = false;
            lastAddTime = time;
        }
        if(Math.abs(time - lastAddTime) > duration/20){
            addAnimImage(0,0, time-startTime);
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        // The shared bitmaps are recycled and the slots cleared only when delCreateObjectRecord
        // returns true.
        if(delCreateObjectRecord(BarrageFramePart.class)){
            for(Bitmap bitmap: bmps){
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            for (int i = 0; i < bmps.length; i++) {
                bmps[i] =null;
            }
        }
    }

    private void addAnimImage(float x, float y, long time){
        if(bmps == null){
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        int type = random.nextInt(bmps.length);

        bmpList.add(bmps[type]);

        animImage.setImages(bmpList);

        // The start is jittered by 0 to 149 ms. Subtracting (nextInt(100) - 200) adds 101 to 200
        // ms, so with duration 3000 and a draw of 50 the image lasts 3150 ms.
        long addTime = time + random.nextInt(150);
        long endTime = addTime +duration;
        endTime -= (random.nextInt(100) - 200) ;
        long animDuration = (endTime - addTime);
        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);
        int maxY = (int)canvasHeight;
        // Keeps maxY/6 at 3 or more, because Random.nextInt throws for a bound of 0 or less.
        if(maxY < 20){
            maxY = 20;
        }
        int imageWidth;
        if(type == 0){
            imageWidth = getIValueFromRelative(233);
        }else if(type == 2){
            imageWidth = getIValueFromRelative(348);
        }else if(type == 3){
            imageWidth = getIValueFromRelative(320);
        }else if(type == 7){
            imageWidth = getIValueFromRelative(411);
        }else if(type == 8){
            imageWidth = getIValueFromRelative(76);
        }else if(type == 9){
            imageWidth = getIValueFromRelative(95);
        }else if(type == 10){
            imageWidth = getIValueFromRelative(82);
        }else{
            imageWidth = getIValueFromRelative(285);
        }
        int imageHeight = Math.round(imageWidth/animImage.getWhScale());
        // Bands are visited in the order top sixth, from the half, second sixth, two thirds, one
        // third, five sixths. With maxY 1200, the first two give y in 0..199 and 600..799, and the
        // last band is lifted by the image's own height.
        if(flag == 0) {
            animImage.setY(random.nextInt(maxY/6));
            flag = 1;
        }else if(flag ==1){
            animImage.setY(maxY/2 + random.nextInt(maxY/6));
            flag = 2;
        }else if(flag ==2){
            animImage.setY(maxY/6 + random.nextInt(maxY/6));
            flag = 3;
        }else if(flag ==3){
            animImage.setY(maxY*2/3 + random.nextInt(maxY/6));
            flag = 4;
        }else if(flag ==4){
            animImage.setY(maxY/3 + random.nextInt(maxY/6));
            flag = 5;
        }else if(flag ==5){
            animImage.setY(maxY*5/6 + random.nextInt(maxY/6) - imageHeight);
            flag = 0;
        }
        animImage.setShowWidth(imageWidth);
        List<ValueAnimator> animators = new ArrayList<>();
        // Both animators are linear and span the whole lifetime: the width shrinks by 20 relative
        // units while x goes from canvasWidth to -300 relative units.
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", imageWidth, imageWidth-getIValueFromRelative(20));
        setAnim(showWidtha, animDuration);
        animators.add(showWidtha);
        ObjectAnimator xa = ObjectAnimator.ofFloat(animImage, "x", canvasWidth, -getIValueFromRelative(300));
        setAnim(xa, animDuration);
        animators.add(xa);
        animImage.setAlpha(255);
        animImage.setAnimators(animators);
        animImages.add(animImage);
    }

    private void setAnim(ObjectAnimator anim, long duration){
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "barrage".hashCode();
    }
}
