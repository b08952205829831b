/*
 * Makes a sticker follow a recorded finger path. touchPathMap maps timestamps in milliseconds to
 * points and is rebuilt on every addTouchPoint so that iteration runs in ascending time order,
 * which getPointLocation relies on. getShowMatrix blends the matrices of the stored locations
 * around a timestamp using an eased fraction from an ObjectAnimator that is never started. It then
 * shifts the result so the bitmap's centre lands on the touch point for that time. When
 * isChangeEndTime is set, each new touch point moves endTime to 100 ms after it.
 */
package mobi.alriro.ffplayerlib.resource;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TouchVideoSticker extends VideoSticker {

    //保存触碰的点信息
    private final LinkedHashMap<Long, PointF> touchPathMap;
    //是否变更贴纸结束时间跟触碰数据走
    private boolean isChangeEndTime;

    /**
     * Written by the animator through setChangeNextScale while getShowMatrix seeks it, and read
     * back as the blend fraction.
     */
    private float changeNextScale;
    private ObjectAnimator animator;

    public TouchVideoSticker(Context context) {
        super(context);
        isShowAnchor = false;
        touchPathMap = new LinkedHashMap<>();

        // ObjectAnimator finds setChangeNextScale/getChangeNextScale by reflection from this
        // property name, so renaming those methods breaks the interpolation.
        animator = ObjectAnimator.ofFloat(this,"changeNextScale",new float[]{0,1});
        animator.setRepeatCount(1);
        animator.setInterpolator(new AccelerateInterpolator());
    }



    /**
     * 根据现有数据结束时间变更结束时间
     */
    public boolean reTouchDataEnd(long fromTime){
        // Example: endTime 8000 with fromTime 5000 sets endTime to 5000, drops later locations and
        // returns true; fromTime 9000 changes nothing and returns false.
        boolean docle = false;
        if (endTime > fromTime){
            docle = true;
            endTime = fromTime;

            delLaterLocation(fromTime);
        }
        return docle;
    }

    /**
     * 保存触碰的点
     */
    public void addTouchPoint(float x,float y,long time){
        // Example: with keys 100, 200, 300, adding time 50 clears the path because it starts
        // before the first point; adding 200 removes 200 and 300 and then stores the new point, so
        // re-recording overwrites the rest of the path.
        synchronized (touchPathMap){
            if (touchPathMap.size() > 0){
                ArrayList<Map.Entry<Long, PointF>> preList = new ArrayList<>(touchPathMap.entrySet());
                long key = preList.get(0).getKey();
                if (key > time){
                    touchPathMap.clear();
                }
            }
            if (touchPathMap.size() > 0){
                delLaterTouchLocation(time);
            }

            touchPathMap.put(time,new PointF(x,y));
            ArrayList<Map.Entry<Long, PointF>> infos = new ArrayList<>(touchPathMap.entrySet());

            Collections.sort(infos, new Comparator<Map.Entry<Long, PointF>>() {
                @Override
                public int compare(Map.Entry<Long, PointF> o1, Map.Entry<Long, PointF> o2) {
                    return (int) (o1.getKey()-o2.getKey());
                }
            });
            // The map is rebuilt from the sorted list because LinkedHashMap keeps insertion order,
            // not key order.
            touchPathMap.clear();
            for (Map.Entry<Long, PointF> entry : infos){
                touchPathMap.put(entry.getKey(),entry.getValue());
            }
        }
        if (isChangeEndTime){
            // The sticker's end follows the newest touch point by 100 ms.
            endTime = time + 100;
        }
    }

    public void panTouchPointTime( long timeOffset){
        LinkedHashMap<Long, PointF> map = new LinkedHashMap<>();
        // Every key moves by the same offset, so the ascending order is kept.
        for (Map.Entry<Long, PointF> entry : touchPathMap.entrySet()){
            long key = entry.getKey() + timeOffset;
            map.put(key, entry.getValue());
        }
        touchPathMap.clear();
        touchPathMap.putAll(map);
    }

    /**
     * Removes points at or after fromTime; if that empties the map, the last entry visited is put
     * back, so a non-empty path is never left empty.
     */
    public void delLaterTouchLocation(long fromTime){
        Iterator<Map.Entry<Long, PointF>> it = touchPathMap.entrySet().iterator();
        Long tempKey = 0L;
        PointF tempValue = new PointF(0,0);
        while (it.hasNext()){
            Map.Entry<Long, PointF> entry = it.next();
            tempKey = entry.getKey();
            tempValue = entry.getValue();
            if (entry.getKey() >= fromTime){
                it.remove();
            }
        }

        // If the map was already empty, this inserts a point (0, 0) at time 0.
        if (touchPathMap.size() < 1){
            touchPathMap.put(tempKey,tempValue);
        }
    }

    /**
     * Mirror of delLaterTouchLocation: removes points at or before fromTime and also keeps at
     * least one point.
     */
    public void delBeforeTouchLocation(long fromTime){
        Iterator<Map.Entry<Long, PointF>> it = touchPathMap.entrySet().iterator();
        Long tempKey = 0L;
        PointF tempValue = new PointF(0,0);
        while (it.hasNext()){
            Map.Entry<Long, PointF> entry = it.next();
            tempKey = entry.getKey();
            tempValue = entry.getValue();
            if (entry.getKey() <= fromTime){
                it.remove();
            }
        }

        if (touchPathMap.size() < 1){
            touchPathMap.put(tempKey,tempValue);
        }
    }

    @Override
    public Matrix getShowMatrix(long timestamp) {
        // With no previous location the identity matrix is returned and no touch offset is
        // applied.
        Matrix newMatrix;
        StickerShowState preSL = getPreviousStickerLocation(timestamp);
        StickerShowState nextSL = getNextStickerLocation(timestamp);
        float next = 0;
        if (preSL == null){
            newMatrix = new Matrix();
        }else {
            if (nextSL != null){
                // Seeking the animator makes it call setChangeNextScale with the eased fraction.
                // Example: locations at 1000 and 3000 with timestamp 2000 give a linear 0.5, which
                // the accelerate curve turns into 0.25, so each matrix value moves a quarter of
                // the way toward the next location.
                animator.setDuration(nextSL.startTime - preSL.startTime);
                animator.setCurrentPlayTime(timestamp - preSL.startTime);
                next = changeNextScale;
            }
            if (nextSL == null){
                // Without a next location the fraction stays 0, so the previous matrix is used
                // unchanged.
                nextSL = preSL;
            }
            float[] preV = new float[9];
            float[] nextV = new float[9];
            float[] drawV = new float[9];
            preSL.matrix.getValues(preV);
            nextSL.matrix.getValues(nextV);
            for (int i=0;i<9;i++){
                float v = preV[i] + (nextV[i] - preV[i])*next;
                drawV[i] = v;
            }


            PointF touchSp = getPointLocation(timestamp);
            newMatrix = new Matrix();
            newMatrix.setValues(drawV);
            // The image centre is mapped through the blended matrix, and the translation then
            // moves that centre onto the touch point; without a touch point the blended matrix
            // stands.
            float[] realPos = {imageWidth / 2f, imageHeight / 2f};
            newMatrix.mapPoints(realPos);
            if (touchSp != null){
                float offsetValueX = touchSp.x - realPos[0];
                float offsetValueY = touchSp.y - realPos[1];
                newMatrix.postTranslate(offsetValueX, offsetValueY);
            }
        }
        return newMatrix;
    }

    /**
     * Same eased blend as getShowMatrix but without the touch-point translation, leaving only the
     * stored scale, rotation and position.
     */
    public  Matrix getScaleAndRotateMat(long timestamp) {
        Matrix newMatrix;
        StickerShowState preSL = getPreviousStickerLocation(timestamp);
        StickerShowState nextSL = getNextStickerLocation(timestamp);
        float next = 0;
        if (preSL == null){
            newMatrix = new Matrix();
        }else {
            if (nextSL != null){
                animator.setDuration(nextSL.startTime - preSL.startTime);
                animator.setCurrentPlayTime(timestamp - preSL.startTime);
                next = changeNextScale;
            }
            if (nextSL == null){
                nextSL = preSL;
            }
            float[] preV = new float[9];
            float[] nextV = new float[9];
            float[] drawV = new float[9];
            preSL.matrix.getValues(preV);
            nextSL.matrix.getValues(nextV);
            for (int i=0;i<9;i++){
                float v = preV[i] + (nextV[i] - preV[i])*next;
                drawV[i] = v;
            }
            newMatrix = new Matrix();
            newMatrix.setValues(drawV);
        }
        return newMatrix;
    }

    public PointF getPointLocation(long curTime){
        // preKey stays 0, so the result is the first point in time order whose key is at least
        // curTime. For example, keys 100, 200, 300 with curTime 150 give the point at 200. A
        // curTime of 0 or below, or past every key, gives the last point, and an empty map gives
        // null.
        long preKey = 0;
        PointF preValue = null;
        PointF nextValue = null;
        Iterator<Map.Entry<Long, PointF>> it = touchPathMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Long, PointF> entry = it.next();
            if (preKey < curTime && curTime <= entry.getKey()){
                nextValue = entry.getValue();
                break;
            }

            preValue = entry.getValue();
        }
        if (nextValue == null && preValue != null){
            nextValue = preValue;
        }
        return nextValue;
    }

    public void setChangeEndTime(boolean changeEndTime) {
        isChangeEndTime = changeEndTime;
    }

    public boolean isChangeEndTime() {
        return isChangeEndTime;
    }

    public float getChangeNextScale() {
        return changeNextScale;
    }

    public void setChangeNextScale(float changeNextScale) {
        this.changeNextScale = changeNextScale;
    }
}
