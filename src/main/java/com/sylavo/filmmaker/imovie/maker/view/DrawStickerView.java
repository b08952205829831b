/*
 * Overlays video stickers that are visible at the current play time, and lets the user select,
 * drag, rotate, scale and anchor them by touch. onDraw draws each sticker whose start and end
 * times include nowTime; playTime updates that time, clears every sticker's changed-location flag
 * and redraws. On ACTION_DOWN the hit sticker becomes seletVideoSticker and nowSL is set to the
 * location state being edited; the sticker's touch type then picks rotate, add anchor or remove
 * anchor. ACTION_MOVE applies scale and rotation about the sprite center, or a translation, to
 * nowSL's matrix. touchPoint holds the last pointer position, so each move applies only the change
 * since the previous event.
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

import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.lib.sticker.util.Vector2D;

public class DrawStickerView extends View {
    private List<VideoSticker> videoStickerList;
    /**
     * Playback time set by playTime, used by both drawing and hit testing.
     */
    private long nowTime;

    private DrawStickerListener listener;
    /**
     * Sticker hit by the last touch-down; cleared when a sticker is added or removed.
     */
    private VideoSticker seletVideoSticker;

    /**
     * Updated on touch-down and on every move, so movement is applied step by step.
     */
    private PointF touchPoint;
    /**
     * Ratio of the new to the old pointer distance from the sprite center, recomputed on each
     * rotate move.
     */
    private float mScaleFactor = 1;
    private PointF mCenter; //The center position coordinates of the pattern corresponding to the screen
    private PointF sCenter;

    /**
     * Location state whose matrix the current gesture changes.
     */
    private StickerShowState nowSL;

    public DrawStickerView(Context context) {
        super(context);
        iniView();
    }

    public DrawStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        videoStickerList = new ArrayList<>();
        touchPoint = new PointF();
        sCenter = new PointF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) { //Touch the screen to start
            if (listener != null) {
                // onTouch is reported on every touch-down, before any hit test.
                listener.onTouch();
            }
            // A hit needs nowTime within the sticker's time range and a point inside it. A sticker
            // with a border ends the scan by returning true. For a hit sticker without a border,
            // the listener is told and the scan goes on, so a later hit replaces
            // seletVideoSticker.
            for (VideoSticker sticker : videoStickerList) {
                if (sticker.getStartTime() <= nowTime && nowTime <= sticker.getEndTime()
                        && sticker.contains(event.getX(), event.getY(), nowTime)) {
                    seletVideoSticker = sticker;
                    if (seletVideoSticker.isShowBorder()) {
                        // Editing starts from the location state in effect at nowTime.
                        nowSL = sticker.getPreviousStickerLocation(nowTime);
                        StickerShowState lastSL = seletVideoSticker.getLastStickerLocation();
                        // If the sticker has not been moved since the last playTime and this state
                        // is not its last one, the state takes the matrix shown at nowTime.
                        if (!seletVideoSticker.isChangeLocation() && lastSL != nowSL) {
                            nowSL.matrix = sticker.getShowMatrix(nowTime);
                        }
                        touchPoint.x = event.getX();
                        touchPoint.y = event.getY();
                        // The flag stays set until the next playTime call clears it.
                        seletVideoSticker.setChangeLocation(true);

                        //Controlled element: rotating
                        if (seletVideoSticker.getTouchType() == VideoSticker.TouchType.ROTATE) {
                            // sCenter gets a copy of the center; the null check covers
                            // getSpriteCenter returning null when no state or sticker is selected.
                            mCenter = getSpriteCenter();
                            if (mCenter != null && sCenter != null) {
                                sCenter.set(mCenter);
                            }

                        } else if (seletVideoSticker.getTouchType() == VideoSticker.TouchType.ANCHOR) {
                            //The anchor point is on, and the location is saved
                            Matrix matrix = new Matrix(seletVideoSticker.getOriMatrix());
                            // The new state starts at nowTime with a copy of the original matrix,
                            // and becomes nowSL so later moves change it.
                            StickerShowState newSl = new StickerShowState();
                            newSl.matrix = matrix;
                            newSl.startTime = nowTime;
                            seletVideoSticker.addStickerLocat(newSl);

                            nowSL = newSl;

                            if (listener != null) {
                                listener.changeLocation();
                            }

                        } else if (seletVideoSticker.getTouchType() == VideoSticker.TouchType.ANCHOR_CANCEL) {
                            //The anchor point is turned off
                            if (nowSL != null) {
                                // Removes the state being edited, only if one was found at
                                // touch-down.
                                seletVideoSticker.delStickerLocation(nowSL);
                                if (listener != null) {
                                    listener.changeLocation();
                                }
                            }
                        }
                        // Returning true for the down event keeps the later MOVE events of this
                        // gesture coming to this view.
                        return true;
                    } else {
                        if (listener != null) {
                            listener.selectSticker(seletVideoSticker);
                            invalidate();
                        }
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The pointer change is computed before the selection check, and touchPoint is updated
            // below even when nothing is selected.
            float posx = event.getX() - touchPoint.x;
            float posy = event.getY() - touchPoint.y;
            if (seletVideoSticker != null && nowSL != null) {
                //Get the screen coordinates of the center of a sprite
                mCenter = getSpriteCenter();
                //If the operation is rotating
                if (seletVideoSticker.getTouchType() == VideoSticker.TouchType.ROTATE) {
                    //First get the magnification ratio
                    float length = distance(mCenter, touchPoint);
                    float newLength = distance(mCenter, new PointF(event.getX(), event.getY()));
                    // For example, if the pointer was 100 px from the center and is now 120 px
                    // away, the factor is 1.2.
                    mScaleFactor = newLength / length;
                    // Rotate angle
                    //The pattern coordinates are the midpoint of rotation
                    Vector2D c = new Vector2D(mCenter.x, mCenter.y);
                    //Here are two vectors
                    Vector2D p1 = new Vector2D(touchPoint.x, touchPoint.y);
                    p1.sub(c);
                    Vector2D p2 = new Vector2D(event.getX(), event.getY());
                    p2.sub(c);

                    // The angle between the vectors from the center to the old and new pointer
                    // positions is converted to degrees for postRotate.
                    double r = p2.angle(p1);
                    float a = (float) Math.toDegrees(r);

                    // Scale and rotation both pivot on the sprite center and are applied after the
                    // matrix's existing transform.
                    nowSL.matrix.postScale(mScaleFactor, mScaleFactor, mCenter.x, mCenter.y);
                    nowSL.matrix.postRotate(a, mCenter.x, mCenter.y);

                } else {
                    //translate
                    nowSL.matrix.postTranslate(posx, posy);
                }
            }


            //Update coordinates
            touchPoint.x = event.getX();
            touchPoint.y = event.getY();
            invalidate();
            return true;
        }
        return false;
    }


    //The screen coordinates of the center of the sprite
    private PointF getSpriteCenter() {
        PointF pointf = null;
        if (nowSL != null && seletVideoSticker != null) {
            //The center coordinates of the pattern
            RectF r = new RectF(0f, 0f, seletVideoSticker.getWidth(), seletVideoSticker.getHeight());
            Matrix m = nowSL.matrix;
            float[] p = new float[2];
            p[0] = r.centerX();
            p[1] = r.centerY();
            m.mapPoints(p);
            pointf = new PointF(p[0], p[1]);
        }
        return pointf;
    }

    //Calculate the distance between two points
    private float distance(PointF pt1, PointF pt2) {
        // Straight-line distance between the two points.
        return (float) Math.sqrt((pt2.x - pt1.x) * (pt2.x - pt1.x) + (pt2.y - pt1.y)
                * (pt2.y - pt1.y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (VideoSticker sticker : videoStickerList) {
            // The bounds include both ends, the same test used for touch hits.
            if (sticker.getStartTime() <= nowTime && nowTime <= sticker.getEndTime()) {
                sticker.draw(canvas, nowTime);
            }
        }

    }

    public void playTime(long nowTime) {
        this.nowTime = nowTime;

        for (VideoSticker sticker : videoStickerList) {
            // Clearing the flag on every sticker makes the next touch-down take a fresh matrix for
            // the new time.
            sticker.setChangeLocation(false);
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
        // The sticker is released after removal, so it must not be used after this call.
        videoSticker.release();
        seletVideoSticker = null;
        invalidate();
    }

    public List<VideoSticker> getVideoStickerList() {
        // Returns the list object itself, so changes made through it affect what this view draws.
        return videoStickerList;
    }

    public void setVideoStickerList(List<VideoSticker> videoStickerList) {
        // Replaces the list without redrawing; the next playTime or invalidate shows it.
        this.videoStickerList = videoStickerList;
    }


    /**
     * @param listener Sticker status listener
     */
    public void setListener(DrawStickerListener listener) {
        this.listener = listener;
    }

    /**
     * changeLocation fires after an anchor is added or removed, onTouch on each touch-down, and
     * selectSticker when a sticker without a border is hit.
     */
    public interface DrawStickerListener {
        void changeLocation();

        void onTouch();

        void selectSticker(VideoSticker videoSticker);
    }
}
