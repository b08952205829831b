/*
 * Turns a list of cached images and per-image durations from the launching intent into a
 * VideoProject that plays as a slideshow in PicPlayView. onCreate reads the intent and builds the
 * widgets. The first onResume then either builds the project on a worker thread or reuses the
 * static one, and initPlayer wires the player, seek bar and sticker callbacks to it. Each bottom
 * tool (touch animation, filter, frame, music, sticker) has an add method and a remove method. The
 * add method turns the share button into a close button and points the shared delete button and
 * seek bar at that tool's part list; restShareButton puts the header back. The share path hands
 * the project to ShareActivity through a static field, and onDestroy releases the project's parts
 * only when an exit path has set isReleaseRes.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.resources.FilterItemMananger;
import com.sylavo.filmmaker.imovie.maker.resources.FrameItemMananger;
import com.sylavo.filmmaker.imovie.maker.resources.GifFrameRes;
import com.sylavo.filmmaker.imovie.maker.resources.TouchAnimRes;
import com.sylavo.filmmaker.imovie.maker.utils.PicBitmapPool;
import com.sylavo.filmmaker.imovie.maker.view.PicPlayView;
import com.sylavo.filmmaker.imovie.maker.view.TouchStickerView;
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
import mobi.alriro.ffplayerlib.core.PicPart;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.VideoPlayListenerProxy;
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
import mobi.alriro.lib.io.BitmapIoCache;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.sysutillib.SysInfoUtil;

import pl.droidsonroids.gif.GifDrawable;

public class PicActivity extends FragmentActivityTemplate {
    FrameLayout mAdView;
    /**
     * Static, so the project outlives this activity instance. onResume reuses it and skips the
     * rebuild while it is non-null, and onDestroy nulls it only when isReleaseRes is true.
     */
    private static VideoProject videoProject;
    /**
     * Display time of each image, matched by index with bmpNameList. loadPicPart finishes the
     * activity unless both lists are non-empty and the same length.
     */
    private ArrayList<Integer> partTimeList ;
    /**
     * Keys into BitmapIoCache for the slideshow images; onDestroy removes each non-null key from
     * the cache whether or not the project is released.
     */
    private ArrayList<String> bmpNameList;
    /**
     * True until the first onResume, so the project is loaded and the player wired once per
     * instance.
     */
    private boolean isCreate=true;
    /**
     * Main-thread handler. The worker thread in runLoad posts initPlayer through it so view work
     * runs on the UI thread, and addMusic uses it for its delayed swap.
     */
    private Handler handler = new Handler();
    private FrameLayout rootLayout,bottomLayout,bottomLayout2;
    private PicPlayView picPlayView;
    private TextView txt_save;
    private MusicView musicView;
    private ImageView playImage,shareImg;
    private VideoBottomView videoBottomView;
    private View delButton,shareButton,backButton;
    private PowerManager.WakeLock wakeLock;
    private EditorStickerView editStickerView;
    private  StickerSelectView stickerSelectView;
    /**
     * The back button and back key set this to true before the exit dialog, and the share path
     * sets it to false. onDestroy frees the project's sources and parts only when it is true, so a
     * project handed to ShareActivity stays usable.
     */
    private boolean isReleaseRes;
    /**
     * Last playback position in milliseconds, taken from the player's playTime callback. The tools
     * use it as the start and end of new filter, frame and sticker parts.
     */
    private long playNowTime;
    /**
     * Records whether play or pause ran last. The sticker touch relays check it so they do not
     * call play or pause a second time.
     */
    private boolean isPlay=true;
    /**
     * True while a filter, frame or touch tool is open. The player's stop callback then rewinds
     * and stays paused at the end instead of looping.
     */
    private boolean isPlayEndPauseFlag=false;

    private VideoSeekView videoSeekView;

    private TouchAnimListView touchAnimListView;

    private FrameListBar frameListView;

    private FilterEffectBar filterEffectView;

    /**
     * Request code for the music library started from addMusicBar; onActivityResult matches on it.
     */
    public static final int AUDIO = 0x1;

    public static final int ADD_VIDEO = 0x02;
    /**
     * Intent extra key that carries the project length in milliseconds to the music library.
     */
    public static  final String VIDEO_TIME="video_time";
    public static final String ADD="add";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic);
        partTimeList = new ArrayList<>();
        bmpNameList = new ArrayList<>();

        Intent it = getIntent();
        partTimeList = it.getIntegerArrayListExtra("partTimeList");
        bmpNameList = it.getStringArrayListExtra("sendBmpNameList");
        // If either list is missing, the activity warns and calls finish. finish only schedules
        // the close, so initWidget and the wake lock setup below still run.
        if(partTimeList==null||bmpNameList==null)
        {
            Toast.makeText(this,R.string.warning_no_image,Toast.LENGTH_LONG).show();
            finish();
        }

        initWidget();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Full wake lock that keeps the screen on during editing. Every onResume acquires it and
        // every onPause releases it, so the two must stay paired.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");

        mAdView = (FrameLayout) findViewById(R.id.ad_view);
        // Ads load only when the device reports a network connection, and SysConfig.isChina picks
        // which loader runs.
        if(SysInfoUtil.isConnectingToInternet(this)) {
            if(SysConfig.isChina) {
                loadAdmobNormalAd();
            } else {
                loadFacebookNativeAd();
            }
        }


    }

    private void initWidget() {

        // bottomLayout holds the tool bars. bottomLayout2 holds the sticker picker and the sticker
        // editor and is shown only while one of them is open.
        bottomLayout = (FrameLayout) findViewById(R.id.bottom_fl);
        bottomLayout2 = (FrameLayout) findViewById(R.id.bottom_fl_2);
        // Consumes clicks so they do not reach the views underneath
        bottomLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);
        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setTypeface(RightVideoApplication.TextFont);
        if (SysConfig.isChina) {
            txt_save.getPaint().setFakeBoldText(true);
            txt_save.setTextSize(20);
        }
        picPlayView = (PicPlayView) findViewById(R.id.pic_play_view);
        // Sets the preview height to the screen width so the player area is square. The cast
        // requires the preview's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picPlayView.getLayoutParams();
        lp.height = ScreenInfoUtil.screenWidth(this);
        picPlayView.setLayoutParams(lp);
        videoSeekView = (VideoSeekView) findViewById(R.id.video_seek_view);
        playImage = (ImageView) findViewById(R.id.btn_play);
        delButton = findViewById(R.id.btn_del);
        shareImg = (ImageView) findViewById(R.id.img_share);
        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(shareListener);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the project for release before asking to exit, so onDestroy frees it if
                // the user confirms.
                isReleaseRes=true;
                dialogCancel();
            }
        });
        // Bound as a pause button at first. play and pause rebind this listener each time they
        // run, so the button always does the opposite of the current state.
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        addVideoBottomView();
        // Applies the library's keyboard-resize workaround to this activity's content view.
        AndroidBug5497Workaround.assistActivity(this);
    }

    /**
     * Builds a fresh project off the UI thread. After 100 ms it wires the player on the main
     * thread, and 70 ms after that it dismisses the progress dialog.
     */
    private void runLoad() {
        new Thread() {
            @Override
            public void run() {
                videoProject = new VideoProject();
                loadPicPart();
                // If no image part was added, the worker returns without posting initPlayer or the
                // dialog dismissal.
                if (videoProject == null || videoProject.getPicPartSize() == 0) {
                    return;
                }
                // Recomputes the project's time labels once all image parts are in place.
                videoProject.updateTimeFormat();

                handler.postDelayed(new Runnable() {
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
                }, 100);
            }
        }.start();
    }

    /**
     * Adds one PicPart per image, pairing bmpNameList[i] with partTimeList[i] as its duration.
     * Empty or mismatched lists finish the activity instead, and no part is added.
     */
    private void loadPicPart() {
        if (partTimeList.size() <= 0 || bmpNameList.size() <= 0 || (partTimeList.size() != bmpNameList.size())) {
            finish();
        } else {
            for (int i = 0; i < partTimeList.size(); i++) {
                Bitmap bmp = BitmapIoCache.getBitmap(bmpNameList.get(i));
                // The part is created without a bitmap; setBmpName below attaches the image by its
                // cache name.
                PicPart picPart = new PicPart(null, partTimeList.get(i));
                // Width over height of the cached image; for example, 1080x1920 gives 0.5625. The
                // ratio stays 1 when the cache no longer holds the bitmap.
                float scale =1;
                if(bmp!=null)
                {
                    scale =(float) bmp.getWidth() / (float) bmp.getHeight();
                }
                picPart.setBmpName(bmpNameList.get(i),scale);
                videoProject.addPicPart(picPart);
            }
        }

    }

    /**
     * Sets the project to slideshow mode with a 50 ms frame step, then binds it and all playback
     * callbacks to the player and seek bar, and ends paused.
     */
    private void initPlayer(){
        if(videoProject!=null)
        {
            videoProject.setSlideshow(true);
            // Frame step in milliseconds. Seek times are divided by it to get frame numbers, so
            // 1000 ms maps to frame 20.
            videoProject.setFrameWaitTime(50);
            synchronized (videoProject) {
                if (videoProject == null) {
                    finish();
                } else if (picPlayView == null) {
                    finish();
                } else if (videoProject.getPicPartList().size() <= 0) {
                    finish();
                } else {


                    // The first image's aspect ratio sets the video scale for the whole project.
                    videoProject.setVideoScale(videoProject.getPicPart(0).getPicScale());
                    picPlayView.setVideoProject(videoProject);
                    picPlayView.setVideoPlayListener(new VideoPlayListenerProxy() {
                        @Override
                        public void playTime(long time, String timeStr) {
                            playNowTime = time;
                            if (picPlayView != null && !picPlayView.isPreview()) {
                                if (videoSeekView != null)
                                    videoSeekView.setProgress(time);
                                if (editStickerView != null) {
                                    editStickerView.setProgress(playNowTime);
                                }
                            }
                        }

                        @Override
                        public void stop() {
                            if (isPlayEndPauseFlag) {
                                if (picPlayView != null) {
                                    picPlayView.playBack();
                                    isPlay = false;
                                    if (picPlayView != null) {
                                        picPlayView.pause();
                                    }

                                    playImage.setImageResource(R.mipmap.img_play);
                                    playImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            play();
                                        }
                                    });
                                }
                            } else {
                                if (picPlayView != null) {
                                    picPlayView.playBack();
                                }
                            }
                        }
                    });
                    // Touch-animation gestures on the preview start and stop playback through the
                    // activity, so isPlay and the button stay in step.
                    picPlayView.setTouchAnimListener(new PicPlayView.TouchListener() {
                        @Override
                        public void onPlay() {
                            play();
                        }

                        @Override
                        public void onPause() {
                            pause();
                        }
                    });

                    picPlayView.setStickerListener(new TouchStickerView.TouchStickerListener() {
                        @Override
                        public void selectSticker(VideoSticker videoSticker) {
                            if (editStickerView == null) {
                                addEditStickerView(videoSticker);
                                pause();
                            }
                        }

                        @Override
                        public void onPlay() {
                            if (editStickerView != null) {
                                if (!isPlay) {
                                    play();
                                }
                            }
                        }

                        @Override
                        public void onPause() {
                            if (editStickerView != null) {
                                if (isPlay) {
                                    pause();
                                }
                            }
                        }

                        @Override
                        public void updateStickerTime() {
                            editStickerView.invalidate();
                        }
                    });

                    videoSeekView.setSeekListener(new PlaySeekListener() {
                        @Override
                        public void onPlaySeek(long seekTime) {
                            // Turns a seek in milliseconds into a frame index with the 50 ms step.
                            // For example, 2530 ms gives 50.6, which is truncated to frame 50; the
                            // player then shows that frame paused.
                            int frame = (int) (seekTime / videoProject.getFrameWaitTime());
                            picPlayView.setPreviewFrameNumber(frame);
                            pause();
                        }

                        @Override
                        public void onDelButtonState(int visibility) {
                            // The seek view reports whether a deletable part is selected, and the
                            // shared delete button follows that visibility.
                            if (delButton.getVisibility() != visibility) {
                                delButton.setVisibility(visibility);
                            }

                        }
                    });

                    // Gives the seek bar the project timeline; the pause call that follows leaves
                    // the player stopped with the play icon shown.
                    videoSeekView.setData(videoProject);
                    pause();

                }
            }

        }
    }
    /**
     * Rebuilds the tool bar. Its click handler maps each tool button to an add or remove method:
     * touch, effect and frame toggle, while sticker and music only open.
     */
    private void addVideoBottomView(){
        bottomLayout.removeAllViews();
        videoBottomView = new VideoBottomView(this);
        bottomLayout.addView(videoBottomView);

        videoBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_touch) {
                    if (touchAnimListView == null) {
                        addTouchAnimListView();
                    } else {
                        delTouchAnimListView();
                    }
                } else if (v.getId() == R.id.btn_sticker) {
                    addStickerSeletView();
                } else if (v.getId() == R.id.btn_effect) {
                    if (filterEffectView == null) {
                        addFilterView();
                    } else {
                        delFilterView();
                    }
                } else if (v.getId() == R.id.btn_frame) {
                    if (frameListView == null) {
                        addFrameListView();
                    } else {
                        delFrameListView();
                    }
                } else if (v.getId() == R.id.btn_music) {
                    addMusicBar();
                }
            }
        });

    }

    /**
     * Opens the frame tool. The share button becomes a close button and playback pauses, then
     * rewinds and pauses at the end. Holding a frame item records that frame over the playback
     * time the item stays pressed.
     */
    private void addFrameListView() {

        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delFrameListView();
            }
        });
        pause();
        isPlayEndPauseFlag = true;
        frameListView = new FrameListBar(this);
        final FrameItemMananger mananger = FrameItemMananger.getInstance(this);
        frameListView.setFrameOnItemTouchListener(new OnItemTouchListener() {
            // Gesture state shared between itemLongClick and itemUp for this bar.
            private boolean doFrameItemLongClick = false;
            private FramePart newPart;
            private boolean isTouchAnim = false;
            private long frameStartTime;
            private long frameEndTime;
            @Override
            public void itemLongClick(int pos) {
                // Ignores the hold when under 100 ms remain; for example, at 9950 of 10000 ms the
                // difference is 50.
                long va = videoProject.getLengthInTime() - playNowTime;
                if (va < 100) {
                    return;
                }
                doFrameItemLongClick = true;
                frameListView.setScrollEnabled(false);
                if (!isPlay) {
                    play();
                }
                // Start positions under 100 ms snap to 0, so a part begun near the start covers
                // the very beginning.
                if (playNowTime < 100) {
                    frameStartTime = 0;
                } else {
                    frameStartTime = playNowTime;
                }
                WBRes res = mananger.getRes(pos);
                if (res instanceof GifFrameRes) {
                    GifFrameRes frameRes = (GifFrameRes) res;
                    // Gif frames start with an open end time of Long.MAX_VALUE, and itemUp writes
                    // the real end.
                    newPart = picPlayView.createFramePart(frameRes, frameStartTime, Long.MAX_VALUE);
                    isTouchAnim = false;
                } else if (res instanceof TouchAnimRes) {

                    // Touch-animation frames start an animation in the player and add its part to
                    // the frame list. newPart stays null, so itemUp only stops the animation.
                    newPart = null;
                    TouchAnimRes touchAnimRes = (TouchAnimRes) res;
                    PartInterface part = picPlayView.startFrameAnim(touchAnimRes.getaClass());
                    videoProject.addFramePart(part);
                    isTouchAnim = true;
                }
                Log.i("MyData", "frame itemLongClick");
            }

            @Override
            public void itemUp() {
                // Skips releases that follow no accepted long press, such as a short tap or a hold
                // near the end, so they add nothing.
                if (!doFrameItemLongClick) return;

                // An end within 100 ms of the end snaps to the project length; for example, 9920
                // of 10000 ms becomes 10000.
                if (videoProject.getLengthInTime() - playNowTime < 100) {
                    frameEndTime = videoProject.getLengthInTime();
                } else {
                    frameEndTime = playNowTime;
                }

                frameListView.setScrollEnabled(true);
                if (newPart != null) {
                    newPart.setEndTime(frameEndTime);
                }
                if (isTouchAnim) {
                    picPlayView.stopFrameAnim();
                }
                doFrameItemLongClick = false;
                Log.i("MyData", "frame itemUp");
                // Pausing after the release leaves the new part visible at its end position for
                // review.
                pause();

            }
        });
        bottomLayout.addView(frameListView);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the part selected on the seek bar from the frame list, and also from the
                // touch-animation list when it is an animation part. The button hides once nothing
                // stays selected.
                PartInterface pi = videoSeekView.getSeletDelPart();
                videoProject.delFramePart(pi);
                if (pi instanceof AbsTouchAnimPart) {
                    videoProject.delTouchAnimPart((AbsTouchAnimPart) pi);
                }
                picPlayView.invalidate();
                videoSeekView.invalidate();
                if (videoSeekView.getSeletDelPart() == null) {
                    delButton.setVisibility(View.GONE);
                }
            }
        });
        // Points the seek bar at the frame parts, so its selection drives the delete button.
        videoSeekView.setPartList(videoProject.getFramePartList());
        if (videoSeekView.getSeletDelPart() != null) {
            delButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Releases and removes the frame bar, clears the seek bar's part list, turns looping back on
     * and restores the header.
     */
    private void delFrameListView() {
        if (frameListView != null) {
            frameListView.release();
            bottomLayout.removeView(frameListView);
            frameListView = null;
        }
        isPlayEndPauseFlag = false;
        videoSeekView.setPartList(null);
        restShareButton();
    }

    /**
     * Same hold-to-record pattern as the frame tool, applied to filter parts that the player
     * creates.
     */
    private void addFilterView() {
        pause();
        isPlayEndPauseFlag = true;
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delFilterView();
            }
        });
        filterEffectView = new FilterEffectBar(this);

        final FilterItemMananger mananger = FilterItemMananger.getInstance(this);

        filterEffectView.setFilterOnItemTouchListener(new OnItemTouchListener() {

            private boolean doLongClick = false;
            private long filterStartTime;
            private long filterEndTime;

            @Override
            public void itemLongClick(int pos) {
                FilterRes filterRes = (FilterRes) mananger.getRes(pos);
                GPUFilterType tempType;
                tempType = filterRes.getGpuFilterType();
                // Same 100 ms guard as the frame tool. The resource is resolved and cast first,
                // even for holds that get ignored.
                long va = videoProject.getLengthInTime() - playNowTime;
                if (va < 100) {
                    return;
                }

                doLongClick = true;
                filterEffectView.setScrollEnabled(false);
                if (!isPlay) {
                    play();
                }

                if (playNowTime < 100) {
                    filterStartTime = 0;
                } else {
                    filterStartTime = playNowTime;
                }

                // Starts an open-ended filter part at the hold time, and itemUp closes it at the
                // release time.
                picPlayView.createFilterPart(tempType, filterStartTime, Long.MAX_VALUE);
            }

            @Override
            public void itemUp() {
                if (!doLongClick) return;

                // End snapping matches the frame tool: within 100 ms of the end, the part runs to
                // the full project length.
                if (videoProject.getLengthInTime() - playNowTime < 100) {
                    filterEndTime = videoProject.getLengthInTime();
                } else {
                    filterEndTime = playNowTime;
                }
                filterEffectView.setScrollEnabled(true);
                // Takes the player's current filter part, sets its end, and commits it through
                // changeFilterPart.
                FilterPart filterPart =picPlayView.getNowFilterPart();
                if (filterPart != null) {
                    filterPart.setEndTime(filterEndTime);
                }
                picPlayView.changeFilterPart(filterPart);
                doLongClick = false;
                pause();
                // Sets the player's handler filter type back to none once the part has been
                // recorded.
                picPlayView.setFilterPartHandlerType(GPUFilterType.MAGOVIDEO_NONE);
            }

        });
        bottomLayout.addView(filterEffectView);

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartInterface pi = videoSeekView.getSeletDelPart();
                // Only FilterPart selections are deleted. The preview filter then resets to none
                // and the view redraws.
                if (pi instanceof FilterPart) {
                    videoProject.delFilterPart((FilterPart) pi);
                    picPlayView.invalidate();
                    videoSeekView.invalidate();
                    picPlayView.setVideoFilter(GPUFilterType.NOFILTER);
                    if (videoSeekView.getSeletDelPart() == null) {
                        delButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Points the seek bar at the filter parts so a selected part can be deleted.
        videoSeekView.setPartList(videoProject.getFilterPartList());
        if (videoSeekView.getSeletDelPart() != null) {
            delButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of addFilterView. Without an open filter bar it skips the bar cleanup, so
     * delTouchAnimListView can call it for the state and header reset alone.
     */
    private void delFilterView() {
        if (filterEffectView != null) {
            filterEffectView.release();
            bottomLayout.removeView(filterEffectView);
            filterEffectView = null;
        }
        isPlayEndPauseFlag = false;
        videoSeekView.setPartList(null);
        restShareButton();
    }

    /**
     * Returns the header to its default state. The back button and save text show, the share
     * button opens the export dialog again, and the delete button hides.
     */
    private void restShareButton()
    {
        backButton.setVisibility(View.VISIBLE);
        shareImg.setVisibility(View.GONE);
        txt_save.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(shareListener);
        shareButton.setVisibility(View.VISIBLE);

        delButton.setVisibility(View.GONE);
    }

    /**
     * Opens the touch-animation tool and hides the tool bar. The player draws RoseAnimPart on
     * touch until another animation is picked from the list.
     */
    private void addTouchAnimListView() {

        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delTouchAnimListView();
            }
        });
        videoBottomView.setVisibility(View.GONE);
        touchAnimListView = new TouchAnimListView(this);
        touchAnimListView.setClickListener(new OnClickResListener() {
            @Override
            public void onClick(WBRes res) {
                // A list pick swaps the animation class the player uses for touches, then pauses.
                Class c = ((TouchAnimRes) res).getaClass();
                picPlayView.setTouchAnim(c);
                pause();

            }
        });
        bottomLayout.addView(touchAnimListView);
        picPlayView.setTouchAnim(RoseAnimPart.class);

        // The seek bar now lists touch-animation parts so they can be selected and deleted.
        videoSeekView.setPartList(videoProject.getTouchAnimPartList());
        pause();
        isPlayEndPauseFlag = true;

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartInterface pi = videoSeekView.getSeletDelPart();
                if (pi instanceof AbsTouchAnimPart) {
                    videoProject.delTouchAnimPart((AbsTouchAnimPart) pi);
                    picPlayView.invalidate();
                    videoSeekView.invalidate();
                    if (videoSeekView.getSeletDelPart() == null) {
                        delButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        if (videoSeekView.getSeletDelPart() != null) {
            delButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs touchAnimListView to be non-null; each caller reaches it only while the list is open.
     * It ends with delFilterView to clear the part list, turn looping back on and restore the
     * header.
     */
    private void delTouchAnimListView() {
        videoBottomView.setVisibility(View.VISIBLE);
        touchAnimListView.release();
        bottomLayout.removeView(touchAnimListView);
        // A null class turns off touch drawing in the player.
        picPlayView.setTouchAnim(null);
        touchAnimListView = null;
        videoSeekView.setPartList(null);
        isPlayEndPauseFlag = false;
        delFilterView();
    }

    /**
     * Shows the sticker picker in bottomLayout2, with the back, share and play buttons hidden.
     * Picking a sticker adds it at the current time, disposes of the picker and opens the editor
     * on that sticker.
     */
    private void addStickerSeletView() {
        pause();
        backButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        playImage.setVisibility(View.GONE);
        stickerSelectView = new StickerSelectView(this);
        bottomLayout2.addView(stickerSelectView);
        bottomLayout2.setVisibility(View.VISIBLE);

        stickerSelectView.setStickerOnClickListener(new StickerSelectGridFragment.OnStickerIconItemClickListener() {
            @Override
            public void onTemplateIconItemClick(WBRes iconRes) {
                // The cast assumes the picker offers only VideoStickerRes entries.
                VideoStickerRes vsr = (VideoStickerRes) iconRes;
                VideoSticker videoSticker = addVideoSticker(vsr);
                bottomLayout2.removeAllViews();
                if(stickerSelectView!=null){
                    stickerSelectView.dispose();
                }
                stickerSelectView = null;
                addEditStickerView(videoSticker);
            }
        });
        stickerSelectView.setHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delStickerSeletView();
            }
        });
    }

    /**
     * Closes the picker without adding a sticker and shows the header and play buttons again.
     */
    private void delStickerSeletView() {
        backButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.VISIBLE);
        if (bottomLayout2 != null) {
            bottomLayout2.setVisibility(View.GONE);
            bottomLayout2.removeAllViews();
        }
        if (stickerSelectView != null) {
            stickerSelectView.dispose();
        }
        stickerSelectView = null;
    }

    /**
     * Opens the sticker editor in bottomLayout2. Its done button closes the editor, seeks to the
     * sticker's start time and resumes playback so the result can be watched.
     */
    private void addEditStickerView(final VideoSticker videoSticker) {
        playImage.setVisibility(View.GONE);
        videoBottomView.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        bottomLayout2.setVisibility(View.VISIBLE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delEditStickerView();
                if (picPlayView != null) {
                    picPlayView.invalidate();
                    picPlayView.seekPlayTime(videoSticker.getStartTime());

                    play();
                }
            }
        });

        editStickerView = new EditorStickerView(this);
        // The editor starts from the current playback time, so its time track opens at the
        // playhead.
        editStickerView.setData(videoSticker, videoProject, null, playNowTime);

        editStickerView.setListener(new EditorStickerView.EditTouchStickerListener() {
            @Override
            public void onPlaySeek(long time) {
                // Editor scrubbing uses the same millisecond-to-frame conversion as the main seek
                // bar, then pauses.
                int frame = (int) (time / videoProject.getFrameWaitTime());
                picPlayView.setPreviewFrameNumber(frame);
                pause();
            }

            @Override
            public void cancelAddSticker(VideoSticker sticker) {
                picPlayView.delVideoSticker(sticker);
                delEditStickerView();
                picPlayView.invalidate();
            }
        });
        bottomLayout2.addView(editStickerView);
    }

    /**
     * Restores the tool bar, play button and header, empties bottomLayout2 and releases the
     * editor. Clearing editStickerView lets a new sticker tap open the editor again.
     */
    private void delEditStickerView() {
        videoBottomView.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.VISIBLE);
        restShareButton();
        bottomLayout2.removeAllViews();
        bottomLayout2.setVisibility(View.GONE);
        if (editStickerView != null) {
            editStickerView.release();
        }
        editStickerView = null;
    }

    /**
     * Builds a touch sticker for an image, gif or webp resource. It starts at the current time, is
     * placed at the preview center, is added to the player and is returned; other resource types
     * return null.
     */
    public VideoSticker addVideoSticker(VideoStickerRes res) {
        VideoSticker returnVS = null;
        long time = playNowTime;
        long totalTime = videoProject.getLengthInTime();
        if (res instanceof ImgStickerRes) {

            TouchVideoSticker videoSticker = new TouchVideoSticker(this);
            videoSticker.setShowBorder(true);
            long addTime;

            // Image stickers last 3000 ms, clipped to the time left. For example, at 8500 of 10000
            // ms the sticker lasts 1500 ms.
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
            // The canvas size is the preview's shown size, so the sticker's coordinates match the
            // displayed video.
            int width = (int) picPlayView.getShowWidth();
            int height = (int) picPlayView.getShowHeight();
            videoSticker.setCanvasWidth(width);
            videoSticker.setCanvasHeight(height);

            int tWdith = res.getShowWidth();
            int tHeight = Math.round(tWdith * ((float) bitmap.getHeight() / (float) bitmap.getWidth()));
            // Scale maps the bitmap width to the resource's show width; for example, showing a 400
            // px bitmap at 200 px gives 0.5.
            float scale = (float) tWdith / (float) bitmap.getWidth();

            StickerShowState stickerShowState = new StickerShowState();
            stickerShowState.first = true;
            stickerShowState.startTime = time;
            // The initial transform scales first, then moves the origin to the preview center.
            Matrix matrix = new Matrix();
            float x = width / 2f;
            float y = height / 2f;
            matrix.setScale(scale, scale);
            matrix.postTranslate(x, y);
            // Records the first touch point at the preview center at the current time.
            videoSticker.addTouchPoint(x, y, playNowTime);
            stickerShowState.matrix = matrix;
            // Stores a separate copy as the original matrix, so later edits to the show state's
            // matrix leave it unchanged.
            videoSticker.setOriMatrix(new Matrix(matrix));
            videoSticker.addStickerLocat(stickerShowState);
            picPlayView.addVideoSticker(videoSticker);

            returnVS = videoSticker;

        } else if (res instanceof GifStickerRes) {

            GifStickerRes gifRes = (GifStickerRes) res;
            GifDrawable gifDrawable = null;
            // Loads the gif from assets. If that fails, the exception is printed and the sticker
            // is built with a null drawable.
            try {
                gifDrawable = new GifDrawable(getResources().getAssets(), ((GifStickerRes) res).getGifPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            TouchGifVideoSticker videoSticker = new TouchGifVideoSticker(this, gifDrawable);
            videoSticker.setShowBorder(true);
            long gifTime = videoSticker.getGifDuration();
            // Gifs shorter than 3000 ms get a display time of 3000 ms, since gifTime * (3000 /
            // gifTime) is 3000. For example, 1200 ms becomes 3000; the result is then clipped to
            // the time left.
            if (gifTime < 3000) {
                double ratio = 3000d / gifTime;
                gifTime = (long) (gifTime * ratio);
            }
            long addTime;
            if (totalTime - time >= gifTime) {
                addTime = gifTime;
            } else {
                addTime = totalTime - time;
            }
            videoSticker.setStartTime(time);
            videoSticker.setEndTime(time + addTime);
            // Gives the sticker the project's 50 ms frame step.
            videoSticker.setWaitVideoFrameTime(videoProject.getFrameWaitTime());

            int width = (int) picPlayView.getShowWidth();
            int height = (int) picPlayView.getShowHeight();
            videoSticker.setCanvasWidth(width);
            videoSticker.setCanvasHeight(height);

            int tWdith = gifRes.getShowWidth();
            int tHeight = 0;
            Bitmap gifBitmap = null;
            if (gifDrawable != null)
                gifBitmap = gifDrawable.seekToFrameAndGet(0);
            float scale = 1;
            // Scale is the show width over the first frame's width; after measuring, that frame
            // bitmap is recycled. The scale stays 1 when no frame is available.
            if (gifBitmap != null && !gifBitmap.isRecycled()) {
                scale = (float) gifBitmap.getWidth() / (float) gifBitmap.getHeight();
                scale = (float) tWdith / (float) gifBitmap.getWidth();
                gifBitmap.recycle();
            }
            tHeight = Math.round(tWdith / scale);
            StickerShowState stickerShowState = new StickerShowState();
            stickerShowState.startTime = time;
            stickerShowState.first = true;
            Matrix matrix = new Matrix();
            float x = width / 2f;
            float y = height / 2f;
            // Gif and webp stickers get a scale-only matrix, so their position is kept only by
            // this center touch point.
            videoSticker.addTouchPoint(x, y, playNowTime);
            matrix.setScale(scale, scale);
            stickerShowState.matrix = matrix;
            videoSticker.setOriMatrix(new Matrix(matrix));
            videoSticker.addStickerLocat(stickerShowState);
            picPlayView.addVideoSticker(videoSticker);

            returnVS = videoSticker;

        } else if (res instanceof WebpStickerRes) {
            WebpStickerRes gifRes = (WebpStickerRes) res;
            TouchWebpVideoSticker videoSticker = new TouchWebpVideoSticker(this,
                    ((WebpStickerRes) res).getWebpPath());
            videoSticker.setShowBorder(true);
            long gifTime = videoSticker.getGifDuration();
            // Webp stickers use the same stretch to 3000 ms and clip to the time left as gifs.
            if (gifTime < 3000) {
                double ratio = 3000d / gifTime;
                gifTime = (long) (gifTime * ratio);
            }
            long addTime;
            if (totalTime - time >= gifTime) {
                addTime = gifTime;
            } else {
                addTime = totalTime - time;
            }
            videoSticker.setStartTime(time);
            videoSticker.setEndTime(time + addTime);
            videoSticker.setWaitVideoFrameTime(videoProject.getFrameWaitTime());

            int width = (int) picPlayView.getShowWidth();
            int height = (int) picPlayView.getShowHeight();
            videoSticker.setCanvasWidth(width);
            videoSticker.setCanvasHeight(height);

            int tWdith = gifRes.getShowWidth();
            FrameSequenceHolder holder = videoSticker.getFrameSequenceHolder();
            // Scale uses the width of the decoded frame sequence, or stays 1 when no holder is
            // available.
            float scale = 1;
            if (holder != null) {
                scale = (float) tWdith / holder.getWidth();
            }

            StickerShowState stickerShowState = new StickerShowState();
            stickerShowState.startTime = time;
            stickerShowState.first = true;
            Matrix matrix = new Matrix();
            float x = width / 2f;
            float y = height / 2f;
            videoSticker.addTouchPoint(x, y, playNowTime);
            matrix.setScale(scale, scale);
            stickerShowState.matrix = matrix;
            videoSticker.setOriMatrix(new Matrix(matrix));
            videoSticker.addStickerLocat(stickerShowState);
            picPlayView.addVideoSticker(videoSticker);

            returnVS = videoSticker;

        }

        return returnVS;
    }

    /**
     * The first resume shows the progress dialog and either loads a new project or rewires the
     * player to a static project left from an earlier instance. Every resume acquires the wake
     * lock.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isCreate) {
            isCreate = false;
            picPlayView.setVisibility(View.VISIBLE);
            if (videoProject == null) {
                showProcessDialog();
                runLoad();
            } else {
                showProcessDialog();
                // Reusing the static project skips loading, so the dialog only needs the 70 ms
                // delayed dismissal.
                initPlayer();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProcessDialog();
                    }
                }, 70);

            }
        }
        wakeLock.acquire();
    }
    /**
     * Pauses and shows the quality dialog. A quality button marks the choice and shows its
     * bitrate, then hands the project to ShareActivity through its static field with share_key 1.
     * isReleaseRes is cleared so onDestroy keeps the project.
     */
    private View.OnClickListener shareListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pause();
            final VideoQualityDialog dialog=new VideoQualityDialog(PicActivity.this,videoProject,R.style.dialog);
            dialog.show();
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.setSelectQuality(v);
                    if (v.getId() == R.id.btn_640p) {
                        dialog.showMbps(VideoOutputSize.DPI_640);
                    } else if (v.getId() == R.id.btn_720p) {
                        dialog.showMbps(VideoOutputSize.DPI_720);
                    } else if (v.getId() == R.id.btn_1080p) {
                        dialog.showMbps(VideoOutputSize.DPI_1080);
                    }
                    if(videoProject!=null){
                        isReleaseRes = false;
                        ShareActivity.videoProject = videoProject;
                        Intent intent = new Intent(PicActivity.this,ShareActivity.class);
                        intent.putExtra("share_key",1);
                        startActivity(intent);
                        if(dialog!=null)
                        {
                            dialog.dismiss();
                        }
                    }

                }
            });

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the music library result by request code and non-null data alone; the result
        // code is not checked.
        if (requestCode == AUDIO && data!=null) {
            MusicRes res = data.getParcelableExtra("AUDIO_RES");
            addMusic(res);
        }
    }

    /**
     * Opens the music bar and hides the tool bar. Two entries are handled by name: "None" removes
     * music and "My Music" opens the device library.
     */
    private void addMusicBar() {
        backButton.setVisibility(View.GONE);
        shareImg.setVisibility(View.VISIBLE);
        txt_save.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delMusicBar();
            }
        });
        videoBottomView.setVisibility(View.GONE);
        musicView = new MusicView(this);
        bottomLayout.addView(musicView);
        musicView.hideSeekBar();
        musicView.setVideoProject(videoProject);
        musicView.setOnMusicListener(new MusicListAdapter.OnMusicListener() {
            @Override
            public void onMusic(MusicRes musicRes) {
                if ("None".equals(musicRes.getMusicName())) {

                    // Releases the first audio source of each music part, empties the list, then
                    // sets the video volume to full and the music volume to zero.
                    if (videoProject.getMusicPartSize() > 0) {
                        for (AddMusicPart part : videoProject.getMusicPartList()) {
                            AudioSource as = part.getAudioPartList().get(0).getAudioSource();
                            as.release();
                        }
                        videoProject.getMusicPartList().clear();
                    }
                    videoProject.setVideoVolume(1.0f);
                    videoProject.setMusicVolume(0f);
                    musicView.setShowVolumeProgress();
                } else if ("My Music".equals(musicRes.getMusicName())) {
                    Intent intent = new Intent(PicActivity.this,LibraryActivity.class);
                    // The project length goes to the library as VIDEO_TIME, and the chosen track
                    // comes back through onActivityResult.
                    intent.putExtra(VIDEO_TIME,videoProject.getLengthInTime());
                    startActivityForResult(intent,AUDIO);
                } else {
                    addMusic(musicRes);
                }
            }
        });



        pause();

    }

    /**
     * Removes the music bar, restores the header and shows the tool bar again.
     */
    private void delMusicBar() {
        if (musicView != null) {
            bottomLayout.removeView(musicView);
            musicView = null;
        }
        restShareButton();
        videoBottomView.setVisibility(View.VISIBLE);
    }

    /**
     * After 200 ms, replaces any existing music with a single part. Old sources are released, and
     * a new AudioPart uses the resource's start and total time. It is wrapped to run from 0 to the
     * project length, and the player rewinds and plays.
     */
    private void addMusic(final MusicRes musicRes) {
        pause();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoProject.getMusicPartSize() > 0) {
                    for (AddMusicPart part : videoProject.getMusicPartList()) {
                        AudioSource as = part.getAudioPartList().get(0).getAudioSource();
                        as.release();
                    }
                    videoProject.getMusicPartList().clear();
                }
                AudioSource as = new AudioSource();
                as.setDataSource(musicRes.getMusicNativePath());
                AudioPart ap = new AudioPart(as, musicRes.getStartTime(), musicRes.getMusicTotalTime());
                AddMusicPart amp = new AddMusicPart(ap, 0, videoProject.getLengthInTime());
                amp.setMusicRes(musicRes);
                videoProject.addMusicPart(amp);
                picPlayView.playBack();
                play();
            }
        }, 200);
    }

    /**
     * Sets isPlay, starts the player and turns the button into a pause control. Together with
     * pause, it keeps the flag, player and icon consistent.
     */
    public void play() {
        isPlay = true;
        if(picPlayView!=null)
        {
            picPlayView.play();
        }

        if (playImage != null) {
            playImage.setImageResource(R.mipmap.img_stop);
            playImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pause();
                }
            });
        }
    }

    /**
     * Counterpart of play. Each tool opener calls it so the player stops before editing starts.
     */
    public void pause() {
        isPlay = false;
        if(picPlayView!=null)
        {
            picPlayView.pause();
        }
        playImage.setImageResource(R.mipmap.img_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

    }



    private void loadFacebookNativeAd() {
    }
    protected void loadAdmobNormalAd() {
    }
    /**
     * Pauses playback and releases the wake lock taken in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pause();
        wakeLock.release();
    }

    /**
     * Always stops the player, clears the shared bitmap pool and drops this instance's cached
     * images. The project's parts are released only when isReleaseRes is set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        picPlayView.stop();
        picPlayView = null;

        PicBitmapPool picBitmapPool = PicBitmapPool.getSingleton();
        picBitmapPool.clear();


        if (bmpNameList != null) {
            for (String name : bmpNameList) {
                if (name != null) BitmapIoCache.remove(name);
            }
        }
        if (isReleaseRes) {
            // Resets the music list's selected entry for the next session.
            MusicListAdapter.selectPos=0;
            if (videoProject != null) {
                for (PicPart picPart : videoProject.getPicPartList()) {
                    if (picPart != null) picPart.release();
                }
                videoProject.getPicPartList().clear();

                // Video sources can be shared between parts, so they are collected without
                // duplicates first and each one is released once.
                List<VideoSource> videoSources = new ArrayList<>();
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
                        // Skips music parts without audio parts before releasing the first audio
                        // source.
                        if (addMusicPart.getAudioPartList() != null && addMusicPart.getAudioPartList().size() > 0) {
                            AudioSource as = addMusicPart.getAudioPartList().get(0).getAudioSource();
                            as.release();
                        }
                    }
                    videoProject.getMusicPartList().clear();
                }
                if (videoProject.getVideoStickerList() != null) {
                    if (videoProject.getVideoStickerList().size() > 0) {
                        for (VideoSticker videoSticker : videoProject.getVideoStickerList()) {
                            videoSticker.release();
                        }
                    }
                    videoProject.getVideoStickerList().clear();
                }
                if (videoProject.getTouchAnimPartList() != null) {
                    if (videoProject.getTouchAnimPartList().size() > 0) {
                        for (AbsTouchAnimPart part : videoProject.getTouchAnimPartList()) {
                            part.release();
                        }
                    }
                    videoProject.getTouchAnimPartList().clear();
                }
                if (videoProject.getFramePartList() != null) {
                    if (videoProject.getFramePartList().size() > 0) {
                        for (PartInterface part : videoProject.getFramePartList()) {
                            // Only FramePart entries are released; other entries in the frame list
                            // are removed by the clear without a release call.
                            if (part instanceof FramePart) {
                                ((FramePart) part).release();
                            }
                        }
                    }
                    videoProject.getFramePartList().clear();
                }
                // Nulling the static field makes the next instance's onResume load a fresh
                // project.
                videoProject = null;
            }
        }
    }


    public PicPlayView getPlayView() {
        return picPlayView;
    }


    /**
     * Back closes the first open tool in a fixed order: filter, frame, touch, music, picker,
     * editor. With none open it asks to exit. It returns without calling super, so back never
     * closes the activity directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (filterEffectView != null) {
                delFilterView();
            } else if (frameListView != null) {
                delFrameListView();
            } else if (touchAnimListView != null) {
                delTouchAnimListView();
            } else if (musicView != null) {
                delMusicBar();
            } else if (stickerSelectView != null) {
                delStickerSeletView();
            } else if (editStickerView != null) {
                delEditStickerView();
            }
            else {
                isReleaseRes = true;
                dialogCancel();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming finishes this activity and opens CropPicActivity with isPicActivity set to true.
     * Cancelling only closes the dialog.
     */
    protected void dialogCancel() {
        final HomeInsDialog exitDialog = new HomeInsDialog(this);
        exitDialog.show();
        exitDialog.setExitTitle(R.string.dialog_message, RightVideoApplication.TextFont);
        exitDialog.setBtnOkListener(R.string.dialog_ok, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(PicActivity.this,CropPicActivity.class);
                intent.putExtra("isPicActivity",true);
                startActivity(intent);

                exitDialog.dismiss();
            }
        });
        exitDialog.setBtnCancelListener(R.string.dialog_cancel, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

    /**
     * Builds a multi-recipient mail intent with a fixed recipient and subject. Any failure, such
     * as no activity being able to handle it, is caught and printed.
     */
    private void toMailFeedback(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            String[] tos = {"feedback@mail.example"};
            String[] ccs = {};
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_CC, ccs);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback  from magovideo ");
            intent.setType("message/rfc882");
            Intent.createChooser(intent, "Choose Email Client");
            activity.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
