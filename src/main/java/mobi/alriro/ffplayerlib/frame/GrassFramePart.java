/*
 * Touch effect that spins one large grass image centered on the canvas. The bitmap is static and
 * decoded when addCreateObjectRecord reports true. A rotating image is added on the first touch,
 * and again on any later touch more than duration after the previous one. release recycles the
 * shared bitmap when delCreateObjectRecord reports true.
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

public class GrassFramePart extends AbsTouchAnimPart {
    /**
     * Shared by every instance; it is not set to null after recycling.
     */
    private static Bitmap bmp;
    private long lastAddTime;
    private boolean isFirst = true;
    private static String path = "frame/grass/01.webp";

    public GrassFramePart(Context context, long startTime) {
        super(context, startTime);
        if (addCreateObjectRecord(GrassFramePart.class)) {
            bmp = BitmapUtil.getImageFromAssetsFile(context.getResources(), path);
        }

    }

    @Override
    public void onTouch(float x, float y, long touchTime) {

        //按下创建
        if (isFirst) {
            addAnimImage(0, 0, touchTime - startTime);
            isFirst = false;
            lastAddTime = touchTime;
        }

        // Absolute gap, so a touch earlier in time than the last addition also counts once the gap
        // exceeds duration.
        if (Math.abs(touchTime - lastAddTime) > duration) {
            addAnimImage(0, 0, touchTime - startTime);
            lastAddTime = touchTime;
        }

    }

    @Override
    public void release() {
        if (delCreateObjectRecord(GrassFramePart.class)) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }

    }

    private void addAnimImage(float x, float y, long time) {
        if (bmp != null) {
            AnimImage animImage = new AnimImage(context);
            List<Bitmap> listBmps = new ArrayList<>();

            listBmps.add(bmp);
            animImage.setImages(listBmps);

            // No random delay: the image starts exactly at the touch time relative to startTime.
            long startTime = time;
            long endTime = startTime + duration;

            animImage.setStartTime(startTime);
            animImage.setEndTime(endTime);

            int showWidth = 0;

            // A relative 1280 wide, larger than a typical canvas, so the spinning image keeps
            // covering the view.
            showWidth = getIValueFromRelative(1280);

            // Centers the oversized image; e.g. canvasWidth 720 and showWidth 1280 give x = -280.
            animImage.setX(-(showWidth - canvasWidth) / 2);
            animImage.setY(-(showWidth - canvasHeight) / 2);

            animImage.setShowWidth(showWidth);

            List<ValueAnimator> anims = new ArrayList<>();

            ObjectAnimator animationRotate;
            animationRotate = ObjectAnimator
                    .ofFloat(animImage, "rotate", new float[]{0f, 360f});

            animationRotate.setDuration(duration);
            animationRotate.setInterpolator(new LinearInterpolator());
            // A repeat count of 1 plays the 0→360 turn twice, 2 × duration in all, while the
            // image's end time is set to one duration after its start.
            animationRotate.setRepeatCount(1);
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
        return "Grass".hashCode();
    }

}
