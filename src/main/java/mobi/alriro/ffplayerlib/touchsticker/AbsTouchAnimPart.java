/*
 * Tracks a batch of touch-driven sticker animations placed on a timeline and draws them. A
 * subclass's onTouch builds AnimImage objects into animImages, with start and end times relative
 * to this part's startTime. onDraw converts the timeline time into that local time, then lets each
 * active image draw itself scaled to the real canvas. A static table counts the live instances of
 * each subclass, so the first instance created loads that subclass's shared bitmaps and the last
 * one released frees them. setCanvasWidth, setCanvasHeight and setDuration need to be called
 * before touches and drawing.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 事件动画父抽象类
 */
public abstract class AbsTouchAnimPart implements PartInterface{

    /**
     * Keyed by concrete subclass; each table lists the live instances using that subclass's static
     * bitmaps, and the entry is removed once its list empties so that the next creation loads them
     * again.
     */
    private static HashMap<Class<? extends AbsTouchAnimPart>,BitmapUseTable> bitmapUseTable=new HashMap<>();//记录全局动画使用位图表,key:类,value:表
    protected float canvasWidth;
    protected float canvasHeight;

    private float screenWidth;

    /**
     * Absolute timeline times; startTime and endTime bound the half-open range tested by contains,
     * and subclasses push endTime later as they add images.
     */
    protected long startTime;
    protected long endTime;
    /**
     * Base length in milliseconds for one image; subclasses use fractions of it as Random bounds,
     * so it must be set to a positive value large enough for those bounds before onTouch.
     */
    protected long duration;

    protected Random random;//随机数

    protected Context context;

    protected List<AnimImage> animImages=new ArrayList<>();


    public AbsTouchAnimPart(Context context, long startTime) {
        this.context = context;
        this.startTime=startTime;
        // The part covers one second by default until added images extend endTime.
        this.endTime=startTime+1000;
        random=new Random();

        screenWidth= ScreenInfoUtil.screenWidth(context);
    }

    /**
     * 绘制动画
     * @param canvas 画布
     * @param time 时间
     */
    public void onDraw(Canvas canvas,long time){
        // AnimImage start and end times are relative to this part's start, so the timeline time is
        // shifted before the contains test.
        long localTime=time-startTime;
        for (AnimImage item:animImages) {
            if(item.contains(localTime)){
                // Images are positioned in the canvasWidth coordinate space; e.g. canvasWidth 720
                // on a 1080 pixel wide canvas gives 1.5, applied last in AnimImage's matrix.
                // canvasWidth must be non-zero here.
                float scale=canvas.getWidth()/canvasWidth;
                // Each image receives the time elapsed since its own start, which is what seeks
                // its animators.
                item.onDraw(canvas,localTime-item.getStartTime(),scale);
            }
        }
    }


    /**
     * 获取浮点的屏幕适配信息
     * @param value
     * @return
     */
    public float getFValueFromRelative(float value){
        // Values are given against a 1080 pixel reference width; e.g. 100 on a 720 pixel wide
        // screen gives about 66.67.
        float temp=value/1080f;
        return temp*screenWidth;
    }

    /**
     * 获取整形的屏幕适配信息
     * @param value
     * @return
     */
    public int getIValueFromRelative(float value){
        float temp=value/1080f;
        // Same conversion as the float version but rounded, e.g. 100 on a 720 pixel screen gives
        // 67.
        return Math.round(temp*screenWidth);
    }

    /**
     * 添加创建信息调用
     * @param cls 对象类
     * @return 是否需要加载动画
     */
    public boolean addCreateObjectRecord(Class<? extends AbsTouchAnimPart> cls){
        // Returns true when no table exists or it is empty, meaning the caller is the first live
        // instance and must load the bitmaps; otherwise it only records the instance.
        BitmapUseTable table=bitmapUseTable.get(cls);
        if(table==null){
            table=new BitmapUseTable();
            table.addUsePart(this);
            bitmapUseTable.put(cls,table);
            return true;
        }else{
            if(table.size()==0){
                table.addUsePart(this);//先加任务记录，等待加载完成
                return true;
            }else{
                table.addUsePart(this);
            }
        }
        return false;
    }

    /**
     * 删除创建信息调用记录
     * @param cls 对象类
     * @return 是否清理加载动画
     */
    public boolean delCreateObjectRecord(Class<? extends AbsTouchAnimPart> cls){
        BitmapUseTable table=bitmapUseTable.get(cls);
        if(table!=null){
            // Remaining instance count after removal; removing an instance that was never added
            // leaves the count unchanged.
            int size=table.delUsePart(this);
            // Only the last user gets true and therefore recycles the shared bitmaps.
            if(size==0){//清理动画所属位图
                bitmapUseTable.remove(cls);
                Log.i("MyData"," del Record "+cls.getName());
                return true;
            }
        }
        return false;
    }




    /**
     * 是否包含该时间段
     * @param time
     * @return
     */
    @Override
    public boolean contains(long time) {
        // The end is exclusive, so a time equal to endTime is outside the part.
        return startTime<=time&&time<endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * 设置动画开始时间
     * @param startTime
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * 设置动画结束时间
     * @param endTime
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * 设置单个动画的持续时间
     * @param duration
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 画布宽度
     * @param canvasWidth
     */
    public void setCanvasWidth(float canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    /**
     * 画布高度
     * @param canvasHeight
     */
    public void setCanvasHeight(float canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    /**
     * 处理点击事件
     * @param x 点击x坐标
     * @param y 点击y坐标
     * @param time 在时间轴上的时间
     */
    public abstract void onTouch(float x,float y,long time);

    /**
     * 释放时被调用
     */
    public abstract void release();

    /**
     * A plain list, so the same instance added twice counts twice and must be removed twice.
     */
    public class BitmapUseTable{//保存每个类使用的位图信息
        private List<AbsTouchAnimPart> useList=new ArrayList<>();

        public void addUsePart(AbsTouchAnimPart addPart){
            useList.add(addPart);
        }

        public int delUsePart(AbsTouchAnimPart addPart){
            useList.remove(addPart);
            return useList.size();
        }

        public int size(){
            return useList.size();
        }

    }
}
