/*
 * Draws the video stickers that are active at the current playback time, and lets the user move,
 * scale and rotate a touched sticker or record its path. playTime stores the current time, which
 * onDraw, onTouchEvent and playTime itself then use. Touches are ignored until setVideoProject is
 * called. A down on a bordered TouchVideoSticker starts LONG_TOUCH. Moving past a small distance
 * within 300 ms switches to CHANGE_STICKER_LOCATION, while the first move after that time switches
 * to RECORD_ING and starts playback through the listener. Up or cancel pauses playback and resets
 * the gesture.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.TouchVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchWebpVideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.lib.sticker.util.Vector2D;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class TouchStickerView extends View {


	/**
	 * Ratio of the new to the old finger distance from the sticker center, recomputed on each
	 * ROTATE move.
	 */
	private float mScaleFactor = 1.f;
	/**
	 * Sticker chosen by the last down, cleared whenever the list is changed through
	 * addVideoSticker or delVideoSticker.
	 */
	private TouchVideoSticker seletVideoSticker;

	private PointF mCenter;
	private PointF touchPoint;
	private PointF sCenter;

	//点击选中的贴纸x,y
	private PointF stickerCenter;

	/**
	 * Matrix edited by the current gesture; stopRecord sets it to null, and the move handler
	 * checks for that.
	 */
	private Matrix scaleAndRotateMat;


	//长按事件
	private long longTouchTime = 300;
	/**
	 * Wall-clock time of the down event, set to -1 once the gesture leaves LONG_TOUCH.
	 */
	private long firstTimestamp;

	/**
	 * Playback time last passed to playTime, compared with sticker start and end times and with
	 * the project length.
	 */
	private long nowTime;

	private VideoProject videoProject;

	private TouchStickerListener listener;

	private ActionType actionType = ActionType.NONE;

	//长按移动距离大于此值不判定是否长按
	private float longTouchLocationBorder = 1;

	private List<VideoSticker> videoStickerList;

	//结尾时间值判定
	private long timeBorderOffset = 100;

	protected enum ActionType {
		NONE,
		LONG_TOUCH,
		RECORD_ING,
		CHANGE_STICKER_LOCATION;
	}

	public TouchStickerView(Context context) {
		super(context);
		iniView();
	}

	public TouchStickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniView();
	}


	private void iniView() {
		videoStickerList = new ArrayList<>();
		touchPoint = new PointF();
		sCenter = new PointF();
		// Converts the 1 dip threshold to pixels, so the move threshold scales with screen
		// density.
		longTouchLocationBorder = ScreenInfoUtil.dip2px(getContext(), longTouchLocationBorder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (videoProject == null) return false;

			// Touches near the end are refused; for example, with a length of 10000, any nowTime
			// above 9900 is rejected.
			if (nowTime > videoProject.getLengthInTime() - timeBorderOffset) {
				return false;
			}

			firstTimestamp = System.currentTimeMillis();
			actionType = ActionType.LONG_TOUCH;
			// Stickers are searched in list order. A hit on a sticker that is not a
			// TouchVideoSticker ends the search.
			for (VideoSticker sticker : videoStickerList) {
				//先判断点击点是否在此贴纸区间段内
				if (sticker.getStartTime() <= nowTime && nowTime <= sticker.getEndTime()) {
					//在判断是否包含此点
					if (sticker.contains(event.getX(), event.getY(), nowTime)) {
						if (!(sticker instanceof TouchVideoSticker)) {
							break;
						}
						seletVideoSticker = (TouchVideoSticker) sticker;

						// Only a sticker showing its border starts a gesture. Otherwise the hit is
						// only reported, and the method returns false, so no move events follow.
						if (seletVideoSticker.isShowBorder()) {
							scaleAndRotateMat = seletVideoSticker.getScaleAndRotateMat(nowTime);
							touchPoint.x = event.getX();
							touchPoint.y = event.getY();
							PointF sPoint = null;
							// The accumulated center starts at the sticker's recorded position at
							// nowTime, or at the touch point if it has none.
							if ((sPoint = seletVideoSticker.getPointLocation(nowTime)) != null) {
								stickerCenter = new PointF(sPoint.x, sPoint.y);
							} else {
								stickerCenter = new PointF(touchPoint.x, touchPoint.y);
							}
							return true;
						} else {
							if (listener != null) {
								listener.selectSticker(seletVideoSticker);
								invalidate();
							}
						}
					}
				}
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Offset since the previous event. Adding it to stickerCenter makes the stored center
			// follow the finger.
			float posx = event.getX() - touchPoint.x;
			float posy = event.getY() - touchPoint.y;

			float xoffset = Math.abs(posx);
			float yoffset = Math.abs(posy);

			stickerCenter.x += posx;
			stickerCenter.y += posy;

			if (actionType == ActionType.LONG_TOUCH) {
				long offset = System.currentTimeMillis() - firstTimestamp;
				if (offset < longTouchTime) {

					//没判定时间 判定偏移值
					if (xoffset > longTouchLocationBorder || yoffset > longTouchLocationBorder) {
						//移动基点太大就画贴图
						actionType = ActionType.CHANGE_STICKER_LOCATION;
						// A move beyond longTouchLocationBorder before longTouchTime means a drag
						// rather than a long press.
						firstTimestamp = -1;

						// The copy becomes both the new show state's matrix and scaleAndRotateMat,
						// so later scale and rotate edits change only this new state.
						Matrix matrix = new Matrix(scaleAndRotateMat);

						// When recording has already changed the end time, the touch data is cut
						// back at nowTime, and the listener is told only if that call returns
						// true.
						if (seletVideoSticker.isChangeEndTime()) {
							if (seletVideoSticker.reTouchDataEnd(nowTime)) {
								//更新当前贴片的时间
								if (listener != null) {
									listener.updateStickerTime();
								}
							}
						}

						StickerShowState newSl = new StickerShowState();
						newSl.matrix = matrix;
						newSl.startTime = nowTime;
						seletVideoSticker.addStickerLocat(newSl);

						scaleAndRotateMat = matrix;
					}

				} else {

					// Reached only by a move event that arrives longTouchTime or more after the
					// down.
					actionType = ActionType.RECORD_ING;
					firstTimestamp = -1;
					seletVideoSticker.setChangeEndTime(true);

					if (listener != null) {
						listener.onPlay();
					}
				}
			}

			if (seletVideoSticker != null) {


				if (actionType == ActionType.CHANGE_STICKER_LOCATION) {

					if (scaleAndRotateMat != null) {
						mCenter = getSpriteCenter();


						// Example: a finger moving from 100 to 150 units from the center gives a
						// factor of 1.5. The angle between the old and new finger vectors is
						// applied as degrees, both around the center.
						if (seletVideoSticker.getTouchType() == VideoSticker.TouchType.ROTATE) {
							float length = distance(mCenter, touchPoint);
							float newLength = distance(mCenter, new PointF(event.getX(), event.getY()));
							mScaleFactor = newLength / length;

							Vector2D c = new Vector2D(mCenter.x, mCenter.y);
							Vector2D p1 = new Vector2D(touchPoint.x, touchPoint.y);
							p1.sub(c);

							Vector2D p2 = new Vector2D(event.getX(), event.getY());
							p2.sub(c);

							double r = p2.angle(p1);//转过的弧度
							float a = (float) Math.toDegrees(r);//转过的角度
							scaleAndRotateMat.postScale(mScaleFactor, mScaleFactor, mCenter.x, mCenter.y);
							scaleAndRotateMat.postRotate(a, mCenter.x, mCenter.y);


						} else {
							// For other touch types, the drag records the accumulated center at
							// the current time.
							seletVideoSticker.addTouchPoint(stickerCenter.x, stickerCenter.y, nowTime);
						}

					}
				} else if (actionType == ActionType.RECORD_ING) {
					seletVideoSticker.addTouchPoint(stickerCenter.x, stickerCenter.y, nowTime);
				}

				// Storing the current position makes the next offset relative to this event.
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
			}

			invalidate();
			return true;

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopRecord();
		}
		return false;
	}

	private void stopRecord() {
		//结束录制
		if (listener != null) {
			listener.onPause();
		}
		firstTimestamp = -1;
		scaleAndRotateMat = null;
		actionType = ActionType.NONE;
	}

	/**
	 * Maps the center of a width-by-height rectangle through the show matrix at nowTime, or
	 * returns null when there is no matrix or selected sticker.
	 */
	private PointF getSpriteCenter() {
		PointF f = null;
		if (scaleAndRotateMat != null && seletVideoSticker != null) {
			RectF r = new RectF(0, 0, seletVideoSticker.getWidth(), seletVideoSticker.getHeight());
			Matrix m = seletVideoSticker.getShowMatrix(nowTime);
			float[] center = new float[]{
					r.centerX(), r.centerY()
			};
			m.mapPoints(center);
			f = new PointF(center[0], center[1]);
		}
		return f;
	}

	private float distance(PointF pt1, PointF pt2) {
		float distance = (float) (Math.sqrt((pt2.x - pt1.x) * (pt2.x - pt1.x) + (pt2.y - pt1.y) * (pt2.y - pt1.y)));
		return distance;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (VideoSticker sticker : videoStickerList) {
			if (sticker.getStartTime() <= nowTime && nowTime <= sticker.getEndTime()) {
				sticker.draw(canvas, nowTime);
			} else {
				// Off-screen webp stickers free their images until they come back into their time
				// range.
				if (sticker instanceof TouchWebpVideoSticker) {
					//释放非显示区域内的图片
					sticker.release();
				}
			}
		}
	}

	public void playTime(long nowtTime) {
		this.nowTime = nowtTime;

		if (videoProject != null) {
			if (nowtTime > videoProject.getLengthInTime() - timeBorderOffset) {
				stopRecord();
			}else if (actionType == ActionType.RECORD_ING) {
				// While recording, every tick appends the last center at the new time, so the path
				// keeps growing even when the finger is still.
				seletVideoSticker.addTouchPoint(stickerCenter.x, stickerCenter.y, nowtTime);
			}
		}

		invalidate();
	}

	public void addVideoSticker(VideoSticker videoSticker) {
		videoStickerList.add(videoSticker);
		seletVideoSticker = null;
		invalidate();
	}

	public void delVideoSticker(VideoSticker videoSticker) {
		videoStickerList.remove(videoSticker);
		videoSticker.release();
		seletVideoSticker = null;
		invalidate();
	}

	public void setVideoProject(VideoProject videoProject) {
		this.videoProject = videoProject;
		// After this call, addVideoSticker and delVideoSticker act on the list this method
		// returns.
		videoStickerList = videoProject.getVideoStickerList();
	}

	public void setListener(TouchStickerListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives playback control requests, end-time updates and taps on borderless stickers.
	 */
	public interface TouchStickerListener {
		void onPlay();

		void onPause();

		void updateStickerTime();

		void selectSticker(VideoSticker videoSticker);
	}


}
