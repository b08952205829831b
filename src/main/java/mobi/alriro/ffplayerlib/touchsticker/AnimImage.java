/*
 * Holds one sprite of a touch animation: its bitmaps, its timing window and the properties that
 * ValueAnimators change, and draws it through a transform matrix and an optional color filter. The
 * owning part supplies images with setImages, times with setStartTime and setEndTime, a starting
 * position and width, and a list of animators that target its setters by property name. On each
 * draw the animators are seeked to the image's elapsed time, which writes their current values
 * into the fields, and the bitmap at bmpIndex is drawn with those values. Positions and widths are
 * in the owning part's canvas coordinates, with the real canvas scale applied last.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

/**
 * 动画配置图像类
 * 它充当动画母板，设置值，更新动画
 * 可配置属性
 *      1、设置动画图像集
 *      2、加载动画集合
 *      3、设置x,y坐标
 *      4、设置宽度
 *      5、设置旋转角度
 */

public class AnimImage{

    /**
     * onDraw calls size() on this list, so setImages must be called before drawing.
     */
    private List<Bitmap> bitmaps;//动画图片集

    /**
     * Must be set before onDraw; these animators are only seeked with setCurrentPlayTime, never
     * started here.
     */
    private List<ValueAnimator> animators;//动画集合

    private Context context;

    private Matrix matrix;

    private Paint paint;

    private float showWidth;//显示宽度
    /**
     * Measured from the first bitmap in setImages; used as the rotation pivot and as the divisor
     * that turns showWidth into a scale factor.
     */
    private float imageWidth;//图像宽度
    private float imageHeight;//图像高度

    private float x;
    private float y;
    private float xScale=1;
    private float yScale=1;
    private float rotate;//旋转
    /**
     * Starts at 0, so an image stays invisible until alpha is set or animated.
     */
    private int alpha=0;//透明度 0透明,255不透明
    /**
     * -1 leaves brightness out of the color filter; other values shift each RGB channel by
     * (brightness-50)*5.1.
     */
    private int brightness=-1;//亮度 0-100 ，-1无，50原亮度，0全黑，100全白

    private long startTime;
    private long endTime;

    /**
     * Width divided by height of the first bitmap; stays 0 when no valid bitmap was given.
     */
    private float whScale;

    private int bmpIndex;//位图选择索引

    /**
     * -1 means that channel keeps a factor of 1 in the color matrix.
     */
    private float r=-1,g=-1,b=-1;//RGB配制通道



    public AnimImage(Context context) {
        this.context=context;

        matrix=new Matrix();
        paint=new Paint();
    }

    /**
     * 设置图像集
     * @param bmps
     */
    public void setImages(List<Bitmap> bmps){
        this.bitmaps=bmps;
        // A null or empty list is still stored, and the previous measurements are left in place.
        if(bmps==null||bitmaps.size()<1){//图像集合为空
            return;
        }
        Bitmap bmp=bitmaps.get(0);
        if(bmp==null||bmp.isRecycled()){//图像不存在或者被回收
            return;
        }
        imageWidth=bmp.getWidth();
        imageHeight=bmp.getHeight();
        // e.g. a 200 by 100 pixel bitmap gives 2, which callers use to derive a height from a
        // chosen width.
        whScale=imageWidth/imageHeight;
    }

