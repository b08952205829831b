/*
 * Lets the user drag a playback cursor across a strip of video thumbnails while a sticker is being
 * added, and shows the span of the project the sticker covers. setData must run first, because it
 * sets the sticker, the project, the current time and totalTime and builds the thumbnail adapter.
 * Dragging the cursor turns horizontal movement into a new time, which is reported through
 * onPlaySeek. setProgress moves the cursor from outside only when no drag is active. Both the
 * cursor and the span bar are placed by left margins computed from the recycler view's width plus
 * padding.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.PreviewAdapter;

import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class EditorStickerView extends FrameLayout {

    public interface EditTouchStickerListener {
        void cancelAddSticker(VideoSticker videoSticker);

        void onPlaySeek(long timeMs);
    }

    private int viewWidth;
    private float touchX;
    private VideoSticker videoSticker;
    private VideoProject videoProject;
    private VideoPart videoPart;
    private RecyclerView recyclerView;
    /**
     * Given in dp here and converted to pixels in iniView. It is the horizontal inset added to
     * both the cursor and the span positions.
     */
    private int padding = 5;
    private View showTimeView;
    private double totalTime;
    private long playTime;
    private PreviewAdapter adapter;
    private EditTouchStickerListener listener;
    private View cursor;
    private RectF cursorRect;
    private RectF cursorTouchRect;
    /**
     * True while a cursor drag is in progress. While it is set, setProgress ignores outside times,
     * and the touch listener returns it to claim the gesture.
     */
    boolean touchFlag = false;
    /**
     * Starts in dp, as does cursorHeight; iniView converts both to pixels.
     */
    private int cursorWidth = 6;
    private int cursorHeight = 50;
    private Handler handler = new Handler();

    public void setListener(EditTouchStickerListener listener) {
        this.listener = listener;
    }

    public EditorStickerView(@NonNull Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_editor_touch_sticker, this, true);
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoSticker != null && listener != null) {
                    listener.cancelAddSticker(videoSticker);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        showTimeView = findViewById(R.id.show_sticker_time_view);
        cursor = findViewById(R.id.cursor);
        padding = ScreenInfoUtil.dip2px(getContext(), padding);
        cursorWidth = ScreenInfoUtil.dip2px(getContext(), cursorWidth);
        cursorHeight = ScreenInfoUtil.dip2px(getContext(), cursorHeight);
        cursorRect = new RectF();
        cursorTouchRect = new RectF();

        findViewById(R.id.touch_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit area is the cursor rect widened by 6 dp on each side, so the thin
                    // cursor is still easy to grab. The vertical range stays 0 to cursorHeight.
                    int offset = ScreenInfoUtil.dip2px(getContext(), 6);
                    cursorTouchRect.set(cursorRect);
                    cursorTouchRect.left -= offset;
                    cursorTouchRect.right += offset;
                    if (cursorTouchRect.contains(event.getX(), event.getY())) {
                        touchFlag = true;
                        touchX = event.getX();
                    } else {
                        touchFlag = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    touchFlag = true;
                    // Pixels moved map linearly onto time across the strip. With viewWidth 1000 px
                    // and totalTime 20000 ms, a 50 px move gives 1000 ms.
                    double offsetTime = (event.getX() - touchX) / viewWidth * totalTime;

                    // A move that would land before 0, or at or past totalTime, is rejected and
                    // touchX keeps its old value, so the rejected distance still counts toward the
                    // next move.
                    if (0 <= playTime + offsetTime && (playTime + offsetTime) < totalTime) {
                        playTime = (long) (playTime + offsetTime);
                        touchX = event.getX();
                        if (listener != null) {
                            listener.onPlaySeek(playTime);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    touchFlag = false;
                }
                // Runs for every event, so the cursor follows playTime even when no move was
                // applied.
                updateCursor();
                return touchFlag;
            }
        });
    }

    public void setData(VideoSticker videoSticker, VideoProject videoProject, VideoPart videoPart, long nowTime) {
        this.videoProject = videoProject;
        this.videoPart = videoPart;
        this.videoSticker = videoSticker;
        videoSticker.setShowBorder(true);
        videoSticker.setShowAlphaAnim(false);
        playTime = nowTime;
        if (videoPart != null) {
            // Needs the part's video source for the previews. When videoPart is null the strip
            // keeps whatever adapter it had before.
            adapter = new PreviewAdapter(getContext(), videoPart, videoPart.getVideoSource().getPreviewsGrabber());
            int count = 11;
            // Eleven thumbnails fill the screen width minus the padding on both sides. With a 1080
            // px screen and 15 px of padding, each is (1080 - 30) / 11 = 95 px.
            int width = (ScreenInfoUtil.screenWidth(getContext()) - padding * 2) / count;
            adapter.setThumbWidth(width);
            adapter.setThumbHeight(ScreenInfoUtil.dip2px(getContext(), 40));
            adapter.setThumbCount(count);
            recyclerView.setAdapter(adapter);
        }
        totalTime = Math.round(videoProject.getLengthInTime());
        // Deferred because the cursor and the span are placed from recyclerView.getWidth(), which
        // is 0 until layout. At width 0 both would sit at the padding edge.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCursor();
                invalidate();
            }
        }, 100);
    }

    /**
     * While a drag is active the cursor keeps the user's position instead of jumping to the
     * playback time. The span bar is still refreshed through invalidate.
     */
    public void setProgress(long time) {
        if (!touchFlag) {
            playTime = time;
            updateCursor();
        }
        invalidate();
    }

    public void updateStickerTime() {
        float width = recyclerView.getWidth();
        // Start and duration become fractions of the project length. With length 20000 ms, start
        // 2000, duration 5000 and a 1000 px strip, the bar is 250 px wide and starts at 100 px
        // plus padding.
        double dScale = (double) videoSticker.getDuration() / videoProject.getLengthInTime();
        double startScale = (double) videoSticker.getStartTime() / videoProject.getLengthInTime();
        int sWidth = (int) Math.round(width * dScale);
        int start = (int) Math.round(width * startScale) + padding;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) showTimeView.getLayoutParams();
        lp.leftMargin = start;
        lp.width = sWidth;
        showTimeView.setLayoutParams(lp);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        updateStickerTime();
    }

    /**
     * Frees the thumbnail adapter and undoes the border and alpha-animation flags that setData put
     * on the sticker.
     */
    public void release() {
        if (adapter != null) {
            adapter.release();
        }
        if (videoSticker != null) {
            videoSticker.setShowBorder(false);
            videoSticker.setShowAlphaAnim(true);
        }
    }

    public void updateCursor() {
        viewWidth = recyclerView.getWidth();
        // playTime divided by totalTime gives the played fraction. At 5000 of 20000 ms on a 1000
        // px strip, the cursor centre sits at padding + 250 px. cursorRect also serves as the
        // touch hit test.
        float playx = padding + (float) (playTime / totalTime) * viewWidth;
        cursorRect.set(playx - cursorWidth / 2, 0,
                playx + cursorWidth / 2,
                cursorHeight);
        LayoutParams lp = (LayoutParams) cursor.getLayoutParams();
        lp.leftMargin = Math.round(cursorRect.left);
        cursor.setLayoutParams(lp);
    }
}
