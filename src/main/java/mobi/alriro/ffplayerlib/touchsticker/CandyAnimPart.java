/*
 * Scatters candy sprites that fall across and off the canvas while spinning. Each batch adds ten
 * AnimImage objects with a random candy bitmap to the inherited animImages list, and endTime grows
 * to the latest candy end. The four bitmaps are static arrays shared by every instance, loaded and
 * recycled only when the create and delete record calls return true.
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

/** 糖果 */
public class CandyAnimPart extends AbsTouchAnimPart {
	
	private static String[] paths ={"touchanim/candy/01.png","touchanim/candy/02.png","touchanim/candy/03.png",
			"touchanim/candy/04.png"};
	
	private static Bitmap[] bmps=new Bitmap[paths.length];
	
	private long lastAddTime;

	public CandyAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(CandyAnimPart.class)){
			for(int i=0;i<paths.length;i++){
				bmps[i] =BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		
		// There is no first-touch branch and lastAddTime starts at 0. A batch of ten is therefore
		// added only when the gap since the last batch exceeds duration/4; with duration 1000,
		// that is more than 250 ms.
		if(Math.abs(time-lastAddTime)>duration/4){
			for(int i=0;i<10;i++){
				addAnimImage(x, y, time-startTime);
			}
			lastAddTime=time;
		}
		
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(CandyAnimPart.class)){
			for(Bitmap bitmap:bmps){
				if(bitmap !=null&&!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			for(int i=0;i<bmps.length;i++){
				bmps[i] =null;
			}
		}
	}

	private void addAnimImage(float x,float y,long time){
		if(bmps !=null){
			AnimImage animImage = new AnimImage(context);
		
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			// The random type picks both the bitmap and the base width below.
			int rtype =random.nextInt(bmps.length);
			bmpList.add(bmps[rtype]);
			animImage.setImages(bmpList);
		
			long addtime =time+random.nextInt((int) duration/4);
			long endtime =addtime +duration;
	
			if(rtype!=0){
				// nextInt(100)-200 lies between -200 and -101, so subtracting it lengthens the
				// life of types 1 to 3 by 101 to 200 ms. Type 0 lives exactly duration.
				endtime-=random.nextInt(100)-200;
			}
			
			if(this.endTime<startTime +endtime){
				this.endTime =startTime +endtime;
			}
			long aduration =endtime-addtime;
			animImage.setStartTime(addtime);
			animImage.setEndTime(endtime);
			
			// Candies can start anywhere across the canvas width, and between the touch y and 200
			// relative units below it, clamped to the canvas.
			float rminX =0;
			float rmaxX =canvasWidth;
			float rminY =y;
			float rmaxY =y+getFValueFromRelative(200);
			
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
			int w=0;
			int offw =getIValueFromRelative(20);
			// Base widths are 120, 150, 90 and 110 relative units for types 0 to 3, each plus a
			// random 0 to 19.
			if(rtype==0){
				w=getIValueFromRelative(120)+random.nextInt(offw);
			}else if(rtype==1){
				w=getIValueFromRelative(150)+random.nextInt(offw);
			}else if(rtype==2){
				w=getIValueFromRelative(90)+random.nextInt(offw);
			}else if(rtype==3){
				w=getIValueFromRelative(110)+random.nextInt(offw);
			}

			int h=Math.round(w/animImage.getWhScale());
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
	
			// The fall distance is canvasHeight plus up to 300 relative units, so every candy ends
			// below the visible canvas. x drifts left by 1 to 200 units.
			ObjectAnimator animY = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()+canvasHeight+random.nextInt(getIValueFromRelative(300))});
			setAnim(animY,aduration);
			animators.add(animY);
			ObjectAnimator animX = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX()-getIValueFromRelative(200)+random.nextInt(getIValueFromRelative(200))});
			setAnim(animX,aduration);
			animators.add(animX);
			ObjectAnimator ashow = ObjectAnimator.ofInt(animImage, "alpha"
					,new int[]{0,255});
			// The candy fades in over only 200 ms and then stays opaque.
			setAnim(ashow,200);
			animators.add(ashow);
			ObjectAnimator arotate;
			if(random.nextInt(2)==0){
				arotate= ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0,360});
			}else{
				arotate= ObjectAnimator.ofFloat(animImage, "rotate", new float[]{360,0});
			}
			// Each spin takes aduration/2 plus 0 to 199 ms and restarts without end, so a candy
			// turns about twice in its lifetime.
			arotate.setDuration(aduration/2 +random.nextInt(Math.round(200)));
			arotate.setInterpolator(new LinearInterpolator());
			arotate.setRepeatCount(ValueAnimator.INFINITE);
			arotate.setRepeatMode(ValueAnimator.RESTART);
			animators.add(arotate);
			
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
		return "CandyAnimPart".hashCode();
	}
	
}
