/*
 * Makes a touch-driven effect of two-frame bat images that rise from the bottom of the canvas to
 * above its top. One is added on the first touch, then at most once per twentieth of the duration.
 * Both frames come from a static array that all instances share, loaded and recycled according to
 * the base class's create and delete records. Each image gets a random width and a horizontal
 * position that cycles through the four quarters of the canvas.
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

public class BatFramePart extends AbsTouchAnimPart {

    private long lastAddTime;

    private static String[] paths = new String[]{
        "frame/bat/bat_01.png", "frame/bat/bat_02.png"
    };

    private static Bitmap[] bmps = new Bitmap[paths.length];
    private int flag = 0;
    private boolean isFirst = true;

    public BatFramePart(Context context, long startTime){
        super(context, startTime);

        // Loaded only when addCreateObjectRecord returns true; otherwise the instance reuses the
        // array.
        if(addCreateObjectRecord(BatFramePart.class)){
            for(int i =0 ; i< paths.length ; i++){
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // After this branch, lastAddTime equals time, so the check below adds no second image in
        // the same call; image times are relative to startTime.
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
        // Bitmaps are recycled and the slots cleared only when delCreateObjectRecord returns true.
        if(delCreateObjectRecord(BatFramePart.class)){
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
        // Every image gets both frames, so bmpIndex can switch between them.
        for(int i =0 ; i < bmps.length ; i++){
            bmpList.add(bmps[i]);
        }

        animImage.setImages(bmpList);

        // The start is jittered by 0 to 199 ms, and the lifetime is exactly duration.
        long addTime = time + random.nextInt(200);
        long endTime = addTime +duration;
        long animDuration = (endTime - addTime);
        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);
        int maxX = (int)canvasWidth;
        int tempW = getIValueFromRelative(20);
        // The width is 150 relative units plus a random extra below 20 units, and nextInt needs
        // tempW above 0.
        int imageWidth = getIValueFromRelative(150)  + random.nextInt(tempW);
        // Quarters are visited in the order first, third, second, fourth, and subtracting half the
        // width centres the image on the random point. With maxX 1080, the first two centres fall
        // in 0..269 and 540..809; canvasWidth must be at least 4 so that maxX/4 is a valid nextInt
        // bound.
        if(flag == 0) {
            animImage.setX(random.nextInt(maxX/4) - imageWidth/2);
            flag = 1;
        }else if(flag ==1){
            animImage.setX(maxX/2 +random.nextInt(maxX/4) - imageWidth/2);
            flag = 2;
        }else if(flag ==2){
            animImage.setX(maxX/4 +random.nextInt(maxX/4) - imageWidth/2);
            flag = 3;
        }else if(flag ==3){
            animImage.setX(maxX*3/4 +random.nextInt(maxX/4) - imageWidth/2);
            flag = 0;
        }
        animImage.setShowWidth(imageWidth);
        List<ValueAnimator> animators = new ArrayList<>();
        ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", imageWidth, imageWidth-getIValueFromRelative(20));
        setAnim(showWidtha, animDuration);
        animators.add(showWidtha);
        // A linear rise from canvasHeight to -300 relative units over the image's lifetime.
        ObjectAnimator ya = ObjectAnimator.ofFloat(animImage, "y", canvasHeight, -getIValueFromRelative(300));
        setAnim(ya, animDuration);
        animators.add(ya);
        // The frame index runs from 0 to 2 every 400 ms and restarts, independent of the lifetime.
        ObjectAnimator indexa = ObjectAnimator.ofInt(animImage, "bmpIndex", 0, 2);
        indexa.setDuration(400);
        indexa.setInterpolator(new LinearInterpolator());
        indexa.setRepeatCount(ValueAnimator.INFINITE);
        indexa.setRepeatMode(ValueAnimator.RESTART);
        animators.add(indexa);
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
        return "bat".hashCode();
    }
}
