/*
 * Produces falling, spinning petals across the canvas for a touch-sticker effect. Three petal
 * bitmaps are held in a static array shared by all instances and loaded in the constructor when
 * addCreateObjectRecord allows it. onTouch spawns bursts of ten sprites through addAnimImage,
 * which picks a petal type that sets its size and lifetime. It then attaches animators that make
 * the petal fall past the bottom edge, drift left, fade in, spin and flutter. release recycles and
 * clears the shared bitmaps when delCreateObjectRecord returns true.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class PetalAnimPart extends AbsTouchAnimPart {

    private static Bitmap[] bmps;
    private static String[] paths = {"touchanim/petal/img_01.png","touchanim/petal/img_02.png","touchanim/petal/img_03.png"};

    static{
        bmps = new Bitmap[paths.length];
    }

    private long lastAddTime;
    private boolean isFirst = true;

    public PetalAnimPart(Context context, long startTime) {
        super(context, startTime);
        if(addCreateObjectRecord(PetalAnimPart.class)){
            for (int i = 0;i < paths.length;i++){
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // The first touch spawns ten petals immediately, and lastAddTime is set so the interval
        // check below does not repeat the burst in the same call.
        if(isFirst){
            int addCount = 10;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            isFirst = false;
            lastAddTime = time;
        }
        // After that, a new burst of ten needs a gap of more than duration/4 between touch times.
        if(Math.abs(time - lastAddTime) > duration / 4){
            int addCount = 10;
            for (int j = 0;j < addCount;j++) {
                addAnimImage(x, y,time - startTime);
            }
            lastAddTime = time;
        }
    }

    @Override
    public void release() {
        // The bitmaps are static, so they are recycled only when delCreateObjectRecord returns
        // true. The array slots are then nulled.
        if(delCreateObjectRecord(PetalAnimPart.class)){
            for (Bitmap mbp : bmps) {
                if(mbp != null && !mbp.isRecycled()){
                    mbp.recycle();
                }
            }

            for (int i = 0;i < bmps.length;i++){
                bmps[i] = null;
            }
        }
    }

    private void addAnimImage(float x, float y,long time){
        if(bmps == null){
            return;
        }
        AnimImage animImage = new AnimImage(context);
        List<Bitmap> bmpList = new ArrayList<>();
        // The index selects both the bitmap and its size and lifetime branch below.
        int type = random.nextInt(bmps.length);
        bmpList.add(bmps[type]);
        animImage.setImages(bmpList);

        // Start jitter is 0 to duration/4 - 1. Subtracting (nextInt(100) - 200) adds 101–200 to
        // the end. With duration 1000, a type 1 or 2 petal lives 1101–1200, and a type 0 petal
        // lives exactly 1000.
        long addTime = time + random.nextInt((int)duration / 4);
        long endTime = addTime + duration;
        if(type != 0){
            endTime -= random.nextInt(100) - 200;
        }
        if(this.endTime < startTime + endTime) {
            this.endTime = startTime + endTime;
        }
        long animDuration = endTime - addTime;
        animImage.setStartTime(addTime);
        animImage.setEndTime(endTime);

        // The spawn band covers the full canvas width and runs from the touch y down by 200
        // relative units. It is clipped to the canvas height.
        float minX = 0;
        float maxX = canvasWidth;
        float minY = y;
        float maxY = y + getFValueFromRelative(200);
        if(minX < 0){
            minX = 0;
        }
        if(maxX > canvasWidth){
            maxX = canvasWidth;
        }
        if(minY < 0){
            minY = 0;
        }
        if(maxY > canvasHeight){
            maxY = canvasHeight;
        }

        int imageWidth = 0;
        int offset = getIValueFromRelative(20);
        // Base widths in relative units are 120 for type 0, 150 for type 1 and 90 for type 2, each
        // plus 0 to 19 relative units of jitter.
        if(type == 0){
            imageWidth = getIValueFromRelative(120) + random.nextInt(offset);
        }else if(type == 1){
            imageWidth = getIValueFromRelative(150) + random.nextInt(offset);
        }else if(type == 2){
            imageWidth = getIValueFromRelative(90) + random.nextInt(offset);
        }

        int imageHeight = Math.round(imageWidth / animImage.getWhScale());

        int offsetx = (int) (maxX - minX);
        // A clipped band can have zero height. A height of 10 keeps the nextInt bound positive.
        if(offsetx < 1){
            offsetx = 10;
        }

        int offsety = (int) (maxY - minY);
        if(offsety < 1){
            offsety = 10;
        }

        animImage.setX(minX + random.nextInt(offsetx) - imageWidth / 2);
        animImage.setY(minY + random.nextInt(offsety) - imageHeight / 2);
        animImage.setShowWidth(imageWidth);

        List<ValueAnimator> animators = new ArrayList<>();
        // The fall covers the canvas height plus up to 300 relative units, so every petal ends
        // below its start by at least canvasHeight.
        ObjectAnimator ya = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()+canvasHeight + random.nextInt(getIValueFromRelative(300))});
        setAnim(ya,animDuration);
        animators.add(ya);

        // Horizontal drift lands between 200 relative units left of the start and just short of
        // the start, so petals only move left.
        ObjectAnimator xa = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX() - getIValueFromRelative(200) +
                                                                                            random.nextInt(getIValueFromRelative(200))});
        setAnim(xa,animDuration);
        animators.add(xa);

        // The fade-in lasts 200 time units, independent of lifetime.
        ObjectAnimator showAlphaa = ObjectAnimator.ofInt(animImage, "alpha", new int[]{0,0xff});
        setAnim(showAlphaa,200);
        animators.add(showAlphaa);

        ObjectAnimator rotatea;
        if(random.nextInt(2) == 0){
            rotatea = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0,360});
        }else{
            rotatea = ObjectAnimator.ofFloat(animImage, "rotate", new float[]{360,0 });
        }
        // Spin repeats for as long as the sprite lives. Each turn takes half the lifetime plus
        // 0–199, and the direction is random.
        rotatea.setDuration(animDuration / 2 + random.nextInt(Math.round(200)));
        rotatea.setInterpolator(new LinearInterpolator());
        rotatea.setRepeatCount(ObjectAnimator.INFINITE);
        rotatea.setRepeatMode(ObjectAnimator.RESTART);
        animators.add(rotatea);


        // The height scale swings between 0.1 and 1 and back without end, which gives the flutter.
        // Its period is a quarter to three quarters of the lifetime.
        ObjectAnimator yScalea = ObjectAnimator.ofFloat(animImage, "yScale", new float[]{0.1f, 1});
        yScalea.setDuration(animDuration / 4 + random.nextInt((int)animDuration / 2));
        yScalea.setInterpolator(new LinearInterpolator());
        yScalea.setRepeatCount(ObjectAnimator.INFINITE);
        yScalea.setRepeatMode(ObjectAnimator.REVERSE);
        animators.add(yScalea);

        animImage.setAnimators(animators);
        animImages.add(animImage);

    }

    private void setAnim(ObjectAnimator anim,long duration){
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        return "petal".hashCode();
    }
}
