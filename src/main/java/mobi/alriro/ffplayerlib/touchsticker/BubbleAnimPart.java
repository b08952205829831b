/*
 * Spawns bubble sprites around touch points that rise, shrink and fade. Each batch adds three
 * AnimImage objects to the inherited animImages list, each with start and end times relative to
 * startTime and its own animators. endTime is pushed out to cover the latest bubble. The one
 * bitmap is static and shared by every instance, and the create and delete record calls decide
 * when it is loaded and recycled.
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

/** 泡泡 */
public class BubbleAnimPart extends AbsTouchAnimPart {
	
	private static Bitmap bitmap;
	
	private boolean isFirst=true;
	private long lastAddTime;

	public BubbleAnimPart(Context context, long startTime) {
		super(context, startTime);
		// The shared bitmap is loaded only when addCreateObjectRecord returns true; otherwise the
		// one the class already holds is reused.
		if(addCreateObjectRecord(BubbleAnimPart.class)){
			bitmap =BitmapUtil.getImageFromAssetsFile(context.getResources(), "touchanim/bubble/01.png");
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		// The first touch spawns three bubbles at once. Later touches spawn three more only when
		// more than a quarter of duration has passed since the last batch; with duration 1000, the
		// gap must exceed 250 ms.
		if(isFirst){
			for(int i=0;i<3;i++){
				addAnimImage(x, y, time-startTime);
			}
			isFirst=false;
			lastAddTime=time;
		}
		if(Math.abs(time-lastAddTime)>duration/4){
			for(int i=0;i<3;i++){
				addAnimImage(x, y, time-startTime);
			}
			lastAddTime=time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(BubbleAnimPart.class)){
			// Recycling is gated the same way, and the nulled field makes addAnimImage skip
			// spawning afterwards.
			if(bitmap !=null&&!bitmap.isRecycled()){
				bitmap.recycle();
			}
			bitmap =null;
		}
	}

	private void addAnimImage(float x,float y,long time){
		if(bitmap !=null){
			AnimImage animImage = new AnimImage(context);		
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bitmap);
			animImage.setImages(bmpList);
		
			long addtime =time+random.nextInt((int) duration/4);
			// The lifetime is duration, plus 0 to duration-1, plus duration/2. With duration 1000,
			// a bubble lives between 1500 and 2499 ms.
			long endtime = addtime + duration+random.nextInt((int) duration)+duration/2;
			if(this.endTime<startTime +endtime){
				this.endTime =startTime +endtime;
			}
			long aduration =endtime-addtime;
			animImage.setStartTime(addtime);
			animImage.setEndTime(endtime);
			
			//坐标其实就是中点坐标
			float rminX =x-getFValueFromRelative(100);
			float rmaxX =x+getFValueFromRelative(100);
			float rminY =y-getFValueFromRelative(300);
			float rmaxY =y;
			
			// The spawn box spans 100 relative units either side of x and 300 above y, clamped to
			// the canvas.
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
			int w=getIValueFromRelative(100)+random.nextInt(getIValueFromRelative(50));
			int h=Math.round(w/animImage.getWhScale());
			int offx =(int)(rmaxX -rminX);
			// Random.nextInt throws on a bound of zero or less, so a collapsed box falls back to a
			// spread of 10.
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
			
			ObjectAnimator animSw = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{w,w-getIValueFromRelative(25)});
			setAnim(animSw,aduration);
			animators.add(animSw);
			
			ObjectAnimator animY = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()-getIValueFromRelative(300)});
			setAnim(animY,aduration);
			animators.add(animY);
						
			ObjectAnimator ahide = ObjectAnimator.ofInt(animImage, "alpha",new int[]{255,0});
			// The 600 ms fade-in and the fade-out of aduration-600 ms add up to the bubble's whole
			// lifetime, and both are handed to LinearPlayAnimator.
			setAnim(ahide,aduration-600);
			ObjectAnimator ashow = ObjectAnimator.ofInt(animImage, "alpha",new int[]{0,255});
			setAnim(ashow,600);
			LinearPlayAnimator lpa =new LinearPlayAnimator(ashow,ahide);
			animators.add(lpa);
			
			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}

	private void setAnim(ObjectAnimator anim,long duration){
		anim.setDuration(duration);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setRepeatCount(0);
	}

	@Override
	public int hashCode() {
		return "bubble".hashCode();
	}
}
