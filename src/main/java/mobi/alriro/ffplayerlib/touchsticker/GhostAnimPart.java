/*
 * Bursts animated ghost sprites from the touch point. onTouch adds six images whenever more than
 * duration/4 has passed since the last burst. Each image picks one of two frame sequences and
 * cycles through its frames. It also drifts toward smaller y and to one side with a slight tilt,
 * and fades out. The static two-row bitmap table is rebuilt by the constructor when
 * addCreateObjectRecord returns true. release recycles the table and sets it to null when
 * delCreateObjectRecord returns true, after which addAnimImage adds nothing.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class GhostAnimPart extends AbsTouchAnimPart{

	/**
	 * Row 0 holds four frames and row 1 holds three; the constructor's loop bounds of 4 and 3 must
	 * match these lengths.
	 */
	private static String paths[][] = {{"touchanim/ghost/1.png",
		"touchanim/ghost/2.png",
		"touchanim/ghost/3.png",
		"touchanim/ghost/4.png"},{"touchanim/ghost/01.png",
			"touchanim/ghost/02.png",
			"touchanim/ghost/03.png"}};
	
	private static Bitmap bmps[][] = new Bitmap[2][];
	private long lastAddTime;
	
	public GhostAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(GhostAnimPart.class))
		{
			// Allocated fresh here because release sets bmps to null.
			bmps = new Bitmap[2][];
			bmps[0] = new Bitmap[4];
			bmps[1] = new Bitmap[3];
			for(int i=0;i<4;i++)
			{
				bmps[0][i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[0][i]);
			}
			for(int i=0;i<3;i++)
			{
				bmps[1][i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[1][i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		if(Math.abs(time-lastAddTime)>duration/4)
		{
			for(int i=0;i<6;i++)
			{
				addAnimImage(x,y,time-startTime);
			}
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(GhostAnimPart.class))
		{
			for(Bitmap bmp:bmps[0])
			{
				if(bmp!=null && !bmp.isRecycled())
				{
					bmp.recycle();
				}
			}
			for(Bitmap bmp:bmps[1])
			{
				if(bmp!=null && !bmp.isRecycled())
				{
					bmp.recycle();
				}
			}
			bmps = null;
		}
	}
	
	private void addAnimImage(float x,float y,long time)
	{
		if(bmps!=null)
		{
			// Picks a frame sequence with equal odds, and the whole chosen row becomes this
			// image's frame list.
			int type = random.nextInt(2);
			AnimImage ani = new AnimImage(context);
			List<Bitmap> imgs = new ArrayList<Bitmap>();
			if(type==0)
			{
				for(Bitmap bmp:bmps[0])
				{
					imgs.add(bmp);
				}
			}else
			{
				for(Bitmap bmp:bmps[1])
				{
					imgs.add(bmp);
				}
			}
			ani.setImages(imgs);
			long st = time+random.nextInt((int)duration/4);
			// The life runs from 1.5 to just under 2.5 times duration, after a start delay below
			// duration/4.
			long et = st+duration+random.nextInt((int)duration)+duration/2;
			if(endTime<startTime+et)
			{
				endTime = startTime+et;
			}
			long anDur = et-st;
			
			ani.setStartTime(st);
			ani.setEndTime(et);
			ani.setRotate(15-random.nextInt(30));
			ani.setAlpha(255);
			
			int w = getIValueFromRelative(100);
			int h = Math.round(w/ani.getWhScale());
			ani.setX(x-w/2);
			ani.setY(y-h/2);
			ani.setShowWidth(w);
			
			List<ValueAnimator> anims = new ArrayList<ValueAnimator>();
			
			int ang = random.nextInt(90);
			int l = getIValueFromRelative(120)+random.nextInt(getIValueFromRelative(100));
			double dx = l*Math.cos(Math.toRadians(ang));
			double dy = l*Math.sin(Math.toRadians(ang));
			
			dx = dx*(random.nextInt(2)==0?-1:1);
			// dy is always negated, so the sprite only moves toward smaller y, while dx gets a
			// random sign.
			dy = dy*-1;
			
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(ani, "x", ani.getX(),ani.getX()+Math.round(dx));
			setAnim(anim1,anDur);
			anims.add(anim1);
			
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(ani, "y", ani.getY(),ani.getY()+Math.round(dy));
			setAnim(anim2,anDur);
			anims.add(anim2);
			
			ObjectAnimator anim3 = ObjectAnimator.ofInt(ani, "alpha", 220,0);
			setAnim(anim3,anDur);
			anims.add(anim3);
			
			// Steps bmpIndex from 0 toward the frame count every 1500 and restarts forever,
			// independent of the image's own lifetime.
			ObjectAnimator anim4 = ObjectAnimator.ofInt(ani, "bmpIndex",0,imgs.size());
			anim4.setDuration(1500);
			anim4.setInterpolator(new LinearInterpolator());
			anim4.setRepeatCount(ValueAnimator.INFINITE);
			anim4.setRepeatMode(ObjectAnimator.RESTART);
			anims.add(anim4);
				
			ani.setAnimators(anims);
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
		return ("GhostAnimPart").hashCode();
	}

}