    /**
     * 绘制动画图像集合
     * @param canvas
     * @param time
     * @param cavansScale 画布缩放比例
     */
    public void onDraw(Canvas canvas,long time,float cavansScale){
        //设置动画时间
        for (ValueAnimator item:animators) {//设置时间戳
            // Seeking writes the interpolated value through the target setter, so the fields read
            // below already hold this time's values; for a non-repeating animator, a time past its
            // duration yields its end value.
            item.setCurrentPlayTime(time);
        }
        // e.g. showWidth 100 for a 200 pixel wide bitmap gives 0.5.
        float widthScale=showWidth/imageWidth;

        // Post-concatenation applies steps in call order: stretch and rotate about the bitmap
        // center, fit to showWidth, move to x,y, then map canvas coordinates to real canvas
        // pixels.
        matrix.reset();
        matrix.postScale(xScale,yScale,imageWidth/2,imageHeight/2);//先缩放，再旋转，最后移动
        matrix.postRotate(rotate,imageWidth/2,imageHeight/2);
        matrix.postScale(widthScale,widthScale);
        matrix.postTranslate(x,y);
        matrix.postScale(cavansScale,cavansScale);
        paint.setAlpha(alpha);
        float level=0;
        // The color filter is only built when brightness or at least one channel is configured.
        if(brightness!=-1||r!=-1||g!=-1||b!=-1){
            ColorMatrix cm=new ColorMatrix();
            if(brightness!=-1) {
                level = brightness - 50;
                // Maps 0..100 onto an offset of -255..255 added to R, G and B; e.g. brightness 90
                // gives 40*5.1 = 204.
                level = level * 2 * 255 * 0.01f;
            }
            float r=1f,g=1f,b=1f;
            if(this.r!=-1){
                r=this.r;
            }
            if(this.g!=-1){
                g=this.g;
            }
            if(this.b!=-1){
                b=this.b;
            }
            // Row-major 4x5 matrix: the diagonal scales R, G and B, the fifth column adds the
            // brightness offset, and alpha passes through unchanged.
            cm.set(new float[]{ r, 0, 0, 0,level,
                    0, g, 0, 0, level,
                    0, 0, b, 0, level,
                    0, 0, 0, 1, 0});
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        // An index past the end of the list draws nothing, as does a null or recycled bitmap.
        if(bmpIndex<bitmaps.size()){
            Bitmap bmp=bitmaps.get(bmpIndex);
            if(bmp!=null&&!bmp.isRecycled()) {
                canvas.drawBitmap(bmp, matrix, paint);
            }
        }
    }

    /**
     * 是否包含该时间段
     * @param time
     * @return
     */
    public boolean contains(long time) {
        // The end is exclusive, matching AbsTouchAnimPart.contains.
        return startTime<=time&&time<endTime;
    }

    /**
     * 设置动画集合
     * @param animators
     */
    public void setAnimators(List<ValueAnimator> animators) {
        this.animators = animators;
    }

    /**
     * 显示宽度
     * @return
     */
    public float getShowWidth() {
        return showWidth;
    }

    /**
     * 设置显示宽度
     * @param showWidth
     */
    public void setShowWidth(float showWidth) {
        // ObjectAnimators targeting the "showWidth" property reach this setter by its name, so
        // renaming it breaks those animations.
        this.showWidth = showWidth;
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(float imageWidth) {
        // Overrides the measured width, which changes both the rotation pivot and the showWidth
        // scale.
        this.imageWidth = imageWidth;
    }

    public float getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * 获取x
     * @return
     */
    public float getX() {
        return x;
    }

    /**
     * 设置x
     * @param x
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * 获取y
     * @return
     */
    public float getY() {
        return y;
    }

    /**
     * 设置y
     * @param y
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * 获取旋转
     * @return
     */
    public float getRotate() {
        return rotate;
    }

    /**
     * 设置旋转角度
     * 角度顺时针
     * 0->360
     * @param rotate
     */
    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    /**
     * 获取透明度
     * @return
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * 设置透明度
     * @param alpha
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 设置开始时间
     * @param startTime
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * 设置结束时间
     * @param endTime
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getBmpIndex() {
        return bmpIndex;
    }

    /**
     * 选择绘制哪张图片
     * @param bmpIndex
     */
    public void setBmpIndex(int bmpIndex){
        this.bmpIndex=bmpIndex;
    }

    /**
     * 设置画笔
     * @param paint
     */
    public void setPaint(Paint paint){
        // The supplied paint is changed by onDraw, which sets its alpha and possibly its color
        // filter.
        this.paint=paint;
    }

    /**
     * 获取亮度
     * @return
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * 设置亮度
     * @param brightness
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * 获取图像宽高比
     * @return
     */
    public float getWhScale() {
        return whScale;
    }

    public float getXScale() {
        return xScale;
    }

    public void setXScale(float xScale) {
        this.xScale = xScale;
    }

    public float getYScale() {
        return yScale;
    }

    public void setYScale(float yScale) {
        this.yScale = yScale;
    }

    /**
     * 通道设置
     * @param r
     * @param g
     * @param b
     */
    public void setRGB(float r,float g,float b){
        // Pass -1 for a channel to leave it unchanged; other values scale the channel, e.g. 0.5
        // halves it.
        this.r=r;
        this.g=g;
        this.b=b;
    }


    @Override
    public String toString() {
        return "AnimImage{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", showWidth=" + showWidth +
                ", x=" + x +
                ", y=" + y +
                ", rotate=" + rotate +
                ", alpha=" + alpha +
                '}';
    }
}
