/*
 * Spawns one of four images at a time, cycling through them in turn, each flying off from the
 * touch point while it shrinks and fades. The four bitmaps are loaded into a static array shared
 * by all instances and recycled by release() through the base class's create/delete records.
 * onTouch() adds an image on the first touch and then at most once per duration/10. The flag field
 * carries the rotation of images from one addAnimImage() call to the next. Each added image can
 * push the part's endTime later.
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

public class EighteenAnimPart extends AbsTouchAnimPart {
	private static String[] paths = {"touchanim/eighteen/01.png",
		"touchanim/eighteen/02.png",
		"touchanim/eighteen/03.png",
		"touchanim/eighteen/04.png"};
	private static Bitmap[] bmps = new Bitmap[paths.length];//加载后的图片
	
	private long lastAddTime;
	private boolean isFirst = true;//是否需要添加初始动画
	/**
	 * Holds the index of the image the next call will use, cycling 0 → 1 → 2 → 3 → 0 for each
	 * instance.
	 */
	private int flag=0;
	public EighteenAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(EighteenAnimPart.class)){
			for(int i=0; i<paths.length; i++){
				bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}
	
	@Override
	public void onTouch(float x, float y, long onTouchTime) {
		if(isFirst){//首次触摸时立即添加动画
			for(int i=0;i<1;i++){
				addAnimImage(x, y, onTouchTime - startTime);
			}
			isFirst = false;
			lastAddTime = onTouchTime;
		}
		// The first touch sets lastAddTime, so this check fails on that same call. After that, an
		// image is added only when more than duration/10 has passed.
		if(Math.abs(onTouchTime - lastAddTime) > duration/10){
			for(int i=0;i<1;i++){
				addAnimImage(x, y, onTouchTime - startTime);
			}
			lastAddTime = onTouchTime;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(EighteenAnimPart.class)){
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
	 * 根据触摸点创建一个动画效果
	 * @param x 初始位置中心x
	 * @param y	初始位置中心y
	 * @param startTime 出现的时间（可能包含动画激活时间到触摸时间段）
	 */
	private void addAnimImage(float x,float y,long startTime){
		if(bmps == null){
			return;
		}
		AnimImage image = new AnimImage(context);//动画对象
		int type=0;
		//依次轮流使用四张图片
		if(flag==0){
			type=0;
			flag=1;
		}else if(flag==1){
			type=1;
			flag=2;
		}else if(flag==2){
			type=2;
			flag=3;
		}else if(flag==3){
			type=3;
			flag=0;
		}
		List<Bitmap> bmpList = new ArrayList<Bitmap>();
		bmpList.add(bmps[type]);
		image.setImages(bmpList);

		// The bound (int)duration/16 must be positive, so the duration must be at least 16.
		startTime += random.nextInt((int)duration/16);//随机延迟出现
		// The image lives duration + duration/2 plus 0..duration-1, so between 1.5 and just under
		// 2.5 times the duration.
		long endTime = startTime + duration + random.nextInt((int)duration) + duration/2;
		// The image times are relative to the part's startTime, so adding it back gives the
		// absolute end that the part keeps as its maximum.
		if(this.endTime < this.startTime+endTime){
			this.endTime = this.startTime+endTime;
		}
		long dTime = endTime - startTime;
		image.setStartTime(startTime);
		image.setEndTime(endTime);
		// The image starts fully opaque, but the alpha animator then runs from 220 down to 0.
		image.setAlpha(255);
		int showW;
		// Each of the four images has its own fixed starting width, and every one shrinks toward
		// 10 relative units.
		if(type==0){
			showW = getIValueFromRelative(81);
		}else if(type==1){
			showW = getIValueFromRelative(85);
		}else if(type==2){
			showW = getIValueFromRelative(51);
		}else{
			showW = getIValueFromRelative(95);
		}
		int showH = Math.round(showW / image.getWhScale());
		image.setX(x  - (showW/2));
		image.setY(y - (showH/2));
		image.setShowWidth(showW);//图片显示的宽度（根据宽度来按比例显示）
		List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
		
		ObjectAnimator showWidthAnim = ObjectAnimator.ofFloat(image, "showWidth",//宽度逐渐缩小
				showW,//起始值
				getIValueFromRelative(10)
				);
		setAnim(showWidthAnim, dTime);
		anims.add(showWidthAnim);
		
		// The angle is only 0..89 degrees, and the random sign flips on each axis then spread the
		// motion over all four quadrants. With angle 0 and move 150, moveX is ±150 and moveY is 0.
		int	angle=random.nextInt(90);//获取一个角度值 
		//布置方向xy分量的图片移动
		int move = getIValueFromRelative(120) + random.nextInt(getIValueFromRelative(100));
		double moveX = Math.cos(Math.toRadians(angle)) * move;//角度转成弧度计算偏移量
		double moveY = Math.sin(Math.toRadians(angle)) * move;
		moveX *= random.nextInt(2)==0?-1:1;
		moveY *= random.nextInt(2)==0?-1:1;
		//x轴的变换
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(image, "x", image.getX(),
				image.getX() + Math.round(moveX));
		setAnim(xAnim, dTime);
		anims.add(xAnim);
		//y轴的变换
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(image, "y", image.getY(),
				image.getY() + Math.round(moveY));
		setAnim(yAnim, dTime);
		anims.add(yAnim);
		
		
		ObjectAnimator alphaAnim = ObjectAnimator.ofInt(image, "alpha",
			220,0
		);
		setAnim(alphaAnim, dTime);
		anims.add(alphaAnim);
		
		
		image.setAnimators(anims);//添加动画
		animImages.add(image);
	}
	
	private void setAnim(ObjectAnimator anim, long duration){
		anim.setDuration(duration);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
	}
	
	@Override
	public int hashCode() {
		// Every instance returns the same hash code.
		return "eighteen".hashCode();
	}
}
