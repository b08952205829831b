/*
 * Emits bursts of ten small tinted dots around each touch point, one burst on the first touch and
 * then whenever more than duration/40 has passed. Each dot grows a little, wanders up to 50
 * relative units on each axis, brightens and fades. The single static bitmap is shared by every
 * instance and recycled under record-call gating.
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

public class GoldDotAnimPart extends AbsTouchAnimPart {
	private static Bitmap bmp;
	private  String[] colors = new String[]{"FEE253",};
	public GoldDotAnimPart(Context ctx,long st) {
		super(ctx,st);
		if(addCreateObjectRecord(GoldDotAnimPart.class)){
			bmp = BitmapUtil.getImageFromAssetsFile(ctx.getResources(), "touchanim/colorstar/03.png");
		}
	}
	
	private boolean isFirst = true;
	private long lastAddTime;
	@Override
	public void onTouch(float x,float y,long time) {
		// Ten addAnimImage calls per burst. After the first burst the gap is 0, so it does not
		// fire again at once. With duration 2000, bursts are at least 51 ms apart.
		if(isFirst){
			for(int i = 0; i < 10 ; i ++){
				addAnimImage(x,y,time-startTime);
			}
			isFirst = false;
			lastAddTime = time;
		}
		if(Math.abs(time - lastAddTime) > duration/40){
			for(int i = 0; i < 10 ; i ++){
				addAnimImage(x,y,time-startTime);
			}
			lastAddTime = time;
		}
		
	}
	@Override
	public void release() {
		if(delCreateObjectRecord(GoldDotAnimPart.class)){
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
				bmp = null;
			}
		}
	}

	private void addAnimImage(float x,float y , long time){
		if(bmp != null){
			AnimImage ai = new AnimImage(context);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bmp);
			ai.setImages(bmpList);
			int idx = random.nextInt(colors.length);
			// Each two-digit hex pair is parsed base 16 and divided by 255, giving red, green and
			// blue in 0..1.
			ai.setRGB((float)Integer.valueOf(colors[idx].substring(0,2),16)/255.0f, (float)Integer.valueOf(colors[idx].substring(2,4),16)/255.0f, (float)Integer.valueOf(colors[idx].substring(4,6),16)/255.0f);
			// nextInt needs a positive bound, so duration must be at least 40 here.
			long delta = random.nextInt((int)duration/40);
			long stime = time + delta;
			// nextInt(100)-200 lies in -200..-101, so subtracting it lengthens the life. realDu
			// runs from duration+101 to duration+200.
			long etime = stime + duration - (random.nextInt(100)-200);
			if(endTime < etime+startTime){
				endTime = etime+startTime;
			}
			long realDu = etime - stime;
			ai.setStartTime(stime);
			ai.setEndTime(etime);
			int mm = getIValueFromRelative(20);
			// The width is 5..9 relative units, and the position is jittered by 0..mm-1 right and
			// down from centred on the touch.
			int W = getIValueFromRelative(5)+random.nextInt(getIValueFromRelative(5));
			int H = Math.round(W / ai.getWhScale());
			ai.setX(random.nextInt(mm)+x-W/2);
			ai.setY(random.nextInt(mm)+  y-H/2);
			ai.setShowWidth(W);
			List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
			
			ObjectAnimator asw = ObjectAnimator.ofFloat(ai, "showWidth",W,W+random.nextInt(mm));
			setAnim(asw, realDu);
			animators.add(asw);
			
			ObjectAnimator ay = ObjectAnimator.ofFloat(ai, "y", ai.getY(),ai.getY()-getIValueFromRelative(50)+random.nextInt(getIValueFromRelative(100)));
			setAnim(ay, realDu);
			animators.add(ay);

			ObjectAnimator ax = ObjectAnimator.ofFloat(ai, "x", ai.getX(),ai.getX()-getIValueFromRelative(50)+random.nextInt(getIValueFromRelative(100)));
			setAnim(ax, realDu);
			animators.add(ax);
			
			ObjectAnimator ash = ObjectAnimator.ofInt(ai, "alpha", 255,250,240,0);
			setAnim(ash, realDu);
			animators.add(ash);
			
			// Brightness rises from 70 to 80 or 90, decelerating.
			ObjectAnimator abri = ObjectAnimator.ofInt(ai, "brightness", 70,random.nextInt(2)==0?80:90);
			
			abri.setDuration(realDu);
			abri.setInterpolator(new DecelerateInterpolator());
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
	@Override
	public int hashCode() {
		return "GoldDotAnimPart".hashCode();
	}
}
