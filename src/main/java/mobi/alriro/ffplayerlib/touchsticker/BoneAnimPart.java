/*
 * Pops bone images up at a touch point that fade in and grow. The first instance loads two bone
 * bitmaps into a static array shared across instances, and the last released instance recycles
 * them. The first touch adds one bone, and later touches add another only after more than one
 * duration has passed since the last. Each bone is centered on the touch, uses one of the two
 * bitmaps at random and grows by 100 reference units over its lifetime. Each bone also extends
 * this part's endTime to cover it.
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

/**
 * 骨头动画
 */

public class BoneAnimPart extends AbsTouchAnimPart{

    private boolean isFirst =true;

    private long lastAddTime;//上一次添加动画时间

    private static String paths[]={"touchanim/bone/01.png",
                                    "touchanim/bone/02.png"};//位图路径
    private static Bitmap bmps[]=new Bitmap[paths.length];//位图数组

    public BoneAnimPart(Context context,long startTime) {
        super(context,startTime);

        //加载位图资源
        if(addCreateObjectRecord(BoneAnimPart.class)) {//加载位图资源
            for (int i = 0; i < paths.length; i++) {
                bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // Only the first touch skips the gap test; lastAddTime is set here, so the test below
        // fails on the same call.
        if(isFirst){//第一次启动
            addAnimImage(x,y,time-startTime);
            isFirst=false;
            lastAddTime=time;
        }
        // e.g. with duration 1500, another bone needs a touch more than 1500 ms after the last
        // one.
        if(Math.abs(time-lastAddTime)>duration){//大于一次动画时长才创建
            addAnimImage(x,y,time-startTime);
            lastAddTime=time;
        }
    }

    @Override
    public void release() {
        if (delCreateObjectRecord(BoneAnimPart.class)) {//释放位图资源
            for (Bitmap item : bmps) {
                if (item != null && !item.isRecycled()) {
                    item.recycle();
                }
            }
            for (int i = 0; i < bmps.length; i++) {
                bmps[i] = null;
            }
        }
    }

    /**
     * 添加图像
     * @param x
     * @param y
     * @param time
     */
    private void addAnimImage(float x,float y,long time){
        if(bmps==null){
            return;
        }
        AnimImage animImage=new AnimImage(context);//创建动画图像
        List<Bitmap> bmpList=new ArrayList<>();

        // Always 0 or 1 since bmps has two entries; it picks the bitmap and also drives the size
        // and timing choices below.
        int index=random.nextInt(bmps.length);//获取骨头索引


        bmpList.add(bmps[index]);
        animImage.setImages(bmpList);//添加图像组
        //动画时长处理
        long baseTime=duration;
        // Start offset in [0, duration/4); duration must be at least 4 for a positive bound.
        long startTime=time+random.nextInt((int)baseTime/4);//开始时间随机
        long endTime= baseTime+startTime;//结束时间
        if(index!=0){//处理骨头2
            // nextInt(100)-200 lies in -200 to -101, so subtracting it lengthens the second bone's
            // lifetime by 101 to 200 ms.
            endTime-=random.nextInt(100)-200;
        }
        if(this.endTime<this.startTime+endTime){
            this.endTime=this.startTime+endTime;
        }
        long baseDuration=endTime-startTime;//动画时长
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);//设置动画时间
        //设置动画图像初始化位置、宽度
        float startx=0;
        float destx=startx+canvasWidth;//偏移x轴
        float starty=y;
        float desty=starty+getFValueFromRelative(200);
        if(destx>canvasWidth){
            destx=canvasWidth;
        }
        if(desty>canvasHeight){
            desty=canvasHeight;
        }
        int imgWidth=0;
        int offsetLen=getIValueFromRelative(20);
        // The second bone is 50 reference units wider than the first; both get up to 20 more units
        // at random.
        if(index==0) {
            imgWidth = getIValueFromRelative(300) + random.nextInt(offsetLen);
        }else if(index==1){
            imgWidth = getIValueFromRelative(350) + random.nextInt(offsetLen);
        }
        // Height keeps the bitmap's aspect ratio, and the bone's center is placed on the touch
        // point.
        int imgHeight=Math.round(imgWidth/animImage.getWhScale());//根据宽高比得出高度
        animImage.setX(x-imgWidth/2);//坐标偏移
        animImage.setY(y-imgHeight/2);//坐标偏移y轴
        animImage.setShowWidth(imgWidth);
        //动画设置
        List<ValueAnimator> animators=new ArrayList<>();
        ObjectAnimator anim;
        //放大动画
        anim =ObjectAnimator.ofFloat(animImage,"showWidth",imgWidth,getIValueFromRelative(100)+imgWidth);//显示宽度变化,距离根据屏幕进行设置
        setAnim(anim,baseDuration);
        animators.add(anim);
        //透明变化
        anim =ObjectAnimator.ofInt(animImage,"alpha",0,255);//透明变化
        // Fades in over the first 200 ms; after that, the seeked value stays at 255.
        setAnim(anim,200);

        animators.add(anim);
        animImage.setAnimators(animators);//设置动画集合
        animImages.add(animImage);//添加到集合中
    }
    private void setAnim(ObjectAnimator anim, long duration){
        //公共设置
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());//线性变速
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        // Constant, so all instances hash the same.
        return "BoneAnimPart".hashCode();
    }
}
