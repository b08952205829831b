/*
 * Creates rising, fading balloon sprites where the user touches. The first instance loads nine
 * balloon bitmaps into a static array shared by all instances, and the last instance released
 * recycles them. Each accepted touch adds three AnimImages, each with a random balloon, a random
 * start delay and lifetime, and a random position above the touch point. Each also gets animators
 * that shrink it, lift it, fade it in and fade it out. Adding images pushes this part's endTime
 * forward, so it stays active until its last balloon ends.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * 气球动画
 */

public class BalloonAnimPart extends AbsTouchAnimPart {

    /**
     * Lets the very first touch add balloons without waiting for the time gap.
     */
    private boolean isFirst=true;

    private long lastAddTime;//上一次添加动画时间

    /**
     * One asset path per balloon image; an index here matches the same index in bmps.
     */
    private static String paths[]={"touchanim/balloon/img_01.png",//位图路径
            "touchanim/balloon/img_02.png",//位图路径
            "touchanim/balloon/img_03.png",//位图路径
            "touchanim/balloon/img_04.png",//位图路径
            "touchanim/balloon/img_05.png",//位图路径
            "touchanim/balloon/img_06.png",//位图路径
            "touchanim/balloon/img_07.png",//位图路径
            "touchanim/balloon/img_08.png",//位图路径
            "touchanim/balloon/img_09.png"};//位图路径
    private static Bitmap bmps[]=new Bitmap[paths.length];//位图数组

    public BalloonAnimPart(Context context,long startTime) {
        super(context,startTime);

        //加载位图资源
        if(addCreateObjectRecord(BalloonAnimPart.class)){//加载位图资源
            for (int i = 0; i < paths.length; i++) {
                bmps[i]=BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // lastAddTime is set in this branch, so the gap test below fails on the same call and only
        // three balloons are added.
        if(isFirst){//第一次启动
            for (int i = 0; i < 3; i++) {
                addAnimImage(x,y,time-startTime);
            }
            isFirst=false;
            lastAddTime=time;
        }
        // e.g. duration 2000 needs more than 500 ms since the last batch; abs also accepts touches
        // earlier on the timeline.
        if(Math.abs(time-lastAddTime)>duration/4){//大于四分之一动画时长才创建
            for (int i = 0; i < 3; i++) {
                addAnimImage(x,y,time-startTime);
            }
            lastAddTime=time;
        }
    }

    @Override
    public void release() {
        if (delCreateObjectRecord(BalloonAnimPart.class)) {//释放位图资源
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
     * 添加动画图像
     * @param x 开始处理x
     * @param y 开始处理y
     * @param time 开始时间
     */
    private void addAnimImage(float x,float y,long time){
        if(bmps==null){
            return;
        }
        AnimImage animImage=new AnimImage(context);//创建动画图像

        List<Bitmap> bmpList=new ArrayList<>();

        bmpList.add(bmps[random.nextInt(bmps.length)]);//随机给位图资源
        animImage.setImages(bmpList);//添加图像组
        //动画时长处理

        long startTime=time+random.nextInt((int)duration/4);//开始时间加上随机0到时长四分之一的时间
        // Lifetime is duration + [0, duration) + duration/3; e.g. duration 1200 gives 1600 to 2799
        // ms.
        long endTime=duration+startTime+random.nextInt((int)duration)+duration/3;//开始时间加上动画时长、随机0到一个时长的时间，再加上时长的三分之一

        // Image times are relative to this part, so the part's absolute end is its startTime plus
        // the image end.
        if(this.endTime<this.startTime+endTime){
            this.endTime=this.startTime+endTime;
        }
        long baseDuration=endTime-startTime;//动画时长

        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);//设置动画时间

        // The spawn area spans 100 reference units either side of the touch, and from 300 units
        // above it down to the touch, clipped to the canvas.
        float startx=x-getFValueFromRelative(100);//向左偏移
        float destx=x+getFValueFromRelative(100);//向右偏移
        float starty=y-getFValueFromRelative(300);
        float desty=y;
        if(startx<0){
            startx=0;
        }
        if(destx>canvasWidth){
            destx=canvasWidth;
        }
        if(starty<0){
            starty=0;
        }
        if(desty>canvasHeight){
            desty=canvasHeight;
        }

        //设置动画图像初始化位置、宽度
        int imgWidth=getIValueFromRelative(100)+random.nextInt(getIValueFromRelative(60));//设置0到60个单位的显示宽度加上100
        int imgHeight=Math.round(imgWidth/animImage.getWhScale());//根据宽高比得出高度
        int offsetx=(int)(destx-startx);
        // The fallback keeps the nextInt bound positive when clipping collapses the range.
        if(offsetx<1){
            offsetx=10;
        }
        int offsety=(int)(desty-starty);
        if(offsety<1){
            offsety=10;
        }
        // The random point becomes the balloon's center, so half the width and height are
        // subtracted to get the top-left corner.
        animImage.setX(random.nextInt(offsetx)+startx-imgWidth/2);//偏移
        animImage.setY(random.nextInt(offsety)+starty-imgHeight/2);//偏移y轴向上偏移
        animImage.setShowWidth(imgWidth);
        //动画设置
        List<ValueAnimator> animators=new ArrayList<>();
        ObjectAnimator anim;
        //缩小动画
        anim =ObjectAnimator.ofFloat(animImage,"showWidth",imgWidth,imgWidth-getIValueFromRelative(20));//显示宽度变化,距离根据屏幕进行设置
        setAnim(anim,baseDuration);
        animators.add(anim);
        //上升动画
        anim =ObjectAnimator.ofFloat(animImage,"y",animImage.getY(),animImage.getY()-getIValueFromRelative(300));//设置上升单位，根据屏幕进行上升
        setAnim(anim,baseDuration);
        animators.add(anim);
        //透明变化
        anim =ObjectAnimator.ofInt(animImage,"alpha",255,0);//透明变化
        // Fade-out lasts the lifetime minus the 900 ms fade-in; since the lifetime is at least
        // duration + duration/3, duration needs to be about 676 ms or more for a non-negative
        // animator duration.
        setAnim(anim,baseDuration-900);

        ObjectAnimator showAlpha=ObjectAnimator.ofInt(animImage,"alpha",0,255);
        setAnim(showAlpha,900);//显示透明动画

        // The fade-in and fade-out are passed together and added as one entry, so the two alpha
        // animators are not seeked separately in AnimImage.onDraw.
        LinearPlayAnimator playAnimator=new LinearPlayAnimator(showAlpha,anim);

        animators.add(playAnimator);//离开动画和显示动画混合

        animImage.setAnimators(animators);//设置动画集合
        animImages.add(animImage);//添加到集合中
    }
    private void setAnim(ObjectAnimator anim, long duration){
        //公共设置
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());//减速
        anim.setRepeatCount(0);
    }

    @Override
    public int hashCode() {
        // Constant, so all balloon parts share one hash code.
        return "balloon".hashCode();
    }
}
