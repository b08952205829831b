/*
 * Releases emoji images that fly upward from the touch point while they spin, grow and fade. Five
 * bitmaps are loaded into a static array shared by all instances and recycled by release() through
 * the base class's create/delete records. onTouch() adds an image on the first touch and then
 * whenever at least 60 time units have passed. Each image gets a random picture, size, lifetime,
 * drift and spin direction, and it may extend the part's endTime.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * 表情图片的触摸动画显示
 */
public class EmojisAnimPart extends AbsTouchAnimPart {
	private static String[] paths = {
			"touchanim/amojis/01.png",
			"touchanim/amojis/02.png",
			"touchanim/amojis/03.png",
			"touchanim/amojis/04.png",
			"touchanim/amojis/05.png",
	};
	private static Bitmap[] bmps = new Bitmap[paths.length];//加载后的图片
	
	private long lastAddTime;
	/**
	 * Not read or written anywhere in this class.
	 */
	private PointF lastPoint;
	private boolean isFirst = true;//是否需要添加初始动画
	public EmojisAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(EmojisAnimPart.class)){
			for(int i=0; i<paths.length; i++){
				bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}
	
	@Override
	public void onTouch(float x, float y, long onTouchTime) {
		if(isFirst){//首次触摸时立即添加动画
			addStarAnim(x, y, onTouchTime - startTime);
			isFirst = false;
			lastAddTime = onTouchTime;
		}
		// On the first touch lastAddTime equals onTouchTime, so only one emoji is added by that
		// call.
		if(Math.abs(onTouchTime - lastAddTime) >= 60){//连续触摸时至少间隔60再添加
			addStarAnim(x, y, onTouchTime - startTime);
			lastAddTime = onTouchTime;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(EmojisAnimPart.class)){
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
	 * 添加一个表情动画，从触摸点附近向上飞出并旋转
	 * @param x 初始位置中心x
	 * @param y	初始位置中心y
	 * @param startTime 出现的时间（可能包含动画激活时间到触摸时间段）
	 */
	private void addStarAnim(float x,float y,long startTime){
		if(bmps == null){
			return;
		}
		AnimImage image = new AnimImage(context);//动画对象
		// Any of the five pictures can be chosen; unlike the other parts, no colour tint is
		// applied.
		int cIndex = random.nextInt(bmps.length);//随机选择图片
		
		int hIndex=random.nextInt(4);//随机选择图片宽度
		List<Bitmap> bmpList = new ArrayList<Bitmap>();
		bmpList.add(bmps[cIndex]);
		image.setImages(bmpList);
		
		startTime += random.nextInt(100);//随机延迟0~100出现
		// The lifetime is duration plus 0..2·duration-1, so between 1 and just under 3 times the
		// duration.
		long endTime = startTime + duration+random.nextInt((int)duration*2);
		if(this.endTime < this.startTime+endTime){
			this.endTime = this.startTime+endTime;
		}
		long dTime = endTime - startTime;
		image.setStartTime(startTime);
		image.setEndTime(endTime);
		image.setAlpha(255);
		int showW = getIValueFromRelative(220);
		// hIndex is 0..3, so each case overwrites the starting value and the width is 150, 160,
		// 170 or 180 relative units.
		if(hIndex==0){
			showW= getIValueFromRelative(180);
		}else if(hIndex ==1){
			showW = getIValueFromRelative(160);
		}else if(hIndex == 2){
			showW = getIValueFromRelative(170);
		}else if(hIndex==3){
			showW = getIValueFromRelative(150);
		}
		// The height is used only to centre the start position vertically on the touch point.
		int showH = Math.round(showW / image.getWhScale());
		image.setShowWidth(showW);//图片显示的宽度（根据宽度来按比例显示）
		
		List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
		
		double dLength = getIValueFromRelative(900);
		int offset = getIValueFromRelative(20);
		image.setX(x + random.nextInt(offset) - (showW/2));//x,y的起始点为图片的中间点
		image.setY(y + random.nextInt(offset) - (showH/2));
		
		// The x drift is a random value in -500..+499 relative units, while y always rises by a
		// fixed 900.
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(image, "x", image.getX(),
				image.getX() - getIValueFromRelative(500) + random.nextInt(getIValueFromRelative(1000))//x轴向左右偏动500~ -500
				);
		xAnim.setDuration(dTime);
		xAnim.setInterpolator(new LinearInterpolator());
		xAnim.setRepeatCount(0);
		anims.add(xAnim);

		ObjectAnimator yAnim = ObjectAnimator.ofFloat(image, "y", image.getY(),
				image.getY() - Math.round(dLength)//y轴向上偏900
				);
		yAnim.setDuration(dTime);
		yAnim.setInterpolator(new LinearInterpolator());
		yAnim.setRepeatCount(0);
		anims.add(yAnim);
		
		// The width starts at a quarter and, on a decelerate curve, reaches two thirds and four
		// fifths quickly before settling at full size.
		ObjectAnimator showWidthAnim = ObjectAnimator.ofFloat(image, "showWidth",//宽度的值（变大一些）
				showW/4,//起始值
				showW*2/3.0f,
				showW*4/5.0f,
				showW
				);
				showWidthAnim.setDuration(dTime);
				showWidthAnim.setInterpolator(new DecelerateInterpolator());
				showWidthAnim.setRepeatCount(0);
				anims.add(showWidthAnim);

		int isChange=random.nextInt(2);
		ObjectAnimator rotateValueAnim=null;
		if(isChange==0) {
			rotateValueAnim = ObjectAnimator.ofFloat(image, "rotate",
				0, 360//旋转角度
			);
		}else{
			rotateValueAnim = ObjectAnimator.ofFloat(image, "rotate",
					360, 0//旋转角度
			);
		}
		// One full turn takes at least twice dTime, plus up to 199 more, and it repeats without
		// end. The random start picks clockwise or the reverse.
		rotateValueAnim.setDuration(dTime*2 + random.nextInt(Math.round(200)));
		rotateValueAnim.setInterpolator(new LinearInterpolator());
		rotateValueAnim.setRepeatCount(ValueAnimator.INFINITE);
		rotateValueAnim.setRepeatMode(ValueAnimator.RESTART);
		anims.add(rotateValueAnim);
		
		// The alternating 255/250 values make the emoji flicker slightly before it fades to 0 over
		// the last part of its life.
		ObjectAnimator showAlphaAnim = ObjectAnimator.ofInt(image, "alpha",//结束时alpha变为0
				255,250,255,250,255,240,200,0//当前透明度
				);
		showAlphaAnim.setDuration(dTime);
		showAlphaAnim.setInterpolator(new LinearInterpolator());
		showAlphaAnim.setRepeatCount(0);
		anims.add(showAlphaAnim);
		
		image.setAnimators(anims);//添加动画
		animImages.add(image);
	}
	
	@Override
	public int hashCode() {
		// Every instance returns the same hash code.
		return "gift".hashCode();
	}
}
