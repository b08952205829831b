/*
 * Bursts carrot-themed sprites outward from touch points in random directions while they resize
 * and fade. Each batch adds four AnimImage objects, each with one of seventeen static bitmaps, to
 * the inherited animImages list. endTime is extended to the latest sprite end. The bitmaps are
 * shared by every instance, and the create and delete record calls gate when they are loaded and
 * recycled.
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

/** 胡萝卜 */
public class CarrotAnimPart extends AbsTouchAnimPart {
	
	private static String[] paths=new String[17];
	static{
		for(int i=0;i<9;i++){
			paths[i] ="touchanim/carrot/0"+(i+1)+".png";
		}
		for(int i=9;i<17;i++){
			paths[i] ="touchanim/carrot/"+(i+1)+".png";
		}
	}
	private static Bitmap[] bmps=new Bitmap[paths.length];
	
	private long lastAddTime;
	private boolean isFirst=true;

	public CarrotAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(CarrotAnimPart.class)){
			for(int i=0;i<paths.length;i++){
				bmps[i] =BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		// The first touch spawns four sprites immediately. After that, four more are spawned
		// whenever over duration/4 has passed since the last batch.
		if(isFirst){
			for(int i =0;i<4;i++){
				addAnimImage(x, y, time-startTime);
			}
			isFirst=false;
			lastAddTime=time;
		}
		
		if(Math.abs(time-lastAddTime)>duration/4){
			for(int i=0;i<4;i++){
				addAnimImage(x, y, time-startTime);
			}
			lastAddTime=time;
		}
		
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(CarrotAnimPart.class)){
			for(Bitmap bitmap:bmps){
				if(bitmap !=null&&!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			for(int i=0;i<bmps.length;i++){
				bmps[i]=null;
			}
		}
	}

	private void addAnimImage(float x,float y,long time){
		if(bmps !=null){
			AnimImage animImage = new AnimImage(context);
			
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			int rtype =random.nextInt(bmps.length);
			bmpList.add(bmps[rtype]);
			animImage.setImages(bmpList);
		
			long addtime =time+random.nextInt((int) duration/4);
			// The lifetime ranges from 1.5 to 2.5 times duration; with duration 1000, that is 1500
			// to 2499 ms.
			long endtime =addtime +duration+random.nextInt((int) duration)+duration/2;
			if(this.endTime<startTime +endtime){
				this.endTime =startTime +endtime;
			}
			long aduration =endtime-addtime;
			animImage.setStartTime(addtime);
			animImage.setEndTime(endtime);
			animImage.setAlpha(255);
			
			int w=0;
			// Types 0 to 9 are 100 relative units wide, types 13 and 15 are 50, and the others are
			// 80.
			if(rtype<10){
				w=getIValueFromRelative(100);
			}else if(rtype==13||rtype==15){
				w=getIValueFromRelative(50);
			}else{
				w=getIValueFromRelative(80);
			}
			int h=Math.round(w/animImage.getWhScale());
			
			// Sprites start within 60 relative units of the touch on each axis, clamped to the
			// canvas, with the random point used as the sprite centre.
			float rminX =x-getFValueFromRelative(60);
			float rmaxX =x+getFValueFromRelative(60);
			float rminY =y-getFValueFromRelative(60);
			float rmaxY =y+getFValueFromRelative(60);
			
			if(rminX <0){
				rminX =0;
			}
			if(rmaxX >canvasWidth){
				rmaxX =canvasWidth;
			}
			if(rminY <0){
				rminY =0;
			}
			if(rmaxY >canvasHeight){
				rmaxY =canvasHeight;
			}
			
			int offx =(int)(rmaxX -rminX);
			// A non-positive bound would make nextInt throw, so an empty range falls back to 10.
			if(offx<1){
				offx=10;
			}
			int offy =(int)(rmaxY -rminY);
			if(offy<1){
				offy=10;
			}
			animImage.setX(rminX +random.nextInt(offx)-w/2);
			animImage.setY(rminY +random.nextInt(offy)-h/2);			
			animImage.setShowWidth(w);
		
			//animator
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			
			// The width animates from w toward 80 units, so 100-wide pieces shrink, 50-wide ones
			// grow and 80-wide ones keep their size.
			ObjectAnimator animShow = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{w,getIValueFromRelative(80)});
			setAnim(animShow,aduration);
			animators.add(animShow);
			
			// The angle is 0 to 179 degrees and the distance 120 to 179 units. The random sign
			// flips below on both components reach every quadrant. For example, an angle of 0
			// gives a move of about rlong left or right with no vertical shift.
			int rand = random.nextInt(180);
			int rlong =getIValueFromRelative(120)+random.nextInt(getIValueFromRelative(60));
			double offXD = Math.cos(Math.toRadians(rand))*rlong;
			double offYD = Math.sin(Math.toRadians(rand))*rlong;
			
			offXD *=random.nextInt(2)==0?-1:1;
			offYD *=random.nextInt(2)==0?-1:1;
			
			ObjectAnimator animX = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX()+Math.round(offXD)});
			setAnim(animX,aduration);
			animators.add(animX);
			ObjectAnimator animY = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()+Math.round(offYD)});
			setAnim(animY,aduration);
			animators.add(animY);
			
			// With five evenly spaced keyframes, alpha stays at 220 or above until three quarters
			// of the lifetime, then drops to 10.
			ObjectAnimator ahide = ObjectAnimator.ofInt(animImage, "alpha",new int[]{255,240,230,220,10});
			setAnim(ahide,aduration);
			animators.add(ahide);
			
			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}

	private void setAnim(ObjectAnimator anim,long duration){
		anim.setDuration(duration);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
	}
	@Override
	public int hashCode() {
		return "CarrotAnimPart".hashCode();
	}
	
}
