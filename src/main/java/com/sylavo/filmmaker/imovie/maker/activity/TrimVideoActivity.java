/*
 * Loads the videos chosen in the gallery screen into a static VideoProject on a background thread,
 * then shows the first clip in a square preview above a horizontal thumbnail strip and a trim
 * control. Scrolling the strip slides the trim window along the first clip, and dragging a trim
 * handle moves its start or end; both paths end in changePreviewFrame, which recomputes
 * videoTrimStart and videoTrimEnd and seeks the preview to the new start. During playback the
 * listener jumps back to videoTrimStart whenever the reported time reaches videoTrimEnd. Bottom
 * panels change rotation, flip, mirror, canvas ratio and background on the shared project. The
 * done button passes the window to VideoActivity and clears isRelease so onDestroy keeps the
 * project; any other exit releases its sources.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.view.VideoPlayView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropPicBgBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropPicScaleBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropVideoDirectionBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.PicSeekView;
import com.sylavo.filmmaker.imovie.maker.widgets.PlaySeekListener;
import com.sylavo.filmmaker.imovie.maker.widgets.TickView;
import com.sylavo.filmmaker.imovie.maker.widgets.TrimVideoControlView;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.PreviewAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.FFmepgCmdLine;
import mobi.alriro.ffplayerlib.core.MixtureVideoSource;
import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.player.VideoPlayListenerProxy;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.ffplayerlib.resource.ColorBackgroundRes;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class TrimVideoActivity extends FragmentActivityTemplate {
    /**
     * Stays true until the first onResume, so the project is loaded only once; later resumes only
     * rebuild the player's GPU resources.
     */
    private boolean isCreate = true;
    private VideoPlayView playView;

    /**
     * Static, so the project outlives this activity; onDestroy releases it and sets it to null
     * only while isRelease is true.
     */
    public static VideoProject videoProject;
    private Handler handler = new Handler();
    private List<VideoItemInfo> selectPaths;
    /**
     * Last scroll state reported by the strip; scroll distance is counted only while it is not
     * idle.
     */
    private int state;
    /**
     * Running sum of horizontal scroll dx in pixels, used as the strip offset that
     * changePreviewFrame turns into a time offset.
     */
    private int nowMove;
    private int nowFrameNumber;
    /**
     * The project's first part, set in iniView; trimming, seeking, rotation, flip and mirror all
     * act on it alone.
     */
    private VideoPart videoPart;
    private PreviewAdapter previewAdapter;
    private RecyclerView recyclerView;
    private TickView tickView;
    TextView timeText;
    private TrimVideoControlView trimVideoControlView;
    private ImageView playImage;
    private PowerManager.WakeLock wakeLock;
    private View toolLayout;
    private View okButton;
    private FrameLayout secondaryMenu;
    private CropPicScaleBottomView scaleBottomView;
    private CropPicBgBottomView bgBottomView;
    private CropVideoDirectionBottomView directionBottomView;
    private PicSeekView seekView;
    /**
     * Trim window in milliseconds within the source: the handle times plus the time offset from
     * scrolling the strip.
     */
    private long videoTrimStart, videoTrimEnd;
    /**
     * Handle positions in milliseconds relative to the visible strip; trimTime holds whichever
     * handle moved last and adds its frames to the preview position.
     */
    private long trimTime, trimStart, trimEnd;
    /**
     * Formats a millisecond count as a duration; with the zone at GMT, 75000 becomes 00:01:15
     * instead of being shifted by the device's offset.
     */
    private SimpleDateFormat formatter;
    public static String START_TIME_KEY = "start_time_key";
    public static String END_TIME_KEY = "end_time_key";
    public String trimedPath;
    private boolean isPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        // Static list filled by the gallery screen; if it is null, runLoad builds an empty project
        // and never starts the player.
        selectPaths = GalleryVideoActivity.OutVideoInfoList;
        timeText = findViewById(R.id.time_txt);

        timeText.setTypeface(RightVideoApplication.TextFont);

        TextView txt_next = findViewById(R.id.txt_next);
        txt_next.setTypeface(RightVideoApplication.TextFont);

        if(SysConfig.isChina){
            txt_next.getPaint().setFakeBoldText(true);
            txt_next.setTextSize(20);
        }

        playView = findViewById(R.id.video_play_view);
        recyclerView = findViewById(R.id.recycler_view);
        tickView = findViewById(R.id.tick_view);
        playImage = findViewById(R.id.btn_play);
        toolLayout = findViewById(R.id.tool_layout);
        okButton = findViewById(R.id.btn_secondary_menu_ok);
        secondaryMenu = findViewById(R.id.secondary_menu);

        findViewById(R.id.btn_trim_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirectionBottomView();
            }
        });

        findViewById(R.id.btn_trim_scale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScaleBottomView();
            }
        });

        findViewById(R.id.btn_trim_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBgBottomView();
            }
        });

        // OK empties the panel area and hides the tool layer; the background panel is also
        // released before its reference is dropped.
        findViewById(R.id.btn_secondary_menu_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                secondaryMenu.removeAllViews();
                toolLayout.setVisibility(View.GONE);
                if (scaleBottomView != null) {
                    scaleBottomView = null;
                }
                if (bgBottomView != null) {
                    bgBottomView.release();
                    bgBottomView = null;
                }
            }
        });

        toolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach the views below
            }
        });


        setTextface(R.id.text_crop_dire);
        setTextface(R.id.text_crop_bg);
        setTextface(R.id.text_crop_scale);

        trimVideoControlView = (TrimVideoControlView) findViewById(R.id.trim_video_control_view);
        seekView = (PicSeekView) findViewById(R.id.pic_seek_view);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        // Sends the window as extras and clears isRelease, so onDestroy leaves the static project
        // for VideoActivity to use.
        findViewById(R.id.btn_cut_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrimVideoActivity.this, VideoActivity.class);
                intent.putExtra(START_TIME_KEY, videoTrimStart);
                intent.putExtra(END_TIME_KEY, videoTrimEnd);
                startActivity(intent);
                isRelease = false;
                finish();
            }
        });
        // Back leaves isRelease true, so onDestroy releases every source the project holds.
        findViewById(R.id.btn_cut_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A full wake lock keeps the screen on; onResume acquires it and onPause releases it, so
        // the two must stay paired.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                state = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only drags and flings, not idle layout passes, move the window, and only once
                // the project exists; the tick ruler is shifted by -dx in every case so it scrolls
                // with the thumbnails.
                if (state != RecyclerView.SCROLL_STATE_IDLE && videoProject != null) {
                    nowMove += dx;
                    changePreviewFrame();
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
                lp.leftMargin -= dx;
                tickView.setLayoutParams(lp);
            }
        });

        seekView.setSeekListener(new PlaySeekListener() {
            @Override
            public void onPlaySeek(long playTime) {
                // playTime is relative to the window start; dividing by the frame wait time gives
                // frames, then the window start in frames is added. With 40 ms per frame, playTime
                // 2000 and videoTrimStart 10000, the preview goes to frame 50 + 250 = 300.
                int f = (int) (playTime / videoPart.getVideoSource().getFrameWaitTime());
                f += videoTrimStart / videoPart.getVideoSource().getFrameWaitTime();
                playView.setPreviewFrameNumber(f);
                pause();
            }

            @Override
            public void onDelButtonState(int state) {

            }
        });

        formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    /**
     * Maps the strip scroll to a time offset and applies it to both ends of the window. With a
     * strip 1000 px wide, nowMove 250 and a 3000-frame part, the offset is 750 frames; at 40 ms
     * per frame that is 30000 ms, so handles at 0 and 120000 give a window of 30000 to 150000.
     */
    private void changePreviewFrame() {

        if (previewAdapter != null) {
            float mv = (float) nowMove / previewAdapter.getShowPartWidth();
            float frame = videoPart.getFrameLength() * mv;
            // Clamps to the last frame so scrolling past the strip's end cannot point beyond the
            // part.
            if (frame >= videoPart.getFrameLength()) {
                frame = videoPart.getFrameLength() - 1;
            }
            long add_trim = Math.round((frame * videoPart.getVideoSource().getFrameWaitTime()));
            videoTrimStart = trimStart + add_trim;
            videoTrimEnd = trimEnd + add_trim;

            // The last-moved handle's time is added in frames so the preview shows the frame under
            // that handle, not just the scroll position.
            float trimTimeFrame = (float) (trimTime / videoPart.getVideoSource().getFrameWaitTime());
            frame += trimTimeFrame;
            nowFrameNumber = (int) frame;
            // Adds the lengths of the parts before videoPart to turn a part-local frame into a
            // project-wide one; for the first part the loop stops at once and adds nothing.
            for (VideoPart vp : videoProject.getVideoPartList()) {
                if (vp == videoPart)
                    break;
                frame += vp.getFrameLength();
            }
            playView.setPreviewFrameNumber((int) frame);
            trimVideoControlView.setPlayTime(Math.round(0));

            // The seek bar spans only the window and restarts at 0, and playback is paused so the
            // still frame stays on screen.
            long playTime = videoTrimEnd - videoTrimStart;
            seekView.setTotalTime(playTime);
            seekView.setProgress(0l);
            pause();
        }
    }

    public void selectView(View v) {
        v.setSelected(true);
    }

    /**
     * Swaps the icon and rebinds the same button to pause, so one button toggles between play and
     * pause.
     */
    public void play() {
        isPlay = true;
        if (playView != null) {
            playView.play();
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
     * Mirror of play; unlike play it does not check playImage for null, so it relies on onCreate
     * having found the button.
     */
    public void pause() {
        isPlay = false;
        if (playView != null) {
            playView.pause();
        }
        playImage.setImageResource(R.mipmap.img_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                play();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and frees GPU resources before the surface goes away; onResume rebuilds
        // them through refactorGPUResource.
        pause();
        playView.releaseGPUResource();
        wakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes the preview as a square, screen width on both sides.
        playView.getLayoutParams().width = ScreenInfoUtil.screenWidth(this);
        playView.getLayoutParams().height = ScreenInfoUtil.screenWidth(this);
        playView.setLayoutParams(playView.getLayoutParams());
        // First resume shows the progress dialog and starts loading; later resumes restore what
        // onPause released.
        if (isCreate) {
            isCreate = false;
            playView.setVisibility(View.VISIBLE);
            showProcessDialog();
            runLoad();
        } else {
            playView.refactorGPUResource();
        }
        wakeLock.acquire();
    }

    /**
     * Cleared only by the done button, which hands the project to VideoActivity.
     */
    private boolean isRelease = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        playView.stop();
        playView = null;

        // Resets the static selection state of the crop panels so the next visit starts from their
        // defaults.
        CropPicBgBottomView.resetPos();
        CropPicScaleBottomView.selectedPos = 1;

        if (isRelease) {
            if (videoProject != null) {
                releaseVideoParts();

                // Each music part's audio source is taken from its first audio part; music parts
                // with a null or empty list have nothing to release and are skipped.
                if (videoProject.getMusicPartSize() > 0) {
                    for (AddMusicPart ap : videoProject.getMusicPartList()) {
                        if (ap.getAudioPartList() == null || ap.getAudioPartList().size() <= 0)
                            continue;

                        AudioSource as = ap.getAudioPartList().get(0).getAudioSource();
                        as.release();
                    }
                    videoProject.getMusicPartList().clear();
                }

                if (videoProject.getVideoStickerList() != null) {
                    if (videoProject.getVideoStickerList().size() > 0) {
                        for (VideoSticker vs : videoProject.getVideoStickerList()) {
                            vs.release();
                        }

                    }
                    videoProject.getMusicPartList().clear();
                }
                videoProject = null;

            }
        }
    }

    /**
     * Releases the project's video sources and clears its parts. Several parts can share one
     * VideoSource. Collecting distinct sources first means each is released only once;
     * distinctness is decided by equals through indexOf.
     */
    private static void releaseVideoParts() {
        List<VideoSource> vss = new ArrayList<VideoSource>();
        for (VideoPart vp : videoProject.getVideoPartList()) {
            if (vss.indexOf(vp.getVideoSource()) < 0) {
                vss.add(vp.getVideoSource());
            }
        }
        for (VideoSource vs : vss) {
            vs.release();
        }
        videoProject.getVideoPartList().clear();
    }

    private void runLoad() {
        // Loading runs off the main thread because each loadVideo opens a data source and reads
        // its frame count.
        new Thread() {
            @Override
            public void run() {
                videoProject = new VideoProject();
                if (selectPaths != null) {
                    for (VideoItemInfo info : selectPaths) {
                        loadVideo(info);
                    }

                    // The static field is read once into a local so the checks and the call below
                    // use the same object even if onDestroy sets the field to null meanwhile.
                    VideoProject project = videoProject;
                    if (project == null || project.getVideoPartSize() == 0)
                        return;
                    project.updateTimeFormat();
                    // initPlayer touches views, so it is posted to the main thread; the dialog is
                    // dismissed 70 ms later.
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
     * Builds a source for one selected item and appends a part for it. A MixtureVideoSource is
     * used when the item reports isReadIcon; the preview grabber is enabled only on screens at
     * least 1080 px wide. The part covers frames 0 to length minus 2, so a 300-frame video gives 0
     * to 298.
     */
    private VideoPart loadVideo(VideoItemInfo info) {
        if (videoProject == null) {
            videoProject = new VideoProject();
        }
        VideoSource vs;
        if (info.isReadIcon()) {
            vs = new MixtureVideoSource();
        } else {
            vs = new VideoSource();
        }
        vs.setUsePreviewGrabber(ScreenInfoUtil.screenWidth(this) >= 1080);
        vs.setDataSource(info.getPath());
        VideoPart part = new VideoPart(vs, 0, vs.getLengthInFrames() - 2);
        // Checked again because the static field can be cleared while this thread runs.
        VideoProject project = videoProject;
        if (project == null) {
            videoProject = project = new VideoProject();
        }
        project.addVideoPart(part);
        return part;
    }

    private void initPlayer() {
        if (videoProject != null) {
            // Locks the project while the player is wired to it.
            synchronized (videoProject) {
                if (videoProject == null) {
                    finish();
                    return;
                }
                // playView is null after onDestroy, so a load that finishes after the activity has
                // gone releases its sources and ends here instead of touching views.
                if (playView == null) {
                    releaseVideoParts();
                    videoProject = null;
                    finish();
                    return;
                }
                playView.setPlayedStartPause(true);
                if (videoProject.getVideoPartSize() == 0)
                    return;

                // A project with no scale yet takes the first source's ratio.
                if (videoProject.getVideoScale() <= 0 && videoProject.getVideoPartSize() > 0) {
                    videoProject.setVideoScale(videoProject.getVideoPart(0).getVideoSource().getScale());
                }
                BackgroundRes bgRes;
                // Low-end phones get a plain opaque black background instead of the blur
                // background.
                if (RightVideoApplication.isLowPhone) {
                    ColorBackgroundRes cb = new ColorBackgroundRes();
                    cb.setColor(0xff000000);
                    bgRes = cb;
                } else {
                    bgRes = new BlurBackgroundRes();
                }
                videoProject.setBackgroundRes(bgRes);
                playView.setVideoProject(videoProject);

                playView.setVideoPlayListener(new VideoPlayListenerProxy() {
                    @Override
                    public void playTime(long time, String playTime) {
                        if (playView == null) return;
                        // The seek bar follows playback only outside preview mode, and its
                        // progress is relative to the window start.
                        if (!playView.isPreview()) {
                            if (seekView != null) {
                                long s = time - videoTrimStart;
                                seekView.setProgress(s);
                            }
                        }
                        trimVideoControlView.setPlayTime(time);
                        // Looping: once playback reaches the window end it seeks back to the
                        // window start, so only the trimmed part plays.
                        if (time >= videoTrimEnd) {
                            playView.seekPlayTime(videoTrimStart);
                        }
                    }

                    @Override
                    public void stop() {
                        if (playView != null) {
                            playView.seekPlayTime(videoTrimStart);
                        }
                    }
                });
            }
            // Runs after the synchronized block; iniView sets videoTrimEnd, and the seek bar then
            // takes the window length.
            iniView();
            seekView.setTotalTime(videoTrimEnd - videoTrimStart);
        }

    }


    private void iniView() {
        View v = findViewById(R.id.video_play_rl);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.height = ScreenInfoUtil.screenWidth(this);
        v.setLayoutParams(lp);
        // Only the first part gets a thumbnail strip and ruler, even when several videos were
        // loaded.
        videoPart = videoProject.getVideoPart(0);
        previewAdapter = new PreviewAdapter(this, videoPart, videoPart.getVideoSource().getPreviewsGrabber());
        tickView.setTotalTime((long)videoPart.getLengthInTime());

        // Thumbnails are one seventh of the screen width, with seven per started minute of the
        // whole project. For 150000 ms, mom is 2.5, (int)(1 + 2.5) is 3, so 21 thumbnails; on a
        // 1080 px screen each is 154 px wide.
        double mom = videoProject.getLengthInTime() / (60 * 1000d);
        int width = Math.round(ScreenInfoUtil.screenWidth(this) / 7f);
        previewAdapter.setThumbWidth(width);
        int count = (int) (1 + mom) * 7;
        setThumbCount(count);
        // The trim window is at most two minutes (120000 ms), or the first video if shorter.
        long tTime = 2 * 60 * 1000l;
        if (videoPart.getLengthInTime() < tTime) {
            tTime = (long) videoPart.getLengthInTime();
        }
        // videoTrimStart stays at its default 0, so the first window runs from the clip start to
        // tTime.
        videoTrimEnd = tTime;
        trimEnd = tTime;
        trimVideoControlView.setViewWidth(ScreenInfoUtil.screenWidth(this));
        trimVideoControlView.setTotalTime(tTime);
        trimVideoControlView.setStartTime(0l);
        trimVideoControlView.setEndTime(tTime);

        // Whole seconds, truncated: a window of 95500 ms shows "95 sec".
        long t = (videoTrimEnd - videoTrimStart)/ 1000l;
        timeText.setText(t + " sec");


        // Moving a handle stores its time and recomputes the window with the current scroll
        // offset, so handle and strip offsets add up.
        trimVideoControlView.setListener(new TrimVideoControlView.TrimControlListener() {
            @Override
            public void onChangeStart(long time) {
                trimStart = time;
                trimTime = trimStart;
                changePreviewFrame();

                long t = (videoTrimEnd - videoTrimStart)/ 1000l;
                timeText.setText(t + " sec");
            }

            @Override
            public void onChangeEnd(long time) {
                trimEnd = time;
                trimTime = trimEnd;
                changePreviewFrame();

                long t = (videoTrimEnd - videoTrimStart)/ 1000l;
                timeText.setText(t + " sec");
            }
        });

    }

    private void setTextface(int id) {
        TextView textView = (TextView) findViewById(id);
        textView.setTypeface(RightVideoApplication.TextFont);
    }

    /**
     * Attaching the adapter lays out the strip; the ruler setup is posted to run after the current
     * message, once the adapter is in place.
     */
    public void setThumbCount(int count) {
        previewAdapter.setThumbCount(count);
        recyclerView.setAdapter(previewAdapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                iniTickView();
            }
        });
    }

    private void iniTickView() {
        RelativeLayout.LayoutParams lp = null;
        lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
        // The ruler spans the strip width plus the overflow of its labels, starts at the current
        // scroll offset and uses the thumbnail width as one tick step.
        lp.width = previewAdapter.getShowPartWidth() + tickView.getTextOutWidth();
        lp.leftMargin = nowMove;
        tickView.setLayoutParams(lp);
        tickView.setTickWidth(previewAdapter.getThumbWidth());
        tickView.setViewWidth(previewAdapter.getShowPartWidth());
    }

    private void addScaleBottomView() {
        toolLayout.setVisibility(View.VISIBLE);
        secondaryMenu.removeAllViews();
        // Each tap builds a fresh panel and replaces whatever panel was open.
        scaleBottomView = new CropPicScaleBottomView(RightVideoApplication.context);
        secondaryMenu.addView(scaleBottomView);
        scaleBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scale reads as width over height: Original follows the first video and keeps
                // following it, while 1:1, 4:5 and 16:9 give 1, 0.8 and 16/9 and stop following.
                if (v.getId() == R.id.btn_canvas_ori) {
                    pause();
                    videoProject.setCanvasScaleFollowVideo(true);
                    videoProject.setVideoScale(videoProject.getVideoPart(0).getVideoSource().getScale());
                    playView.updateVideoShowScale();
                } else if (v.getId() == R.id.btn_canvas_11) {
                    pause();
                    videoProject.setCanvasScaleFollowVideo(false);
                    videoProject.setVideoScale(1);
                    playView.updateVideoShowScale();
                } else if (v.getId() == R.id.btn_canvas_45) {
                    pause();
                    videoProject.setCanvasScaleFollowVideo(false);
                    videoProject.setVideoScale(0.8f);
                    playView.updateVideoShowScale();
                } else if (v.getId() == R.id.btn_canvas_169) {
                    pause();
                    videoProject.setCanvasScaleFollowVideo(false);
                    videoProject.setVideoScale(16f / 9f);
                    playView.updateVideoShowScale();
                }
            }
        });

    }

    private void addBgBottomView() {
        toolLayout.setVisibility(View.VISIBLE);
        secondaryMenu.removeAllViews();
        bgBottomView = new CropPicBgBottomView(RightVideoApplication.context);
        secondaryMenu.addView(bgBottomView);

        bgBottomView.setOnItemClickListener(new CropPicBgBottomView.OnItemClickListener() {
            @Override
            public void itemClick(WBRes res) {
                pause();
                // Checks whether the canvas ratio still equals every part's own ratio; if so, the
                // canvas is switched to square before the background is applied, leaving space
                // around the video. If any part differs, the chosen ratio is kept.
                boolean c = false;
                float scale = videoProject.getVideoScale();
                for (VideoPart vp : videoProject.getVideoPartList()) {
                    if (scale != vp.getVideoSource().getScale()) {
                        c = true;
                        break;
                    }
                }

                if (!c) {
                    videoProject.setVideoScale(1);
                }

                playView.changeBackground((BackgroundRes) res);
            }
        });
    }

    private void addDirectionBottomView() {
        toolLayout.setVisibility(View.VISIBLE);
        secondaryMenu.removeAllViews();
        directionBottomView = new CropVideoDirectionBottomView(RightVideoApplication.context);
        secondaryMenu.addView(directionBottomView);
        directionBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_direction_right:
                        // Each tap adds or subtracts 90 degrees. With a single part whose canvas
                        // follows the video, the ratio is inverted so the canvas turns with it:
                        // 16/9 becomes 9/16.
                        videoPart.setRotate(videoPart.getRotate() + 90);
                        if (videoProject.getVideoPartSize() == 1 && videoProject.isCanvasScaleFollowVideo()) {
                            videoProject.setVideoScale(1f / videoProject.getVideoScale());
                        }
                        break;
                    case R.id.btn_direction_left:
                        videoPart.setRotate(videoPart.getRotate() - 90);
                        if (videoProject.getVideoPartSize() == 1 && videoProject.isCanvasScaleFollowVideo()) {
                            videoProject.setVideoScale(1f / videoProject.getVideoScale());
                        }
                        break;
                    // Flip and mirror are toggles on the first part only, and leave the canvas
                    // ratio unchanged.
                    case R.id.btn_direction_flip:
                        videoPart.setFlip(!videoPart.isFlip());
                        break;
                    case R.id.btn_direction_mirror:
                        videoPart.setMirror(!videoPart.isMirror());
                        break;
                }
                // Posted so the player redraws its scale after this click has been handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playView.updateVideoShowScale();
                    }
                });
            }
        });
    }


    /**
     * Cuts the first part's file with ffmpeg stream copy into tmp/tmp.mp4 under the app's save
     * folder on external storage. Existing files in that tmp folder are deleted first, or the
     * folder is created.
     */
    private void cut() {

        showProcessDialog();
        File rootDFile = Environment.getExternalStorageDirectory();
        String outPath = rootDFile.getAbsolutePath();
        String outPathDirectory = "";
        outPath = outPath + "/" + AppContext.save_folder_name;
        outPathDirectory = outPathDirectory + outPath;
        outPathDirectory = outPathDirectory + "/tmp";
        File directory = new File(outPathDirectory);

        if (!directory.exists()) {
            directory.mkdirs();
        } else {
            delAllFile(outPathDirectory);
        }
        VideoItemInfo oriInfo = selectPaths.get(0);
        String name = oriInfo.getName();
        String type = name.substring(name.indexOf("."), name.length());
        outPathDirectory = outPathDirectory + "/tmp" + ".mp4";

        trimedPath = outPathDirectory;


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Start and end are formatted as HH:mm:ss, so fractions of a second are dropped:
                // 30500 ms becomes 00:00:30.
                String[] lines = new String[]{"ffmpeg",
                        "-i",
                        videoPart.getVideoSource().getVideoPath(),
                        "-vcodec",
                        "copy",
                        "-acodec",
                        "copy",
                        "-ss",
                        formatter.format(videoTrimStart),
                        "-to", "",
                        trimedPath,
                        "-y",
                        "-ss",
                        "time_off"
                };
                // Index 10 is the empty value after "-to", filled here with the window end.
                lines[10] = formatter.format(videoTrimEnd);
                Log.i("MyData", "lines " + Arrays.toString(lines));
                FFmepgCmdLine.run(lines);

                Log.i("MyData", "end ....");
                // After the command returns, the dialog is closed and VideoActivity is opened 100
                // ms later on the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        dismissProcessDialog();
                        Intent intent = new Intent(TrimVideoActivity.this, VideoActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 100);
            }
        }).start();
    }

    /**
     * Deletes only the plain files directly inside path; subfolders and their contents are left
     * alone. A missing path or a non-folder returns at once.
     */
    public boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // Adds a separator only when path does not already end with one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
        }
        return flag;
    }
}
