/*
 * Shows a picture slideshow project on a GPUImageView, with sticker, frame and touch-animation
 * layers stacked over it, and hands playback to a SlideshowPlayer. setVideoProject must run first:
 * it builds the player and the filter handler and shows the first image, and most other methods
 * use those objects. setVideoPlayListener then wraps the caller's listener. Each time tick goes
 * out to the overlays and the filter handler, and it also drives the picture swap. The picture
 * after the current one is preloaded into the shared PicBitmapPool, so a step forward can take it
 * from there instead of from the project.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.GifFrameRes;
import com.sylavo.filmmaker.imovie.maker.utils.PicBitmapPool;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.FilterPart;
import mobi.alriro.ffplayerlib.core.FilterPartHandler;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.SlideshowPlayer;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.player.VideoPlayObserver;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.TouchAnimView;
import mobi.alriro.lib.filter.gpu.GPUFilterFactory;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.GPUImageView;
import mobi.alriro.lib.filter.gpu.core.GPUImage;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

public class PicPlayView extends FrameLayout {
    private SlideshowPlayer slideshowPlayer;
    /**
     * Copied into the player only inside createPlayer, so setPlayedStartPause must be called
     * before setVideoProject to have any effect.
     */
    private boolean isPlayedStartPause;
    private VideoProject videoProject;
    private TouchStickerView touchStickerView;
    private DrawFrameView drawFrameView;
    private FilterPartHandler filterHandler;
    private Handler handler = new Handler();
    /**
     * Index of the picture now on the GPU view; it starts at 0 to match the first picture that
     * setVideoProject shows.
     */
    private int curPicPos = 0;
    private PicBitmapPool picBitmapPool;
    private TouchAnimView touchAnimView;


    /**
     * Told about play/pause toggles made by touching the animation layer; may be null, and every
     * call checks for that.
     */
    private TouchListener touchListener;
    /**
     * Size of the area that matches the project's aspect, set by initLayout and returned by
     * getShowWidth and getShowHeight.
     */
    private float bgWidth, bgHeight;
    private GPUImageView gpuImageView;

    public PicPlayView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public PicPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_pic_play, this, true);

        gpuImageView = (GPUImageView) findViewById(R.id.gpu_image_view);
        touchStickerView = (TouchStickerView) findViewById(R.id.draw_sticker_view);
        drawFrameView = (DrawFrameView) findViewById(R.id.draw_frame_view);
        touchAnimView = (TouchAnimView) findViewById(R.id.touch_sticker_view);
        touchAnimView.setListener(new TouchAnimView.TouchAnimListener() {
            @Override
            public boolean onStart() {
                // A touch toggles playback: when playing it pauses and returns false, otherwise it
                // starts playing and returns true; the listener is told before the player changes
                // state.
                if (slideshowPlayer.isPlay()) {
                    if (touchListener != null) {
                        touchListener.onPause();
                    }
                    pause();
                    return false;
                } else {
                    if (touchListener != null) {
                        touchListener.onPlay();
                    }
                    play();
                    return true;
                }
            }

            @Override
            public void onStop() {
                // Ending a touch always pauses, whatever state the touch started in.
                if (touchListener != null) {
                    touchListener.onPause();
                }
                pause();

                Log.i("MyData"," on Stop ");
            }
        });

        picBitmapPool = PicBitmapPool.getSingleton();
    }

    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
        touchStickerView.setVideoProject(videoProject);
        // createPlayer reads the videoProject field, so the field must be set first; createPlayer
        // also runs initLayout.
        createPlayer();
        drawFrameView.setVideoProject(videoProject);
        // The handler calls back into setVideoFilter whenever the filter for the current time
        // changes, which playTime drives on each tick.
        filterHandler = new FilterPartHandler(videoProject, getContext());
        filterHandler.setFilterHandlerListener(new FilterPartHandler.FilterHandlerListener() {
            @Override
            public void onChangeFilter(GPUFilterType type) {
                setVideoFilter(type);
            }

            @Override
            public void onChangeFilter(GPUImageFilter filter) {
                setVideoFilter(filter);
            }
        });
        gpuImageView.mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        // After a 100 ms delay on the main handler, the first picture is shown, so the project
        // needs at least one picture. With two or more, the second is preloaded into the pool,
        // which is what the playTime step from 0 to 1 expects.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImageView.setImage(PicPlayView.this.videoProject.getPicPart(0).getBitmap());
                if(videoProject.getPicPartSize() > 1){
                    picBitmapPool.setBitmap(PicPlayView.this.videoProject.getPicPart(1).getBitmap());
                }
            }
        }, 100);

        touchAnimView.setAnimParts(videoProject.getTouchAnimPartList());
    }

    public void createPlayer() {
        // No observers are attached here; this view gets player callbacks through
        // setVideoPlayListener.
        List<VideoPlayObserver> observers = new ArrayList<>();

        slideshowPlayer = new SlideshowPlayer(videoProject, observers);
        slideshowPlayer.setPlayedStartPause(isPlayedStartPause);
        slideshowPlayer.setAutoPlay(true);
        slideshowPlayer.iniData();

        initLayout();
    }

    /**
     * viewScale is the view's own width over height, compared with the project aspect. A portrait project with
     * height 1000 and scale 0.5625 gets width 562.5, rounded to 563. A landscape project with
     * width 1080 and scale 16/9 gets height 607.5, rounded to 608. Before layout, getWidth and
     * getHeight are 0.
     */
    public void initLayout() {
        if (videoProject != null) {
            float videoScale = videoProject.getVideoScale();
            float viewScale = (float) getWidth() / getHeight();
            // Before layout both sizes are 0, so the ratio is 0/0 = NaN; neither comparison holds
            // and the last branch leaves both sizes at 0.
            if (viewScale > videoScale) {
                bgHeight = getHeight();
                bgWidth = getHeight() * videoScale;
            } else if (viewScale < videoScale) {
                bgWidth = getWidth();
                bgHeight = getWidth() / videoScale;
            } else {
                bgWidth = getWidth();
                bgHeight = getHeight();
            }

            // The cast assumes these children sit in a RelativeLayout in the inflated layout; the
            // one LayoutParams instance is given to all four layers, so they share one size.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) touchStickerView.getLayoutParams();
            lp.width = Math.round(bgWidth);
            lp.height = Math.round(bgHeight);
            touchStickerView.setLayoutParams(lp);
            drawFrameView.setLayoutParams(lp);
            touchAnimView.setLayoutParams(lp);
            gpuImageView.setLayoutParams(lp);
        }
    }

    public void play() {
        if (slideshowPlayer != null) {
            slideshowPlayer.play();
        }
    }

    public void stop() {
        if (slideshowPlayer != null) {
            slideshowPlayer.stop();
        }
    }

    public void pause() {
        if (slideshowPlayer != null) {
            slideshowPlayer.pause();
        }
    }

    public void playBack() {
        // Only seeks to progress 0; it does not call play.
        setPlayProgress(0);
    }

    public void setVideoPlayListener(final VideoPlayListener playListener){
        // Needs the player from setVideoProject. Every callback is passed on to playListener, and
        // playTime also drives the overlays, the filters and the picture swap.
        slideshowPlayer.setPlayListener(new VideoPlayListener() {
            @Override
            public void start() {
                playListener.start();
            }

            @Override
            public void stop() {
                playListener.stop();
            }

            @Override
            public void playProgress(int progress) {
                playListener.playProgress(progress);
            }

            @Override
            public void playTime(long timeUs, String nowTimeStamp) {
                playListener.playTime(timeUs, nowTimeStamp);
                touchStickerView.playTime(timeUs);
                drawFrameView.playTime(timeUs);
                touchAnimView.setPlayNowTime(timeUs);

                filterHandler.playTime(timeUs);

                // Picture index for this time; the bitmap changes only when it differs from
                // curPicPos.
                int pos = videoProject.getCurPicPos(timeUs);
                if(curPicPos != pos){
                    // A step forward by one, e.g. 2 to 3, uses the bitmap preloaded into the pool
                    // at the previous change.
                    if(pos == curPicPos + 1){
                        curPicPos = pos;
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(picBitmapPool.getBitmap());

                    }else if(pos == 0 && curPicPos == videoProject.getPicPartSize() - 1){
                        curPicPos = pos;
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(picBitmapPool.getBitmap());

                    }else {
                        // Any other jump, such as a seek from 1 to 3, loads the bitmap straight
                        // from the project, because the pool holds a different picture.
                        curPicPos = pos;
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(videoProject.getPicPart(pos).getBitmap());
                    }

                    // Preload the next picture, wrapping to picture 0 after the last one, so the
                    // next forward step or wrap finds it in the pool.
                    if(pos != videoProject.getPicPartSize() - 1){
                        picBitmapPool.setBitmap(PicPlayView.this.videoProject.getPicPart(pos+1).getBitmap());
                    }else {
                        picBitmapPool.setBitmap(PicPlayView.this.videoProject.getPicPart(0).getBitmap());
                    }
                }

            }

            @Override
            public void playTimeInPart(int nowPartIdx, double nowTimeInCryStamp) {
                playListener.playTimeInPart(nowPartIdx, nowTimeInCryStamp);
            }

            @Override
            public void pause() {
                playListener.pause();
            }

            @Override
            public void resumePlay() {
                playListener.resumePlay();
            }
        });
    }

    public int getNowPartFrameNumber(){
        // This and isPreview answer 0 or false until setVideoProject has created a player.
        return slideshowPlayer != null?slideshowPlayer.getNowPartFrameNumber():0;
    }

    public boolean isPreview(){
        return slideshowPlayer != null?slideshowPlayer.isPreview():false;
    }

    public void setVideoFilter(GPUFilterType filter) {
        GPUImageFilter gpuImageFilter = GPUFilterFactory.createFilterForType(getContext(),filter);
        // The factory may return null for a type; that case falls back to an unfiltered
        // GPUImageNoFilter.
        if(gpuImageFilter == null){
            gpuImageView.setFilter(new GPUImageNoFilter());
        }else {
            gpuImageView.setFilter(gpuImageFilter);
        }

    }

    public void addVideoSticker(VideoSticker videoSticker) {
        touchStickerView.addVideoSticker(videoSticker);
    }

    public void delVideoSticker(VideoSticker videoSticker) {
        touchStickerView.delVideoSticker(videoSticker);
    }

    public void setVideoFilter(GPUImageFilter filter) {
        gpuImageView.setFilter(filter);
    }

    public void setPlayProgress(int progress) {
        if (slideshowPlayer != null) {
            slideshowPlayer.setPlayProgress(progress);
        }
    }

    public void setPlayFrameNumber(int frameNumber) {
        if (slideshowPlayer != null) {
            slideshowPlayer.setPlayFrameNumber(frameNumber);
        }
    }


    public void seekPlayTime(long time) {
        if (slideshowPlayer != null) {
            slideshowPlayer.seekPlayFormTime(time);
        }
    }

    public void setTouchAnim(Class clazz) {
        touchAnimView.setSelectAnimClass(clazz);
    }

    public interface TouchListener{
        void onPlay();
        void onPause();
    }

    public void setStickerListener(TouchStickerView.TouchStickerListener listener){
        touchStickerView.setListener(listener);
    }

    public void setTouchAnimListener(TouchListener listener){
        touchListener = listener;
    }

    public void setPlayedStartPause(boolean playedStartPause) {
        isPlayedStartPause = playedStartPause;
    }

    public void setPreviewFrameNumber(int frameNumber) {
        if(slideshowPlayer != null){
            slideshowPlayer.setPreviewFrameNumber(frameNumber);
        }
    }

    public void createFilterPart(GPUFilterType type, long startTimeUs, long endTimeUs) {
        // createFilterPart, changeFilterPart and getNowFilterPart use filterHandler, which exists
        // only after setVideoProject; setFilterPartHandlerType alone checks it for null.
        filterHandler.createFilterPart(type,startTimeUs,endTimeUs);
    }

    public FilterPart changeFilterPart(FilterPart newPart) {
        return filterHandler.changeFilterPart(newPart);
    }

    public FramePart createFramePart(GifFrameRes gifFrameRes, long startTimeUs, long endTimeUs) {
        return drawFrameView.createFramePart(gifFrameRes,startTimeUs,endTimeUs);
    }

    public FilterPart getNowFilterPart() {
        return filterHandler.getNowFilterPart();
    }

    public float getShowWidth() {
        // This and getShowHeight return 0 until initLayout has run with a project set.
        return bgWidth;
    }

    public float getShowHeight(){
        return bgHeight;
    }

    public AbsTouchAnimPart startFrameAnim(Class aClass) {
       return touchAnimView.startFrameAnim(aClass);
    }

    public void stopFrameAnim() {
        touchAnimView.stopFrameAnim();
    }

    public void setFilterPartHandlerType(GPUFilterType filterType) {
        if(filterHandler != null)filterHandler.setFilterType(filterType);
    }
}
