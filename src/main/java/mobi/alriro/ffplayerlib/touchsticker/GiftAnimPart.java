/*
 * Spawns gift images at touch points: one AnimImage per touch call, at most one every 60 ms, which
 * drifts sideways, moves along y, grows, spins and fades. The picture bitmaps are static and
 * shared by every instance. The constructor loads them only when addCreateObjectRecord returns
 * true, and release recycles them only when delCreateObjectRecord returns true. Image times are
 * relative to startTime, while endTime is kept absolute and pushed out to cover the latest image.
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

public class GiftAnimPart extends AbsTouchAnimPart {
	/**
	 * 301.png sits at two of the ten indexes, so the uniform pick in addStarAnim chooses it 2
	 * times in 10.
	 */
	private static String[] paths = {
		"touchanim/gift/301.png",
		"touchanim/gift/302.png",
		"touchanim/gift/303.png",
		"touchanim/gift/304.png",
		"touchanim/gift/305.png",
		"touchanim/gift/306.png",
		"touchanim/gift/307.png",
		"touchanim/gift/308.png",
		"touchanim/gift/301.png",
		"touchanim/gift/309.png",
	};
	private static Bitmap[] bmps = new Bitmap[paths.length];
	public GiftAnimPart(Context ctx,long st) {
		super(ctx,st);
		if(addCreateObjectRecord(GiftAnimPart.class)){
			for(int i = 0;i < paths.length;i++){
				bmps[i] = BitmapUtil.getImageFromAssetsFile(ctx.getResources(), paths[i]);
			}
		}
	}
	
	private boolean isFirst = true;
	private long lastAddTime;
	private PointF lastPoint;
	@Override
	public void onTouch(float x,float y,long time) {
		// The first call spawns an image, and later calls spawn only when at least 60 ms separate
		// them from the last spawn. Math.abs makes an earlier time count as a gap too.
		if(isFirst||Math.abs(time - lastAddTime) >= 60){
			addStarAnim(x,y,time-startTime);
			isFirst = false;
			lastAddTime = time;
		}
		
	}
	@Override
	public void release() {
		if(delCreateObjectRecord(GiftAnimPart.class)){
			for(Bitmap bmp:bmps){
				if(bmp != null && !bmp.isRecycled()){
					bmp.recycle();
				}
			}
			for(int i = 0;i < bmps.length;i++){
				bmps[i] = null;
			}
		}
	}

	private void addStarAnim(float x,float y , long time){
		if(bmps != null){
			AnimImage ai = new AnimImage(context);
			int touchIdx = random.nextInt(bmps.length);
			int randomType = random.nextInt(4);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
				bmpList.add(bmps[touchIdx]);
			ai.setImages(bmpList);
			long delta = random.nextInt(100);
			long stime = time + delta;
			// delta delays the start by 0..99 ms, and the life is duration plus 0..2*duration-1.
			// With duration 1000, realDu falls in 1000..2999 ms.
			long etime = stime + duration + random.nextInt((int)duration*2);
			// etime is relative, so startTime is added back before endTime is stretched.
			if(endTime < etime+startTime){
				endTime = etime+startTime;
			}
			long realDu = etime - stime;
			ai.setStartTime(stime);
			ai.setEndTime(etime);
			ai.setAlpha(255);
			int W = getIValueFromRelative(220);
			// randomType 0..3 picks a relative width. The height follows the image's width/height
			// ratio, so the image is centred on the touch point.
			if(randomType == 0){
				W = getIValueFromRelative(180);
				
			}else if(randomType == 1){
				W = getIValueFromRelative(160);
			}else if(randomType == 2){
				W = getIValueFromRelative(170);
			}else if(randomType == 3){
				W = getIValueFromRelative(150);
			}
			int H = Math.round(W / ai.getWhScale());
			ai.setX(x-W/2);
			ai.setY(y-H/2);
			ai.setShowWidth(W);
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			
			// Sideways travel is 0..399 relative units with a random sign and slows at the end; y
			// always grows by 800 units at constant speed.
			int moveX = random.nextInt(getIValueFromRelative(400));
			int moveY = getIValueFromRelative(800);
			moveX = (random.nextInt(2) == 0?-moveX:moveX);
			ObjectAnimator ax = ObjectAnimator.ofFloat(ai, "x", ai.getX(),ai.getX()+Math.round(moveX));
			ax.setDuration(realDu);
			ax.setInterpolator(new DecelerateInterpolator());
			ax.setRepeatCount(0);
			animators.add(ax);
			ObjectAnimator ay = ObjectAnimator.ofFloat(ai, "y", ai.getY(),ai.getY()+Math.round(moveY));
			ay.setDuration(realDu);
			ay.setInterpolator(new LinearInterpolator());
			ay.setRepeatCount(0);			
			animators.add(ay);
			ObjectAnimator asw = ObjectAnimator.ofFloat(ai, "showWidth", W/4,2*W/3f,4*W/5f,W);
			asw.setDuration(realDu);
			asw.setInterpolator(new DecelerateInterpolator());
			asw.setRepeatCount(0);
			animators.add(asw);
			int way = random.nextInt(2);
			ObjectAnimator ar = null;
			if(way == 0){
				ar = ObjectAnimator.ofFloat(ai, "rotate", 0,360);
			}else{
				ar= ObjectAnimator.ofFloat(ai, "rotate", 360,0);				
			}
			// One turn lasts twice the life plus 0..199 ms, so within realDu an image covers about
			// half a turn.
			ar.setDuration(2*realDu+random.nextInt(Math.round(200)));
			ar.setInterpolator(new LinearInterpolator());
			ar.setRepeatCount(ValueAnimator.INFINITE);
			ar.setRepeatMode(ValueAnimator.RESTART);
			animators.add(ar);
			// The eight keyframes are evenly spaced, so alpha stays near 255 for five sevenths of
			// the life and then fades to 0.
			ObjectAnimator ash = ObjectAnimator.ofInt(ai, "alpha", 255,250,255,250,255,240,200,0);
			ash.setDuration(realDu);
			ash.setInterpolator(new LinearInterpolator());
			ash.setRepeatCount(0);
			animators.add(ash);
			ai.setAnimators(animators);
			animImages.add(ai);
		}
	}

	/**
	 * Every instance returns the same hash code.
	 */
	@Override
	public int hashCode() {
		return "gift".hashCode();
	}
}
