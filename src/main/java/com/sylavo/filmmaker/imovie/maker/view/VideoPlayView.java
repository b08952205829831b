/*
 * Hosts the video editor preview, a FrameLayout that stacks a background bitmap view, an OES video
 * surface, sticker, frame and touch-animation overlays and a watermark image, and drives them from
 * one FFmpegPlayer built for the current VideoProject. setVideoProject must run first: it builds
 * the player and the filter handler, waits for the GL texture, gives it to the player on the
 * handler's thread, and sizes the layers. Layout has two steps: initBgLayout fits the project
 * aspect ratio into the view, and initTopLayout fits the decoded video into that box and sizes the
 * overlays. These steps run again when the part changes, when the background changes and on
 * explicit scale updates. Playback time from the player reaches the overlays and the filter
 * handler through the wrapper installed by setVideoPlayListener.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.GifFrameRes;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.ChangePartListener;
import mobi.alriro.ffplayerlib.core.FilterPart;
import mobi.alriro.ffplayerlib.core.FilterPartHandler;
import mobi.alriro.ffplayerlib.core.MixtureVideoSource;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRotation;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.core.WatermarkHandler;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.BitmpBgView;
import mobi.alriro.ffplayerlib.player.FFmpegPlayer;
import mobi.alriro.ffplayerlib.player.OESPlayView;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.player.VideoPlayObserver;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.TouchAnimView;
import mobi.alriro.lib.filter.gpu.GPUFilterFactory;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.core.GPUImageRenderer;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class VideoPlayView extends FrameLayout {

    /**
     * Null until setVideoProject calls createPlayer, which is why most forwarding methods check it
     * before use.
     */
    private FFmpegPlayer glFfmpegPlayer;

    private TouchStickerView touchStickerView;

    private DrawFrameView drawFrameView;

    /**
     * Size of the box fitted to the project aspect ratio, written by initBgLayout and read by
     * initTopLayout to size the video and the overlays.
     */
    private int bgWidth, bgHeight;

    /**
     * Copies of bgWidth and bgHeight from the last layout pass that changed something, exposed
     * through the getters below.
     */
    private float frameWidth, frameHeight;

    private VideoProject videoProject;

    private BitmpBgView bgView;

    private OESPlayView oesPlayView;

    /**
     * Bound to the thread that constructs the view, and used to move player and GL texture
     * callbacks onto that thread before they touch views.
     */
    private Handler handler = new Handler();

    private ImageView watermarkImage;

    private TouchAnimView touchAnimView;

    private FilterPartHandler filterHandler;

    /**
     * Read only inside createPlayer, so setPlayedStartPause affects the player only if it is
     * called before setVideoProject.
     */
    private boolean isPlayedStartPause;

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    public float getFrameWidth() {
        return frameWidth;
    }

    public float getFrameHeight() {
        return frameHeight;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        touchStickerView.invalidate();
        drawFrameView.invalidate();
        touchAnimView.invalidate();
    }

    private void iniView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_play, this, true);
        bgView = (BitmpBgView) findViewById(R.id.color_bg_view);
        oesPlayView = (OESPlayView) findViewById(R.id.oes_play_view);
        touchStickerView = (TouchStickerView) findViewById(R.id.draw_sticker_view);
        drawFrameView = (DrawFrameView) findViewById(R.id.draw_frame_view);
        watermarkImage = (ImageView) findViewById(R.id.img_watermark);
        touchAnimView = (TouchAnimView) findViewById(R.id.touch_sticker_view);

        // A touch on the animation layer toggles playback; the outer touchListener is told of the
        // new state before the player is switched.
        touchAnimView.setListener(new TouchAnimView.TouchAnimListener() {
            @Override
            public boolean onStart() {
                if(glFfmpegPlayer != null){
                    if(glFfmpegPlayer.isPlay()){
                        if(touchListener != null){
                            touchListener.onPause();
                        }
                        pause();
                        return false;
                    }else {
                        if(touchListener != null){
                            touchListener.onPlay();
                        }
                        play();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onStop() {
                // Ending a touch always pauses, whether or not the touch started playback.
                if(touchListener != null){
                    touchListener.onPause();
                }
                pause();
            }
        });

    }

    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
        // The sticker view gets the project before createPlayer runs, and the filter handler is
        // built afterwards, so its callbacks can reach the player's filter through oesPlayView.
        touchStickerView.setVideoProject(videoProject);

        createPlayer();

        drawFrameView.setVideoProject(videoProject);

        filterHandler = new FilterPartHandler(videoProject,getContext());

        filterHandler.setFilterHandlerListener(new FilterPartHandler.FilterHandlerListener() {
            @Override
            public void onChangeFilter(GPUFilterType oneFilterType) {
                // A null filter type from the handler is treated as NOFILTER, so the video view
                // always receives a filter.
                if(oneFilterType == null){
                    oneFilterType = GPUFilterType.NOFILTER;
                }
                setVideoFilter(oneFilterType);
            }

            @Override
            public void onChangeFilter(GPUImageFilter filter) {
                setVideoFilter(filter);
            }
        });

        // Makes this view a square as wide as the screen; getLayoutParams must already be
        // non-null, so the view has to sit in a parent with params before this call.
        int winWidth = ScreenInfoUtil.screenWidth(getContext());
        getLayoutParams().width = winWidth;
        getLayoutParams().height = winWidth;

        // The texture arrives asynchronously, so its callback is posted to the handler: the player
        // is initialised with the texture first, then the layers are sized from the player's
        // dimensions, and only then is a stored background applied.
        oesPlayView.createTexture(new GPUImageRenderer.CreateTextureListener() {
            @Override
            public void onCreate(final int textureID, final SurfaceTexture surfaceTexture) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        glFfmpegPlayer.iniData(textureID, surfaceTexture);
                        reVideoShowLayout();

                        // changeBackground sets isChangeBg around its layout pass, so this forces
                        // a second initTopLayout even when nothing else has changed.
                        if (VideoPlayView.this.videoProject.getBackgroundRes() != null) {
                            changeBackground(VideoPlayView.this.videoProject.getBackgroundRes());
                        }
                    }
                });
            }
        });

        touchAnimView.setAnimParts(videoProject.getTouchAnimPartList());
    }

    private void reVideoShowLayout() {
        // Called only from the texture callback, after iniData, so the player and its current part
        // exist here.
        initBgLayout();
        initTopLayout(glFfmpegPlayer.getWidth(),glFfmpegPlayer.getHeight(),glFfmpegPlayer.getNowVideoSource().getRotate(), glFfmpegPlayer.getNowVideoPart().getRotate());
        requestLayout();
    }


    /**
     * Recomputes both layout steps for the player's current part; createPlayer posts it on every
     * part change and changeBackground calls it directly.
     */
    public void updateVideoShowScale() {
        if(glFfmpegPlayer != null){
                    initBgLayout();
                    initTopLayout(glFfmpegPlayer.getWidth(),glFfmpegPlayer.getHeight(),glFfmpegPlayer.getNowVideoSource().getRotate(),glFfmpegPlayer.getNowVideoPart().getRotate());
                    requestLayout();
        }
    }

    /**
     * Inputs of the last initTopLayout pass that did work; a call whose inputs all match does
     * nothing unless isChangeBg is set.
     */
    private int lastiniOriRotate,lastiniSetRotate,lastiniWidth,lastiniHeight,lastiniViewWidth,lastiniViewHeight;

    private boolean lastiniMirror,lastiniFlip;

    /**
     * Set true only while changeBackground runs its layout pass, to force initTopLayout through
     * its cache check.
     */
    private boolean isChangeBg;

    /**
     * Fits the decoded video into the bgWidth by bgHeight box, or gives it the whole box under a
     * blur background, then sizes the overlays and watermark. The fourth parameter shares the
     * cache field's name, so the field is reached through this. getNowPart() must not return null
     * here.
     */
    public void initTopLayout(int width, int height, int oriRotate,int lastiniSetRotate) {
        if(width != this.lastiniWidth || height != this.lastiniHeight || oriRotate != this.lastiniOriRotate || lastiniSetRotate != this.lastiniSetRotate || bgWidth != this.lastiniViewWidth || bgHeight != this.lastiniViewHeight || this.lastiniMirror != getNowPart().isMirror() || lastiniFlip != getNowPart().isFlip() || isChangeBg){
            this.lastiniWidth = width;
            this.lastiniHeight = height;
            this.lastiniOriRotate = oriRotate;
            this.lastiniSetRotate = lastiniSetRotate;
            this.lastiniViewWidth = bgWidth;
            this.lastiniViewHeight = bgHeight;
            this.lastiniMirror = getNowPart().isMirror();
            this.lastiniFlip = getNowPart().isFlip();

            // Source and user rotations are added; a sum that is a multiple of 180 keeps the
            // frame's orientation, while 90 or 270 means width and height swap on screen.
            int rotate = oriRotate + lastiniSetRotate;
            oesPlayView.setValidWidthScale(getNowPart().getValidWidthScale());
            oesPlayView.setValidHeightScale(getNowPart().getValidHeightScale());
            if(!(videoProject.getBackgroundRes() instanceof BlurBackgroundRes)){
                boolean isOriLandscape = rotate == 0 || rotate%180 == 0;
                float scaleVideoHW;
                if(isOriLandscape ){
                    // Height-to-width ratio of the video as it appears on screen, inverted when
                    // the rotation turns it sideways.
                    scaleVideoHW = (float)height / width;
                }else {
                    scaleVideoHW = (float)width / height;
                }
                float scaleBgHW = (float)bgHeight / bgWidth;

                float showWidth, showHeight;
                // Video proportionally wider than the box fills the box width. Example: box
                // 1080x1080, video 1920x1080 at rotation 0: ratio 0.5625 < 1, scale 1920/1080, so
                // the video is shown at 1080x607.5.
                if(scaleBgHW > scaleVideoHW){
                    float scale;
                    if(isOriLandscape){
                        scale = (float) width / bgWidth;
                    }else {
                        scale = (float) height / bgWidth;
                    }
                    showWidth = width / scale;
                    showHeight = height / scale;
                    if(!isOriLandscape){
                        float tmp = showWidth;
                        showWidth = showHeight;
                        showHeight = tmp;
                    }
                }else if(scaleBgHW < scaleVideoHW){
                    float scale;
                    if(isOriLandscape){
                        scale = (float) height / bgHeight;
                    }else {
                        scale = (float) width / bgHeight;
                    }
                    showWidth = width / scale;
                    showHeight = height / scale;
                    if(!isOriLandscape){
                        float tmp = showWidth;
                        showWidth = showHeight;
                        showHeight = tmp;
                    }
                }else {
                    // Equal ratios fill the box exactly, with no scaling arithmetic.
                    showWidth = bgWidth;
                    showHeight = bgHeight;
                }
                VideoPart videoPart = getNowPart();
                // initLayout receives the raw decoded size, the on-screen size and both rotations
                // separately, plus the part's mirror and flip flags.
                oesPlayView.initLayout(width, height, showWidth, showHeight,oriRotate,lastiniSetRotate,videoPart.isMirror(),videoPart.isFlip());
            }else {
                VideoPart videoPart = getNowPart();
                // With a blur background the video is given the full box size instead of a fitted
                // size.
                oesPlayView.initLayout(width, height, bgWidth, bgHeight,oriRotate,lastiniSetRotate, videoPart.isMirror(),videoPart.isFlip());
            }

            // The sticker view's params are cast to RelativeLayout.LayoutParams, and the same
            // instance is set on all three overlays, so they share one size: the background box.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) touchStickerView.getLayoutParams();
            lp.width = bgWidth;
            lp.height = bgHeight;
            touchStickerView.setLayoutParams(lp);
            drawFrameView.setLayoutParams(lp);
            touchAnimView.setLayoutParams(lp);
            frameWidth = bgWidth;
            frameHeight = bgHeight;

            // The watermark is sized and placed only when the project has a handler;
            // cancelWatermark removes it, so later passes skip this block.
            WatermarkHandler watermarkHandler = videoProject.getWatermarkHandler();
            if(watermarkHandler != null){
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) watermarkImage.getLayoutParams();
                // Width is a fraction of the box width, and height follows from the handler's
                // width-to-height ratio.
                lp2.width = Math.round(bgWidth * watermarkHandler.getWidthScale());
                lp2.height = Math.round(lp2.width / watermarkHandler.getWhScale());
                // Margins count from the box edge inside the view: half the gap between view and
                // box plus a fraction of the box. Example: view 1080 high, box 608, bottom scale
                // 0.05 gives 236 + 30 = 266.
                lp2.rightMargin = (getWidth() - bgWidth) / 2 + Math.round(bgWidth * watermarkHandler.getRightScale());
                lp2.bottomMargin = (getHeight() - bgHeight) / 2 + Math.round(bgHeight * watermarkHandler.getBottomScale());
                watermarkImage.setLayoutParams(lp2);
            }
        }
    }

    /**
     * Starts from the view's current size, so it gives useful numbers only after the view has been
     * laid out; without a project the box is the whole view.
     */
    public void initBgLayout() {
        ScreenInfoUtil.screenWidth(getContext());
        bgWidth = getWidth();
        bgHeight = getHeight();
        // Width-to-height ratio of the view, compared with the project ratio to pick which side
        // keeps its full length.
        float vlGL = (float) bgWidth/ (float)bgHeight ;

        if(videoProject != null){
            float vlVideo = videoProject.getVideoScale();
            // Fits the project aspect ratio inside the view. Example: 1080x1080 view, ratio 16/9
            // gives height round(607.5) = 608; ratio 0.75 gives width 810. A ratio of exactly 1
            // keeps the size of a square view.
            if(vlVideo > 1){
                if(vlVideo >= vlGL){
                    bgHeight = Math.round(bgWidth /vlVideo);
                }else{
                    bgWidth = Math.round(bgHeight * vlVideo);
                }
            }else if(vlVideo <= 1){
                if(vlVideo >= vlGL){
                    bgHeight = Math.round(bgWidth /vlVideo);
                }else{
                    bgWidth = Math.round(bgHeight * vlVideo);
                }
            }

            // Under a blur background the bitmap view is not resized; changeBackground hides it in
            // that case.
            if(!(videoProject.getBackgroundRes() instanceof BlurBackgroundRes)){
                bgView.initLayout(bgWidth, bgHeight);
            }
        }
    }

    /**
     * oesPlayView is the only observer, so decoded frames go only to the video surface.
     */
    public void createPlayer(){
        List<VideoPlayObserver> videoPlayObservers = new ArrayList<>();
        videoPlayObservers.add(oesPlayView);
        glFfmpegPlayer = new FFmpegPlayer(videoProject, videoPlayObservers);
        glFfmpegPlayer.setChangePartListener(new ChangePartListener() {
            @Override
            public void onChange(VideoPart lastPart, final VideoPart nowPart) {
                // The part change is posted to the handler so the layout pass runs on the
                // handler's thread and not the caller's.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVideoShowScale();
                    }
                });
            }
        });
        // Takes the field's value at this moment; changing it later does not reach the player.
        glFfmpegPlayer.setPlayedStartPause(isPlayedStartPause);

        glFfmpegPlayer.setAutoPlay(true);
    }

    public String getVideoMcoms(){
        // Returns "0:00" before a player exists.
        return glFfmpegPlayer != null ? glFfmpegPlayer.getMcoms() : "0:00";
    }

    public void play(){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.play();
        }
    }

    public void stop(){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.stop();
        }
    }

    public void pause(){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.pause();
        }
    }

    /**
     * Releases the renderer's surface texture and, for a mixture source, its codec;
     * refactorGPUResource later builds a new texture and passes it with setSurfaceData, without
     * redoing layout.
     */
    public void releaseGPUResource(){
        if(glFfmpegPlayer != null && oesPlayView != null){
            oesPlayView.mGPUImage.getRenderer().releaseSurfaceTexture();
            if(glFfmpegPlayer != null){
                VideoSource videoSource = glFfmpegPlayer.getNowVideoSource();
                if(videoSource instanceof MixtureVideoSource){
                    ((MixtureVideoSource) videoSource).delVideoCodec();
                }
            }
        }
    }

    public void refactorGPUResource(){
        oesPlayView.createTexture(new GPUImageRenderer.CreateTextureListener() {
            @Override
            public void onCreate(final int textureID, final SurfaceTexture surfaceTexture) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(glFfmpegPlayer != null){
                            glFfmpegPlayer.setSurfaceData(textureID,surfaceTexture);
                        }
                    }
                });
            }
        });
    }

    public void release() {
        // Only the frame view is released here; the player and the other overlays are not touched.
        drawFrameView.release();
    }

    public void setPlayProgress(int index){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.setPlayProgress(index);
        }
    }

    public void setPlayFrameNumber(int index){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.setPlayFrameNumber(index);
        }
    }

    public void setPreviewProgress(int index){
        // Calls the player without a null check, so setVideoProject must have run.
        glFfmpegPlayer.setPreviewProgress(index);
    }

    public void setPreviewFrameNumber(int index){
        if(glFfmpegPlayer != null){
            glFfmpegPlayer.setPreviewFrameNumber(index);
        }
    }

    public void addVideoSticker(VideoSticker videoSticker){
        touchStickerView.addVideoSticker(videoSticker);
    }

    public void delVideoSticker(VideoSticker videoSticker){
        touchStickerView.delVideoSticker(videoSticker);
    }

    public void playBack(){
        // Restart is a seek to progress 0; it does not change the play or pause state itself.
        setPlayProgress(0);
    }

    public void playBackAndPause(){
        // Needs the player, so it must follow setVideoProject.
        glFfmpegPlayer.playBackAndPause();
    }

    /**
     * Must follow setVideoProject, because both the player and filterHandler are created there.
     */
    public void setVideoPlayListener(final VideoPlayListener playListener){
        glFfmpegPlayer.setPlayListener(new VideoPlayListener() {
            @Override
            public void start() {
                playListener.start();
            }

            @Override
            public void stop() {
                playListener.stop();
            }

            @Override
            public void playProgress(int index) {
                playListener.playProgress(index);
            }

            @Override
            public void playTime(long timeUS, String videoMcoms) {
                // Every playback time tick goes to the caller and also to the stickers, frames,
                // touch animations and filter parts, so all overlays follow the same microsecond
                // clock as the video.
                playListener.playTime(timeUS,videoMcoms);
                touchStickerView.playTime(timeUS);
                drawFrameView.playTime(timeUS);
                touchAnimView.setPlayNowTime(timeUS);
                filterHandler.playTime(timeUS);
            }

            @Override
            public void playTimeInPart(int partId,double timeScaleUS) {
                playListener.playTimeInPart(partId,timeScaleUS);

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

    public boolean isPreview(){
        return glFfmpegPlayer != null ? glFfmpegPlayer.isPreview() : false;
    }

    public void setVideoFilter(GPUFilterType oneFilterType){
        // When the factory gives no filter for the type, a no-op filter is set, so the video view
        // always has a filter.
        GPUImageFilter gpuImageFilter = GPUFilterFactory.createFilterForType(getContext(), oneFilterType);

        if(gpuImageFilter == null){
            oesPlayView.setVideoFilter(new GPUImageNoFilter());
        }else{
            oesPlayView.setVideoFilter(gpuImageFilter);
        }
    }

    public void setVideoFilter(GPUImageFilter gpuImageFilter){
        oesPlayView.setVideoFilter(gpuImageFilter);
    }

    public void setVignetting(boolean isVignetting){
        oesPlayView.setUseVignetteFilter(isVignetting);
    }

    /**
     * Stores the background in the project, shows its bitmap or hides the bitmap view for a blur
     * background, and then forces a relayout through isChangeBg. Nothing happens while no project
     * is set.
     */
    public void changeBackground(BackgroundRes backgroundRes){
        if(videoProject != null){
            videoProject.setBackgroundRes(backgroundRes);
            if(!(backgroundRes instanceof BlurBackgroundRes)){
                bgView.setVisibility(VISIBLE);
                bgView.setBmp(backgroundRes.getLocalImageBitmap());
            }else {
                bgView.setVisibility(GONE);
            }
            isChangeBg = true;
            updateVideoShowScale();
            isChangeBg = false;
        }
    }

    public BackgroundRes getBackgroundRes(){
        return videoProject.getBackgroundRes();
    }

    public void postRotateVideo(){
        // Steps to the next VideoRotation constant in declaration order, wrapping from the last
        // one back to ROTATE_0; it only updates the project and does not relayout.
        VideoRotation videoRotation = videoProject.getVideoRotation();
        if(videoRotation.ordinal() == VideoRotation.values().length -1){
            videoRotation = VideoRotation.ROTATE_0;
        }else{
            videoRotation = VideoRotation.values()[videoRotation.ordinal() + 1];
        }
        videoProject.setVideoRotation(videoRotation);
    }

    public void postBackgroundMirror(){
        // Toggles the project's background mirror flag only; no layout or redraw is triggered
        // here.
        videoProject.setBgMirrorFlag(!videoProject.isBgMirrorFlag());
    }

    public VideoPart getNowPart(){
        return glFfmpegPlayer != null ? glFfmpegPlayer.getNowVideoPart() : null;
    }

    public int getNowPartFrameNumber(){
        return glFfmpegPlayer != null ? glFfmpegPlayer.getNowPartFrameNumber() : 0;
    }

    public int getShowWidth(){
        // With a blur background set, the video view's width is the shown width; otherwise the
        // background view's width is used.
        return videoProject != null && videoProject.getBackgroundRes() instanceof BlurBackgroundRes ? oesPlayView.getWidth() : bgView.getWidth();
    }

    public int getShowHeight(){
        // With a non-blur background set, the background view's height is used; otherwise the
        // video view's height is used.
        return videoProject != null && !(videoProject.getBackgroundRes() instanceof BlurBackgroundRes) ? bgView.getHeight() : oesPlayView.getHeight();
    }

    public void cancelWatermark(){
        // Clears and hides the image, releases the handler and removes it from the project, so
        // initTopLayout no longer positions a watermark.
        watermarkImage.setImageBitmap(null);
        watermarkImage.setVisibility(GONE);

        WatermarkHandler watermarkHandler = videoProject.getWatermarkHandler();
        if(watermarkHandler != null){
            watermarkHandler.release();
        }
        videoProject.setWatermarkHandler(null);
    }

    public void setTouchAnim(Class c){
        touchAnimView.setSelectAnimClass(c);
    }

    /**
     * Notified by the touch-animation callbacks before playback is toggled, so the caller can
     * update its play controls.
     */
    private TouchListener touchListener;
    public void setTouchAnimListener(TouchListener listener){
        this.touchListener = listener;
    }

    public interface TouchListener{
        void onPlay();
        void onPause();
    }

    public void seekPlayTime(long playTimeUS){
        if(glFfmpegPlayer != null){
            // Seeks by a time in microseconds, the same unit the player reports through playTime.
            glFfmpegPlayer.seekPlayFormTime(playTimeUS);
        }
    }

    public void setStickerListener(TouchStickerView.TouchStickerListener stickerListener){
        touchStickerView.setListener(stickerListener);
    }

    public void setWatermarkClickListener(View.OnClickListener clickListener){
        watermarkImage.setOnClickListener(clickListener);
    }

    public void setPlayedStartPause(boolean playedStartPause){
        // Only takes effect if called before setVideoProject, because createPlayer reads it once.
        isPlayedStartPause = playedStartPause;
    }

    public void createFilterPart(GPUFilterType filterType, long startTime, long endTime){
        // filterHandler is created in setVideoProject, so filter-part calls need that to have run
        // first.
        filterHandler.createFilterPart(filterType,startTime,endTime);
    }

    public void changeFilterPart(FilterPart filterPart){
        filterHandler.changeFilterPart(filterPart);
    }

    /**
     * Creates a FramePart for the given frame resource, shown between startTime and endTime.
     */
    public FramePart createFramePart(GifFrameRes gifFrameRes, long startTime, long endTime){
        return drawFrameView.createFramePart(gifFrameRes,startTime,endTime);
    }

    public FilterPart getNowFilterPart(){
        return filterHandler.getNowFilterPart();
    }

    public AbsTouchAnimPart startFrameAnim(Class animPartClass){
        // Returns the animation part that the touch-animation view creates for the given class.
        return touchAnimView.startFrameAnim(animPartClass);
    }

    public void stopFrameAnim(){
        touchAnimView.stopFrameAnim();
    }

    public void setFilterPartHandlerType(GPUFilterType filterType){
        // The only filter-handler call here that is skipped when no project has been set yet.
        if(filterHandler != null){
            filterHandler.setFilterType(filterType);
        }
    }
}
