/*
 * Draws a timeline of frame thumbnails with a draggable play cursor and turns touches into seek
 * times. setData fills the strip from the project's first part and fixes totalTime. setProgress
 * and the touch handlers change playTime, and updateCursor maps it to the cursor's left margin and
 * pushes it to the part-time view. Touches that start within 30dp of the cursor are intercepted
 * and dragged in onTouchEvent; a tap elsewhere jumps by the distance between the tap and the
 * cursor when the finger lifts. Seeks and delete-button visibility are reported through
 * PlaySeekListener.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.PreviewAdapter;

import java.util.List;

import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class VideoSeekView extends FrameLayout {
    private int padding = 5;
    private int cursorWidth = 6;
    private int cursorHeight = 45;
    private RecyclerView recyclerView;
    private View cursor;
    private PlaySeekListener seekListener;
    private PreviewAdapter previewAdapter;
    private long totalTime;
    private long playTime;

    private ShowPartTimeView partTimeView;
    public VideoSeekView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public VideoSeekView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_seek, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        cursor = findViewById(R.id.cursor);
        partTimeView = (ShowPartTimeView) findViewById(R.id.show_part_time_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // Sizes are declared in dp and converted to pixels once here. Both rects are created here
        // because the touch handlers and updateCursor write into them.
        padding = ScreenInfoUtil.dip2px(getContext(), padding);
        cursorWidth = ScreenInfoUtil.dip2px(getContext(), cursorWidth);
        cursorHeight = ScreenInfoUtil.dip2px(getContext(), cursorHeight);
        cursorRect = new RectF();
        cursorTouchRect = new RectF();
    }

    public void setData(final VideoProject project){
        VideoPart part = project.getVideoPart(0);
        if(part!=null){
            previewAdapter = new PreviewAdapter(getContext(), part,part.getVideoSource().getPreviewsGrabber());
            int thumbCount = 11;
            // Eleven thumbnails share the screen width minus both paddings, rounded down: a 1080px
            // screen with 15px of padding gives (1080 - 30) / 11 = 95px each.
            int width = (ScreenInfoUtil.screenWidth(getContext())- padding*2)/thumbCount;
            previewAdapter.setThumbWidth(width);
            previewAdapter.setThumbHeight(ScreenInfoUtil.dip2px(getContext(),35));
            previewAdapter.setThumbCount(thumbCount);
            recyclerView.setAdapter(previewAdapter);
        }
        // totalTime is set even when part 0 is missing. Cursor placement divides by it, so setData
        // must run before progress updates or touches are handled.
        totalTime = Math.round(project.getLengthInTime());
        partTimeView.setTotalTime(totalTime);
    }

    public void setProgress(long time){
        // Playback updates are ignored while the user drags the cursor, so they don't pull it back
        // from under the finger.
        if (!touchFlag){
            playTime = time;
            updateCursor();
        }
    }
    public PartInterface getSeletDelPart(){
       return partTimeView.getSelectPart();
    }

    public void setPartList(List<? extends  PartInterface> list){
        partTimeView.setPartList(list);
    }

    private float touchX;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            //判断是点到播放头
            int touchAdd = ScreenInfoUtil.dip2px(getContext(),30);
            // The hit box is the cursor rectangle widened by 30dp on each side with its height
            // kept, so the touch must also fall within the cursor's vertical extent.
            cursorTouchRect.set(cursorRect);
            cursorTouchRect.left-=touchAdd;
            cursorTouchRect.right+=touchAdd;
            if (cursorTouchRect.contains(event.getX(),event.getY())){
                // Returning true from this method steals the gesture from the thumbnail list, so
                // the drag continues in onTouchEvent.
                isContain = true;
                touchFlag = true;
                touchX = event.getX();
            }else {
                touchFlag = false;
                // Anchors the tap at the cursor's current x, using the same formula as
                // updateCursor.
                touchX = padding+(float)(1.0*playTime/totalTime)*viewWidth;
            }
        }else if (event.getAction() == MotionEvent.ACTION_UP){
            if (!isContain){
                // Maps the pixel distance from cursor to lift point into time: with viewWidth 1000
                // and totalTime 20000, lifting 100px right of the cursor adds 2000. The jump is
                // dropped if it would leave [0, totalTime).
                double it = 1.0*(event.getX()- touchX)/viewWidth * totalTime;
                if ((0 <= playTime + it) && (playTime + it < totalTime)){
                    playTime += it;
                    touchX = event.getX();

                    if (seekListener != null){
                        seekListener.onPlaySeek(playTime);
                        updateCursor();
                    }
                }
            }
            touchFlag = false;
            if (isContain){
                isContain = false;
            }
        }
        return touchFlag;
    }

    /**
     * touchFlag is true while a cursor drag owns the gesture; isContain records that the down
     * event hit the cursor.
     */
    boolean touchFlag = false;
    boolean isContain = false;
    private int viewWidth;
    private RectF cursorRect;
    private RectF cursorTouchRect;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            //判断是点到播放头
            int touchAdd = ScreenInfoUtil.dip2px(getContext(),30);
            cursorTouchRect.set(cursorRect);
            cursorTouchRect.left-=touchAdd;
            cursorTouchRect.right+=touchAdd;
            if (cursorTouchRect.contains(event.getX(),event.getY())){
                isContain = true;
                touchFlag = true;
                touchX = event.getX();
            }else {
                touchFlag = false;
            }
        }else if (event.getAction() == MotionEvent.ACTION_MOVE){
            // Each move adds the time for the pixels moved since the last accepted point, and the
            // double is truncated when added to the long playTime. touchX only advances when the
            // step stays inside [0, totalTime), so a rejected step is measured from the old anchor
            // on the next move.
            touchFlag = true;
            double it = 1.0*(event.getX()- touchX)/viewWidth * totalTime;
            if ((0 <= playTime + it) && (playTime + it < totalTime)){
                playTime += it;
                touchX = event.getX();

                if (seekListener != null){
                    seekListener.onPlaySeek(playTime);
                }
            }
        }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            touchFlag = false;
            if (isContain){
                isContain = false;
            }
        }
        // Redraws after every event, including a down that missed the cursor. Returning false on
        // that down lets Android stop sending the rest of the gesture to this view.
        updateCursor();
        return touchFlag;
    }

    public void updateCursor(){
        // Re-read on each call and cached for the touch handlers, which use it to convert pixels
        // to time.
        viewWidth = recyclerView.getWidth();
        // With padding 15, viewWidth 1000 and playTime 5000 of 20000, playx = 15 + 250 = 265. An
        // 18px cursor then gets left margin 256, because half its width is taken by integer
        // division.
        float playx = padding+(float)(1.0*playTime/totalTime)*viewWidth;
        cursorRect.set(playx-cursorWidth/2,0,playx+cursorWidth/2,cursorHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursor.getLayoutParams();
        lp.leftMargin = Math.round(cursorRect.left);
        cursor.setLayoutParams(lp);

        partTimeView.setPlayTime(playTime);

        if (seekListener!=null){
            // The delete button is shown only while the part-time view reports a selected part.
            seekListener.onDelButtonState(partTimeView.getSelectPart()!=null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void invalidate() {
        // Also redraws the part-time overlay, which does not follow this view's invalidation by
        // itself.
        super.invalidate();
        partTimeView.invalidate();
    }

    public void setSeekListener(PlaySeekListener seekListener) {
        this.seekListener = seekListener;
    }
}
