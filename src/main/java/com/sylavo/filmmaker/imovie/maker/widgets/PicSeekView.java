/*
 * Moves a cursor view across the screen width in proportion to playTime/totalTime, and turns drags
 * and taps into new play times sent to a PlaySeekListener. While a touch is active, touchFlag
 * makes setProgress ignore playback updates so the cursor follows the finger. totalTime should be
 * set first, because the position ratio divides by it.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class PicSeekView extends FrameLayout {
    private int padding=5;
    private int cursorWidth=16;
    private int cursorHeight=40;
    private View cursor;//游标
    private RectF cursorRect;
    private RectF cursorTouchRect;
    private long playTime;
    private int viewWidth;
    private long totalTime;
    private PlaySeekListener seekListener;
    public PicSeekView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public PicSeekView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pic_seek, this, true);
        cursor=findViewById(R.id.cursor);
        padding=ScreenInfoUtil.dip2px(getContext(),padding);
        cursorWidth=ScreenInfoUtil.dip2px(getContext(),cursorWidth);
        cursorHeight=ScreenInfoUtil.dip2px(getContext(),cursorHeight);
        cursorRect=new RectF();
        cursorTouchRect=new RectF();
    }
    public void setProgress(long time){
       if(!touchFlag){
           playTime =time;
           updateCursor();
       }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the cursor rect widened by 30 dp on each side. Inside it, a drag starts
        // from the finger. Outside it, touchX starts at the cursor's x, so the finger's distance
        // from the cursor becomes the seek. For example, with width 1000, total 10000 and play
        // 2000, touchX is 200; lifting at 600 adds 4000, giving 6000.
        if(event.getAction()== MotionEvent.ACTION_DOWN){

          int offsetTouch=ScreenInfoUtil.dip2px(getContext(),30);
          cursorTouchRect.set(cursorRect);
          cursorTouchRect.left-=offsetTouch;
          cursorTouchRect.right+=offsetTouch;
          if(cursorTouchRect.contains(event.getX(),event.getY())){
              isContain=true;
              touchFlag=true;
              touchX=event.getX();
          }else{
              touchFlag=true;
              touchX=(float)((double)playTime/totalTime)*viewWidth;
          }
        }else if(event.getAction()== MotionEvent.ACTION_MOVE){
            touchFlag=true;
            double offsetTime=(event.getX()-touchX)/viewWidth*totalTime;
            // A move that would land below 0 or at or past totalTime is dropped. touchX then stays
            // put, so the next move is measured from the last accepted point.
            if(0<=playTime +offsetTime &&(playTime +offsetTime)<totalTime){
                playTime +=offsetTime;
                touchX=event.getX();
                if(seekListener!=null)
                seekListener.onPlaySeek(playTime);
            }
        }else if(event.getAction()== MotionEvent.ACTION_UP){
            // Only touches that began outside the cursor apply a final offset on release. Drags
            // started on the cursor already applied theirs during the moves.
            if(!isContain) {
                double offsetTime = (event.getX() - touchX) / viewWidth * totalTime;
                if (0 <= playTime + offsetTime && (playTime + offsetTime) < totalTime) {
                    playTime += offsetTime;
                    touchX = event.getX();
                    if (seekListener != null)
                        seekListener.onPlaySeek(playTime);
                }
            }
            touchFlag=false;
            if(isContain){
                isContain=false;
            }
        }else if(event.getAction()== MotionEvent.ACTION_CANCEL){
            touchFlag=false;
            isContain=false;
        }
        updateCursor();
        // Down and move return true, which keeps the rest of the gesture coming to this view. Up
        // and cancel return false.
        return touchFlag;
    }
    boolean touchFlag=false;
    boolean isContain=false;
    private float touchX;
    public void updateCursor(){
        // Width is taken from the screen, not the view, and is refreshed on each update. The touch
        // math uses whatever value was last stored.
        viewWidth= ScreenInfoUtil.screenWidth(getContext());
        float playx=(float)((double)playTime/totalTime)*viewWidth;
        // The cursor is centred on the play position. Only its left edge is applied as a margin,
        // while the full rect is kept for touch hit tests.
        cursorRect.set(playx-cursorWidth/2,0,playx+cursorWidth/2,cursorHeight);
        LayoutParams lp= (LayoutParams) cursor.getLayoutParams();
        lp.leftMargin=Math.round(cursorRect.left);
        cursor.setLayoutParams(lp);
    }
    public void setSeekListener(PlaySeekListener seekListener){
        this.seekListener=seekListener;
    }

    public void setTotalTime(long time){
        this.totalTime =time;
    }

}
