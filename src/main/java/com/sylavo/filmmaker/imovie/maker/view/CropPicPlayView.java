/*
 * Shows the pictures of a VideoProject in a SizeView while a SlideshowPlayer plays through the
 * project, and changes the shown picture as the play time moves from one picture part to the next.
 * setVideoProject must come first: it builds the player, which the playback methods check for null
 * but setVideoPlayListener uses directly. The listener wrapper passes every player callback on to
 * the caller's listener, and in playTime it also swaps the bitmap. curPicPos and isBlur are shared
 * by the playback callback, changeBackground, getResult and the update methods.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.SlideshowPlayer;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.player.VideoPlayObserver;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;

/**
 * 剪切图片播放界面
 */
public class CropPicPlayView extends FrameLayout {
    private SlideshowPlayer slideshowPlayer;
    private VideoProject videoProject;
    private SizeView sizeView;
    /**
     * Index of the picture part shown in sizeView; 0 matches the first picture set in
     * setVideoProject.
     */
    private int curPicPos = 0;
    /**
     * Starts true; changeBackground sets it, picture changes read it to decide whether to reapply
     * the blur background, and getResult passes it on.
     */
    private boolean isBlur = true;

    public CropPicPlayView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public CropPicPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so findViewById below can find size_view.
        inflater.inflate(R.layout.view_crop_pic_play, this, true);

        sizeView = (SizeView) findViewById(R.id.size_view);
    }

    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
        // The player is created before the first picture is shown; part 0 is passed with flag
        // true, while later picture changes pass false.
        createPlayer();
        sizeView.setImageBitmap(this.videoProject.getPicPart(0).getBitmap(), true);
    }

    public void createPlayer() {
        List<VideoPlayObserver> videoPlayObserverList = new ArrayList<>();
        // The player gets a new, empty observer list.
        slideshowPlayer = new SlideshowPlayer(videoProject, videoPlayObserverList);
        // Auto play is set before iniData is called on the player.
        slideshowPlayer.setAutoPlay(true);
        slideshowPlayer.iniData();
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

    /**
     * 回放
     */
    public void playBack() {
        // Replay is a seek to progress 0, so it does nothing if no player exists yet.
        setPlayProgress(0);
    }

    public void setVideoPlayListener(final VideoPlayListener playListener) {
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
            public void playTime(long playTime, String playTimeStr) {
                playListener.playTime(playTime, playTimeStr);
                // The picture index is recomputed on every time tick, but the bitmap is reloaded
                // only when it changes; for example, if ticks map to index 1, 1, 2, only the third
                // tick sets part 2's bitmap.
                int picPos = videoProject.getCurPicPos(playTime);
                if (curPicPos != picPos) {
                    curPicPos = picPos;

                    sizeView.setImageBitmap(videoProject.getPicPart(curPicPos).getBitmap(), false);
                    // The blur background is reapplied after each picture change only while blur
                    // is selected; other backgrounds stay as changeBackground set them.
                    if (isBlur) {
                        sizeView.setBlurBgGPUImage();
                    }
                }
            }

            @Override
            public void playTimeInPart(int playPartOrder, double playTimeInPart) {
                playListener.playTimeInPart(playPartOrder, playTimeInPart);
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

    public boolean isPreview() {
        // Without a player this reports false.
        return slideshowPlayer != null ? slideshowPlayer.isPreview() : false;
    }

    public void setPlayProgress(int progress) {
        if (slideshowPlayer != null) {
            slideshowPlayer.setPlayProgress(progress);
        }
    }

    public void setPreviewFrameNumber(int previewFrameNumber) {
        if (slideshowPlayer != null) {
            slideshowPlayer.setPreviewFrameNumber(previewFrameNumber);
        }
    }

    public void setViewScale(float scale) {
        sizeView.setBgScale(scale);
    }

    /**
     * 改变背景
     */
    public void changeBackground(BackgroundRes background) {
        // A BlurBackgroundRes turns blur mode on; any other resource turns it off and is handed to
        // sizeView.
        if(background instanceof BlurBackgroundRes){
            isBlur = true;
            sizeView.setBlurBgGPUImage();
        }else{
            isBlur = false;
            sizeView.changeBackground(background);
        }
    }

    /**
     * 获取显示结果的model
     */
    public Bitmap getResult(Bitmap reBitmap) {
        // The current blur mode is passed along with the caller's bitmap so sizeView can build the
        // result for the selected background.
        return sizeView.getResult(reBitmap, isBlur);
    }

    public void updateBitmap() {
        // Resets to the first picture part, for example after the project's pictures change.
        curPicPos = 0;
        sizeView.setImageBitmap(videoProject.getPicPart(curPicPos).getBitmap(), false);
        if (isBlur) {
            sizeView.setBlurBgGPUImage();
        }
    }

    public void updateCurBitmap() {
        // Reloads the picture at the current index without moving it, reapplying blur if selected.
        sizeView.setImageBitmap(videoProject.getPicPart(curPicPos).getBitmap(), false);
        if (isBlur) {
            sizeView.setBlurBgGPUImage();
        }
    }


    public void release() {
        sizeView.release();
    }

}
