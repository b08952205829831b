/*
 * Custom view for choosing a segment of a music track. It draws a grey background bar, a coloured
 * selection bar between two draggable thumbs, and a white play line running from the left thumb to
 * the current play position. setTime turns the music and video lengths into a maximum selection
 * width and resets the thumbs. onTouchEvent moves and clamps the thumbs, then converts their
 * positions back into start and end times for the listener. All coordinates are padding-free
 * content pixels, and the view must be measured before setTime.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.R;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 播放音乐进度条，背景条，头部
 */
public class PlayMusicControllerView extends View {

    /**
     * Touch-target codes stored in mFlag from ACTION_DOWN until the gesture ends; ACTION_MOVE acts
     * only on CLICK_LEFT and CLICK_RIGHT.
     */
    private static final int CLICK_PLAY = 0; //点击播放键
    private static final int CLICK_LEFT = 1; //左边进度线
    private static final int CLICK_RIGHT = 2; //右边进度线
    private static final int CLICK_LINE = 3; //进度线
    private static final int CLICK_INVALID = -1; //无效点击
    private int mWidth, mHeight;
    /**
     * Thumb centres in content pixels; the track runs from operationSize / 2 to bgBarWidth +
     * operationSize / 2, so a thumb never pokes past either edge.
     */
    private float mLeftThumbX, mRightThumbX, mLeftThumbY, mRightThumbY;
    private Paint mBgBarPaint, mBarPaint, mButtonPaint, mPlayBarPaint;
    private float mPlayThumbX, mPlayThumbY, mPlayEndX, mPlayEndY;

    private int bgBarColor = Color.parseColor("#D8D8D8"); //进度条底边的颜色
    private int barColor = Color.parseColor("#ff00ca");     //进度条正面的颜色
    /**
     * barHeight, playSize, operationSize and minSize start in dp and are overwritten with pixel
     * values in init, so after construction they hold pixels.
     */
    private float barHeight = 2; //进度条的高度
    private float playSize = 16; //播放键的大小
    private float operationSize = 20; //选中片段左右操作键的大小
    /**
     * Longest allowed selection in pixels, set by setTime; dragging a thumb past it pulls the
     * other thumb along.
     */
    private float mValidDistance; //选中片段的距离
    private boolean showPlayThumb = true; //默认展示播放键
    private int minSize = 10; //选中片段的最小长度 单位:dp
    /**
     * Set when the right thumb is pushed to within minSize of the left one; the right thumb is
     * then drawn last, on top, and a touch in the left hit box drags the right thumb instead.
     */
    private boolean above; //辨别左右键的前后关系
    /**
     * 进度条的可用宽度(减去两边的padding和操作键大小)
     */
    private float bgBarWidth;
    private int mFlag = -1; //点击不同位置



    //音乐时长
    private long musicTime;
    private long playTime;
    /**
     * X position of the play head in content pixels; the white play line ends here.
     */
    private float mPlayDistance;

    public PlayMusicControllerView(Context context) {
        this(context, null);
    }


    public PlayMusicControllerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayMusicControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        barHeight = ScreenInfoUtil.dip2px(context, barHeight);
        playSize = ScreenInfoUtil.dip2px(context, playSize);
        operationSize = ScreenInfoUtil.dip2px(context, operationSize);
        minSize = ScreenInfoUtil.dip2px(context, minSize);
        left = getResources().getDrawable(R.mipmap.img_mymusic_left);
        right = getResources().getDrawable(R.mipmap.img_mymusic_right);
        mPlayBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPlayBarPaint.setColor(Color.WHITE);
        mPlayBarPaint.setStyle(Paint.Style.STROKE);
        mPlayBarPaint.setStrokeWidth(barHeight);
        mBgBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonPaint.setColor(Color.WHITE);
        mBgBarPaint.setStrokeWidth(barHeight);
        mBgBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(barHeight);
        // Provisional thumb positions; setTime places them properly once the width is known.
        mLeftThumbX = operationSize / 2;
        mRightThumbX = mLeftThumbX + operationSize / 2;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        mHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Thumb centres stay half a thumb inside each edge, so the usable track is the content
        // width minus one full thumb; e.g. 1000 px content with a 60 px thumb gives 940 px.
        bgBarWidth = mWidth - operationSize;
        // Integer division puts every bar and thumb on the same whole-pixel vertical centre.
        mLeftThumbY = mHeight / 2;
        mRightThumbY = mHeight / 2;

