/*
 * Spawns a star at nearly every touch event, and each star flies upward on a slight random slant,
 * grows, spins and fades out. Each star takes a random frame, delay, lifetime and path, becomes an
 * AnimImage with its own animators, and is appended to the inherited animImages list while the
 * inherited endTime is extended to cover it. The static frame array is shared by all instances and
 * is filled or recycled only when the inherited record calls return true.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class StarAnimPart extends AbsTouchAnimPart {

	private static String[] paths = new String[]{"touchanim/star/01.png","touchanim/star/02.png","touchanim/star/02.png","touchanim/star/03.png","touchanim/star/04.png"};
	private static Bitmap[] bmps = new Bitmap[paths.length];
	private boolean isFirst = true;
	private long lastAddTime;
	private PointF lastPoint;
	public StarAnimPart(Context context, long startTime) {
		super(context, startTime);
		if(addCreateObjectRecord(StarAnimPart.class)) {
			for (int i = 0; i < paths.length; i++) {
				bmps[i] = BitmapUtil.getImageFromAssetsFile(context.getResources(), paths[i]);
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		if(isFirst) {
			addStarAnim(x,y,time-startTime);
			isFirst = false;
			lastAddTime = time;
		}
		// A 1 ms threshold gives one star per touch event with a new timestamp, and events that
		// share a millisecond add nothing.
		if(Math.abs(time - lastAddTime) >= 1) {
			addStarAnim(x,y,time-startTime);
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(StarAnimPart.class)) {
			for (Bitmap bitmap : bmps) {
				if(bitmap!=null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			for (int i = 0; i < bmps.length; i++) {
				bmps[i] = null;
			}

		}
	}

	@Override
	public int hashCode() {
		return "star".hashCode();
	}

	private void addStarAnim(float x,float y,long time) {

		if(bmps!=null) {
			AnimImage animImage = new AnimImage(context);
			int type = random.nextInt(bmps.length);
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bmps[type]);
			animImage.setImages(bmpList);

			// Each star starts 0–99 ms late and lives from duration to 3 × duration - 1 ms;
			// duration must be positive or nextInt throws.
			long addTime =time + random.nextInt(100);
			long endTime = addTime +  duration + random.nextInt((int) duration * 2);
			if(this.endTime < startTime + endTime) {
				this.endTime = startTime + endTime;
			}
			long animDuration = (endTime-addTime);
			animImage.setStartTime(addTime);
			animImage.setEndTime(endTime);
			animImage.setAlpha(255);//图片的透明度



			int imageWidth = getIValueFromRelative(100);//图片的宽度

			// Width follows the frame index: 110, 100, 60 and 50 relative units, with index 4
			// keeping the default 100.
			if (type==0) {
				imageWidth = getIValueFromRelative(110);
			}else if (type==1) {
				imageWidth = getIValueFromRelative(100);
			}else if (type==2) {
				imageWidth = getIValueFromRelative(60);
			}else if (type==3) {
				imageWidth = getIValueFromRelative(50);
			}

			int imageHeight = Math.round(imageWidth / animImage.getWhScale());
			animImage.setX(x-imageWidth/2);
			animImage.setY(y-imageHeight/2);
			animImage.setShowWidth(imageWidth);



			List<ValueAnimator> animators = new ArrayList<>();

			// The flight heads at 80–89° over 500 to 599 relative units and is mirrored left or
			// right at random, and yd is subtracted so the star rises; for example, 85° and a
			// distance of 550 give xd ≈ 48 and yd ≈ 548.
			int angle = random.nextInt(10) + 80;
			int distance = getIValueFromRelative(500);
			distance += random.nextInt(getIValueFromRelative(100));
			double xd = (Math.cos(Math.toRadians(angle)) * distance);
			double yd = (Math.sin(Math.toRadians(angle)) * distance);
			xd *= (random.nextInt(2) == 0 ? -1f : 1f);

			ObjectAnimator xa = ObjectAnimator.ofFloat(animImage,"x", animImage.getX(), animImage.getX() + (float)Math.round(xd));
			xa.setDuration(animDuration);
			xa.setInterpolator(new LinearInterpolator());
			xa.setRepeatCount(0);
			animators.add(xa);

			ObjectAnimator ya = ObjectAnimator.ofFloat(animImage,"y", animImage.getY(), animImage.getY()- (float)Math.round(yd));
			ya.setDuration(animDuration);
			ya.setInterpolator(new LinearInterpolator());
			ya.setRepeatCount(0);
			animators.add(ya);


			// The star grows from half to full width over its life.
			ObjectAnimator showWidtha = ObjectAnimator.ofFloat(animImage, "showWidth", imageWidth/2, imageWidth);
			showWidtha.setDuration(animDuration);
			showWidtha.setInterpolator(new LinearInterpolator());
			showWidtha.setRepeatCount(0);
			animators.add(showWidtha);

			ObjectAnimator rotatea ;
			int r = random.nextInt(2);
			if (r==0) {
				rotatea = ObjectAnimator.ofFloat(animImage, "rotate", 0,360);
			}else {
				rotatea = ObjectAnimator.ofFloat(animImage, "rotate", 360,0);
			}
			// Spin direction is random, and the period is animDuration - 200 plus 0–199 ms; a
			// repeat count of -1 is ValueAnimator.INFINITE, so the star keeps turning rather than
			// stopping after one turn.
			rotatea.setDuration((animDuration-200) + (random.nextInt(Math.round(200))));
			rotatea.setInterpolator(new LinearInterpolator());
			rotatea.setRepeatCount(-1);
			rotatea.setRepeatMode(ValueAnimator.RESTART);
			animators.add(rotatea);

			// Four evenly spaced keyframes keep the star nearly opaque for the first two thirds,
			// then fade it to 0 in the last third.
			ObjectAnimator showAlphaa = ObjectAnimator.ofInt(animImage, "alpha", 255,250,240,0);
			showAlphaa.setDuration(animDuration);
			showAlphaa.setInterpolator(new LinearInterpolator());
			showAlphaa.setRepeatCount(0);
			animators.add(showAlphaa);

			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}


}
