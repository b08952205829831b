/*
 * Emits bursts of seven gold-tinted flakes around each touch point: one burst on the first touch,
 * then whenever more than duration/60 has passed. Each flake grows, wanders, spins, fades and
 * brightens. The two larger flake images also pulse in height. The constructor loads the static
 * bitmaps shared by all instances, then bakes a blurred star into each flake image, so flakes
 * carry a glow. release recycles them under the same record-call gating.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class GoldSnowAnimPart extends AbsTouchAnimPart {
	private static String[] paths = {
		"touchanim/goldsnow/01.png",
		"touchanim/goldsnow/02.png",
		"touchanim/goldsnow/01.png",
		"touchanim/goldsnow/02.png",
		"touchanim/goldsnow/03.png",
		"touchanim/goldsnow/04.png",
		"touchanim/colorstar/03.png"
	};
	private static Bitmap[] bmps = new Bitmap[paths.length];
	public GoldSnowAnimPart(Context ctx,long st) {
		super(ctx,st);
		if(addCreateObjectRecord(GoldSnowAnimPart.class)){
			for(int i = 0;i < paths.length;i++){
				// Each load is done while holding the lock on the shared bmps array.
				synchronized (bmps) {
					bmps[i] = BitmapUtil.getImageFromAssetsFile(ctx.getResources(), paths[i]);
				}
			}
			// The star is the last entry, and only the entries before it are altered.
			if(paths.length > 4){
				Bitmap star = bmps[paths.length-1];
				if(star != null){
					// Draw a blurred copy of the last image over the centre of every other image
					for(int i = 0; i < paths.length - 1; i ++){
						Bitmap s = bmps[i].copy(Bitmap.Config.ARGB_8888, true);
						if(s != null){
							Canvas c = new Canvas(s);
							Paint p = new Paint();
							 MaskFilter  mMaskFilter  = new  BlurMaskFilter( 50 , BlurMaskFilter.Blur.NORMAL);
							p.setMaskFilter(mMaskFilter);
							// The star covers half the width and height, offset by a quarter. A
							// 100x80 image gets the star in 25..75 by 20..60.
							int left = (c.getWidth() - c.getWidth()/2)/2;
							int top = (c.getHeight() - c.getHeight()/2)/2;
							Rect starSrc = new Rect(0, 0,  star.getWidth(), star.getHeight());
							RectF starDst = new RectF(left, top, c.getWidth()/2+left, c.getHeight()/2+top);
							c.drawBitmap(star, starSrc, starDst, p);
							// The copy is mutable ARGB_8888 so a Canvas can draw on it; the
							// original is recycled and replaced by the copy.
							bmps[i].recycle();
							bmps[i] = s;
						}
					}
				}
			}
		}
	}
	
	private boolean isFirst = true;
	private long lastAddTime;
	@Override
	public void onTouch(float x,float y,long time) {
		if(isFirst){
			for(int i = 0; i < 7 ; i ++){
				addAnimImage(x,y,time-startTime);
			}
			isFirst = false;
			lastAddTime = time;
		}
		// After the first burst the gap is 0, so the same touch does not fire a second burst. With
		// duration 3000, bursts are at least 51 ms apart.
		if(Math.abs(time - lastAddTime) > duration/60){
			for(int i = 0; i < 7 ; i ++){
				addAnimImage(x,y,time-startTime);
			}
			lastAddTime = time;
		}
		
		
	}
	@Override
	public void release() {
		if(delCreateObjectRecord(GoldSnowAnimPart.class)){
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

	private void addAnimImage(float x,float y , long time){
		if(bmps != null){
			AnimImage ai = new AnimImage(context);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			// Only indexes 0..5 are picked, so the star image at index 6 is never shown on its
			// own.
			int touchIdx = random.nextInt(6);
			bmpList.add(bmps[touchIdx]);
			
			ai.setImages(bmpList);
			// The start is delayed by 0..duration/60-1 ms, which needs duration of at least 60. As
			// in the dot part, the life gains 101..200 ms over duration.
			long stime = time + random.nextInt((int)duration/60);
			long etime = stime + duration - (random.nextInt(100)-200);
			if(endTime < etime+startTime){
				endTime = etime+startTime;
			}
			long realDu = etime - stime;
			ai.setStartTime(stime);
			ai.setEndTime(etime);
			int mm = getIValueFromRelative(10);
			int W = 0;
			// Indexes 4 and 5 are the larger flakes: 20..29 relative units wide against 10..14 for
			// the rest.
			if(touchIdx == 4||touchIdx == 5){
				W = getIValueFromRelative(20) + random.nextInt(getIValueFromRelative(10));
			}else{
				W = getIValueFromRelative(10) + random.nextInt(getIValueFromRelative(5));
			}
			int H = Math.round(W / ai.getWhScale());
			ai.setX(random.nextInt(mm)+x-W/2);
			ai.setY(random.nextInt(mm)+  y-H/2);
			ai.setShowWidth(W);
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			
			ai.setRGB((float)Integer.valueOf("FEE253".substring(0,2),16)/255.0f, (float)Integer.valueOf("FEE253".substring(2,4),16)/255.0f, (float)Integer.valueOf("FEE253".substring(4,6),16)/255.0f);
			if(touchIdx == 4||touchIdx == 5){
				// Large flakes grow by 2*mm plus 0..29 relative units, and small ones by only
				// 0..4.
				ObjectAnimator asw = ObjectAnimator.ofFloat(ai, "showWidth",W,mm*2+W+getIValueFromRelative(random.nextInt(30)));
				setAnim(asw, realDu);
				animators.add(asw);
			}else{
				ObjectAnimator asw = ObjectAnimator.ofFloat(ai, "showWidth",W,getIValueFromRelative(random.nextInt(5))+W);
				setAnim(asw, realDu);
				animators.add(asw);
			}
			
			
			ObjectAnimator ay = ObjectAnimator.ofFloat(ai, "y", ai.getY(),ai.getY()-getIValueFromRelative(50)+random.nextInt(getIValueFromRelative(100)));
			ay.setDuration(realDu);
			ay.setInterpolator(new DecelerateInterpolator());
			ay.setRepeatCount(0);
			animators.add(ay);
			ObjectAnimator ax = ObjectAnimator.ofFloat(ai, "x", ai.getX(),ai.getX()-getIValueFromRelative(50)+random.nextInt(getIValueFromRelative(100)));
			ax.setDuration(realDu);
			ax.setInterpolator(new DecelerateInterpolator());
			ax.setRepeatCount(0);
			animators.add(ax);
			
			// way is 0..2: 0 spins forward and 1 or 2 spin backward, so the backward spin is twice
			// as likely. The same way also picks the height pulse below.
			int way = random.nextInt(3);
			ObjectAnimator ar = null;
			if(way == 0){
				ar = ObjectAnimator.ofFloat(ai, "rotate", 0,360);
			}else{
				ar= ObjectAnimator.ofFloat(ai, "rotate", 360,0);				
			}
			ar.setDuration(realDu-random.nextInt(Math.round(200)));
			ar.setInterpolator(new LinearInterpolator());
			ar.setRepeatCount(ValueAnimator.INFINITE);
			ar.setRepeatMode(ValueAnimator.RESTART);
			animators.add(ar);
			
			// For large flakes, way 0 pulses yScale up from 0.1 and way 1 pulses it down from 1.
			// Way 2 adds no pulse. REVERSE makes each pulse bounce back.
			if(touchIdx >= 4){
				ObjectAnimator as = null;
				if(way == 0){
					as= ObjectAnimator.ofFloat(ai, "yScale", 0.1f,1);	
				}else if(way == 1){
					as = ObjectAnimator.ofFloat(ai, "yScale",1,0.1f);	
				}
				if(as != null){
					// Each pulse leg lasts a tenth to a fifth of the life.
					as.setDuration(realDu/10 + random.nextInt((int)realDu/10));
					as.setInterpolator(new LinearInterpolator());
					as.setRepeatCount(ValueAnimator.INFINITE);
					as.setRepeatMode(ValueAnimator.REVERSE);
					animators.add(as);
				}
				
			}
			ObjectAnimator ash = ObjectAnimator.ofInt(ai, "alpha", 255,250,240,0);
			setAnim(ash, realDu);
			animators.add(ash);
			// Brightness rises from 50 to 90 or 110 during the first third of the life only.
			ObjectAnimator abri = ObjectAnimator.ofInt(ai, "brightness", 50,random.nextInt(2)==0?90:110);
			
			abri.setDuration(realDu/3);
			abri.setInterpolator(new LinearInterpolator());
			abri.setRepeatCount(0);
			animators.add(abri);
			ai.setAnimators(animators);
			animImages.add(ai);
		}
	}
	private void setAnim(ObjectAnimator a,long duration){
		a.setDuration(duration);
		a.setInterpolator(new LinearInterpolator());
		a.setRepeatCount(0);
	}
	/**
	 * Every instance returns the same hash code.
	 */
	@Override
	public int hashCode() {
		return "GoldSnowAnimPart".hashCode();
	}
	
	
}
