/*
 * Drops flower sprites at the touch point. The first onTouch adds one at once, and later calls add
 * one whenever at least 100 has passed since the last. addAnimImage builds an AnimImage with a
 * random flower bitmap and a width chosen by index. It then gives the image an alpha fade-in
 * followed by a hold and a fade-out. The bitmaps are static and shared by all instances, loaded
 * when addCreateObjectRecord returns true.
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
 * 花
 *
 */
public class FlowerAnimPart extends AbsTouchAnimPart {

	private static String paths[] = { "touchanim/flower/01.png",
		"touchanim/flower/02.png",
		"touchanim/flower/03.png",
		"touchanim/flower/04.png",
		"touchanim/flower/05.png",
		"touchanim/flower/06.png",
		"touchanim/flower/07.png",
		"touchanim/flower/08.png"
	};
	
	/**
	 * Indexed like paths, so the size classes in addAnimImage depend on this order.
	 */
	private static Bitmap bmps[] = new Bitmap[paths.length];
	private boolean isFirst = true;
	private long lastAddTime;
	
	public FlowerAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(FlowerAnimPart.class))
		{
			for(int i=0;i<paths.length;i++)
			{
				bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		if(isFirst)
		{
			addAnimImage(x,y,time-startTime);
			isFirst = false;
			lastAddTime = time;
		}
		// The first call has just set lastAddTime to time, so this test fails on that same call
		// and the first touch yields one flower.
		if(Math.abs(time-lastAddTime)>=100)
		{
			addAnimImage(x,y,time-startTime);
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		// The shared bitmaps are recycled and nulled only when delCreateObjectRecord returns true.
		if(delCreateObjectRecord(FlowerAnimPart.class))
		{
			for(Bitmap bmp:bmps)
			{
				if(bmp!=null && !bmp.isRecycled())
				{
					bmp.recycle();
				}
			}
			for(int i=0;i<bmps.length;i++)
			{
				bmps[i] = null;
			}
		}
	}
	
	private void addAnimImage(float x,float y,long time)
	{
		if(bmps!=null)
		{
			AnimImage ani = new AnimImage(context);
			List<Bitmap> imgs = new ArrayList<Bitmap>();
			int index = random.nextInt(bmps.length);
			imgs.add(bmps[index]);
			ani.setImages(imgs);
			long st = time;
			// Every flower starts right at the touch and lives exactly duration plus duration/2; a
			// duration of 1000 gives 1500.
			long et = st+duration+duration/2;
			if(endTime<startTime+et)
			{
				endTime = startTime+et;
			}
			long anDur = et-st;
			
			ani.setStartTime(st);
			ani.setEndTime(et);

			
			int w = 0;
			// Indices 0 to 4 get 150 relative units, 5 and 6 get 110, and 7 gets 90.
			if(index<5)
			{
				w = getIValueFromRelative(150);
			}else if(index==5||index==6)
			{
				w = getIValueFromRelative(110);
			}else
			{
				w = getIValueFromRelative(90);
			}
			int h = Math.round(w/ani.getWhScale());
			ani.setX(x-w/2);
			ani.setY(y-h/2);
			ani.setShowWidth(w);
			
			List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
			//透明度
			ObjectAnimator anim2 = ObjectAnimator.ofInt(ani, "alpha", 255,255,255,255,255,255,255,255,255,255,0);
			// Ten equal keyframe spans keep alpha at 255 until the last span. With the
			// decelerating curve, the drop to 0 starts near 68% of this animator's time. Its
			// anDur-600 plus the 600 of showAnim equals the image's lifetime. A duration under 400
			// makes this value negative, which ValueAnimator.setDuration rejects.
			setAnim(anim2,anDur-600);
			
			ObjectAnimator showAnim = ObjectAnimator.ofInt(ani, "alpha", 0,255);
			setAnim(showAnim,600);

			LinearPlayAnimator lpa = new LinearPlayAnimator(showAnim,anim2);
			anims.add(lpa);
			
			ani.setAnimators(anims);
			animImages.add(ani);
		}
	}
	
	private void setAnim(ObjectAnimator anim,long dur) {
		anim.setDuration(dur);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setRepeatCount(0);
	}

	@Override
	public int hashCode() {
		return ("FlowerAnimPart").hashCode();
	}

}
