/*
 * Drops a rose sprite at touch points, at most one per 100 ms, and each rose fades in, holds, then
 * fades out. Every spawn becomes an AnimImage appended to the inherited animImages list, and the
 * inherited endTime is pushed out to cover it. The static bitmap is shared by all instances and is
 * loaded or recycled only when the inherited record calls return true.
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

public class RoseAnimPart extends AbsTouchAnimPart {

	private static Bitmap bitmap;
	private boolean isFirst = true;
	private long lastAddTime;

	public RoseAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(RoseAnimPart.class)) {
			bitmap = BitmapUtil.getImageFromAssetsFile(context.getResources(), "touchanim/rose/touch01.png");
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		// The first touch spawns at once and sets lastAddTime to time, so the 100 ms check below
		// fails in the same call and there is no double spawn.
		if(isFirst) {
			addAnimImage(x,y,time-startTime);
			isFirst = false;
			lastAddTime = time;
		}
		if(Math.abs(time - lastAddTime) >= 100) {
			addAnimImage(x,y,time-startTime);
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(RoseAnimPart.class)) {
			if(bitmap!=null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
			bitmap = null;
		}
	}

	@Override
	public int hashCode() {
		return "rose".hashCode();
	}
	
	private void addAnimImage(float x,float y,long time) {
		if(bitmap!=null) {
			AnimImage animImage = new AnimImage(context);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bitmap);
			animImage.setImages(bmpList);
			
			long addTime = time;
			// Times here are relative to startTime, and each rose lives 1.5 × duration (a duration
			// of 1000 gives 1500 ms), while this.endTime is kept absolute.
			long endTime = addTime +  duration + duration/2;
			if(this.endTime < startTime + endTime) {
				this.endTime = startTime + endTime;
			}
			long animDuration = (endTime-addTime);
			animImage.setStartTime(addTime);
			animImage.setEndTime(endTime);
			
			int imageWidth = getIValueFromRelative(100),  imageHeight = Math.round(imageWidth / animImage.getWhScale());
			
			animImage.setX(x-imageWidth/2);
			animImage.setY(y-imageHeight/2);
			animImage.setShowWidth(imageWidth);

			List<ValueAnimator> animators = new ArrayList<>();
			
			
			// Ten opaque keyframes then 0, so opacity holds for nine tenths of this stage and
			// drops in the last tenth; animDuration - 600 is negative unless duration is at least
			// 400, and setDuration rejects a negative value.
			ObjectAnimator alphaa = ObjectAnimator.ofInt(animImage, "alpha", 255,255,255,255,255,255,255,255,255,255,0);
			setAnim(alphaa,animDuration - 600);
			
			ObjectAnimator showAlphaa = ObjectAnimator.ofInt(animImage, "alpha", 0,255);
			setAnim(showAlphaa, 600);
			LinearPlayAnimator playAnimator = new LinearPlayAnimator(showAlphaa, alphaa);
			animators.add(playAnimator);
			
			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}
	private void setAnim(ObjectAnimator anim,long duration) {
		anim.setDuration(duration);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setRepeatCount(0);
	}


}
