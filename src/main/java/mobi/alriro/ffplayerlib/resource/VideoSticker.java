/*
 * Holds a timed sticker overlay: a bitmap shown between startTime and endTime and placed by
 * StickerShowState keyframes in locationList, kept in ascending startTime. getShowMatrix
 * interpolates the nine matrix values between the keyframes around a timestamp. draw combines that
 * matrix, or the previous keyframe's matrix as is when isChangeLocation is set, with the fade
 * alpha from fadingAlpha, and can add a border with control icons. drawBorder stores the icon
 * rectangles that contains(x, y, timestamp) later hit-tests, so control hits reflect the last
 * drawn border. drawInBitmapCanvas renders for output by rescaling the preview-space matrix to the
 * target canvas width.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import mobi.alriro.ffplayerlib.R;
import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class VideoSticker implements PartInterface {

	/**
	 * Which part of the sticker the last successful contains(x, y, timestamp) hit: the body, the
	 * rotate/scale control, the anchor icon or the cancel icon.
	 */
	public enum TouchType{
		IMAGE,
		ROTATE,
		ANCHOR,
		ANCHOR_CANCEL
	}

	/**
	 * Overwritten only on a hit; a miss leaves the previous value in place.
	 */
	protected TouchType touchType = TouchType.IMAGE;

	protected Context context;

	/**
	 * Width of the preview canvas that keyframe matrices are expressed in; drawInBitmapCanvas
	 * divides the output canvas width by it.
	 */
	protected int canvasWidth;
	protected int canvasHeight;

	protected Paint mPaint;
	/**
	 * Alpha from 0 to 255 applied to mPaint before each draw.
	 */
	protected int mShowAlpha;
	/**
	 * Last timestamp passed to fadingAlpha; the same timestamp again leaves mShowAlpha unchanged.
	 */
	protected long oldTime;
	protected int imageWidth;
	protected int imageHeight;

	protected Matrix oriMatrix;
	protected Bitmap stickerBmp;


	// 控制按钮
	protected Rect btnCtrlRect; // 控制旋转和缩放
	protected Rect btnCancelRect; // 移出区域
	protected Rect btnAnchorRect; // 多个贴图时固定区域
	protected Rect btnCtrlTouchRect; // 控制旋转和缩放

	protected Paint paint;
	/**
	 * Four corner x,y pairs reused by drawBorder for every border it maps.
	 */
	protected float[] points;


	protected boolean isShowBorder;
	protected boolean isShowCancel = false;
	protected boolean isShowAnchor = true;
	protected boolean isChangeLocation = false;
	protected boolean isShowAlphaAnim = true;

	/**
	 * Kept in ascending startTime by addStickerLocat; the previous/next lookups and
	 * getLastStickerLocation rely on that order.
	 */
	protected List<StickerShowState> locationList;

	/**
	 * Tolerance on either side of a keyframe's startTime used by getNowStickerLocation.
	 */
	protected int frameOffset = 6;
	protected long startTime;
	protected long endTime;
	/**
	 * Length of the fade-in at the start and the fade-out at the end, in the same units as the
	 * timestamps.
	 */
	protected long fadingTime = 600 ; // 渐隐渐显


	public VideoSticker(Context context) {
		this.context = context;
		locationList = new ArrayList<>();
		points=new float[8];
		paint=new Paint();
		paint.setStrokeWidth(ScreenInfoUtil.dip2px(context, 2));
		paint.setColor(Color.parseColor("#ff3f80"));
		btnCtrlRect = new Rect();
		btnCancelRect = new Rect();
		btnAnchorRect = new Rect();
		btnCtrlTouchRect = new Rect();

		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Adding a keyframe whose startTime equals an existing one replaces it, and the list is
	 * re-sorted afterwards.
	 */
	public void addStickerLocat(final StickerShowState sl){
		Iterator<StickerShowState> iterator = locationList.iterator();
		while(iterator.hasNext()){
			StickerShowState showState = iterator.next();
			if(showState.startTime == sl.startTime){
				iterator.remove();
			}
		}
		locationList.add(sl);
		Collections.sort(locationList, new Comparator<StickerShowState>() {
			@Override
			public int compare(StickerShowState o1, StickerShowState o2) {
				// Compares explicitly rather than subtracting, since casting a long difference to
				// int could overflow and flip the sign.
				return o1.startTime == o2.startTime ? 0 : (o1.startTime > o2.startTime ? 1 : -1);
			}
		});
	}

	public void setStickerBmp(Bitmap stickerBmp) {
		this.stickerBmp = stickerBmp;
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}
	//删除一个时间之后的所有对象
	public void delLaterLocation(long fromTime){
		Iterator<StickerShowState> iterator = locationList.iterator();
		while(iterator.hasNext()){
			StickerShowState stickerShowState = iterator.next();
			if (stickerShowState.startTime >= fromTime)
				iterator.remove();
		}
	}

	/**
	 * The bound is strict, and the result reports whether any keyframe was removed.
	 */
	public boolean delBeforeLocation(long fromTime) {
		Iterator<StickerShowState> iterator = locationList.iterator();
		boolean ret = false;
		while(iterator.hasNext()){
			StickerShowState stickerShowState = iterator.next();
			if (stickerShowState.startTime < fromTime){
				iterator.remove();
				ret = true;
			}
		}
		return ret;
	}

	public void delStickerLocation(StickerShowState sl){
		if(locationList == null || sl == null){
			return;
		}

		locationList.remove(sl);
	}
	/**
	 * Returns the first keyframe in list order that has its first flag set, which need not be
	 * index 0; null when none does.
	 */
	public StickerShowState getFirstStickerLocation(){
		Iterator<StickerShowState> iterator = locationList.iterator();
		StickerShowState state = null;
		while(iterator.hasNext()){
			state = iterator.next();
			if(state.first){
				return state;
			}
		}
		return null;
	}
	// 获取最后一个模板
	public StickerShowState getLastStickerLocation(){
		// Because the list is sorted, this is the keyframe with the latest startTime.
		return (locationList != null && locationList.size() > 0) ? locationList.get(locationList.size() - 1) : null;
	}

	/**
	 * After this, stickerBmp is null, so the draw methods skip drawing and contains measures a
	 * zero-size box.
	 */
	public void release() {
		if (stickerBmp != null && !stickerBmp.isRecycled()) {
			stickerBmp.recycle();
		}
		stickerBmp = null;
	}

	/**
	 * Example: keyframes at 1000 and 2000 with timestamp 1250 give scale 0.25, so each value is
	 * pre + (next - pre) * 0.25. Before the first keyframe, previous falls back to it and next is
	 * the same object, so scale stays 0. After the last keyframe, next is null and becomes
	 * previous. An empty list yields an identity matrix.
	 */
	public Matrix getShowMatrix(long timestamp){
		StickerShowState previous = getPreviousStickerLocation(timestamp);
		StickerShowState next = getNextStickerLocation(timestamp);
		float scale = 0f;
		Matrix newMatrix = null;

		if(previous == null){
			newMatrix = new Matrix();
		}else {

			if (next != null && next != previous) {
				scale = (float) (timestamp - previous.startTime) / (float) (next.startTime - previous.startTime);
			}

			if (next == null) {
				next = previous;
			}


			float[] preMat = new float[9];
			float[] nextMat = new float[9];
			float[] drawMat = new float[9];
			previous.matrix.getValues(preMat);
			next.matrix.getValues(nextMat);


			for (int i=0;i<9;i++){
					drawMat[i]=preMat[i]+(nextMat[i]-preMat[i])*scale;
			}
			newMatrix = new Matrix();
			newMatrix.setValues(drawMat);
		}
		return newMatrix;
	}

	/**
	 * Example with fadingTime 600, startTime 0 and endTime 5000: t=300 gives 127, t=4700 gives 127
	 * and t=2000 gives 255. When the shown span is shorter than twice fadingTime, the fade-in
	 * branch takes precedence.
	 */
	protected void fadingAlpha(long timestamp) {
		long previousTime = oldTime;
		oldTime = timestamp;
		if (previousTime != oldTime) {
			if(timestamp - startTime <= fadingTime){
				mShowAlpha = (int) ((timestamp - startTime) / (double)fadingTime * 255);
			}else if(endTime - timestamp <= fadingTime){
				mShowAlpha = (int) ((endTime - timestamp) / (double)fadingTime * 255);
			}else {
				mShowAlpha = 255;
			}
		}
	}

	public void draw(Canvas canvas, long timestamp) {
		// The range is inclusive at both ends here, while contains(long) excludes endTime.
		if (startTime <= timestamp && timestamp <= endTime) {
			if(isShowAlphaAnim){
				fadingAlpha(timestamp);
			}else {
				mShowAlpha = 255;
			}
			mPaint.setAlpha(mShowAlpha);
			Matrix newMatrix = null;
			// In this mode the keyframe's own Matrix object is drawn, with no interpolation
			// between keyframes.
			if(isChangeLocation){
				StickerShowState preSL = getPreviousStickerLocation(timestamp);
				if(preSL != null){
					newMatrix = preSL.matrix;
				}
			}else {
				newMatrix = getShowMatrix(timestamp);
			}

			//画上预览的图像
			if (stickerBmp != null && !stickerBmp.isRecycled()) {
				if(newMatrix != null){
					canvas.drawBitmap(stickerBmp, newMatrix, mPaint);
					if(isShowBorder) {
						drawBorder(canvas, newMatrix, stickerBmp.getWidth(), stickerBmp.getHeight());
					}
				}
			}
		}
	}

	public void drawInBitmapCanvas(Canvas canvas, long timestamp) {
		if (startTime <= timestamp && timestamp <= endTime) {
			// Unlike draw, this path always fades and always interpolates, whatever
			// isShowAlphaAnim and isChangeLocation say, and draws no border.
			fadingAlpha(timestamp);

			mPaint.setAlpha(mShowAlpha);

			Matrix newMatrix = getShowMatrix(timestamp);

			//画上预览的图像
			if (stickerBmp != null && !stickerBmp.isRecycled()) {
				Matrix newMat = new Matrix(newMatrix);
				// Example: an output canvas 1080 wide with canvasWidth 540 doubles the
				// preview-space matrix.
				float scale1 = (float) canvas.getWidth() / canvasWidth;
				newMat.postScale(scale1,scale1);
				canvas.drawBitmap(stickerBmp, newMat, mPaint);
			}
		}

	}

	/**
	 * The outline sits 8 dp outside the bitmap's corners, mapped through the sticker matrix in the
	 * order top-left, top-right, bottom-right, bottom-left. The anchor, cancel and control
	 * rectangles are 24 dp squares centred on the top-left, top-right and bottom-right corners.
	 * They are updated even when their icons are hidden.
	 */
	protected void drawBorder(Canvas canvas, Matrix matrix, int width, int height) {
		int offset = ScreenInfoUtil.dip2px(context, 8);

		points[0]=-offset;
		points[1]=-offset;
		points[2]=width+offset;
		points[3]=-offset;
		points[4]=width+offset;
		points[5]=height+offset;
		points[6]=-offset;
		points[7]=height+offset;

		matrix.mapPoints(points);

		canvas.drawLine(points[0],points[1],points[2],points[3],paint);
		canvas.drawLine(points[2],points[3],points[4],points[5],paint);
		canvas.drawLine(points[4],points[5],points[6],points[7],paint);
		canvas.drawLine(points[0],points[1],points[6],points[7],paint);

		Drawable drawCtorl = context.getResources().getDrawable(R.mipmap.img_sticker_move);
		Drawable drawAuchor = context.getResources().getDrawable(R.mipmap.img_sticker_pin);
		Drawable drawCancel = context.getResources().getDrawable(R.mipmap.img_sticker_pin_del);

		int ctrolSize = ScreenInfoUtil.dip2px(context, 24);

		btnAnchorRect.set((int)points[0] - ctrolSize / 2, (int)points[1] - ctrolSize / 2, (int)points[0] + ctrolSize / 2, (int)points[1] + ctrolSize / 2);
		btnCancelRect.set((int)points[2] - ctrolSize / 2, (int)points[3] - ctrolSize / 2, (int)points[2] + ctrolSize / 2, (int)points[3] + ctrolSize / 2);
		btnCtrlRect.set((int)points[4] - ctrolSize / 2, (int)points[5] - ctrolSize / 2, (int)points[4] + ctrolSize / 2, (int)points[5] + ctrolSize / 2);

		drawCtorl.setBounds(btnCtrlRect);
		drawCtorl.draw(canvas);

		if (isShowAnchor) {
			drawAuchor.setBounds(btnAnchorRect);
			drawAuchor.draw(canvas);
		}
		if (isShowCancel) {
			drawCancel.setBounds(btnCancelRect);
			drawCancel.draw(canvas);
		}
	}

	public StickerShowState getNowStickerLocation(int nowFrame){
		StickerShowState selectSLocation = null;
		for(StickerShowState location : locationList){
			// Example: with frameOffset 6, a keyframe at 100 matches nowFrame 94 through 106; the
			// earliest matching keyframe wins.
			if(nowFrame >= location.startTime - frameOffset && location.startTime + frameOffset >= nowFrame){
				selectSLocation = location;
				break;
			}
		}
		return selectSLocation;
	}

	/**
	 * Returns the last keyframe at or before timestamp, falls back to the first keyframe when
	 * timestamp precedes them all, and is null only for an empty list.
	 */
	public StickerShowState getPreviousStickerLocation(long  timestamp){
		StickerShowState selectSLocation = null;
		for(StickerShowState location : locationList){
			if(timestamp >= location.startTime){
				selectSLocation = location;
			}
		}
		if(selectSLocation == null && locationList.size() > 0){
			selectSLocation = locationList.get(0);
		}
		return selectSLocation;
	}

	/**
	 * Returns the first keyframe strictly after timestamp, or null when none is later.
	 */
	public StickerShowState getNextStickerLocation(long  timestamp){
		StickerShowState selectSLocation = null;
		for(StickerShowState location : locationList){
			if(timestamp < location.startTime){
				selectSLocation = location;
				break;
			}
		}
		return selectSLocation;
	}

	/**
	 * Restores ascending startTime order after the list or its entries were changed directly.
	 */
	public void sortStickerLocation(){
		Collections.sort(locationList, new Comparator<StickerShowState>() {
			@Override
			public int compare(StickerShowState o1, StickerShowState o2) {
				return o1.startTime == o2.startTime ? 0 : (o1.startTime > o2.startTime ? 1 : -1);
			}
		});
	}


	
	/**
	 * The body test uses the axis-aligned bounding box of the mapped bitmap corners, so on a
	 * rotated sticker the empty corners of that box also count as hits. The body is tested first,
	 * then the control rectangle widened by 4 dp, then the anchor, then the cancel rectangle,
	 * which is tested only while isShowCancel is set. The control rectangles come from the last
	 * drawBorder call.
	 */
	public boolean contains(float x, float y, long timestamp) {
		Matrix matrix = null;
		if(isChangeLocation){
			StickerShowState sl = getPreviousStickerLocation(timestamp);
			if(sl == null){
				return false;
			}else {
				matrix = getPreviousStickerLocation(timestamp).matrix;
			}
		}else {
			matrix = getShowMatrix(timestamp);
		}

		float[] pts = new float[8];
		int bmpWidth = 0, bmpHeight = 0;


		if (stickerBmp != null && !stickerBmp.isRecycled()) {
			bmpWidth = stickerBmp.getWidth();
			bmpHeight = stickerBmp.getHeight();
		}
		pts[0] = 0;
		pts[1] = 0;
		pts[2] = bmpWidth;
		pts[3] = 0;
		pts[4] = bmpWidth;
		pts[5] = bmpHeight;
		pts[6] = 0;
		pts[7] = bmpHeight;

		int touchOffset = ScreenInfoUtil.dip2px(context, 4);
		btnCtrlTouchRect.set(btnCtrlRect.left-touchOffset,btnCtrlRect.top-touchOffset,btnCtrlRect.right+touchOffset,btnCtrlRect.bottom+touchOffset);

		matrix.mapPoints(pts);
		float minX = Float.MAX_VALUE;
		float maxX = 0;
		float minY = Float.MAX_VALUE;
		float maxY = 0;
		for (int i = 0; i < 8; i += 2) {
			if (minX > pts[i]) {
				minX = pts[i];
			}
			if (maxX < pts[i]) {
				maxX = pts[i];
			}
		}
		for (int i = 1; i < 8; i += 2) {
			if (minY > pts[i]) {
				minY = pts[i];
			}
			if (maxY < pts[i]) {
				maxY = pts[i];
			}
		}

		if (minX <= x && x <= maxX && minY <= y && y <= maxY) {
			touchType = TouchType.IMAGE;
			return true;
		} else if (btnCtrlTouchRect.contains((int)x, (int)y)) {
			touchType = TouchType.ROTATE;
			return true;
		} else if(btnAnchorRect.contains((int)x, (int)y)){
			touchType = TouchType.ANCHOR;
			return true;
		} else if (isShowCancel && btnCancelRect.contains((int)x, (int)y)){
			touchType = TouchType.ANCHOR_CANCEL;
			return true;
		}else {
			return false;
		}
	}

	public int getWidth() {
		return stickerBmp != null ? stickerBmp.getWidth() : 0;
	}

	public int getHeight() {
		return stickerBmp != null ? stickerBmp.getHeight() : 0;
	}

	public Matrix getOriMatrix() {
		return oriMatrix;
	}

	public void setOriMatrix(Matrix oriMatrix) {
		this.oriMatrix = oriMatrix;
	}

	public boolean isShowBorder() {
		return isShowBorder;
	}

	public Bitmap getStickerBmp() {
		return stickerBmp;
	}

	public void setShowBorder(boolean showBorder) {
		isShowBorder = showBorder;
	}

	public boolean isShowAlphaAnim() {
		return isShowAlphaAnim;
	}

	public void setShowAlphaAnim(boolean showAlphaAnim) {
		isShowAlphaAnim = showAlphaAnim;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public boolean contains(long time) {
		// Half-open range: a time equal to endTime is outside, even though draw still renders at
		// endTime.
		return startTime <= time && time < endTime;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the live list; callers who change it should keep ascending startTime or call
	 * sortStickerLocation afterwards.
	 */
	public List<StickerShowState> getLocationList() {
		return locationList;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public void setCanvasWidth(int canvasWidth) {
		this.canvasWidth = canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public void setCanvasHeight(int canvasHeight) {
		this.canvasHeight = canvasHeight;
	}

	public TouchType getTouchType(){
		return touchType;
	}

	public void setShowCancel(boolean isShowCancel) {
		this.isShowCancel = isShowCancel;
	}

	public boolean isChangeLocation() {
		return isChangeLocation;
	}

	public void setChangeLocation(boolean changeLocation) {
		isChangeLocation = changeLocation;
	}

}