        mPlayThumbY = mHeight / 2;
        mPlayEndY = mHeight / 2;
    }

    private Drawable left, right;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Drawing uses content coordinates, matching the padding offset that onTouchEvent applies
        // to events.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        mBgBarPaint.setColor(bgBarColor);
        mBarPaint.setColor(barColor);
        // Later draws cover earlier ones: the selection bar sits over the background, the play
        // line over the selection, and the thumbs over both.
        drawBgBar(canvas);
        drawBar(canvas);

        drawPlayLine(canvas);
        // Thumbs are drawn only while play-thumb mode is off; setTime turns that mode off, and a
        // tap on the selection bar toggles it.
        if (!showPlayThumb) {
            // Whichever thumb is drawn second ends up on top when the two overlap.
            if (above){
                drawLeftThumb(canvas);
                drawRightThumb(canvas);
            }else {
                drawRightThumb(canvas);
                drawLeftThumb(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * 画底色
     */
    private void drawBgBar(Canvas canvas) {
        canvas.drawLine(operationSize / 2, mHeight / 2, mWidth - operationSize / 2, mHeight / 2, mBgBarPaint);
    }

    /**
     * 画播放点
     */
    private void drawPlayThumb(Canvas canvas) {
        mPlayThumbX = mPlayDistance;
        canvas.drawCircle(mPlayThumbX, mPlayThumbY, playSize / 2, mButtonPaint);
    }

    /**
     * 画选中片段条
     */
    private void drawBar(Canvas canvas) {
        canvas.drawLine(mLeftThumbX, mLeftThumbY, mRightThumbX, mRightThumbY, mBarPaint);
    }

    /**
     * 画播放片段条
     */
    private void drawPlayLine(Canvas canvas) {
        mPlayEndX = mPlayDistance;
        canvas.drawLine(mLeftThumbX, mLeftThumbY, mPlayEndX, mPlayEndY, mPlayBarPaint);
    }

    /**
     * 画选中片段左控制点
     */
    private void drawLeftThumb(Canvas canvas) {
        if (left != null) {
            left.setBounds((int) (mLeftThumbX - operationSize / 2), (int) (mLeftThumbY - operationSize / 2), (int) (mLeftThumbX + operationSize / 2), (int) (mLeftThumbY + operationSize / 2));
            left.draw(canvas);
        }
    }

    /**
     * 画选中片段右控制点
     */
    private void drawRightThumb(Canvas canvas) {
        if (right != null) {
            right.setBounds((int) (mRightThumbX - operationSize / 2), (int) (mRightThumbY - operationSize / 2), (int) (mRightThumbX + operationSize / 2), (int) (mRightThumbY + operationSize / 2));
            right.draw(canvas);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Shifting into content coordinates makes hit tests match the translated canvas; the
        // reverse offset at the end restores the event for any later handler.
        event.offsetLocation(-getPaddingLeft(), -getPaddingTop());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means this view receives no further MOVE or UP
                // events for that gesture.
                if (touchLeft(event)) {//点左边
                    // While the thumbs overlap with the right one on top, a touch on the left hit
                    // box grabs the right thumb, the one the user can see.
                    mFlag = above ? CLICK_RIGHT : CLICK_LEFT;
                    result = true;
                    if (listener != null) {
                        listener.onScrollPlayBefore();
                    }
                } else if (touchRight(event)) {//点右边
                    // Grabbing the right thumb rewinds the play line to the start of the
                    // selection.
                    mPlayDistance = mLeftThumbX;
                    mFlag = CLICK_RIGHT;
                    if (listener != null) {
                        listener.onScrollPlayBefore();
                    }
                    result = true;
                } else if (touchLine(event)) {//点选中片段条
                    mFlag = CLICK_LINE;
                    result = true;
                    // While the thumbs are hidden, touchLeft and touchRight reject every touch, so
                    // this tap is the only way to bring them back.
                    showPlayThumb = !showPlayThumb;
                } else {
                    mFlag = CLICK_INVALID;
                    result = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                result = true;
                if (mFlag == CLICK_LEFT) {//移动左边
                    // Left thumb: it is clamped at the track start. While the span is shorter than
                    // mValidDistance, it can grow or shrink but stays at least minSize before the
                    // right thumb. Once a leftward drag would exceed mValidDistance, the right
                    // thumb follows, keeping the span exactly mValidDistance.
                    if (event.getX() <= operationSize / 2) {
                        mLeftThumbX = operationSize / 2;
                    } else if (mRightThumbX - event.getX() < mValidDistance || event.getX() < operationSize / 2) {
                        if (event.getX() >= mRightThumbX - minSize) {
                            mLeftThumbX = mRightThumbX - minSize;
                        } else {
                            mLeftThumbX = event.getX();
                        }
                    } else {
                        mLeftThumbX = event.getX();
                        mRightThumbX = mLeftThumbX + mValidDistance;
                    }
                    mPlayDistance = mLeftThumbX;
                    if (listener != null) {
                        // Pixel-to-time mapping is (x - operationSize / 2) / bgBarWidth *
                        // musicTime. With a 940 px track, a 60 px thumb and musicTime 60000, x =
                        // 500 gives (470 / 940) * 60000 = 30000, and the track end x = 970 gives
                        // 60000.
                        listener.onStartTime((long) (((mLeftThumbX - operationSize / 2) / bgBarWidth) * musicTime));
                        listener.onEndTime((long) ((((mRightThumbX - operationSize / 2) / bgBarWidth) * musicTime)));
                    }
                    updateView();
                } else if (mFlag == CLICK_RIGHT) {//移动右边
                    // Right thumb: it cannot come closer than minSize to the left thumb, and it is
                    // clamped at the track end. Inside the allowed span it moves freely; beyond
                    // it, the left thumb follows, keeping the span at mValidDistance.
                    if (event.getX() <= mLeftThumbX + minSize) {
                        mRightThumbX = mLeftThumbX + minSize;
                        // Marks the thumbs as pressed together so the right thumb is drawn on top
                        // and grabbed first.
                        above = true;
                    } else if (event.getX() >= bgBarWidth + operationSize / 2) {
                        mRightThumbX = bgBarWidth + operationSize / 2;
                        above = false;
                    } else if (event.getX() - mLeftThumbX < mValidDistance || event.getX() > bgBarWidth + operationSize / 2) {
                        mRightThumbX = event.getX();
                        above = false;
                    } else {
                        mRightThumbX = event.getX();
                        mLeftThumbX = mRightThumbX - mValidDistance;
                        above = false;
                    }
                    // Any drag puts the play line back at the selection start.
                    mPlayDistance = mLeftThumbX;
                    if (listener != null) {
                        listener.onStartTime((long) (((mLeftThumbX - operationSize / 2) / bgBarWidth) * musicTime));
                        listener.onEndTime((long) ((((mRightThumbX - operationSize / 2) / bgBarWidth) * musicTime)));
                    }
                    updateView();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = false;
                // The drag-end callback fires only after a thumb drag; taps on the bar get none,
                // but the redraw below happens in every case.
                if (mFlag == CLICK_LEFT || mFlag == CLICK_RIGHT) {
                    if (listener != null) {
                        listener.onScrollPlayAfter();
                    }
                }
                updateView();
                break;


        }
        event.offsetLocation(getPaddingLeft(), getPaddingTop());
        return result;
    }

    /**
     * 判定是否点击到选中片段的条
     */
    public boolean touchLine(MotionEvent event) {
        // The hit area runs between the inner edges of the two thumbs and is one thumb tall; when
        // the thumbs are closer than one thumb width, the rectangle is inverted and contains
        // nothing.
        RectF lineRect = new RectF(mLeftThumbX + operationSize / 2, mLeftThumbY - operationSize / 2, mRightThumbX - operationSize / 2,
                mLeftThumbY + operationSize / 2);
        return lineRect.contains(event.getX(), event.getY());
    }

    private boolean touchPlay(MotionEvent event) {
        if (!showPlayThumb) {
            return false;
        }
        RectF rectF = new RectF(mPlayThumbX - playSize, mPlayThumbY - playSize, mPlayThumbX + playSize, mPlayThumbY + playSize);
        return rectF.contains(event.getX(), event.getY());
    }

    private boolean touchLeft(MotionEvent event) {
        if (showPlayThumb) {
            return false;
        }
        // The hit box is two thumb sizes square, twice the drawn icon, so the small thumb is
        // easier to grab.
        RectF rectF = new RectF(mLeftThumbX - operationSize, mLeftThumbY - operationSize, mLeftThumbX + operationSize, mLeftThumbY + operationSize);
        return rectF.contains(event.getX(), event.getY());
    }

    private boolean touchRight(MotionEvent event) {
        if (showPlayThumb) {
            return false;
        }
        RectF rectF = new RectF(mRightThumbX - operationSize, mRightThumbY - operationSize, mRightThumbX + operationSize, mRightThumbY + operationSize);
        return rectF.contains(event.getX(), event.getY());
    }

    /**
     * mValidDistance and the callbacks use bgBarWidth, so this must follow measurement. Music
     * 60000 with video 15000 allows 0.25 of a 940 px track (235 px); a video at least as long as
     * the music allows the whole track; musicTime 0 gives a zero-width selection.
     */
    public void setTime(long musicTime, long videoTime) {
        this.musicTime = musicTime;
        showPlayThumb = false;
        mLeftThumbX = operationSize / 2;
        mPlayDistance = mLeftThumbX;
        if (videoTime >= this.musicTime) {
            mValidDistance = bgBarWidth;
        } else {
            mValidDistance = (musicTime == 0 ? 0 : (float) videoTime / musicTime) * bgBarWidth;
        }
        mRightThumbX = mLeftThumbX + mValidDistance;
        if (listener != null) {
            long start = 0;
            // Start is reported as 0 directly because the left thumb has just been placed at the
            // track start.
            listener.onStartTime(start);
            listener.onEndTime((long) ((((mRightThumbX - operationSize / 2) / bgBarWidth) * musicTime)));
        }
        updateView();
    }

    public void setPlayProgress(int playTime) {
        // Inverse of the drag mapping: 30000 of 60000 on a 940 px track with a 60 px thumb gives
        // 470 + 30 = 500. musicTime must already be set through setTime.
        mPlayDistance = ((float) playTime / musicTime) * bgBarWidth + operationSize / 2;
        updateView();
    }

    public void updateView() {
        // invalidate works only on the UI thread, so calls from other threads go through
        // postInvalidate.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    private OnMusicPlayControllerListener listener;

    public void setOnMusicPlayControllerListener(OnMusicPlayControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks: drag start, selection start and end in music time (sent on each move and
     * from setTime), and drag end.
     */
    public interface OnMusicPlayControllerListener {
        void onScrollPlayBefore();

        void onStartTime(long start);

        void onEndTime(long stop);

        void onScrollPlayAfter();

        void onScrollChangePlayTime(long time);
    }

    public int getBgBarColor() {
        return bgBarColor;
    }

    /**
     * Colour setters only store the value; it is applied on the next onDraw.
     */
    public void setBgBarColor(int bgBarColor) {
        this.bgBarColor = bgBarColor;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Takes pixels directly, unlike the dp default that init converts, and redraws at once.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        mPlayBarPaint.setStrokeWidth(this.barHeight);
        mBgBarPaint.setStrokeWidth(this.barHeight);
        mBarPaint.setStrokeWidth(this.barHeight);
        updateView();
    }
}
