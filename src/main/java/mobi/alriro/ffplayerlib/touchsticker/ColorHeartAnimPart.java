/*
 * Spawns colour-tinted heart images around a touch point that drift and fade out, for as long as
 * the touch keeps coming. The constructor loads one heart bitmap into a static field that all
 * instances share, and release() recycles it, each guarded by the base class's create/delete
 * record for this class. onTouch() throttles how often addAnimImage() runs; each call builds an
 * AnimImage with its own timing, tint, size, position and animators, then queues it in animImages.
 * Each new image can push the part's endTime later so that the last heart can finish.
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

public class ColorHeartAnimPart extends AbsTouchAnimPart {
	/**
	 * Static, so every instance uses the same bitmap; it is null before loading or after
	 * release(), and addAnimImage() then adds nothing.
	 */
	private static Bitmap bmp;
	private String[] colors = {"FF003D","FF003D","F6FF24","00FFCE","8D00FF","FF003D","FF003D"};
	
	private long lastAddTime;
	private boolean isFirst = true;//是否需要添加初始动画
	
	public ColorHeartAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(ColorHeartAnimPart.class)){
			bmp = BitmapUtil.getImageFromAssetsFile(context.getResources(), "touchanim/heart/heart_default.png");
		}
	}
	
	@Override
	public void onTouch(float x, float y, long onTouchTime) {
		if(isFirst){//首次触摸时立即添加动画
			for(int i=0;i<2;i++){
				addAnimImage(x, y, onTouchTime - startTime);
			}
			isFirst = false;
			lastAddTime = onTouchTime;
		}
		// The first touch sets lastAddTime to onTouchTime, so this branch is skipped on that call.
		// Later touches add two more hearts only once more than duration/16 has passed; with a
		// duration of 1600 the gap must exceed 100.
		if(Math.abs(onTouchTime - lastAddTime) > duration/16){
			for(int i=0;i<2;i++){
				addAnimImage(x, y, onTouchTime - startTime);
			}
			lastAddTime = onTouchTime;
		}
	}

	@Override
	public void release() {
		// The bitmap is recycled only when the record call returns true, so one instance's release
		// cannot free the bitmap while that record still counts others.
		if(delCreateObjectRecord(ColorHeartAnimPart.class) && bmp != null && !bmp.isRecycled()){
			bmp.recycle();
			bmp = null;
		}
	}

	/**
	 * 创建一个爱心动画效果
	 * @param x 初始位置中心x
	 * @param y	初始位置中心y
	 * @param startTime 出现的时间（可能包含动画激活时间到触摸时间段）
	 */
	private void addAnimImage(float x,float y,long startTime){
		if(bmp == null){
			return;
		}
		AnimImage image = new AnimImage(context);//动画对象
		List<Bitmap> bmpList = new ArrayList<Bitmap>();
		bmpList.add(bmp);
		image.setImages(bmpList);
		int cIndex = random.nextInt(colors.length);
		// Each pair of hex digits is parsed base 16 and divided by 255 to give a 0..1 channel;
		// "FF" gives 255/255 = 1.0 and "00" gives 0.
		image.setRGB(Integer.valueOf(colors[cIndex].substring(0,2),16)/255f, Integer.valueOf(colors[cIndex].substring(2,4),16)/255f, Integer.valueOf(colors[cIndex].substring(4,6),16)/255f);
		// The int cast applies before the division, and nextInt needs a positive bound, so the
		// duration must be at least 16 here.
		startTime += random.nextInt((int)duration/16);//随机延迟出现
		long endTime = startTime + duration;
		// Subtracting (r - 200) with r in [0,100) adds 101..200, so a heart lives from
		// duration+101 to duration+200.
		endTime -= random.nextInt(100) - 200;
		// The image times are relative to the part's startTime, so adding it back gives an
		// absolute end for the part.
		if(this.endTime < this.startTime+endTime){
			this.endTime = this.startTime+endTime;
		}
		long dTime = endTime - startTime;
		image.setStartTime(startTime);
		image.setEndTime(endTime);
		
		//图片左上（右下）坐标点（相对画布的坐标点）
		float leftX = x;
		float rightX = x + getFValueFromRelative(100);
		float leftY = y;
		float rightY = y + getFValueFromRelative(100);
		//处理边界关系
		if(leftX < 0){
			leftX = 0;
		}
		if(rightX > canvasWidth){
			rightX = canvasWidth;
		}
		if(leftY < 0){
			leftY = 0;
		}
		if(rightY > canvasHeight){
			rightY = canvasHeight;
		}
		int baseW = getIValueFromRelative(20);
		int showW = getIValueFromRelative(99) + random.nextInt(baseW);//图片的宽度值随机
		int showH = Math.round(showW / image.getWhScale());
		// The spawn box runs 100 relative units right and down from the touch, clipped to the
		// canvas; a box collapsed to nothing falls back to 10 so nextInt still gets a positive
		// bound.
		int wF = (int)(rightX-leftX);
		if(wF < 1){
			wF = 10;
		}
		int hF = (int)(rightY-leftY);
		if(hF < 1){
			hF = 10;
		}
		image.setX(leftX + random.nextInt(wF) - (showW/2));
		image.setY(leftY + random.nextInt(hF)- (showH/2));
		image.setShowWidth(showW);
		
		List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(image, "y", image.getY(),
				image.getY() - getIValueFromRelative(100) + random.nextInt(getIValueFromRelative(200))//y轴偏移100~ -100
				);
		setAnim(yAnim, dTime);
		anims.add(yAnim);
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(image, "x", image.getX(),
				image.getX() - getIValueFromRelative(100) + random.nextInt(getIValueFromRelative(200))//x轴向左右偏动100~ -100
				);
		setAnim(xAnim, dTime);
		anims.add(xAnim);
		ObjectAnimator alphaAnim = null;
		// Indices 0 and 1 hold the same colour string but start fainter (128 and 64), so that
		// colour appears at three strengths.
		if(cIndex == 0){
			alphaAnim = ObjectAnimator.ofInt(image, "alpha",//透明度变化
					128,120,110,0
				);
		}else if(cIndex == 1){
			alphaAnim = ObjectAnimator.ofInt(image, "alpha",//透明度变化
					64,60,50,0
				);
		}else{
			alphaAnim = ObjectAnimator.ofInt(image, "alpha",//透明度变化
					255,250,240,0
				);
		}
		setAnim(alphaAnim, dTime);
		anims.add(alphaAnim);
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
		return "ColorHeartAnimPart".hashCode();
	}
	
}
