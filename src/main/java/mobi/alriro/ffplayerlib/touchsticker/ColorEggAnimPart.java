/*
 * Releases coloured-egg sprites from touch points that rise, grow, spin and fade. One AnimImage,
 * with one of six static bitmaps, is added to the inherited animImages list per spawn, and endTime
 * is extended to the latest egg end. The bitmaps are shared by every instance and are loaded and
 * recycled only when the create and delete record calls return true.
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

/** 彩蛋 */
public class ColorEggAnimPart extends AbsTouchAnimPart {
	
	private static String[] paths={"touchanim/coloregg/01.png","touchanim/coloregg/02.png",
			"touchanim/coloregg/03.png","touchanim/coloregg/04.png","touchanim/coloregg/05.png",
			"touchanim/coloregg/06.png"};
	
	private static Bitmap[] bmps=new Bitmap[paths.length];
	
	private long lastAddTime;
	private boolean isFirst=true;
	private PointF lastPoint ;

	public ColorEggAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(ColorEggAnimPart.class)){
			for(int i=0;i<paths.length;i++){
				bmps[i] =BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {

		// The first touch spawns one egg. After that, one egg is added whenever at least 60 ms
		// have passed since the last.
		if(isFirst){
			addStarAnim(x,y,time-startTime);
			isFirst=false;
			lastAddTime=time;
		}
		if(Math.abs(time-lastAddTime)>=60){
			addStarAnim(x,y,time-startTime);
			lastAddTime=time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(ColorEggAnimPart.class)){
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

	private void addStarAnim(float x,float y,long time){
		if(bmps!=null){
			AnimImage animImage = new AnimImage(context);
			
		
			int rtype =random.nextInt(bmps.length);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bmps[rtype]);
			animImage.setImages(bmpList);
		
			// The start is delayed by 0 to 99 ms. (int) duration*2 casts before doubling, so the
			// lifetime runs from duration to 3*duration-1; with 1000, that is 1000 to 2999 ms.
			long addtime =time+random.nextInt(100);
			long endtime =addtime+ duration+random.nextInt((int) duration*2);
			if(this.endTime<startTime +endtime){
				this.endTime =startTime +endtime;
			}
			long aduration =endtime-addtime;
			animImage.setStartTime(addtime);
			animImage.setEndTime(endtime);
			animImage.setAlpha(255);
			
			// Every egg has the same 110-unit base width, with its height taken from the image
			// aspect ratio.
			int w=getIValueFromRelative(110) ;
			int h=Math.round(w/animImage.getWhScale());

			animImage.setShowWidth(w);
			
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			
		
			
			double rjuli =getIValueFromRelative(500);
			
			
			int offw =getIValueFromRelative(20);
			// The egg starts centred on the touch, shifted right and down by 0 to 19 units.
			animImage.setX(x-w/2+random.nextInt(offw));
			animImage.setY(y-h/2+random.nextInt(offw));
			
			// Over its lifetime, the egg drifts up to 100 units sideways either way and rises 500
			// units.
			ObjectAnimator ashowx = ObjectAnimator.ofFloat(animImage, "x", new float[]{animImage.getX(),animImage.getX()-getIValueFromRelative(100)+random.nextInt(getIValueFromRelative(200))});
			ashowx.setDuration(aduration);
			ashowx.setInterpolator(new LinearInterpolator());
			ashowx.setRepeatCount(0);
			animators.add(ashowx);
			ObjectAnimator ashowy = ObjectAnimator.ofFloat(animImage, "y", new float[]{animImage.getY(),animImage.getY()-(int)rjuli});
			ashowy.setDuration(aduration);
			ashowy.setInterpolator(new LinearInterpolator());
			ashowy.setRepeatCount(0);
			animators.add(ashowy);
			
			// The width grows from a quarter of w to full w, with most of the growth early because
			// of the keyframes and the decelerate interpolator.
			ObjectAnimator sows = ObjectAnimator.ofFloat(animImage, "showWidth", new float[]{w/4,w*2/3f,w*4/5f,w});
			sows.setDuration(aduration);
			sows.setInterpolator(new DecelerateInterpolator());
			sows.setRepeatCount(0);
			animators.add(sows);
			int ws=random.nextInt(2);
			ObjectAnimator arotate;
			if(ws==0){
				arotate= ObjectAnimator.ofFloat(animImage, "rotate", new float[]{0,360});
			}else{
				arotate= ObjectAnimator.ofFloat(animImage, "rotate", new float[]{360,0});
			}
			// One turn takes twice the lifetime plus up to 199 ms, so an egg turns only about half
			// a revolution before it ends.
			arotate.setDuration(aduration*2 +random.nextInt(Math.round(200)));
			arotate.setInterpolator(new LinearInterpolator());
			arotate.setRepeatCount(ValueAnimator.INFINITE);
			arotate.setRepeatMode(ValueAnimator.RESTART);
			animators.add(arotate);
			
			// Alpha stays near 255 for most of the lifetime and falls to 0 over the final keyframe
			// segments.
			ObjectAnimator ashowa = ObjectAnimator.ofInt(animImage, "alpha",new int[]{255,250,255,250,255,240,200,0});
			ashowa.setDuration(aduration);
			ashowa.setInterpolator(new LinearInterpolator());
			ashowa.setRepeatCount(0);
			animators.add(ashowa);
			
			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}

	@Override
	public int hashCode() {
		return "ColorEggAnimPart".hashCode();
	}
	
}
