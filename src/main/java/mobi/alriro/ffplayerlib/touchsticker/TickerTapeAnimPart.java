/*
 * Showers confetti from touch points: the first touch adds ten pieces, and so does any later touch
 * that comes more than duration/4 after the last burst. Three sprite sheets are cut into static
 * frame lists shared by all instances, loaded or recycled only when the inherited record calls
 * return true. Each piece gets a random sheet, tint and size, starts near the touch height, and
 * falls while drifting, spinning and cycling frames; it is then appended to animImages and extends
 * the inherited endTime.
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

public class TickerTapeAnimPart extends AbsTouchAnimPart {

	private static List<Bitmap> bmps1;
	private static List<Bitmap> bmps2;
	private static List<Bitmap> bmps3;

	private String[] colors;
	private boolean isFirst = true;
	private long lastAddTime;
	public TickerTapeAnimPart(Context context, long startTime) {
		super(context, startTime);
		// Tints are RRGGBB hex strings, parsed into 0–1 channels in addAnimImage.
		colors = new String[]{"006ffe","ffee03","4bfc27","f63937","fb2bbb"};
		if(addCreateObjectRecord(TickerTapeAnimPart.class)) {
			bmps1 = loadBmpMaps("touchanim/ticker_tape/img_01.png", 4, 6);
			bmps2 = loadBmpMaps("touchanim/ticker_tape/img_02.png", 4, 6);
			bmps3 = loadBmpMaps("touchanim/ticker_tape/img_03.png", 4, 6);
		}
	}

	/**
	 * Cuts the sheet into a line × row grid in row-major order, with row counting columns, so 4 ×
	 * 6 gives 24 frames; integer division drops leftover edge pixels, and the whole sheet is
	 * recycled after cutting.
	 */
	private List<Bitmap> loadBmpMaps(String path,int line,int row) {
		List<Bitmap> bmps = new ArrayList<>();
		Bitmap map = BitmapUtil.getImageFromAssetsFile(context.getResources(), path);
		int width = map.getWidth() / row;
		int height = map.getHeight() / line;
		for (int l = 0; l < line; l++) {
			for (int r = 0; r < row; r++) {
				int x = r * width, y = l * height;
				bmps.add(Bitmap.createBitmap(map, x, y, width, height));
			}
		}
		map.recycle();
		return bmps;
	}

	@Override
	public void onTouch(float x, float y, long time) {
		if(isFirst) {
			for (int i = 0; i < 10; i++) {
				addAnimImage(x,y,time-startTime);
			}
			isFirst = false;
			lastAddTime = time;
		}
		if(Math.abs(time - lastAddTime) > duration/4) {
			for (int i = 0; i < 10; i++) {
				addAnimImage(x,y,time-startTime);
			}
			lastAddTime = time;
		}
	}

	@Override
	public void release() {
		if(delCreateObjectRecord(TickerTapeAnimPart.class)) {
			for (Bitmap bitmap : bmps1) {
				if(bitmap!=null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			bmps1.clear();

			for (Bitmap bitmap : bmps2) {
				if(bitmap!=null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			bmps2.clear();

			for (Bitmap bitmap : bmps3) {
				if(bitmap!=null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			bmps3.clear();
		}
	}

	@Override
	public int hashCode() {
		return "ticker".hashCode();
	}



	private void addAnimImage(float x,float y,long time) {
		if(bmps1!=null && bmps2!=null && bmps3!=null) {
			AnimImage animImage = new AnimImage(context);
			
			int type = random.nextInt(3);
			if (type == 0) {
				animImage.setImages(bmps1);
			}else if (type == 1) {
				animImage.setImages(bmps2);
			}else if (type == 2) {
				animImage.setImages(bmps3);
			}
			int colorIndex = random.nextInt(colors.length);
			// For example, 006ffe gives 0 → 0, 0x6f = 111 → 0.435 and 0xfe = 254 → 0.996.
			animImage.setRGB(Integer.valueOf(colors[colorIndex].substring(0, 2), 16).intValue()/255.0f, Integer.valueOf(colors[colorIndex].substring(2, 4), 16).intValue()/255.0f, Integer.valueOf(colors[colorIndex].substring(4, 6), 16).intValue()/255.0f);	
			// The start is delayed by 0 to duration/4 - 1 ms, which needs duration ≥ 4 for
			// nextInt.
			long addTime =time + random.nextInt((int) duration / 4);
			long endTime = addTime +  duration;
			if (type!=0) {
				// Subtracting nextInt(100) - 200 adds 101–200 ms, so pieces from sheets 1 and 2
				// outlive those from sheet 0.
				endTime -= random.nextInt(100)-200;
			}
			if(this.endTime < startTime + endTime) {
				this.endTime = startTime + endTime;
			}
			long animDuration = (endTime-addTime);
			animImage.setStartTime(addTime);
			animImage.setEndTime(endTime);
			
			// The spawn area spans the full canvas width and a band from the touch y down 200
			// relative units, clamped to the canvas.
			float minX = 0, maxX = canvasWidth, minY = y, maxY = y + getFValueFromRelative(200);
			if(minX < 0) minX = 0;
			if(maxX > canvasWidth) maxX = canvasWidth;
			if(minY < 0) minY = 0;
			if(maxY > canvasHeight) maxY = canvasHeight;
			// Base widths are 80, 120 and 60 relative units plus 0 to offset - 1 of jitter; offset
			// must be positive for nextInt.
			int imageWidth = 0,offset = getIValueFromRelative(20);
			if (type == 0) {
				imageWidth = getIValueFromRelative(80) + random.nextInt(offset);
			
			}else if (type == 1) {
				imageWidth = getIValueFromRelative(120) + random.nextInt(offset);
			
			}else if (type == 2) {
				imageWidth = getIValueFromRelative(60) + random.nextInt(offset);
				
			}
			int imageHeight = Math.round(imageWidth / animImage.getWhScale());
			int offsetx = (int)(maxX - minX), offsety = (int)(maxY - minY);
			// An empty span would make nextInt throw, so it is widened to 10.
			if(offsetx < 1) offsetx = 10;
			if(offsety < 1) offsety = 10;
			
			animImage.setX(minX + random.nextInt(offsetx) -imageWidth/2 );
			animImage.setY(minY + random.nextInt(offsety) -imageHeight/2);
			
			animImage.setShowWidth(imageWidth);

			
			List<ValueAnimator> animators = new ArrayList<>();

			//y
			ObjectAnimator ya = ObjectAnimator.ofFloat(animImage, "y", animImage.getY(), animImage.getY() + canvasHeight+random.nextInt(300));
			setAnim(ya,animDuration);
			animators.add(ya);
		
			//x
			ObjectAnimator xa = ObjectAnimator.ofFloat(animImage, "x", animImage.getX(), animImage.getX() - 100 + random.nextInt(200));
			setAnim(xa,animDuration);
			animators.add(xa);

			//alpha
			ObjectAnimator showAlphaa = ObjectAnimator.ofInt(animImage, "alpha", 0,255);
			setAnim(showAlphaa, 200);
			animators.add(showAlphaa);

			//rotate
			ObjectAnimator rotatea ;
			int r = random.nextInt(2);
			if (r==0) {
				rotatea = ObjectAnimator.ofFloat(animImage, "rotate", 0,360);
			}else {
				rotatea = ObjectAnimator.ofFloat(animImage, "rotate", 360,0);
			}
			// The spin period is half the lifetime plus 0–199 ms, repeating endlessly in a random
			// direction.
			rotatea.setDuration(animDuration/2+ random.nextInt(Math.round(200)));
			rotatea.setInterpolator(new LinearInterpolator());
			rotatea.setRepeatCount(-1);
			rotatea.setRepeatMode(ValueAnimator.RESTART);
			animators.add(rotatea);
			
			//图片序列帧
			ObjectAnimator indexa = ObjectAnimator.ofInt(animImage, "bmpIndex", 0,bmps1.size()-1);
			indexa.setDuration(1500);
			indexa.setInterpolator(new LinearInterpolator());
			indexa.setRepeatCount(-1);
			indexa.setRepeatMode(ValueAnimator.RESTART);
			animators.add(indexa);
			
			animImage.setAnimators(animators);
			animImages.add(animImage);
		}
	}
	
	private void setAnim(ObjectAnimator anim,long duration) {
		anim.setDuration(duration);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
	}

}
