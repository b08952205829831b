/*
 * Hosts the video editing screen. It builds a single-clip project from the trimmed clip held by
 * TrimVideoActivity, plays it in a square VideoPlayView, and lets the user layer frames, touch
 * animations, filters, stickers and music onto it before handing it to ShareActivity. The project
 * lives in a static field, so onResume either loads it on a worker thread through runLoad and
 * loadVideo or reuses it; initPlayer then wires the player, seek bar and sticker callbacks. Each
 * editing panel rewires the share button to close itself, sets isPlayEndPauseFlag and points the
 * seek view and delete button at its own part list, and restShareButton undoes all of that. Player
 * time reports land in playNowTime, which every insert and long-press uses as its start or end
 * point.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.rastermill.FrameSequenceHolder;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.resources.FilterItemMananger;
import com.sylavo.filmmaker.imovie.maker.resources.FrameItemMananger;
import com.sylavo.filmmaker.imovie.maker.resources.GifFrameRes;
import com.sylavo.filmmaker.imovie.maker.resources.TouchAnimRes;
import com.sylavo.filmmaker.imovie.maker.view.TouchStickerView;
import com.sylavo.filmmaker.imovie.maker.view.VideoPlayView;
import com.sylavo.filmmaker.imovie.maker.widgets.EditorStickerView;
import com.sylavo.filmmaker.imovie.maker.widgets.FilterEffectBar;
import com.sylavo.filmmaker.imovie.maker.widgets.FrameListBar;
import com.sylavo.filmmaker.imovie.maker.widgets.MusicView;
import com.sylavo.filmmaker.imovie.maker.widgets.OnItemTouchListener;
import com.sylavo.filmmaker.imovie.maker.widgets.PlaySeekListener;
import com.sylavo.filmmaker.imovie.maker.widgets.StickerSelectGridFragment;
import com.sylavo.filmmaker.imovie.maker.widgets.StickerSelectView;
import com.sylavo.filmmaker.imovie.maker.widgets.TouchAnimListView;
import com.sylavo.filmmaker.imovie.maker.widgets.VideoBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.VideoQualityDialog;
import com.sylavo.filmmaker.imovie.maker.widgets.VideoSeekView;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.MusicListAdapter;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.OnClickResListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.FilterPart;
import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.ffplayerlib.core.SpotlightFilterPart;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.VideoPlayListenerProxy;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.FilterRes;
import mobi.alriro.ffplayerlib.resource.GifStickerRes;
import mobi.alriro.ffplayerlib.resource.ImgStickerRes;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.TouchGifVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchVideoSticker;
import mobi.alriro.ffplayerlib.resource.TouchWebpVideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.resource.VideoStickerRes;
import mobi.alriro.ffplayerlib.resource.WebpStickerRes;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.RoseAnimPart;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.instatextview.textview.AndroidBug5497Workaround;
import mobi.alriro.lib.rate.Feedback;
import mobi.alriro.lib.rate.RateAgent;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

import pl.droidsonroids.gif.GifDrawable;

public class VideoActivity extends FragmentActivityTemplate {

    /**
     * True until the first onResume. That first call chooses between loading and reusing the
     * project, while later resumes only rebuild GPU resources.
     */
    private boolean isCreate = true;
    /**
     * Set true on the back and exit paths. The share path clears it, so the project passed on to
     * ShareActivity keeps its sources after this activity is destroyed.
     */
    private boolean isReleaseRes; //退出时是否需要释放资源

    /**
     * Static, so it outlives this activity instance. onResume treats a non-null value as an
     * already loaded project, and onDestroy nulls it only after releasing its parts.
     */
    private static VideoProject videoProject ;
    private VideoPlayView playView;
    private VideoSeekView videoSeekView;
    /**
     * Created on the main thread during field initialisation, so runLoad's worker thread can post
     * initPlayer back onto the UI thread through it.
     */
    private Handler handler = new Handler();

    private StickerSelectView stickerSelectView;
    private EditorStickerView editStickerView;
    private VideoBottomView videoBottomView;
    private FrameLayout bottomLayout,rootLayout;
    private FrameLayout bottomlayout2;
    private TouchAnimListView touchAnimListView;
    private FrameListBar frameListView;
    private FilterEffectBar filterEffectView;
    private MusicView musicView;

    private View delButton,backButton,shareButton;
    private ImageView playImage,shareImg;
    private TextView txt_save;

    /**
     * Trim bounds in milliseconds, read from the launching intent. loadVideo converts them to
     * frame indices.
     */
    private long videoCutStartTime,videoCutEndTime;
    /**
     * Acquired in onResume and released in onPause so the screen stays on while editing. The two
     * calls must stay paired.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * isPlay mirrors the player's play or pause state for the toggle button and the touch
     * callbacks. isPlayEndPauseFlag is true while an editing panel is open; it makes the
     * end-of-playback callback stop and pause instead of only rewinding.
     */
    private boolean isPlay = true, isPlayEndPauseFlag = false;
    /**
     * Latest position in milliseconds reported by the player's playTime callback. Sticker, frame
     * and filter inserts take their start and end times from it.
     */
    private long playNowTime;

    /**
     * Default share action, reinstalled by restShareButton whenever a panel closes.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pausing first keeps the player still while the quality dialog is up.
            pause();
            final VideoQualityDialog dialog = new VideoQualityDialog(VideoActivity.this, videoProject, R.style.dialog);
            dialog.show();
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click the dialog reports marks that view as selected. Only the three
                    // resolution buttons also update the bitrate display.
                    dialog.setSelectQuality(v);
                    if (v.getId() == R.id.btn_640p) {
                        dialog.showMbps(VideoOutputSize.DPI_640);
                    } else if (v.getId() == R.id.btn_720p) {
                        dialog.showMbps(VideoOutputSize.DPI_720);
                    }else if (v.getId() == R.id.btn_1080p) {
                        dialog.showMbps(VideoOutputSize.DPI_1080);
                    }
                    // The project goes to ShareActivity through its static field rather than the
                    // intent. isReleaseRes is cleared so this activity's onDestroy leaves the
                    // project's sources alive for the next screen.
                    if (videoProject != null) {
                        isReleaseRes = false;
                        ShareActivity.videoProject = videoProject;

                        Intent intent = new Intent(VideoActivity.this, ShareActivity.class);
                        intent.putExtra("share_key", 2);
                        startActivity(intent);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Finishing here runs onDestroy with isReleaseRes false, so only the
                        // player view is torn down.
                        finish();
                    }
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Intent intent = getIntent();
        // Both bounds default to 0 when the extras are missing.
        videoCutStartTime = intent.getLongExtra(TrimVideoActivity.START_TIME_KEY, 0);
        videoCutEndTime = intent.getLongExtra(TrimVideoActivity.END_TIME_KEY, 0);
        initWidget();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; acquiring it is left to onResume.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "Screen Lock");
    }

    /**
     * Finds and wires the views once, from onCreate. The player binding waits for initPlayer
     * because the project may still be loading.
     */
    private void initWidget() {
        bottomLayout = (FrameLayout) findViewById(R.id.bottom_fl);
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);

        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setTypeface(RightVideoApplication.TextFont);
        // When SysConfig.isChina is set, the save label is drawn bold at 20sp.
        if (SysConfig.isChina) {
            txt_save.getPaint().setFakeBoldText(true);
            txt_save.setTextSize(20f);
        }

        playView = (VideoPlayView) findViewById(R.id.video_play_view);
        // Sets the player's height to the screen width. onResume also sets the width, which gives
        // a square preview.
        RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) playView.getLayoutParams();
        lp.height = ScreenInfoUtil.screenWidth(this);
        playView.setLayoutParams(lp);

        videoSeekView = (VideoSeekView) findViewById(R.id.video_seek_view);
        playImage = (ImageView) findViewById(R.id.btn_play);
        delButton = findViewById(R.id.btn_del);
        shareImg = (ImageView) findViewById(R.id.img_share);
        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(shareListener);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks resources for release before asking to leave, so a confirmed exit frees
                // the project in onDestroy.
                isReleaseRes = true;
                dialogCancel();
            }
        });
        playImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });

        // Secondary panel host for the sticker picker, the sticker editor and music. The empty
        // listener makes it clickable, so taps on its blank area are consumed instead of reaching
        // the views underneath.
        bottomlayout2 = (FrameLayout) this.findViewById(R.id.bottom_fl_2);
        bottomlayout2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        addVideoBottomView();
        AndroidBug5497Workaround.assistActivity(this);
    }

    /**
     * Binds the loaded project to the player and installs the playback, touch, sticker and seek
     * callbacks. It must run on the UI thread. It does nothing past the null checks unless the
     * project has at least one video part.
     */
    private void initPlayer() {

        if (videoProject != null) {
            synchronized (videoProject) {

                // The field is static and onDestroy can null it, so it is checked again under the
                // lock. A missing project or player view finishes the activity.
                if(videoProject==null){
                    finish();
                    return;
                }

                if(playView==null){
                    finish();
                    return;
                }

                if (videoProject.getVideoPartSize()!=0){

                    // Scale and background chosen on the trim screen are copied over while that
                    // project still exists.
                    if(TrimVideoActivity.videoProject!=null) {
                        videoProject.setVideoScale(TrimVideoActivity.videoProject.getVideoScale());
                        BackgroundRes res = TrimVideoActivity.videoProject.getBackgroundRes();
                        videoProject.setBackgroundRes(res);
                    }
                    // Runs before setVideoProject, so spotlight parts already have their filters
                    // created when the player takes the project.
                    List<FilterPart> filterParts = videoProject.getFilterPartList();
                    if(filterParts!=null) {
                        for (FilterPart part : filterParts) {
                            if (part instanceof SpotlightFilterPart) {
                                SpotlightFilterPart filterPart = (SpotlightFilterPart) part;
                                filterPart.createFilter();
                            }
                        }
                    }
                    playView.setVideoProject(videoProject);
                    playView.setVideoPlayListener(new VideoPlayListenerProxy() {
                        @Override
                        public void playTime(long time, String timeStr) {
                            playNowTime = time;
                            // While the player shows a preview frame after a seek, progress
                            // updates are skipped, so the seek bar and sticker editor stay on the
                            // chosen position.
                            if (playView!=null && !playView.isPreview()) {
                                if (videoSeekView != null) {
                                    videoSeekView.setProgress(time);
                                }
                                if (editStickerView != null) {
                                    editStickerView.setProgress(time);
                                }
                            }

                        }

                        @Override
                        public void stop() {
                            // Called when playback reaches the end. With a panel open, it rewinds,
                            // pauses and turns the button back to play. Otherwise it only rewinds
                            // with playBack and leaves isPlay unchanged.
                            if(isPlayEndPauseFlag){
                                if (playView != null) {
                                    playView.playBack();
                                    isPlay = false;
                                    if (playView != null) {
                                        playView.pause();
                                    }
                                    playImage.setImageResource(R.mipmap.img_play);
                                    playImage.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            play();
                                        }
                                    });
                                }
                            }else {
                                if (playView != null) {
                                    playView.playBack();
                                }

                            }
                        }
                    });


                    // The play view's touch-animation callbacks map straight onto this activity's
                    // play and pause.
                    playView.setTouchAnimListener(new VideoPlayView.TouchListener() {
                        @Override
                        public void onPlay() {
                            play();
                        }

                        @Override
                        public void onPause() {
                            pause();
                        }
                    });

                    playView.setStickerListener(new TouchStickerView.TouchStickerListener() {
                        @Override
                        public void selectSticker(VideoSticker videoSticker) {
                            // Tapping a sticker in the video opens the editor for it and pauses,
                            // unless an editor is already open.
                            if(editStickerView==null){
                                addEditStickerView(videoSticker);
                                pause();
                            }
                        }

                        @Override
                        public void onPlay() {
                            // Play and pause requests from sticker touches are honoured only while
                            // the editor is open, and only when they would change isPlay.
                            if(editStickerView!=null && !isPlay){
                                play();
                            }
                        }

                        @Override
                        public void onPause() {
                            if(editStickerView!=null && isPlay){
                                pause();
                            }
                        }

                        @Override
                        public void updateStickerTime() {
                            // Redraws the open editor when a sticker's times change.
                            if(editStickerView!=null){
                                editStickerView.invalidate();
                            }
                        }
                    });


                    videoSeekView.setSeekListener(new PlaySeekListener() {
                        @Override
                        public void onPlaySeek(long seekTime) {
                            // Converts the seek position in milliseconds to a frame number using
                            // the first clip's frame interval. For example, 2000 ms at 40 ms per
                            // frame gives frame 50. The cast truncates, and the player then shows
                            // that frame as a paused preview.
                            int frame = (int) (seekTime / videoProject.getVideoPart(0).getVideoSource().getFrameWaitTime());
                            playView.setPreviewFrameNumber(frame);
                            pause();
                        }

                        @Override
                        public void onDelButtonState(int isVisibleDel) {
                            // Touches the delete button only when the requested visibility differs
                            // from its current one.
                            if(delButton.getVisibility()!=isVisibleDel) {
                                delButton.setVisibility(isVisibleDel);
                            }
                        }
                    });
                    videoSeekView.setData(videoProject);

                }
            }
        }

    }

    /**
     * Builds the main bottom bar. Its frame, effect and touch buttons toggle their panels open and
     * closed, while sticker and music always open a new panel.
     */
    private void addVideoBottomView() {
        bottomLayout.removeAllViews();
        videoBottomView = new VideoBottomView(this);
        bottomLayout.addView(videoBottomView);

        videoBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_touch) {
                    if(touchAnimListView==null){
                        addTouchAnimListView();
                    }else{
                        delTouchAnimListView();
                    }

                } else if (v.getId() == R.id.btn_sticker) {
                    addStickerSeletView();
                } else if (v.getId() == R.id.btn_effect) {
                    if(filterEffectView==null){
                        addFilterView();
                    }else{
                        delFilterView();
                    }
                } else if (v.getId() == R.id.btn_frame) {
                    if(frameListView==null){
                        addFrameListView();
                    }else{
                        delFrameListView();
                    }

                } else if (v.getId() == R.id.btn_music) {
                    addMusicBar();
                }
            }
        });
    }

    /**
     * Frame list
     */
    private void addFrameListView() {
        // Standard panel header switch: back and save are hidden, the share icon is shown, and the
        // share button is rewired to close this panel.
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delFrameListView();
            }
        });
        // Pauses and sets isPlayEndPauseFlag, so reaching the end while this panel is open stops
        // playback instead of just rewinding.
        pause();
        isPlayEndPauseFlag = true;
        frameListView = new FrameListBar(this);

        final FrameItemMananger mananger = FrameItemMananger.getInstance(this);

        // A long-press records a frame from the current time while playback runs, and release
        // closes it. The listener's own fields carry state between the two calls.
        frameListView.setFrameOnItemTouchListener(new OnItemTouchListener() {
            private boolean doFrameItemLongClick = false;
            private long frameStartTime, frameEndTime;
            private FramePart newPart;
            private boolean isTouchAnim = false;

            @Override
            public void itemLongClick(int pos) {
                // Ignores the press when less than 100 ms is left, as at 9950 ms of a 10000 ms
                // video, so no part starts at the very end.
                if ((videoProject.getLengthInTime() - playNowTime) >= 100) {
                    doFrameItemLongClick = true;
                    frameListView.setScrollEnabled(false);
                    if (!isPlay) play();

                    // Starts under 100 ms snap to 0, so the part covers the opening frames.
                    if (playNowTime < 100) frameStartTime = 0;
                    else frameStartTime = playNowTime;

                    WBRes res = mananger.getRes(pos);
                    if(res instanceof GifFrameRes){
                        final GifFrameRes frameRes = (GifFrameRes) res;
                        // The gif frame part is open-ended (Long.MAX_VALUE) until itemUp sets its
                        // real end.
                        newPart = playView.createFramePart(frameRes, frameStartTime, Long.MAX_VALUE);
                        isTouchAnim = false;
                    }else if(res instanceof TouchAnimRes){
                        newPart = null;//it not GifFrame Part
                        final TouchAnimRes touchAnimRes = (TouchAnimRes) res;
                        // Touch-animation frames are started on the player, and the returned part
                        // is registered in the frame list right away. itemUp stops the animation
                        // instead of setting an end time.
                        PartInterface part = playView.startFrameAnim(touchAnimRes.getaClass());
                        videoProject.addFramePart(part);
                        isTouchAnim = true;
                    }
                }
            }

            @Override
            public void itemUp() {
                if(doFrameItemLongClick){
                    frameListView.setScrollEnabled(true);
                    // Ends within 100 ms of the video length snap to the full length. For example,
                    // lifting at 9960 ms of 10000 ms gives 10000.
                    if (videoProject.getLengthInTime() - playNowTime < 100) {
                        frameEndTime = videoProject.getLengthInTime();
                    } else {
                        frameEndTime = playNowTime;
                    }
                    if(newPart!=null) {
                        newPart.setEndTime(frameEndTime);
                    }
                    if(isTouchAnim) {
                        playView.stopFrameAnim();
                    }
                    doFrameItemLongClick = false;
                    pause();
                }
            }
        });

        bottomLayout.addView(frameListView);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the part selected on the seek view from the frame list. A
                // touch-animation part is also removed from the touch list.
                PartInterface pi = videoSeekView.getSeletDelPart();
                videoProject.delFramePart(pi);
                if(pi instanceof AbsTouchAnimPart) {
                    videoProject.delTouchAnimPart((AbsTouchAnimPart)pi);
                }
                playView.invalidate();
                videoSeekView.invalidate();

                // Hides the button once the seek view reports no selection.
                if(videoSeekView.getSeletDelPart()==null){
                    delButton.setVisibility(View.GONE);
                }
            }
        });
        // Points the seek view at the frame parts, so its selection drives the delete button.
        videoSeekView.setPartList(videoProject.getFramePartList());

        if(videoSeekView.getSeletDelPart()!=null){
            delButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Releases the bar before removing it from the layout, then clears the seek view's part list
     * and restores the default header. The header reset still runs when no bar is open.
     */
    private void delFrameListView() {
        if (frameListView != null) {
            frameListView.release();
            bottomLayout.removeView(frameListView);
            frameListView = null;
        }
        videoSeekView.setPartList(null);
        restShareButton();
    }

    /**
     * 滤镜
     */
    private void addFilterView() {
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delFilterView();
            }
        });
        pause();
        isPlayEndPauseFlag = true;
        // Same header switch, pause and end-of-playback flag as the frame panel.
        filterEffectView = new FilterEffectBar(this);

        final FilterItemMananger mananger = FilterItemMananger.getInstance(this);

        filterEffectView.setFilterOnItemTouchListener(new OnItemTouchListener() {

            private boolean doLongClick = false;
            private long filterStartTime, filterEndTime;

            @Override
            public void itemLongClick(int pos) {
                // Looks up the filter for the pressed item. With less than 100 ms left the press
                // is ignored and doLongClick stays false, so itemUp does nothing.
                FilterRes filterRes = (FilterRes) mananger.getRes(pos);
                GPUFilterType tempType;
                tempType = filterRes.getGpuFilterType();
                long va = videoProject.getLengthInTime() - playNowTime;
                if (va < 100) {
                    // 结束时间太近，不滤镜
                } else {

                    doLongClick = true;
                    filterEffectView.setScrollEnabled(false);

                    if (!isPlay) play();

                    // Starts under 100 ms snap to 0. The new filter part runs to Long.MAX_VALUE
                    // until itemUp trims it.
                    if (playNowTime < 100) filterStartTime = 0;
                    else filterStartTime = playNowTime;

                    if (playView != null) {
                        playView.createFilterPart(tempType, filterStartTime, Long.MAX_VALUE);
                    }
                }
            }

            @Override
            public void itemUp() {
                if (doLongClick) {
                    filterEffectView.setScrollEnabled(true);
                    if (videoProject.getLengthInTime() - playNowTime < 100) {
                        filterEndTime = videoProject.getLengthInTime();
                    } else {
                        filterEndTime = playNowTime;
                    }
                    // The player's current filter part gets the real end time and is pushed back
                    // with changeFilterPart. The handler type is then reset to MAGOVIDEO_NONE.
                    FilterPart filterPart = playView.getNowFilterPart();
                    if (filterPart != null) {
                        filterPart.setEndTime(filterEndTime);
                        playView.changeFilterPart(filterPart);
                    }
                    doLongClick = false;
                    pause();
                    playView.setFilterPartHandlerType(GPUFilterType.MAGOVIDEO_NONE);
                }
            }

        });

        bottomLayout.addView(filterEffectView);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only filter parts are deleted here. Afterwards the live filter is reset to
                // NOFILTER.
                PartInterface pi = videoSeekView.getSeletDelPart();
                if(pi instanceof FilterPart) {
                    videoProject.delFilterPart((FilterPart)pi);
                    playView.invalidate();
                    videoSeekView.invalidate();
                    playView.setVideoFilter(GPUFilterType.NOFILTER);

                    if(videoSeekView.getSeletDelPart()==null){
                        delButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The seek view now lists filter parts, so its selection drives this panel's delete
        // button.
        videoSeekView.setPartList(videoProject.getFilterPartList());

        if(videoSeekView.getSeletDelPart()!=null){
            delButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also called from delTouchAnimListView, where it resets the header and part list.
     */
    private void delFilterView() {

        if (filterEffectView != null) {
            filterEffectView.release();
            bottomLayout.removeView(filterEffectView);
            filterEffectView = null;
        }
        videoSeekView.setPartList(null);
        restShareButton();
    }

    /**
     * Returns the header to its default state: share button visible with shareListener, back and
     * save label shown, share icon and delete button hidden. It also clears isPlayEndPauseFlag.
     * Every panel-close method ends up here.
     */
    private void restShareButton() {
        isPlayEndPauseFlag = false;
        backButton.setVisibility(View.VISIBLE);
        shareImg.setVisibility(View.GONE);
        txt_save.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(shareListener);
        shareButton.setVisibility(View.VISIBLE);
        delButton.setVisibility(View.GONE);
    }

    /**
     * TouchAnimListView
     */
    private void addTouchAnimListView() {
        // Unlike the frame and filter panels, this one hides the main bottom bar. It preselects
        // RoseAnimPart as the touch animation until the user picks another.
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delTouchAnimListView();
            }
        });
        videoBottomView.setVisibility(View.GONE);
        touchAnimListView = new TouchAnimListView(this);
        touchAnimListView.setClickListener(new OnClickResListener() {
            @Override
            public void onClick(WBRes res) {
                // Picking an item switches the player's touch animation class and pauses.
                Class c = ((TouchAnimRes)res).getaClass();
                playView.setTouchAnim(c);
                pause();
            }
        });
        bottomLayout.addView(touchAnimListView);
        playView.setTouchAnim(RoseAnimPart.class);

        videoSeekView.setPartList(videoProject.getTouchAnimPartList());

        pause();
        isPlayEndPauseFlag = true;

        if(videoSeekView.getSeletDelPart()!=null){
            delButton.setVisibility(View.VISIBLE);
        }

        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the selected touch animation. When it was also registered as a frame
                // part, it is removed there too.
                PartInterface pi = videoSeekView.getSeletDelPart();
                if(pi instanceof AbsTouchAnimPart) {
                    videoProject.delTouchAnimPart((AbsTouchAnimPart)pi);
                    if(videoProject.getFramePartList().contains(pi)) {
                        videoProject.delFramePart(pi);
                    }
                    playView.invalidate();
                    videoSeekView.invalidate();

                    if(videoSeekView.getSeletDelPart()==null){
                        delButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Must only run while the touch list is open, since release is called on it directly. It
     * restores the bottom bar and clears the player's touch animation. It then reuses
     * delFilterView, which also closes a filter bar if one is open.
     */
    private void delTouchAnimListView() {
        videoBottomView.setVisibility(View.VISIBLE);
        touchAnimListView.release();
        bottomLayout.removeView(touchAnimListView);
        playView.setTouchAnim(null);
        touchAnimListView = null;
        videoSeekView.setPartList(null);
        delFilterView();
    }

    /**
     * Sticker
     */
    private void addStickerSeletView() {
        // Shows the sticker picker in the secondary panel and hides the back, share and play
        // controls. Choosing a sticker replaces the picker with the editor for the new sticker.
        pause();
        backButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        playImage.setVisibility(View.GONE);
        stickerSelectView = new StickerSelectView(this);
        bottomlayout2.addView(stickerSelectView);
        bottomlayout2.setVisibility(View.VISIBLE);


        stickerSelectView.setStickerOnClickListener(new StickerSelectGridFragment.OnStickerIconItemClickListener() {
            @Override
            public void onTemplateIconItemClick(WBRes iconRes) {
                VideoStickerRes vsr = (VideoStickerRes) iconRes;
                // The sticker is added to the player first; then the picker is disposed and the
                // editor is opened on that sticker.
                VideoSticker videoSticker = addVideoSticker(vsr);
                bottomlayout2.removeAllViews();

                if(stickerSelectView!=null){
                    stickerSelectView.dispose();
                }
                stickerSelectView = null;
                addEditStickerView(videoSticker);
            }
        });

        stickerSelectView.setHideClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delStickerSeletView();
            }
        });
    }

    /**
     * Closes the picker without adding a sticker and restores the header and play button.
     */
    private void delStickerSeletView() {
        restShareButton();
        playImage.setVisibility(View.VISIBLE);
        bottomlayout2.setVisibility(View.GONE);
        bottomlayout2.removeAllViews();
        if(stickerSelectView!=null){
            stickerSelectView.dispose();
        }
        stickerSelectView = null;
    }

    /**
     * Opens the editor for one sticker. The share icon becomes a confirm button that closes the
     * editor, seeks to the sticker's start and plays from there.
     */
    private void addEditStickerView(final VideoSticker videoSticker) {
        shareButton.setVisibility(View.VISIBLE);
        bottomlayout2.setVisibility(View.VISIBLE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delEditStickerView();
                if(playView!=null) {
                    playView.invalidate();
                    playView.seekPlayTime(videoSticker.getStartTime());
                    play();

                }
            }
        });
        editStickerView = new EditorStickerView(this);
        editStickerView.setData(videoSticker, videoProject, playView.getNowPart(), playNowTime);
        editStickerView.setListener(new EditorStickerView.EditTouchStickerListener() {
            @Override
            public void onPlaySeek(long time) {
                if(videoProject!=null) {
                    // Same millisecond-to-frame conversion as the main seek bar, using the first
                    // clip's frame interval.
                    int frame = (int) (time / videoProject.getVideoPart(0).getVideoSource().getFrameWaitTime());
                    playView.setPreviewFrameNumber(frame);
                    pause();
                }
            }

            @Override
            public void cancelAddSticker(VideoSticker sticker) {
                // Cancelling removes the sticker from the player before closing the editor.
                playView.delVideoSticker(sticker);
                delEditStickerView();
                playView.invalidate();
            }
        });
        bottomlayout2.addView(editStickerView);
    }

    /**
     * Closes the editor panel and restores the header. The editor is released after it leaves the
     * layout.
     */
    private void delEditStickerView() {
        playImage.setVisibility(View.VISIBLE);
        restShareButton();
        bottomlayout2.removeAllViews();
        bottomlayout2.setVisibility(View.GONE);
        if(editStickerView!=null){
            editStickerView.release();
        }
        editStickerView = null;
    }

    /**
     * Creates a sticker at playNowTime for the chosen resource, scaled to the resource's show
     * width and tied to the canvas centre, and adds it to the player. Image, gif and webp
     * resources are handled. For gif and webp, nothing is configured or added when the player has
     * no current clip. Any other resource type returns null.
     */
    public VideoSticker addVideoSticker(VideoStickerRes res) {
        long time = playNowTime;
        long totalTime = videoProject.getLengthInTime();
        VideoSticker vs = null;
        if (res instanceof ImgStickerRes) {
            TouchVideoSticker videoSticker = new TouchVideoSticker(this);
            videoSticker.setShowBorder(true);
            long addTime;
            // Image stickers last 3000 ms, cut short at the video end. At 8500 ms of a 10000 ms
            // video, addTime is 1500, so the sticker ends at 10000.
            if (totalTime - time >= 3000) {
                addTime = 3000;
            } else {
                addTime = totalTime - time;
            }
            videoSticker.setStartTime(time);
            videoSticker.setEndTime(time + addTime);

            Bitmap bitmap = res.getLocalImageBitmap();
            videoSticker.setStickerBmp(bitmap);
            videoSticker.setImageSize(bitmap.getWidth(), bitmap.getHeight());

            int width = playView.getShowWidth();
            int height = playView.getShowHeight();

            videoSticker.setCanvasWidth(width);
            videoSticker.setCanvasHeight(height);

            int tWdith = res.getShowWidth();
            int tHeight = Math.round(tWdith * ((float) bitmap.getHeight() / bitmap.getWidth()));

            // Maps the bitmap width onto the show width. For example, show width 200 over a 400 px
            // bitmap gives 0.5.
            float scale = (float) tWdith / (float) bitmap.getWidth();

            StickerShowState stickerShowState = new StickerShowState();
            stickerShowState.first = true;
            stickerShowState.startTime = time;

            // The starting matrix scales the sticker and then moves it to the canvas centre. A
            // copy is kept as the original matrix, so later edits to the live one leave it
            // unchanged.
            Matrix matrix = new Matrix();

            float x = width / 2.0f;
            float y = height / 2.0f;
            matrix.setScale(scale, scale);
            matrix.postTranslate(x, y);
            videoSticker.addTouchPoint(x, y, playNowTime);

            stickerShowState.matrix = matrix;

            videoSticker.setOriMatrix(new Matrix(matrix));

            videoSticker.addStickerLocat(stickerShowState);

            playView.addVideoSticker(videoSticker);
            vs = videoSticker;
        } else if (res instanceof GifStickerRes) {
            GifStickerRes gifRes = (GifStickerRes) res;
            GifDrawable gifDrawable = null;
            try {
                // The gif is read from the app's assets. On IOException the trace is printed and
                // the sticker is built with a null drawable.
                gifDrawable = new GifDrawable(getResources().getAssets(), gifRes.getGifPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            TouchGifVideoSticker sticker = new TouchGifVideoSticker(this, gifDrawable);
            vs = sticker;

            sticker.setShowBorder(true);

            if (playView.getNowPart() != null) {
                long gifTime = sticker.getGifDuration();
                // Gifs shorter than 3000 ms are stretched to 3000 ms, because gifTime * (3000 /
                // gifTime) equals 3000 for positive gifTime. Longer gifs keep their own length.
                // Either way the duration is cut short at the video end.
                if (gifTime < 3000) {
                    gifTime = (long) (gifTime * (3000.0 / gifTime));
                }
                long addTime;
                if (totalTime - time >= gifTime) {
                    addTime = gifTime;
                } else {
                    addTime = totalTime - time;
                }
                sticker.setStartTime(time);
                sticker.setEndTime(time + addTime);
                sticker.setWaitVideoFrameTime(playView.getNowPart().getVideoSource().getFrameWaitTime());

                int width = playView.getShowWidth();
                int height = playView.getShowHeight();

                sticker.setCanvasWidth(width);
                sticker.setCanvasHeight(height);

                int tWdith = gifRes.getShowWidth();

                float scaleGif = 1.0f;
                float scaletb = 1.0f;

                Bitmap gifBitmap = null;
                if (gifDrawable != null) {
                    // Only the first frame is decoded, to read the gif's size, and it is recycled
                    // right after. Both scales fall back to 1 when no frame is available.
                    gifBitmap = gifDrawable.seekToFrameAndGet(0);
                }

                if (gifBitmap != null && !gifBitmap.isRecycled()) {
                    scaleGif = ((float) gifBitmap.getWidth()) / gifBitmap.getHeight();
                    scaletb = ((float) tWdith) / gifBitmap.getWidth();
                    gifBitmap.recycle();
                }

                int tHeight = Math.round(tWdith / scaleGif);

                StickerShowState stickerShowState = new StickerShowState();
                stickerShowState.startTime = time;
                stickerShowState.first = true;
                Matrix matrix = new Matrix();
                float x = width / 2.0f;
                float y = height / 2.0f;
                // Unlike image stickers, this matrix is only scaled. The centre is recorded
                // through addTouchPoint.
                sticker.addTouchPoint(x, y, playNowTime);
                matrix.setScale(scaletb, scaletb);

                stickerShowState.matrix = matrix;

                sticker.setOriMatrix(new Matrix(matrix));

                sticker.addStickerLocat(stickerShowState);

                playView.addVideoSticker(vs);
            }
        }else if(res instanceof WebpStickerRes){
            WebpStickerRes gifRes = (WebpStickerRes) res;

            TouchWebpVideoSticker sticker = new TouchWebpVideoSticker(this, gifRes.getWebpPath());
            vs = sticker;

            sticker.setShowBorder(true);

            if (playView.getNowPart() != null) {
                // Same 3000 ms minimum and video-end cut as the gif branch.
                long gifTime = sticker.getGifDuration();

                long addTime;
                if (gifTime < 3000) {
                    gifTime = (long) (gifTime * (3000.0 / gifTime));
                }
                if (totalTime - time >= gifTime) {
                    addTime = gifTime;
                } else {
                    addTime = totalTime - time;
                }
                sticker.setStartTime(time);
                sticker.setEndTime(time + addTime);
                sticker.setWaitVideoFrameTime(playView.getNowPart().getVideoSource().getFrameWaitTime());

                int width = playView.getShowWidth();
                int height = playView.getShowHeight();

                sticker.setCanvasWidth(width);
                sticker.setCanvasHeight(height);

                int tWdith = gifRes.getShowWidth();

                float scaleGif = 1.0f;
                float scaletb = 1.0f;

                // The webp's frame sequence supplies the width for the scale. Without it the scale
                // stays 1.
                FrameSequenceHolder gifAnim = sticker.getFrameSequenceHolder();

                if (gifAnim != null ) {
                    scaletb = ((float) tWdith) / gifAnim.getWidth();
                }
                int tHeight = Math.round(tWdith / scaleGif);

                StickerShowState stickerShowState = new StickerShowState();
                stickerShowState.startTime = time;
                stickerShowState.first = true;
                Matrix matrix = new Matrix();
                float x = width / 2.0f;
                float y = height / 2.0f;
                sticker.addTouchPoint(x, y, playNowTime);
                matrix.setScale(scaletb, scaletb);

                stickerShowState.matrix = matrix;

                sticker.setOriMatrix(new Matrix(matrix));

                sticker.addStickerLocat(stickerShowState);

                playView.addVideoSticker(vs);
            }
        }
        return vs;
    }

    /**
     * Music
     */
    private void addMusicBar() {
        // Opens the music panel in the secondary host and hides the main bar. Its list handles
        // three cases: no music, a track from the device library, or a bundled track. Its seek bar
        // splits the volume between video and music.
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delMusicBar();
            }
        });
        videoBottomView.setVisibility(View.GONE);
        musicView = new MusicView(this);
        bottomlayout2.addView(musicView);
        bottomlayout2.setVisibility(View.VISIBLE);
        musicView.setVideoProject(videoProject);
        musicView.setOnMusicListener(new MusicListAdapter.OnMusicListener() {
            @Override
            public void onMusic(MusicRes musicRes) {
                // None removes all music. Each part's first audio source is released before the
                // list is cleared, and the volumes go back to full video and silent music.
                if ("None".equals(musicRes.getMusicName())) {
                    if (videoProject.getMusicPartSize() > 0) {
                        for (AddMusicPart part : videoProject.getMusicPartList()) {
                            AudioSource as = part.getAudioPartList().get(0).getAudioSource();
                            as.release();
                        }
                        videoProject.getMusicPartList().clear();
                    }
                    videoProject.setVideoVolume(1.0f);
                    videoProject.setMusicVolume(0.0f);
                    musicView.setShowVolumeProgress();
                } else if ("My Music".equals(musicRes.getMusicName())) {
                    // My Music opens LibraryActivity with the video length. The chosen track comes
                    // back through onActivityResult under request code AUDIO.
                    Intent intent = new Intent(VideoActivity.this, LibraryActivity.class);
                    intent.putExtra(VIDEO_TIME, videoProject.getLengthInTime());
                    startActivityForResult(intent, AUDIO);
                } else {
                    addMusic(musicRes);
                }
            }
        });
        musicView.addOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Mixes volumes from a 0–100 bar. With music, the left half fades the video and
                // the right half fades the music: progress 30 gives video 0.6 and music 1.0, 50
                // gives both 1.0, and 80 gives video 1.0 and music 0.4. Without music the bar
                // scales only the video; for example, 40 gives 0.4.
                int progress = seekBar.getProgress();
                float videoVolume = 1.0f, musicVolume = 1.0f;
                if (videoProject.getMusicPartSize() > 0) {
                    if (progress <= 49) {
                        videoVolume = progress / 50f;
                    } else if (progress >= 51) {
                        musicVolume = (50 - (progress - 50)) / 50f;
                    }
                } else {
                    videoVolume = progress / 100f;
                }
                videoProject.setVideoVolume(videoVolume);
                videoProject.setMusicVolume(musicVolume);
            }
        });
        pause();
    }

    /**
     * Replaces any existing music with musicRes after a 200 ms delay on the main handler, then
     * rewinds and plays. It is called both from the music list and from onActivityResult.
     */
    private void addMusic(final MusicRes musicRes) {
        pause();
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(videoProject!=null) {
                                        // Existing tracks have their first audio source released
                                        // before the list is cleared. Volumes are reset to silent
                                        // video and full music only when there was no previous
                                        // music, so a replacement keeps the user's mix.
                                        if (videoProject.getMusicPartSize() > 0) {
                                            for (AddMusicPart part : videoProject.getMusicPartList()) {
                                                if (part.getAudioPartList() != null && part.getAudioPartList().size() > 0) {
                                                    AudioSource as = part.getAudioPartList().get(0).getAudioSource();
                                                    as.release();
                                                }
                                            }
                                            videoProject.getMusicPartList().clear();

                                        } else {
                                            videoProject.setVideoVolume(0.0f);
                                            videoProject.setMusicVolume(1.0f);
                                            if (musicView != null) {
                                                musicView.setShowVolumeProgress();
                                            }
                                        }

                                        AudioSource as = new AudioSource();
                                        as.setDataSource(musicRes.getMusicNativePath());
                                        // The track is cut from musicRes's start time for its
                                        // total time and laid over the whole video, from 0 to its
                                        // length.
                                        AudioPart ap = new AudioPart(as, musicRes.getStartTime(), musicRes.getMusicTotalTime());
                                        AddMusicPart amp = new AddMusicPart(ap, 0, videoProject.getLengthInTime());
                                        amp.setMusicRes(musicRes);
                                        videoProject.addMusicPart(amp);
                                        playView.playBack();
                                        play();
                                    }
                                }
                            }
                , 200);


    }

    /**
     * Removes the music panel if present, restores the header and shows the main bar again.
     */
    private void delMusicBar() {
        if (musicView != null) {
            bottomlayout2.setVisibility(View.GONE);
            bottomlayout2.removeView(musicView);
            musicView = null;

        }
        restShareButton();
        videoBottomView.setVisibility(View.VISIBLE);
    }
    public static final String ADD = "add";

    public static final int ADD_VIDEO = 2;
    /**
     * Request code for the music library, and the extra key under which that screen receives the
     * video length.
     */
    public static final int AUDIO = 1;
    public static final String VIDEO_TIME = "video_time";

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the preview to a square at screen width on every resume.
        playView.getLayoutParams().width = ScreenInfoUtil.screenWidth(this);
        playView.getLayoutParams().height = ScreenInfoUtil.screenWidth(this);
        playView.setLayoutParams(playView.getLayoutParams());

        // The first resume either starts loading a new project behind a progress dialog or binds
        // the existing static project. Later resumes rebuild the GPU resources that onPause
        // released.
        if (isCreate) {
            isCreate = false;
            playView.setVisibility(View.VISIBLE);

            if (videoProject == null) {
                showProcessDialog();
                // Configures the rating prompt with limit 2 and routes its feedback action to
                // toMailFeedback.
                RateAgent.setLimit(2);
                RateAgent.active(this, new Feedback() {
                    @Override
                    public void startFeedback() {
                        toMailFeedback(VideoActivity.this);
                    }
                });
                runLoad();
            } else {
                showProcessDialog();
                initPlayer();
                // The progress dialog is closed 70 ms after the player is bound.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProcessDialog();
                    }
                }, 70);

            }
        } else {
            playView.refactorGPUResource();
        }
        // Acquired on every resume, paired with the release in onPause.
        wakeLock.acquire();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the AUDIO request is handled. A null result intent is ignored, and otherwise the
        // MusicRes is read from the AUDIO_RES extra.
        switch (requestCode) {
            case AUDIO:
                if(data!=null) {
                    MusicRes res = data.getParcelableExtra("AUDIO_RES");
                    addMusic(res);
                }
                break;
        }
    }



    /**
     * Builds the project off the UI thread, then posts initPlayer back through the main handler.
     * When loadVideo finds no usable trim project, it finishes the activity and adds no part, so
     * nothing is posted.
     */
    private void runLoad() {
        new Thread() {
            @Override
            public void run() {
                videoProject = new VideoProject();
                loadVideo();
                videoProject.updateTimeFormat();
                if(videoProject!=null && videoProject.getVideoPartSize()!=0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initPlayer();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProcessDialog();
                                }
                            }, 70);

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Builds one VideoPart from the first part of the trim project. The millisecond trim bounds
     * become frames using the source's frame interval: at 40 ms per frame, 1000 ms to 5000 ms
     * becomes frames 25 to 125. The end is capped at the source's frame count minus 2, and flip,
     * mirror and rotation are copied from the trim part.
     */
    private void loadVideo() {
        if (TrimVideoActivity.videoProject==null){
            finish();
            return;
        }
        if (TrimVideoActivity.videoProject.getVideoPartSize()<1){
            finish();
            return;
        }
        VideoPart trim = TrimVideoActivity.videoProject.getVideoPart(0);
        if (videoProject == null) videoProject = new VideoProject();
        VideoSource source = trim.getVideoSource();
        double waitTime = source.getFrameWaitTime();
        int s = (int) Math.round(videoCutStartTime / waitTime);
        int e = (int) Math.round(videoCutEndTime / waitTime);
        if((e>source.getLengthInFrames()-2)) e=source.getLengthInFrames()-2;
        VideoPart part = new VideoPart(source, s,e);
        part.setFlip(trim.isFlip());
        part.setMirror(trim.isMirror());
        part.setRotate(trim.getRotate());
        videoProject.addVideoPart(part);
    }

    /**
     * Sets isPlay, starts the player and turns the toggle into a pause button. The listener is
     * replaced on each call, so one button alternates between play and pause.
     */
    public void play() {
        isPlay = true;
        if (playView != null) playView.play();

        if (playImage != null) {
            playImage.setImageResource(R.mipmap.img_stop);
            playImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    pause();
                }
            });
        }

    }

    /**
     * Mirror of play. playImage is used without a null check, so this must not run before
     * initWidget.
     */
    public void pause() {
        isPlay = false;
        if (playView != null) playView.pause();
        playImage.setImageResource(R.mipmap.img_play);
        playImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                play();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();

        playView.releaseGPUResource();
        wakeLock.release();
    }

    /**
     * The player view is always stopped and released. The project's parts are released only when
     * isReleaseRes is set, in this order: video sources, music, stickers, touch animations and
     * frame parts. After that the static field and the music list selection are reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playView.stop();
        playView.release();
        playView = null;

        if (isReleaseRes&&videoProject != null) {
            // Several parts can share one source, so sources are collected without duplicates
            // using indexOf, and each is released once.
            List<VideoSource> videoSources = new ArrayList<VideoSource>();
            for (VideoPart videoPart : videoProject.getVideoPartList()) {
                if (videoSources.indexOf(videoPart.getVideoSource()) < 0) {
                    videoSources.add(videoPart.getVideoSource());
                }
            }
            for (VideoSource source : videoSources) {
                source.release();
            }
            videoProject.getVideoPartList().clear();

            if (videoProject.getMusicPartSize() > 0) {
                for (AddMusicPart addMusicPart : videoProject.getMusicPartList()) {
                    if (addMusicPart.getAudioPartList() != null && addMusicPart.getAudioPartList().size() > 0) {
                        AudioSource as = addMusicPart.getAudioPartList().get(0).getAudioSource();
                        as.release();
                    }
                }
                videoProject.getMusicPartList().clear();

            }

            if(videoProject.getVideoStickerList()!=null) {
                if (videoProject.getVideoStickerList().size() > 0) {
                    for (VideoSticker videoSticker : videoProject.getVideoStickerList()) {
                        videoSticker.release();
                    }
                }
                videoProject.getVideoStickerList().clear();
            }

            if(videoProject.getTouchAnimPartList()!=null) {
                if (videoProject.getTouchAnimPartList().size() > 0) {
                    for (AbsTouchAnimPart part : videoProject.getTouchAnimPartList()) {
                        part.release();
                    }
                }
                videoProject.getTouchAnimPartList().clear();
            }
            if(videoProject.getFramePartList()!=null) {
                if (videoProject.getFramePartList().size() > 0) {
                    for (PartInterface part : videoProject.getFramePartList()) {
                        // Only FramePart entries are released here. Other frame-list entries are
                        // just removed by the clear below.
                        if(part instanceof FramePart) {
                            ((FramePart) part).release();
                        }
                    }
                }
                videoProject.getFramePartList().clear();
            }
            videoProject = null;

            // Resets the music list's static selection to position 0 for the next project.
            MusicListAdapter.selectPos = 0;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open panel in a fixed order: filter, frame, touch animation, music,
        // sticker picker, sticker editor. With no panel open, it marks resources for release and
        // asks to exit. super is not called for back, so the default handling does not finish the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(filterEffectView!=null){
                delFilterView();
            }else if(frameListView!=null){
                delFrameListView();
            }else if(touchAnimListView!=null){
                delTouchAnimListView();
            }else if(musicView!=null){
                delMusicBar();
            }else if(stickerSelectView!=null){
                delStickerSeletView();
            }else if(editStickerView!=null){
                delEditStickerView();
            }else {
                isReleaseRes = true;
                dialogCancel();
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    public VideoPlayView getPlayView() {
        return playView;
    }

    /**
     * Confirmation before leaving. OK finishes with result 0 and opens GalleryVideoActivity;
     * cancel only closes the dialog. Callers set isReleaseRes first, so a confirmed exit frees the
     * project in onDestroy.
     */
    protected void dialogCancel() {
        final HomeInsDialog exitDialog = new HomeInsDialog(VideoActivity.this);
        exitDialog.show();
        exitDialog.setExitTitle(R.string.dialog_message, RightVideoApplication.TextFont);
        exitDialog.setBtnOkListener(R.string.dialog_ok, RightVideoApplication.TextFont, new OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoActivity.this.setResult(0);
                VideoActivity.this.finish();

                Intent intent = new Intent(VideoActivity.this, GalleryVideoActivity.class);
                startActivity(intent);
                exitDialog.dismiss();
            }
        });
        exitDialog.setBtnCancelListener(R.string.dialog_cancel, RightVideoApplication.TextFont, new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });

    }

    /**
     * Opens the email chooser with a fixed recipient and subject. Any Throwable thrown while
     * building or starting the intent is caught and printed.
     */
    private void toMailFeedback(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            String[] tos = { "feedback@apps.example" };
            String[] ccs = {};
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_CC, ccs);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback  from magovideo ");
            intent.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(intent, "Choose Email Client"));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

}
