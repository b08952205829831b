/*
 * Emits rising, spinning flame particles at the touch point. onTouch adds two particles whenever
 * time has moved by at least 1 since the last burst. addFireAnim gives each particle an AnimImage
 * with the first bitmap, random timing and a near-vertical flight path. Each particle also gets
 * animators that fade it, grow its width, spin it and dim it, and is then appended to animImages.
 * Bitmaps live in static arrays shared by all instances and are loaded when addCreateObjectRecord
 * returns true. Image times are relative to startTime, and endTime grows to cover the latest one.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class FireAnimPart extends AbsTouchAnimPart {

	private static String paths[] = { "touchanim/fire/tex_fire_flame.png",
			"touchanim/fire/tex_fullscreen_fog.png" };

	private static Bitmap bmps[] = new Bitmap[paths.length];
	private long lastAddTime;
	private PointF lastPoint = new PointF();

	public FireAnimPart(Context context, long startTime) {
		super(context, startTime);
		if (addCreateObjectRecord(FireAnimPart.class)) {
			for (int i = 0; i < paths.length; i++) {
				synchronized (bmps) {
					bmps[i] = BitmapUtil.getImageFromAssetsFile(
							context.getResources(), paths[i]);
				}
			}
		}
	}

	@Override
	public void onTouch(float x, float y, long time) {
		// lastAddTime starts at 0, so the first touch bursts unless time is 0. After that, any
		// change of time, forward or backward, adds another two particles.
		if (Math.abs(time - lastAddTime) >= 1) {
			for (int i = 0; i < 2; i++) {
				addFireAnim(x, y, time - startTime);
			}
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		// The shared bitmaps are recycled and nulled only when delCreateObjectRecord returns true.
		if (delCreateObjectRecord(FireAnimPart.class)) {
			for (Bitmap bmp : bmps) {
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			for (int i = 0; i < bmps.length; i++) {
				bmps[i] = null;
			}
		}
	}

	private void addFireAnim(float x, float y, long time) {
		if (bmps != null) {
			AnimImage ani = new AnimImage(context);
			List<Bitmap> imgs = new ArrayList<Bitmap>();
			imgs.add(bmps[0]);
			ani.setImages(imgs);
			// The start is jittered 0 to 99 after the touch, and the life runs from duration to
			// just under three times duration.
			long st = time + random.nextInt(100);
			long et = st + duration + random.nextInt((int) duration * 2);
			if (endTime < startTime + et) {
				endTime = startTime + et;
			}
			long anDur = et - st;

			ani.setStartTime(st);
			ani.setEndTime(et);
			ani.setAlpha(255);

			int w = getIValueFromRelative(100);
			int h = Math.round(w / ani.getWhScale());

			ani.setX(x - w / 2);
			ani.setY(y - h / 2);
			ani.setShowWidth(w);

			List<ValueAnimator> anims = new ArrayList<ValueAnimator>();

			// The launch angle is 80 to 89 degrees and the length lies in [lMin, 2*lMin). If lMin
			// is 500 and the angle is 80, cos gives dx of about 87 and sin gives dy of about 492,
			// so the flight is nearly straight.
			int ang = 80 + random.nextInt(10);
			int lVal = getIValueFromRelative(500);
			int lMin = lVal;
			int lMax = lMin * 2;
			int l = lMin + random.nextInt(lMax - lMin);
			double dx = l * Math.cos(Math.toRadians(ang));
			double dy = l * Math.sin(Math.toRadians(ang));

			// Only dx gets a random sign, so particles lean left or right, but y always decreases
			// because dy is positive for these angles.
			dx = dx * (random.nextInt(2) == 0 ? -1 : 1);

			ObjectAnimator anim1 = ObjectAnimator.ofFloat(ani, "x", ani.getX(),
					ani.getX() + Math.round(dx));
			anim1.setDuration(anDur);
			anim1.setInterpolator(new LinearInterpolator());
			anim1.setRepeatCount(0);
			anims.add(anim1);

			ObjectAnimator anim2 = ObjectAnimator.ofFloat(ani, "y", ani.getY(),
					ani.getY() - Math.round(dy));
			anim2.setDuration(anDur);
			// AccelerateInterpolator makes the vertical travel speed up over the particle's life.
			anim2.setInterpolator(new AccelerateInterpolator());
			anim2.setRepeatCount(0);
			anims.add(anim2);

			// Grows the shown width from w-10 to w over the first quarter of the life.
			ObjectAnimator anim2_1 = ObjectAnimator.ofFloat(ani, "showWidth",
					w - 10, w);
			anim2_1.setDuration(anDur / 4);
			anim2_1.setInterpolator(new LinearInterpolator());
			anim2_1.setRepeatCount(0);
			anims.add(anim2_1);

			ObjectAnimator anim3 = ObjectAnimator.ofInt(ani, "alpha", 250, 0);
			setAnim(anim3, anDur);
			anims.add(anim3);

			// Spins from 0 to somewhere between 360 and 959 degrees, slowing toward the end.
			ObjectAnimator anim4 = ObjectAnimator.ofFloat(ani, "rotate", 0,
					360 + random.nextInt(600));
			anim4.setDuration(anDur);
			anim4.setInterpolator(new DecelerateInterpolator());
			anim4.setRepeatCount(1);
			anims.add(anim4);

			// Brightness falls from 90 to either 0 or 20, picked at random for each particle.
			ObjectAnimator anim5 = ObjectAnimator.ofInt(ani, "brightness", 90,
					random.nextInt(2) == 0 ? 0 : 20);
			anim5.setDuration(anDur);
			anim5.setInterpolator(new DecelerateInterpolator());
			anim5.setRepeatCount(0);
			anims.add(anim5);

			ani.setAnimators(anims);
			animImages.add(ani);
		}
	}

	/**
	 * Used here only for the alpha fade. Its DecelerateInterpolator makes the drop from 250 to 0
	 * fastest at the start.
	 */
	private void setAnim(ObjectAnimator anim, long dur) {
		anim.setDuration(dur);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setRepeatCount(0);
	}

	@Override
	public int hashCode() {
		return ("fire").hashCode();
	}

}
