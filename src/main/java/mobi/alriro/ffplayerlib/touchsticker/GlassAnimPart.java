/*
 * Spawns one of two glass images centred on the touch point, each fading out over exactly
 * duration. A new image is added only when more than duration has passed since the last one. The
 * static bitmaps are shared by every instance, loaded and recycled under the same record-call
 * gating as the other touch parts.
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

public class GlassAnimPart extends AbsTouchAnimPart {
	private static String[] paths = {
		"touchanim/glass/01.png",
		"touchanim/glass/02.png",
	};
	private static Bitmap[] bmps = new Bitmap[paths.length];
	public GlassAnimPart(Context ctx,long st) {
		super(ctx,st);
		if(addCreateObjectRecord(GlassAnimPart.class)){
			for(int i = 0;i < paths.length;i++){
				bmps[i] = BitmapUtil.getImageFromAssetsFile(ctx.getResources(), paths[i]);
			}
		}
	}
	
	private boolean isFirst = true;
	private long lastAddTime;
	@Override
	public void onTouch(float x,float y,long time) {
		if(isFirst){
			addAnimImage(x,y,time-startTime);
			isFirst = false;
			lastAddTime = time;
		}
		// Right after the first spawn the gap is 0, so one touch never adds two images; later
		// spawns need a gap strictly over duration.
		if(Math.abs(time - lastAddTime) > duration){
			addAnimImage(x,y,time-startTime);
			lastAddTime = time;
		}
		
	}
	@Override
	public void release() {
		if(delCreateObjectRecord(GlassAnimPart.class)){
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
			int touchIdx = random.nextInt(bmps.length);
			bmpList.add(bmps[touchIdx]);
			ai.setImages(bmpList);
			long delta = 0;
			long stime = time + delta;
			long etime = stime + duration;
			if(endTime < etime+startTime){
				endTime = etime+startTime;
			}
			long realDu = etime - stime;
			ai.setStartTime(stime);
			ai.setEndTime(etime);

			// Image 01 is drawn at relative width 480, and any other image at 300.
			int W = getIValueFromRelative(300);
			if(touchIdx == 0){
				W = getIValueFromRelative(480);
			}
			int H = Math.round(W / ai.getWhScale());
			ai.setX(x-W/2);
			ai.setY(y-H/2);
			ai.setShowWidth(W);
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			// Four evenly spaced keyframes keep alpha near full for two thirds of the life, then
			// drop it to 0.
			ObjectAnimator ash = ObjectAnimator.ofInt(ai, "alpha", 255,250,240,0);
			setAnim(ash, realDu);
			animators.add(ash);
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
		return "GlassAnimPart".hashCode();
	}
}
