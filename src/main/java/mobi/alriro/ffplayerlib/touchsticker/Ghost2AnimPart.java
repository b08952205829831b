/*
 * Scatters large ghost sprites from the touch point. onTouch adds two images whenever more than
 * duration/4 has passed since the last burst. Each image flies a random distance in a random
 * diagonal direction with a slight fixed tilt while fading out. One static bitmap is shared by all
 * instances. It is loaded when addCreateObjectRecord returns true and recycled and nulled when
 * delCreateObjectRecord returns true; after that, addAnimImage adds nothing.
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

public class Ghost2AnimPart extends AbsTouchAnimPart{

	private static Bitmap bitmap;
	private long lastAddTime;
	
	public Ghost2AnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(Ghost2AnimPart.class))
		{
			bitmap = BitmapUtil.getImageFromAssetsFile(context.getResources(), "touchanim/ghost2/01.png");
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		if(Math.abs(time-lastAddTime)>duration/4)
		{
			for(int i=0;i<2;i++)
			{
				addAnimImage(x,y,time-startTime);
			}
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(Ghost2AnimPart.class))
		{
			if(bitmap!=null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
			bitmap = null;
		}
	}
	
	private void addAnimImage(float x,float y,long time)
	{
		if(bitmap!=null)
		{
			AnimImage ani = new AnimImage(context);
			List<Bitmap> imgs = new ArrayList<Bitmap>();
			imgs.add(bitmap);
			ani.setImages(imgs);
			// The start is delayed 0 to just under duration/4. The life runs from 1.5 to just
			// under 2.5 times duration, so a duration of 1000 gives 1500 to 2499.
			long st = time+random.nextInt((int)duration/4);
			long et = st+duration+random.nextInt((int)duration)+duration/2;
			if(endTime<startTime+et)
			{
				endTime = startTime+et;
			}
			long anDur = et-st;
			
			ani.setStartTime(st);
			ani.setEndTime(et);
			// Fixed tilt of -14 to 15 degrees for the whole life.
			ani.setRotate(15-random.nextInt(30));
			ani.setAlpha(255);
			
			// A flat 200 is added to the relative width, so these sprites are at least 200 wide
			// whatever the scaling.
			int w = getIValueFromRelative(100)+200;
			int h = Math.round(w/ani.getWhScale());
			ani.setX(x-w/2);
			ani.setY(y-h/2);
			ani.setShowWidth(w);
			
			List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
			
			// An angle of 0 to 89, plus independent random signs on dx and dy, sends the sprite
			// into any of the four diagonal quadrants. The distance runs from
			// getIValueFromRelative(120) to just under that plus getIValueFromRelative(100).
			int ang = random.nextInt(90);
			int l = getIValueFromRelative(120)+random.nextInt(getIValueFromRelative(100));
			double dx = l*Math.cos(Math.toRadians(ang));
			double dy = l*Math.sin(Math.toRadians(ang));
			
			dx = dx*(random.nextInt(2)==0?-1:1);
			dy = dy*(random.nextInt(2)==0?-1:1);
			
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(ani, "x", ani.getX(),ani.getX()+Math.round(dx));
			setAnim(anim1,anDur);
			anims.add(anim1);
			
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(ani, "y", ani.getY(),ani.getY()+Math.round(dy));
			setAnim(anim2,anDur);
			anims.add(anim2);
			
			ObjectAnimator anim3 = ObjectAnimator.ofInt(ani, "alpha", 220,0);
			setAnim(anim3,anDur);
			anims.add(anim3);
			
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
		return ("Ghost2AnimPart").hashCode();
	}

}
