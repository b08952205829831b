/*
 * Spawns feather sprites along a touch path. Each qualifying onTouch call builds one AnimImage
 * with a random feather bitmap, a width chosen by bitmap index, a sideways drift, an upward climb,
 * a fade and a fixed tilt, then appends it to animImages. The bitmaps sit in static arrays shared
 * by all instances. Image times are relative to startTime, and endTime is pushed out to cover the
 * latest image.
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

public class FeatherAnimPart extends AbsTouchAnimPart{

	private static String paths[] = { "touchanim/feather/01.png",
		"touchanim/feather/02.png",
		"touchanim/feather/03.png",
		"touchanim/feather/04.png",
		"touchanim/feather/05.png",
		"touchanim/feather/06.png",
		"touchanim/feather/07.png",
		"touchanim/feather/08.png",
		"touchanim/feather/09.png"
	};
	
	/**
	 * One slot per entry of paths, in the same order, so the index picked in addAnimImage selects
	 * both the bitmap and its width class.
	 */
	private static Bitmap bmps[] = new Bitmap[paths.length];
	private boolean isFirst = true;
	private long lastAddTime;
	
	public FeatherAnimPart(Context context, long startTime) {
		super(context, startTime);
		// The shared bitmaps are reloaded only when addCreateObjectRecord returns true; otherwise
		// this instance reuses whatever an earlier instance loaded.
		if(addCreateObjectRecord(FeatherAnimPart.class))
		{
			for(int i=0;i<paths.length;i++)
			{
				synchronized(bmps)
				{
					bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
				}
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
		// Adds at most one feather per duration/16 of elapsed time. On the first call lastAddTime
		// was just set to time, so this test fails and that touch adds one feather.
		if(Math.abs(time-lastAddTime)>duration/16)
		{
			addAnimImage(x,y,time-startTime);
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		// Recycles and nulls the shared bitmaps only when delCreateObjectRecord returns true.
		if(delCreateObjectRecord(FeatherAnimPart.class))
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
			int type = random.nextInt(bmps.length);
			imgs.add(bmps[type]);
			ani.setImages(imgs);
			long st = time+random.nextInt((int)duration/16);
			long et = st+duration;
			// For every bitmap except index 0 the end moves later by 101 to 200: a nextInt(100) of
			// 40 gives et -= -160.
			if(type!=0)
			{
				et -= random.nextInt(100)-200;
			}
			// st and et are relative to startTime, so the comparison is done in absolute time and
			// endTime only grows.
			if(endTime<startTime+et)
			{
				endTime = startTime+et;
			}
			long anDur = et-st;
			
			ani.setStartTime(st);
			ani.setEndTime(et);
			
			int w = 0;
			// Indices 1, 3 and 8 get 48 relative units, 2 and 7 get 60, and 0, 4, 5 and 6 get 78.
			// Height then follows from getWhScale.
			if(type==1||type==3||type==8)
			{
				w = getIValueFromRelative(48);
			}else if(type==2||type==7)
			{
				w = getIValueFromRelative(60);
			}else
			{
				w = getIValueFromRelative(78);
			}
			int h = Math.round(w/ani.getWhScale());
			int dz = getIValueFromRelative(50);
			// Centres the sprite on the touch point, then shifts it right and down by a random 0
			// to dz-1.
			ani.setX(x+random.nextInt(dz)-w/2);
			ani.setY(y+random.nextInt(dz)-h/2);
			ani.setShowWidth(w);
			
			List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(ani, "x", ani.getX(),ani.getX()-getIValueFromRelative(100)+random.nextInt(getIValueFromRelative(200)));
			setAnim(anim1,anDur);
			anims.add(anim1);
			
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(ani, "y", ani.getY(),ani.getY()-getIValueFromRelative(300));
			setAnim(anim2,anDur);
			anims.add(anim2);
			
			ObjectAnimator anim3 = ObjectAnimator.ofInt(ani, "alpha", 255,250,240,0);
			setAnim(anim3,anDur);
			anims.add(anim3);
			
			int rflag = random.nextInt(2);
			int r = 0;
			if(rflag==0)
			{
				r = random.nextInt(30)+30;
			}else
			{
				r = random.nextInt(30)+210;
			}
			// Start and end angles are equal, so the sprite holds a fixed tilt of 30 to 59 or 210
			// to 239 degrees instead of spinning.
			ObjectAnimator anim4 = ObjectAnimator.ofFloat(ani, "rotate", r,r);
			anim4.setDuration(anDur);
			anim4.setInterpolator(new LinearInterpolator());
			anim4.setRepeatCount(1);
			anims.add(anim4);

			ani.setAnimators(anims);
			animImages.add(ani);
		}
	}

	private void setAnim(ObjectAnimator anim,long dur) {
		anim.setDuration(dur);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
	}
	
	@Override
	public int hashCode() {
		return ("FeatherAnimPart").hashCode();
	}
}
