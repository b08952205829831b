/*
 * Spawns bursts of tinted star images that grow, drift, brighten and fade where the screen is
 * touched. The constructor loads three asset bitmaps into a static array shared by all instances.
 * It then bakes a blurred, half-size copy of the third image into the centre of the first two.
 * Every onTouch() call adds ten stars with no throttling, and each is built by addAnimImage() from
 * a random base image and colour with its own animator set. release() recycles the shared bitmaps
 * when the base class's delete record for this class returns true.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class ColorStarAnimPart extends AbsTouchAnimPart {
	private static String[] paths = {"touchanim/colorstar/01.png",
		"touchanim/colorstar/02.png",
		"touchanim/colorstar/03.png"};
	private static Bitmap[] bmps = new Bitmap[paths.length];//加载后的图片
	private String[] colors = {"006ffe", "ffee03", "4bfc27", "f63937", "fb2bbb"};
	
	private long lastAddTime;
	private boolean isFirst = true;//是否需要添加初始动画
	public ColorStarAnimPart(Context context, long startTime) {
		super(context, startTime);
		//初始创建对象
		if(addCreateObjectRecord(ColorStarAnimPart.class)){
			for(int i=0; i<paths.length; i++){
				// Each slot is written under a lock on the shared array, since other instances
				// read the same static array.
				synchronized (bmps) {
					bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
				}
			}
			//将第3张图模糊后绘制到前两张图的中心
			if(paths.length>2){
				// If the third image failed to load, the constructor returns here and the first
				// two keep their plain, unblended look.
				if (bmps[paths.length-1] == null) {
					return;
				}
				for (int i = 0; i < paths.length-1; i++) {
					// A mutable ARGB_8888 copy is needed because a Canvas can only draw into a
					// mutable bitmap. The original is recycled only after the copy has been drawn
					// on.
					Bitmap tempBmp =bmps[i].copy(Bitmap.Config.ARGB_8888, true);
					if(tempBmp != null){
						Canvas canvas = new Canvas(tempBmp);
						Paint mPaint = new Paint();
						mPaint.setMaskFilter(new BlurMaskFilter(100,BlurMaskFilter.Blur.NORMAL));
						// The overlay is half the target's size and centred: on a 200x200 image
						// left = (200 - 100) / 2 = 50, so it covers 50..150 on each axis.
						int left = (canvas.getWidth() - (canvas.getWidth()/2))/2;
						int top =(canvas.getHeight() - (canvas.getHeight()/2)) / 2;
						
						Rect src = new Rect(0, 0, bmps[2].getWidth(), bmps[2].getHeight());
						RectF dst = new RectF(left, top, left + canvas.getWidth()/2, top + canvas.getHeight()/2);
						
						canvas.drawBitmap(bmps[2], src, dst, mPaint);
						bmps[i].recycle();
						bmps[i] = tempBmp;
					}
				}
			}
		}
	}
	
	@Override
	public void onTouch(float x, float y, long onTouchTime) {
		 // There is no time gap check, so a stream of touch events adds ten stars per event.
		 for(int i=0;i<10;i++){
			 addAnimImage(x, y, onTouchTime - startTime);
		 } 
		lastAddTime = onTouchTime;
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(ColorStarAnimPart.class)){
			for (Bitmap bitmap : bmps) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			for(int i=0; i<bmps.length; i++){
				bmps[i] = null;
			}
		}
	}

	/**
	 * 创建一个star动画效果
	 * @param x 初始位置中心x
	 * @param y	初始位置中心y
	 * @param startTime 出现的时间（可能包含动画激活时间到触摸时间段）
	 */
	private void addAnimImage(float x,float y,long startTime){
		if(bmps == null){
			return;
		}
		AnimImage image = new AnimImage(context);//动画对象
		List<Bitmap> bmpList = new ArrayList<Bitmap>();
		// Only index 0 or 1 is picked, so the stars always use the blended images and never the
		// third one alone.
		int type = random.nextInt(2);
		bmpList.add(bmps[type]);
		image.setImages(bmpList);
		int cIndex = random.nextInt(colors.length);
		image.setRGB(Integer.valueOf(colors[cIndex].substring(0,2),16)/255f, Integer.valueOf(colors[cIndex].substring(2,4),16)/255f, Integer.valueOf(colors[cIndex].substring(4,6),16)/255f);
		// The bound is (int)duration/30, so the duration must be at least 30 or nextInt throws.
		startTime += random.nextInt((int)duration/30);//随机延迟出现
		long endTime = startTime + duration;
		// This adds 101..200 to the end, giving each star a lifetime of duration+101 to
		// duration+200.
		endTime -= random.nextInt(100) - 200;
		if(this.endTime < this.startTime+endTime){
			this.endTime = this.startTime+endTime;
		}
		long dTime = endTime - startTime;
		image.setStartTime(startTime);
		image.setEndTime(endTime);
		int showW;
		int baseW = getIValueFromRelative(20);
		// Type 0 stars are 30 to 49 relative units wide, and type 1 stars are 43 to 62.
		if(type==0){
			showW = getIValueFromRelative(30) + random.nextInt(baseW);
		}else{
			showW = getIValueFromRelative(43) + random.nextInt(baseW);//图片的宽度值随机
		}
		int showH = Math.round(showW / image.getWhScale());
		// The random offset of 0 to 19 units only shifts right and down from the touch, and
		// subtracting half the size centres the image on that point.
		image.setX(x + random.nextInt(baseW) - (showW/2));//x,y的起始点为图片的中间点
		image.setY(y + random.nextInt(baseW) - (showH/2));
		image.setShowWidth(showW);//图片显示的宽度（根据宽度来按比例显示）
		
		List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
		//宽度的变化
		ObjectAnimator showWidthAnim = ObjectAnimator.ofFloat(image, "showWidth", 
				showW,//起始值
				showW + getIValueFromRelative(40)//目标宽度的值 比原图宽40
				);
		setAnim(showWidthAnim, dTime);
		anims.add(showWidthAnim);
		//高度的偏移量
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(image, "y", image.getY(),
				image.getY() - getIValueFromRelative(100) + random.nextInt(getIValueFromRelative(200))//y轴偏移100~ -100
				);
		setAnim(yAnim, dTime);
		anims.add(yAnim);
		//X轴的偏移量
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(image, "x", image.getX(),
						image.getX() - getIValueFromRelative(100) + random.nextInt(getIValueFromRelative(200))//x轴向左右偏动100~ -100
				);
		setAnim(xAnim, dTime);
		anims.add(xAnim);
		
		
		ObjectAnimator alphaAnim = ObjectAnimator.ofInt(image, "alpha",//透明度变化
			255,250,240,0
		);
		setAnim(alphaAnim, dTime);
		anims.add(alphaAnim);
		
		
		// Brightness rises from 60 to 150 or 170 on a decelerate curve, so most of the change
		// happens early in the star's life.
		ObjectAnimator brightnessAnim = ObjectAnimator.ofInt(image, "brightness",//亮度变化
			60,random.nextInt(2)==0?150:170
		);
		brightnessAnim.setDuration(dTime);
		brightnessAnim.setInterpolator(new DecelerateInterpolator());
		brightnessAnim.setRepeatCount(0);
		anims.add(brightnessAnim);
		
		image.setAnimators(anims);//添加动画
		animImages.add(image);
	}
	
	/**
	 * 设置动画共有属性
	 * @param anim 动画
	 * @param duration 动画时长
	 */
	private void setAnim(ObjectAnimator anim, long duration){
		anim.setDuration(duration);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
	}
	
	@Override
	public int hashCode() {
		// Every instance returns the same hash code.
		return "ColorStarAnimPart".hashCode();
	}
}
