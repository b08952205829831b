/*
 * Spawns blue flame sprites that drift upward from a touch point while spinning, fading and
 * darkening. The first instance loads two bitmaps into a static array shared across instances, and
 * the last released instance recycles them; new flames use the first bitmap. Each touch at least 1
 * ms after the previous accepted one adds two flames. Each flame gets a random start delay,
 * lifetime, drift angle, speed and final brightness. Each flame also extends this part's endTime,
 * so the part stays active until that flame ends.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * 蓝色火焰动画
 */

public class BlueFireAnimPart extends AbsTouchAnimPart{

    private long lastAddTime;//上一次添加时间

    private static String paths[]={"touchanim/fire/tex_fire_flame_blue.png",//位图路径
            "touchanim/fire/tex_fullscreen_fog.png"};//位图路径

    private static Bitmap bmps[]=new Bitmap[paths.length];//位图数组

    public BlueFireAnimPart(Context context,long startTime) {
        super(context,startTime);

        //加载位图资源
        if(addCreateObjectRecord(BlueFireAnimPart.class)) {//加载位图资源
            for (int i = 0; i < paths.length; i++) {
                // Each store into the shared static array is made while holding its lock.
                synchronized (bmps) {//同步
                    bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
                }
            }
        }
    }

    @Override
    public void onTouch(float x, float y, long time) {
        // lastAddTime starts at 0, so a first touch is accepted unless it comes at timeline time
        // 0.
        if(Math.abs(time-lastAddTime)>=1){//两个动画之间的时间间隔处理
            for (int i = 0; i < 2; i++) {
                addFireAnim(x,y,time-startTime);
            }
            lastAddTime=time;
        }
    }

    @Override
    public void release() {
        if (delCreateObjectRecord(BlueFireAnimPart.class)) {//释放位图资源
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

    private void addFireAnim(float x,float y,long time){//添加火焰动画
        if(bmps==null){
            return;
        }
        AnimImage animImage=new AnimImage(context);//创建动画图像
        List<Bitmap> bmpList=new ArrayList<>();
        bmpList.add(bmps[0]);
        animImage.setImages(bmpList);//添加图像组
        //动画时长处理
        long baseTime=duration;
        // Start offset is 0 to 99 ms after the touch.
        long startTime=time+random.nextInt(100);//开始时间随机
        // The cast applies before the doubling, so lifetime is duration + [0, 2*duration); e.g.
        // duration 1000 gives 1000 to 2999 ms. duration must be positive for the bound.
        long endTime= baseTime+startTime+random.nextInt((int)duration*2);//结束时间
        if(this.endTime<this.startTime+endTime){
            this.endTime=this.startTime+endTime;
        }
        long baseDuration=endTime-startTime;//动画时长
        animImage.setStartTime(startTime);
        animImage.setEndTime(endTime);//设置动画时间
        animImage.setAlpha(255);//设置透明度
        //设置动画图像初始化位置、宽度
        int imgWidth=getIValueFromRelative(100);
        int imgHeight=Math.round(imgWidth/animImage.getWhScale());
        // The flame's center starts on the touch point.
        animImage.setX(x-imgWidth/2);//偏移坐标原点
        animImage.setY(y-imgHeight/2);//偏移y轴
        animImage.setShowWidth(imgWidth);
        //动画设置
        List<ValueAnimator> animators=new ArrayList<>();
        //位移偏差随机
        int bais= random.nextInt(10)+80;
        int unit=getIValueFromRelative(500);
        // Travel distance over the lifetime is 500 to 999 reference units, scaled to the screen.
        int v=unit + random.nextInt(unit);
        double dx=Math.cos(Math.toRadians(bais))*v;//根据速度提取x轴移动量
        // e.g. an angle of 85 and v of 600 give dx of about 52 and dy of about 598.
        double dy=Math.sin(Math.toRadians(bais))*v;//根据速度提取y轴移动量
        // Mirrors the small horizontal drift to the left or right with equal odds.
        dx*=random.nextInt(2)==0?-1:1;//随机左右移动
        ObjectAnimator anim;
        float movedx=animImage.getX();//初始移动量
        //水平移动
        anim =ObjectAnimator.ofFloat(animImage,"x",movedx,movedx+Math.round(dx));//设置左右移动
        anim.setDuration(baseDuration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        animators.add(anim);
        //垂直移动
        float movedy=animImage.getY();//初始移动量
        // Screen y grows downward, so subtracting dy moves the flame up; the accelerate
        // interpolator makes it speed up as it rises.
        anim =ObjectAnimator.ofFloat(animImage,"y",movedy,movedy-Math.round(dy));//设置上升单位
        anim.setDuration(baseDuration);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setRepeatCount(0);
        animators.add(anim);
        //放大动画
        anim =ObjectAnimator.ofFloat(animImage,"showWidth",imgWidth-10,imgWidth);//显示宽度变化
        anim.setDuration(baseDuration/4);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        animators.add(anim);
        //透明变化
        anim =ObjectAnimator.ofInt(animImage,"alpha",250,0);//透明变化
        setAnim(anim,baseDuration);

        animators.add(anim);
        //旋转
        anim =ObjectAnimator.ofFloat(animImage,"rotate",0,360+random.nextInt(600));//旋转角度变化
        anim.setDuration(baseDuration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setRepeatCount(1);
        animators.add(anim);
        //亮度
        anim =ObjectAnimator.ofInt(animImage,"brightness",90, (random.nextInt(2) == 0 ?0:20) );//亮度变化
        anim.setDuration(baseDuration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setRepeatCount(0);
        animators.add(anim);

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
        // Constant, so all instances hash the same.
        return "BlueFireAnimPart".hashCode();
    }
}
