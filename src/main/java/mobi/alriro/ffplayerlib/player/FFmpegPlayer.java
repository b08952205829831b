/*
 * Plays a VideoProject, a run of VideoParts that are each a frame range of a VideoSource, using
 * two threads. A video thread decodes frames and hands them to VideoPlayObserver instances. An
 * audio thread mixes the source's sound with music parts into an AudioDevice. The video thread
 * walks the parts in order, paces frames against the wall clock and skips frames when it falls
 * behind; it also serves preview requests from a stack and seeks requested through
 * adjustFrameNumber and isAdjustSeek. The threads share plain fields (nowVideoSource,
 * nowVideoPart, nowTime and the play flag), and listener callbacks are posted to a Handler bound
 * to the constructing thread. iniData must run first, because play, pause and stop do nothing
 * until it has built the threads.
 */
package mobi.alriro.ffplayerlib.player;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Process;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioDevice;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.ChangePartListener;
import mobi.alriro.ffplayerlib.core.MixtureVideoSource;
import mobi.alriro.ffplayerlib.core.Player;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;

public class FFmpegPlayer extends Player {
    // 播放的内容
    private VideoProject videoProject;
    /**
     * Receives every frame, as a Bitmap, as YUV planes or as a bare update() call, depending on
     * the source type and isYUVPixel. The constructor stores the caller's list itself, so
     * addPlayObserver adds to that same list.
     */
    private List<VideoPlayObserver> videoObservers;
    private PlayerThread mPlayerThread;
    private AudioThread audioThread;
    /**
     * Built during construction, so callbacks run on the Looper of the constructing thread; that
     * thread must have a Looper or construction throws.
     */
    private Handler handler = new Handler();

    private VideoPart nowVideoPart;
    private VideoSource nowVideoSource;//当前播放的视频源
    private AudioPart nowAudioPart;//当前播放的音乐
    /**
     * Summed length in time of the parts before nowVideoPart; nowTime adds the position inside the
     * current part to it.
     */
    private double baseTime;//旧片段时间和
    /**
     * While true (and isUsePreview is set), the video thread stops normal playback and only draws
     * frames taken from previewStack.
     */
    private boolean isPreview; // 预览帧
    private boolean isYUVPixel = true;
    private boolean isUsePreview = true;
    /**
     * Pending preview frame numbers across the whole project, newest at the front; guarded by
     * synchronizing on the deque itself.
     */
    private Deque<Integer> previewStack;
    /**
     * Together with backAndPauseNumber, counts frames played after a rewind before playback is
     * paused.
     */
    private boolean isBackAndPause;//是否回到开头并在几帧后暂停
    /**
     * createPlayThread reads the count from the source only when this holds -1; any other value is
     * kept as set.
     */
    private int audioChannels;
    /**
     * When true, the video thread pauses once as soon as a part's frame counter is between 6 and
     * 12, then clears the flag.
     */
    private boolean isPlayedStartPause = false;

    public FFmpegPlayer(VideoProject videoProject, List<VideoPlayObserver> videoObservers) {
        this.videoProject = videoProject;
        this.videoObservers = videoObservers;
        previewStack = new LinkedList<>();
    }

    //是否已初始化开始线程了。
    private boolean hasInit = false;


    /**
     * Set whenever the source is replaced; the audio thread then picks and reseeks the music part
     * again and clears it.
     */
    private boolean isChangeSource;//正在更换播放源

    private boolean isTest;

    /**
     * 初始化数据
     *
     * @param textureID    textureID
     * @param surfaceTexture surfaceTexture
     */
    public void iniData(int textureID, SurfaceTexture surfaceTexture) {
        //得到需要播放的视频
        nowVideoPart = videoProject.getVideoPart(0);
        // An empty project leaves hasInit false, so every play, pause and stop call stays a no-op.
        if (nowVideoPart == null) {
            return;
        }

        // Must come before createPlayThread, which reads nowVideoSource for the thread name and
        // sample rate; setSurfaceData sets it through replacePlaySource.
        setSurfaceData(textureID, surfaceTexture);
        createPlayThread();//构建线程
        hasInit = true;

        //自动播放
        if (isAutoPlay()) {
            play();
        }
    }

    /**
     * Stores the texture and SurfaceTexture that MixtureVideoSource decoders are built with, then
     * rebuilds the current part's source so it picks them up; each call rebuilds the source again.
     */
    public void setSurfaceData(int textureID, SurfaceTexture surfaceTexture) {
        this.textureID = textureID;
        this.surfaceTexture = surfaceTexture;
        if (nowVideoPart != null) {
            replacePlaySource(nowVideoPart.getVideoSource());
        }
    }

//  ================================= 下面是 == 全画质 == 预览帧 ===============================================

    /**
     * 要换播放源的时候调用
     *
     * @param videoSource videoSource
     */
    private void replacePreviewsPlaySource(VideoSource videoSource) {
        // Runs before nowVideoSource changes, so it rewinds the old source, using the start index
        // of nowVideoPart, which the preview loop has already switched to the new part.
        seek(0);
        // Unlike replacePlaySource, no decoder is released or built and lastMixVideoSorce is left
        // alone; the adjust-seek branch builds the MixtureVideoSource decoder once playback
        // resumes on this source.
        nowVideoSource = videoSource;

        videoWidth = nowVideoSource.getVideoWidth();
        videoHeight = nowVideoSource.getVideoHeight();

        //画王数据
        yuvArray = new byte[3][];
        // YUV 4:2:0 layout: one full-size luma plane and two chroma planes of a quarter size each;
        // for 1280x720 that is 921600 bytes and then 230400 bytes twice.
        int yuvSize = videoWidth * videoHeight;

        yuvArray[0] = new byte[yuvSize];
        yuvArray[1] = new byte[Math.round(yuvSize / 4f)];
        yuvArray[2] = new byte[Math.round(yuvSize / 4f)];
        // Makes the audio thread choose and reseek the music for the new source.
        isChangeSource = true;
    }

//  ==========================================================================

    private int adjustFrameNumber;

    /**
     * Called with the previous part (null for the first) and the new one when playback or a seek
     * moves into a part.
     */
    private ChangePartListener changePartListener;//片段之间分段监听

    /**
     * RGB_565 pixel bytes for the bitmap path, sized from cacheFrame.getByteCount().
     */
    private byte[] pixs;
    private ByteBuffer pixsBuffer;
    /**
     * Raised by setPlayFrameNumber and by served preview frames; the video thread then moves to
     * adjustFrameNumber, a frame number over the whole project, once it is playing.
     */
    private boolean isAdjustSeek;
    /**
     * Raised after a seek so the audio thread reseeks the music even when the music part has not
     * changed.
     */
    private boolean isAudioAdjustSeek;
    private int backAndPauseNumber;
    /**
     * Reused from frame to frame; reallocated only when the video size changes or the bitmap was
     * recycled.
     */
    private Bitmap cacheFrame;
    private VideoPlayListener playListener;
    private SurfaceTexture surfaceTexture;
    private int textureID;
    private int videoHeight;
    private int videoWidth;
    /**
     * Y, U and V planes, reallocated for each new source and refilled on every YUV frame.
     */
    private byte[][] yuvArray;

    /**
     * 更换播放源
     *
     * @param videoSource 视频源
     */
    private void replacePlaySource(VideoSource videoSource) {
        // The codec of an outgoing MixtureVideoSource is released before the switch.
        if (nowVideoSource != null
                && nowVideoSource instanceof MixtureVideoSource
                ) {
            ((MixtureVideoSource) nowVideoSource).delVideoCodec();
        }
        //重置旧的素材时间
        seek(0);
        nowVideoSource = videoSource;
        if (nowVideoSource instanceof MixtureVideoSource) {
            // Records which MixtureVideoSource owns the built decoder; buildDecoder uses the
            // texture from setSurfaceData, so that must be set beforehand.
            lastMixVideoSorce = (MixtureVideoSource) nowVideoSource;
            ((MixtureVideoSource) nowVideoSource).buildDecoder(surfaceTexture, textureID);
        }
        // This second rewind acts on the new source, now that nowVideoSource points to it; the
        // first one acted on the old source.
        seek(0);
        videoWidth = nowVideoSource.getVideoWidth();
        videoHeight = nowVideoSource.getVideoHeight();

        //画王数据
        yuvArray = new byte[3][];
        int yuvSize = videoWidth * videoHeight;

        yuvArray[0] = new byte[yuvSize];
        yuvArray[1] = new byte[Math.round(yuvSize / 4f)];
        yuvArray[2] = new byte[Math.round(yuvSize / 4f)];
        isChangeSource = true;
    }

    /**
     * The MixtureVideoSource whose decoder was last built, compared in the adjust-seek branch to
     * rebuild it after a preview switched sources.
     */
    private MixtureVideoSource lastMixVideoSorce;


    /**
     * Copies the part's timing: frameWaitTime is milliseconds per frame and rate is that value
     * rounded for sleeping, so 33.3 becomes 33.
     */
    private void changeVideoPartData() {
        frameWaitTime = nowVideoPart.getFrameWaitTime();
        frameRate = nowVideoPart.getFrameRate();
        rate = Math.round(frameWaitTime);
    }

    /**
     * 增加播放界面观察者
     *
     * @param observer 观察者对象
     */
    public void addPlayObserver(VideoPlayObserver observer) {
        // Adds to the list handed to the constructor, which the video thread iterates on every
        // frame.
        videoObservers.add(observer);
    }

    // ============================================================================= 播放线程 =====================================================

    private void createPlayThread() {
        //创建线程
        if (mPlayerThread != null) {
            // stopRun only clears the flag; the old thread is not joined and leaves its loop at
            // its next check. An old audio thread also releases its device.
            mPlayerThread.stopRun();
            mPlayerThread = null;
        }
        if (audioThread != null) {
            audioThread.stopRun();
            audioThread = null;
        }
        // nowVideoSource must be set here, since both the thread name and the sample rate come
        // from it.
        mPlayerThread = new PlayerThread();
        mPlayerThread.setName(nowVideoSource.getVideoPath());
        mPlayerThread.setPriority(Thread.MAX_PRIORITY);

        audioThread = new AudioThread();
        sampleRate=nowVideoSource.getSampleRate();
        if(audioChannels==-1){
            audioChannels=nowVideoSource.getAudioChannels();
        }
        // The device is opened with the source's sample rate and a channel config of 2.
        audioThread.initTrack(sampleRate, 2);
    }

//    ===========================================播放视频线程=======================================================

    private double nowTime;
    /**
     * Milliseconds per frame of the current part; it is also the unit of the drift checks in the
     * play loop.
     */
    private double frameWaitTime;
    private int sampleRate;
    private float frameRate;

    /**
     * 播放线程
     */
    private class PlayerThread extends BaseThread {

        /**
         * Wall-clock start of the current timing window; seek, play and the paused branch reset
         * it.
         */
        private long realTime = 0;
        /**
         * Media time played since realTime, grown by frameWaitTime for each drawn or skipped
         * frame; wall time minus this is the drift.
         */
        private double proTime = 0;

        private PlayerThread() {
            super();
        }

        @Override
        public void run() {
            // Puts this thread in Android's urgent-display priority class for smoother frame
            // timing.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            // BaseThread.start sets run to true; the loop below depends on it.
            super.run();
            if (videoProject == null) {
                return;
            }

            // Listener callbacks are posted so they run on the handler's thread, not on this
            // decoding thread.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (playListener != null) {
                                     playListener.start();
                                 }
                             }
                         }
            );

            //初始化播放轨道
            if (audioThread != null && !audioThread.isRun()) {
                // The audio thread is started from here, once, so sound begins together with the
                // first frames.
                try {
                    audioThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            curFrameNumber = 0;
            int partIndex;
            // Each pass plays one part; a preview or seek may reassign partIndex, so the loop
            // carries on after the part that was jumped to.
            for (partIndex = 0; run && partIndex < videoProject.getVideoPartSize(); ++partIndex) {
                nowVideoPart = videoProject.getVideoPart(partIndex);
                // Consecutive parts sharing one source only rewind it to the part's start instead
                // of rebuilding it.
                if (nowVideoSource != nowVideoPart.getVideoSource()) {
                    replacePlaySource(nowVideoPart.getVideoSource());
                } else {
                    seek(0);
                }
                changeVideoPartData();
                if (changePartListener != null) {
                    changePartListener.onChange(partIndex == 0 ? null : videoProject.getVideoPart(partIndex - 1), nowVideoPart);
                }

                // Each part starts a fresh timing window.
                realTime = System.currentTimeMillis();
                curFrameNumber = 0;
                // While previewing the loop keeps going even after the part's frames are used up,
                // but it ends once run is cleared.
                while (run && (curFrameNumber < nowVideoPart.getFrameLength()
                        || (isUsePreview && isPreview))
                        ) {
                    //预览状态播放
                    if (isUsePreview && isPreview) {

                        int frame = 0;
                        boolean isPreview_ = false;
                        // Only the newest request is drawn; older ones are dropped, so a
                        // fast-moving seek bar decodes just its latest position.
                        synchronized (previewStack) {
                            if (!previewStack.isEmpty()) {
                                frame = previewStack.removeFirst();
                                if (!previewStack.isEmpty()) {
                                    previewStack.clear();
                                }
                                isPreview_ = true;
                            }
                        }
                        if (isPreview_) {

                            // Leaves a seek pending so that, once play resumes, the adjust branch
                            // starts full playback from this frame.
                            isAdjustSeek = true;
                            adjustFrameNumber = frame;

                            int frameSum = 0;
                            baseTime = 0;
                            // Maps the project-wide frame to a part, subtracting earlier parts'
                            // frames and adding their lengths to baseTime. With parts of 100 and
                            // 50 frames, frame 120 misses the first part; 20 remains for the
                            // second, read at its start index plus 20.
                            for (int pi = 0; pi < videoProject.getVideoPartSize(); ++pi) {
                                VideoPart part = videoProject.getVideoPart(pi);
                                int frameNubmer = frame - frameSum;
                                if (part.contains(part.getStartFrameIndex() + frameNubmer)) {
                                    nowVideoPart = part;
                                    if (nowVideoSource != nowVideoPart.getVideoSource()) {
                                        replacePreviewsPlaySource(nowVideoPart.getVideoSource());
                                    }
                                    changeVideoPartData();
                                    if (changePartListener != null) {
                                        changePartListener.onChange(pi == 0 ? null : videoProject.getVideoPart(pi - 1), nowVideoPart);
                                    }
                                    partIndex = pi;
                                    frame = frameNubmer;
                                    break;
                                } else if (pi != videoProject.getVideoPartSize() - 1) {
                                    frameSum += part.getFrameLength();
                                    baseTime += part.getLengthInTime();
                                }
                            }
                            // If no part matched, nowVideoPart is unchanged and frame is still the
                            // project-wide number.
                            nowVideoSource.seekFrame(nowVideoPart.getStartFrameIndex() + frame);
                            curFrameNumber = frame;

                            // nowTime drives both the time label and the audio thread's choice of
                            // music position.
                            nowTime = curFrameNumber * frameWaitTime + baseTime;
                            //绘制当前帧
                            if (yuvArray != null
                                    && yuvArray[0] != null
                                    && yuvArray[1] != null
                                    && yuvArray[2] != null
                                    ) {
                                //把内容都取出来
                                nowVideoSource.readFrameYUV(yuvArray);
                                //绘制数据
                                drawYUV(yuvArray);
                            }

                            if (playListener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        double time = nowTime;
                                        // Times past the project's length are not reported.
                                        if (time <= videoProject.getLengthInTime()) {
                                            String mcoms = videoProject.msConvertedMin(time);
                                            playListener.playTime(Math.round(time), mcoms
                                            );
                                        }
                                    }
                                });
                            }
                        }
                        // One frame interval passes between preview polls, whether or not a
                        // request was served.
                        sleepFunc(rate);

                    }
                    //全画质播放
                    else if (!play) {
                        //如果暂停了，等待一下
                        sleepFunc(rate);
                        // Resetting the window on every paused tick keeps the pause from counting
                        // as drift, so no frames are skipped after resuming.
                        realTime = System.currentTimeMillis();
                        proTime = 0;
                    } else if (isAdjustSeek) {
                        //矫正时间。
                        isAdjustSeek = false;
                        // Makes the audio thread reseek the music to the new position.
                        isAudioAdjustSeek = true;
                        int frameSum = 0;
                        baseTime = 0;
                        // Same mapping as the preview branch, except the last part's length is
                        // also added when it misses; if nothing matches, adjustFrameNumber keeps
                        // the project-wide number.
                        for (int pi = 0; pi < videoProject.getVideoPartSize(); ++pi) {
                            VideoPart part = videoProject.getVideoPart(pi);
                            int frameNubmer = adjustFrameNumber - frameSum;
                            if (part.contains(part.getStartFrameIndex() + frameNubmer)) {
                                partIndex = pi;
                                // The change listener fires only when the target part differs from
                                // the current one.
                                boolean isPartChanged = nowVideoPart != part;
                                nowVideoPart = part;
                                VideoSource vs = part.getVideoSource();
                                if (nowVideoSource != vs) {
                                    replacePlaySource(vs);
                                } else if (vs instanceof MixtureVideoSource
                                        && lastMixVideoSorce != vs) {
                                    // Reached when a preview switched nowVideoSource through
                                    // replacePreviewsPlaySource, which builds no decoder; the
                                    // previous MixtureVideoSource's codec is released and this
                                    // source's decoder is built.
                                    if (lastMixVideoSorce != null) {
                                        lastMixVideoSorce.delVideoCodec();
                                    }
                                    lastMixVideoSorce = (MixtureVideoSource) nowVideoSource;
                                    ((MixtureVideoSource) nowVideoSource).buildDecoder(surfaceTexture, textureID);
                                }
                                changeVideoPartData();
                                if (isPartChanged && changePartListener != null) {
                                    changePartListener.onChange(pi == 0 ? null : videoProject.getVideoPart(pi - 1), nowVideoPart);
                                }
                                adjustFrameNumber = frameNubmer;
                                break;
                            } else {
                                frameSum += part.getFrameLength();
                                baseTime += part.getLengthInTime();
                            }

                        }
                        // adjustFrameNumber now holds the frame inside the chosen part; seek adds
                        // the part's start index and restarts the timing window.
                        seek(adjustFrameNumber);
                        adjustFrameNumber = 0;

                        nowTime = curFrameNumber * frameWaitTime + baseTime;

                        // The branch pauses one interval and then loops, so the pending seek is
                        // fully applied before normal drawing resumes.
                        sleepFunc(rate);

                        continue;
                    } else {
                        // Start of this frame's work, used to size the sleep that follows.
                        long time = System.currentTimeMillis();
                        if (play) {

                            boolean isDraw = readAndDrawFrame(nowVideoSource);

                            nowTime = curFrameNumber * frameWaitTime + baseTime;

                            // With isPlayedStartPause set, the first frame counted 6 to 12 in a
                            // part pauses playback once, so a few frames are shown before
                            // stopping.
                            if (6 <= curFrameNumber && curFrameNumber <= 12
                                    && isPlayedStartPause) {
                                isPlayedStartPause = false;
                                pause();
                            }

                            if (isDraw) {

                                //通知播放进度
                                final int spi = partIndex;
                                // spi freezes partIndex now, but curFrameNumber and nowTime are
                                // read when the callback runs, so they may already be ahead.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        {
                                            if (!isAdjustSeek && playListener != null) {
                                                double time = nowTime;
                                                playListener.playTimeInPart(spi, curFrameNumber * frameWaitTime);

                                                // Progress is in thousandths of the project length:
                                                // 5000 of 20000 gives 250.
                                                playListener.playProgress((int) ((time / videoProject.getLengthInTime()) * 1000));

                                                String mcoms = videoProject.msConvertedMin(time);

                                                playListener.playTime(Math.round(time), mcoms
                                                );
                                            }
                                        }
                                    }
                                });

                                ++curFrameNumber;
                                proTime += frameWaitTime;

                                //计算等待时间
                                long sleepTime = rate - System.currentTimeMillis() + time;

                                // The frame budget minus the time this frame took: with rate 40
                                // and 15 ms spent, 25 ms remain; a negative result becomes 0.
                                if (sleepTime < 0) {
                                    sleepTime = 0;
                                }

                                //实际播放时间
                                time = System.currentTimeMillis() - realTime;
                                // Drift: wall time since realTime minus media time played;
                                // positive means playback is behind.
                                time -= (long) proTime;

                                //如果误差太小就不用调整
                                if (time > 0 && time <= frameWaitTime) {
                                    // Drift up to one frame is absorbed by shortening the sleep:
                                    // drift 10 turns a 25 ms sleep into 15.
                                    sleepTime = sleepTime - time;
                                    if (sleepTime < 0) {
                                        sleepTime = 0;
                                    }
                                } else if (time > frameWaitTime) {//时间差太大，跳帧。
                                    //跳帧
                                    System.currentTimeMillis();

                                    // Larger drift skips round(drift / frameWaitTime) + 2 frames:
                                    // frameWaitTime 40 and drift 100 give round(2.5) = 3, so 5
                                    // frames are skipped and proTime grows by 200. curFrameNumber
                                    // can pass the part's length, which ends the part at the loop
                                    // check.
                                    int sleepFn = Math.round((float) (time / frameWaitTime));

                                    for (int i = 0; i <= sleepFn + 1; ++i) {
                                        nowVideoSource.skipFrame();
                                        proTime += frameWaitTime;
                                        ++curFrameNumber;
                                    }
                                    sleepTime = 0;
                                } else if (time < 0) {
                                    //视频玩太快
                                    sleepTime += Math.abs(time);
                                }

                                // A negative drift, where playback ran ahead, was added to the
                                // sleep above; a sleep of 0 is skipped.
                                if (sleepTime != 0) {
                                    sleepFunc(sleepTime);
                                }

                            } else {
                                // When no frame was drawn, the source is moved to the next frame;
                                // seek also restarts the timing window.
                                ++curFrameNumber;
                                seek(curFrameNumber);
                            }

                            // Counts down from the 5 set by playBackAndPause, so the pause comes
                            // on the sixth frame played after the flag is seen.
                            if (isBackAndPause) {
                                --backAndPauseNumber;

                                if (backAndPauseNumber < 0) {
                                    isBackAndPause = false;
                                    pause();
                                }
                            }
                        }
                    }
                }
                // Once a part ends, its length joins baseTime for the next part.
                baseTime += nowVideoPart.getLengthInTime();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        playListener.stop();
                    }
                }
            });
            // Clearing run lets play() see the thread has ended and rebuild both threads; the
            // audio loop is ended by its flag while its device stays open until it is rebuilt or
            // stopped.
            run = false;
            if (audioThread != null) {
                audioThread.run = false;
            }
        }


        /**
         * The mixture path, the YUV path and the fallthrough all return true; only draw can return
         * false.
         */
        private boolean readAndDrawFrame(VideoSource videoSource) {
            //读取帧数据
            if (videoSource instanceof MixtureVideoSource) {
                // The mixture source reads by the frame index in its media, and observers get
                // update() rather than pixel data.
                MixtureVideoSource mixtureSource = (MixtureVideoSource) videoSource;
                mixtureSource.readFrame(nowVideoPart.getStartFrameIndex() + curFrameNumber);

                for (VideoPlayObserver observers : videoObservers) {
                    observers.update();
                }

                return true;
            } else if (isYUVPixel) {
                // If the planes are missing, nothing is read, yet the method still returns true
                // and the frame counts as drawn.
                if (yuvArray != null
                        && yuvArray[0] != null
                        && yuvArray[1] != null
                        && yuvArray[2] != null
                        ) {
                    //把内容都取出来
                    videoSource.readFrameYUV(yuvArray);

                    return drawYUV(yuvArray);
                }
            } else {
                // RGB_565 takes 2 bytes per pixel, so 1280x720 needs a 1843200-byte array.
                if (videoWidth > 0 && videoHeight > 0
                        && (cacheFrame == null
                        || cacheFrame.getWidth() != videoWidth
                        || cacheFrame.getHeight() != videoHeight)) {
                    cacheFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
                    pixs = new byte[cacheFrame.getByteCount()];
                }
                if (pixs != null) {
                    //把内容都取出来
                    videoSource.readFrameToArray(pixs);
                    // A fresh wrap each frame starts at position 0, which is where
                    // copyPixelsFromBuffer reads from.
                    pixsBuffer = ByteBuffer.wrap(pixs);
                }
                if (cacheFrame != null
                        ) {
                    // The copy and draw hold the bitmap's monitor; a recycled bitmap is replaced
                    // before copying into it.
                    synchronized (cacheFrame) {
                        if (cacheFrame.isRecycled()) {
                            cacheFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
                        }
                        cacheFrame.copyPixelsFromBuffer(pixsBuffer);
                        return draw(cacheFrame);
                    }
                }
            }

            return true;
        }
    }

    /**
     * run becomes true when start() is called, so isRun() is already true before the thread
     * actually runs.
     */
    private class BaseThread extends Thread {
        protected boolean run = false;

        /**
         * Non-positive delays return at once; an interrupt is printed and otherwise ignored.
         */
        protected void sleepFunc(long millis) {
            if (millis > 0) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void start() {
            run = true;
            super.start();
        }

        @Override
        public void run() {
            // Thread.run with no Runnable does nothing; the subclasses call it first.
            super.run();
        }

        public boolean isRun() {
            return run;
        }

        public void stopRun() {
            run = false;
        }
    }

    /**
     * False only for a null bitmap; every observer gets the same Bitmap instance.
     */
    private boolean draw(Bitmap frame) {
        if (frame == null) {
            return false;
        }
        if (videoObservers != null) {
            for (VideoPlayObserver observer : videoObservers) {
                observer.updateFrame(frame);
            }
        }
        return true;
    }

    /**
     * The planes are wrapped, not copied, so observers see buffers that the next frame overwrites;
     * true is returned even when nothing was passed on.
     */
    private boolean drawYUV(byte[][] array) {
        if (videoObservers != null
                && array != null
                && array[0] != null
                && array[1] != null
                && array[2] != null
                ) {
            ByteBuffer y = ByteBuffer.wrap(array[0]);
            ByteBuffer u = ByteBuffer.wrap(array[1]);
            ByteBuffer v = ByteBuffer.wrap(array[2]);
            ByteBuffer[] bbs = new ByteBuffer[]{y, u, v};
            for (VideoPlayObserver observer : videoObservers) {
                observer.updateFrameToYUV(bbs, videoWidth, videoHeight);
            }
        }
        return true;
    }

    /**
     * 去到指定帧数
     *
     * @param number 帧数
     */
    @Override
    public void seek(final int number) {
        // Without a source this does nothing; nowVideoPart must be set, since its start index
        // turns the part-relative number into a frame of the source.
        if (nowVideoSource != null) {
            super.seek(number);
            // For a part starting at source frame 300, number 20 becomes frame 320.
            final int frame = number + nowVideoPart.getStartFrameIndex();

            //重置素材帧数位置
            if (nowVideoSource instanceof MixtureVideoSource) {
                ((MixtureVideoSource) nowVideoSource).seekFrameFromMedia(frame);
            }
            // The frame seek runs for every source type, after the extra media seek done for a
            // MixtureVideoSource.
            nowVideoSource.seekFrame(frame);

            // Restarting the window keeps the jump from being taken as drift and triggering frame
            // skips.
            if (mPlayerThread != null) {
                mPlayerThread.realTime = System.currentTimeMillis();
                mPlayerThread.proTime = 0;
            }

            // Audio follows to the same frame only when the source plays its own sound.
            if (nowVideoSource.isPlayMusic()) {
                nowVideoSource.seekAudio(frame);
            }
        }
    }

    /**
     * @param number 帧数
     */
    public void seekPlay(final int number) {
        // Seeks inside the current part between a pause and a resume, so the listener gets pause
        // and resume callbacks; unlike seek, no media seek is done for a MixtureVideoSource.
        if (nowVideoSource != null) {
            super.seek(number);
            final int frame = number + nowVideoPart.getStartFrameIndex();
            pause();
            nowVideoSource.seekFrame(frame);

            if (mPlayerThread != null) {
                mPlayerThread.realTime = System.currentTimeMillis();
                mPlayerThread.proTime = 0;
            }

            if (nowVideoSource.isPlayMusic()) {
                nowVideoSource.seekAudio(frame);
            }

            play();
        }
    }

    @Override
    public void play() {
        // Before iniData has run there are no threads, so nothing happens.
        if (!hasInit) {
            return;
        }
        super.play();
        // For a running thread only the window restarts; proTime was already zeroed on each paused
        // tick.
        if (mPlayerThread != null && mPlayerThread.run) {
            mPlayerThread.realTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        playListener.resumePlay();
                    }
                }
            });
        } else if (mPlayerThread != null && !mPlayerThread.isRun()) {
            // A thread that is not running is started; this also covers a thread that ended after
            // the last part.
            try {
                // A thread that already ran can't be started again, so both threads are rebuilt.
                if (mPlayerThread.getState() != Thread.State.NEW) {
                    createPlayThread();
                }
                mPlayerThread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }
        // Playing leaves preview mode and drops queued preview frames; a seek already left in
        // isAdjustSeek by a preview still runs.
        if (isPreview) {
            isPreview = false;
            synchronized (previewStack) {
                previewStack.clear();
            }
        }
    }

    @Override
    public void pause() {
        if (!hasInit) {
            return;
        }
        // The listener is told on the handler thread, after the flag is changed through the base
        // class.
        super.pause();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playListener != null) {
                    playListener.pause();
                }
            }
        });
    }

    @Override
    public void stop() {
        if (!hasInit) {
            return;
        }
        super.stop();
        // Both loops are stopped through their flags and the audio device is released; the threads
        // are not joined, so a frame in progress may finish after this returns.
        mPlayerThread.stopRun();
        audioThread.stopRun();
        if (nowVideoSource != null) {
            nowVideoSource.stop();
        }
    }


    /**
     * Asks the observers to redraw from what they already hold, without decoding anything.
     */
    public void drawRecentFrame() {
        for (VideoPlayObserver observer : videoObservers) {
            observer.update();
        }
    }

    public void setPlayProgress(int progress) {
        if (videoProject == null) {
            return;
        }
        if (mPlayerThread == null) {
            return;
        }

        // progress is in thousandths: a 3000-frame project at 250 gives frame 750.
        int number = (int) (videoProject.getLengthInFrames() * (progress / 1000f));
        setPlayFrameNumber(number);
    }

    public void seekPlayFormTime(long time) {
        // The project converts the time into a frame number over the whole project.
        setPlayFrameNumber(videoProject.getFrameNumberFromTime(time));
    }

    public void setPlayFrameNumber(int frameNumber) {
        if (videoProject == null) {
            return;
        }
        if (mPlayerThread == null) {
            return;
        }
        // A finished thread is replaced and started so that a thread exists to carry out the seek.
        if (!mPlayerThread.run) {
            createPlayThread();
            mPlayerThread.start();
        }
        // The seek is made by the video thread only while playing and not previewing; until then
        // it stays pending.
        adjustFrameNumber = frameNumber;
        isAdjustSeek = true;
    }

    /**
     * The first call enters preview mode and pauses; later calls only push frames, and the video
     * thread draws the newest.
     */
    public void setPreviewProgress(int progress) {
        if (!isPreview) {
            isPreview = true;
            pause();
        }
        int number = (int) (videoProject.getLengthInFrames() * (progress / 1000f));
        synchronized (previewStack) {
            // Pushed to the front, where the video thread takes the newest request.
            previewStack.addFirst(number);
        }
    }

    public void setPreviewFrameNumber(int frameNumber) {
        if (!isPreview) {
            isPreview = true;
            pause();
        }
        synchronized (previewStack) {
            previewStack.addFirst(frameNumber);
        }
    }

    /**
     * Rewinds to frame 0 and lets a few frames play before pausing.
     */
    public void playBackAndPause() {
        setPlayProgress(0);
        backAndPauseNumber = 5;
        isBackAndPause = true;
    }

    public String getMcoms() {
        String mcoms = videoProject.msConvertedMin(videoProject.getLengthInTime());
        return mcoms;
    }

    public String getTotalVideMins() {
        long time = 0;
        if (videoProject != null) {
            time = videoProject.getLengthInTime();
        }
        String mcoms = videoProject.msConvertedMin(time);
        return mcoms;
    }

    /**
     * 0 when there is no project.
     */
    public int getTotalFrameNumber() {
        int num = 0;
        if (videoProject != null) {
            num = videoProject.getLengthInFrames();
        }
        return num;
    }

    /**
     * Only the reference is swapped; threads, sources and buffers are not rebuilt, and the loops
     * read the new project on their next lookup.
     */
    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
    }

    public VideoSource getNowVideoSource() {
        return nowVideoSource;
    }

    public VideoPart getNowVideoPart() {
        return nowVideoPart;
    }

    /**
     * Frame number within the current part, not across the whole project.
     */
    public int getNowPartFrameNumber() {
        return curFrameNumber;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setChangePartListener(ChangePartListener changePartListener) {
        this.changePartListener = changePartListener;
    }

    @Override
    public int getWidth() {
        if (nowVideoSource != null) {
            return nowVideoSource.getVideoWidth();
        } else {
            return 0;
        }
    }

    @Override
    public int getHeight() {
        if (nowVideoSource != null) {
            return nowVideoSource.getVideoHeight();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isAutoPlay() {
        return autoPlay;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Chooses YUV planes or an RGB_565 bitmap for sources that are not MixtureVideoSource; preview
     * frames are always read as YUV.
     */
    public void setYUVPixel(boolean YUVPixel) {
        isYUVPixel = YUVPixel;
    }

    /**
     * When false, isPreview no longer changes what the video thread does.
     */
    public void setUsePreview(boolean usePreview) {
        isUsePreview = usePreview;
    }

    public VideoPlayListener getPlayListener() {
        return playListener;
    }

    public void setPlayListener(VideoPlayListener playListener) {
        this.playListener = playListener;
    }


    /**
     * Only -1 makes createPlayThread take the channel count from the source.
     */
    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    private class AudioThread extends BaseThread {
        /**
         * A queue of float buffers filled by write and drained by poll, each under the queue's
         * lock.
         */
        private Queue<java.nio.Buffer> buffers = new LinkedList<>();

        private AudioDevice audioDevice;

        public AudioThread() {
            super();
        }

        public void initTrack(final int sampleRate, final int channelConfig) {
            audioDevice = new AudioDevice(sampleRate, channelConfig);
        }

        public AudioDevice getAudioDevice() {
            return audioDevice;
        }

        @Override
        public void run() {
            super.run();
            // Waits one frame interval before the first pass.
            sleepFunc(rate);

            while (run) {
                if (!play) {
                    sleepFunc(rate);
                    continue;
                }
                // nowTime is written by the video thread; rounded, it is the position used to find
                // music.
                long playTime = Math.round(nowTime);

                //查看时间轴
                if (nowVideoSource != null) {
                    boolean isFind = false;
                    // The first music part containing the position wins; later overlapping ones
                    // are ignored.
                    for (AddMusicPart partAudio : videoProject.getMusicPartList()) {
                        if (partAudio.contains(playTime)) {

                            isFind = true;
                            // Offset of the position from the start of the music part on the video
                            // timeline.
                            long time = playTime - partAudio.getStartVideoTime();

                            //找到具体的时间
                            long endTime = 0;
                            // Audio parts are laid end to end and endTime is their running end.
                            // For parts of 5000 and 3000 and an offset of 6000, the second is
                            // chosen, 6000 - (8000 - 3000) = 1000 past its start time. An offset
                            // past the last part changes nothing.
                            for (AudioPart audioP : partAudio.getAudioPartList()) {

                                endTime += (long) audioP.getLengthInTime();

                                //播放的时间落在这个片段里
                                if (time <= endTime) {

                                    // While the same part keeps playing and no source change or
                                    // seek is pending, only volume changes are applied, without
                                    // reseeking the music.
                                    if (!isChangeSource
                                            && !isAudioAdjustSeek
                                            ) {
                                        if (nowAudioPart == audioP) {
                                            boolean isChangVolume = nowVideoSource.getAudioVolume() != videoProject.getVideoVolume()
                                                    || nowAudioPart.getAudioSource().getVolume() != videoProject.getMusicVolume();
                                            //设置音量小大
                                            if (isChangVolume) {
                                                nowVideoSource.setAudioVolume(videoProject.getVideoVolume());
                                                nowAudioPart.getAudioSource().setVolume(videoProject.getMusicVolume());
                                                nowVideoSource.audioConfigureFilters();
                                            }
                                            break;
                                        }
                                    }

                                    //找到了在更换
                                    nowAudioPart = audioP;
                                    //重设素材时间
                                    long audioTime = nowAudioPart.getStartTime() + Math.round(time - (endTime - nowAudioPart.getLengthInTime()));
                                    // The music is reseeked, attached as the mix, and both volumes
                                    // are applied with a filter rebuild: on a new part, after a
                                    // source change, or after a seek.
                                    nowAudioPart.getAudioSource().seekTime(audioTime);
                                    nowVideoSource.setMixAudio(nowAudioPart.getAudioSource());

                                    nowVideoSource.setAudioVolume(videoProject.getVideoVolume());
                                    nowAudioPart.getAudioSource().setVolume(videoProject.getMusicVolume());
                                    nowVideoSource.audioConfigureFilters();

                                    // Clearing both flags here means the audio thread alone
                                    // acknowledges them.
                                    isAudioAdjustSeek = false;
                                    isChangeSource = false;
                                    break;
                                }
                            }
                            // Only one music part is handled per pass.
                            break;
                        }
                    }

                    // Outside any music part the mix is detached and the video volume restored;
                    // the last music part is rewound and forgotten so re-entering it reseeks.
                    if (!isFind) {
                        //没有播放声音
                        if (nowVideoSource.getMixAudio() != null) {
                            nowVideoSource.setMixAudio(null);
                            nowVideoSource.setAudioVolume(videoProject.getVideoVolume());
                            nowVideoSource.audioConfigureFilters();
                        } else if (nowVideoSource.getAudioVolume() != videoProject.getVideoVolume()) {
                            nowVideoSource.setAudioVolume(videoProject.getVideoVolume());
                            nowVideoSource.audioConfigureFilters();
                        }
                        if (nowAudioPart != null) {
                            nowAudioPart.getAudioSource().seekTime(nowAudioPart.getStartTime());
                            nowAudioPart = null;
                        }
                    }


                    try {

                        if (play) {
                            //变速修改
                            if (nowVideoPart.getPlaySpeedMultiple() != nowVideoSource.getAudioSpeed()) {
                                // Audio speed follows the part's playback speed multiple; filters
                                // are rebuilt only when the two differ.
                                nowVideoSource.setAudioSpeed(nowVideoPart.getPlaySpeedMultiple());
                                nowVideoSource.audioConfigureFilters();
                            }

                            // Drains the source's fifo, 1024 per read, into the device until a
                            // read returns null or the fifo flag is 3, 1 or -1.
                            while (true) {
                                byte[] buffer = nowVideoSource.readSampleFromFifo(1024);
                                if (buffer == null) {
                                    break;
                                }

                                //写入数据
                                audioDevice.writeSamples(buffer);
                                int size = nowVideoSource.getReadSampleFifoFlag();
                                if (size == 3
                                        || size == 1
                                        || size == -1
                                        ) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in mixing or writing is printed and the loop keeps running.
                        e.printStackTrace();
                    }
                }
            }
        }

        public int size() {
            synchronized (buffers) {
                return buffers.size();
            }
        }

        public java.nio.Buffer poll() {
            synchronized (buffers) {
                return buffers.poll();
            }
        }

        public void offer(java.nio.Buffer buffer) {
            synchronized (buffers) {
                buffers.offer(buffer);
            }
        }

        /**
         * Each FloatBuffer's full capacity is copied from position 0 into a new array, so the
         * queued buffer shares no storage with the caller's. The nested offer takes the same lock
         * again, which Java allows.
         */
        public void write(java.nio.Buffer[] buffer) {
            synchronized (buffers) {
                for (int i = 0; i < buffer.length; i++) {
                    java.nio.Buffer buffer_ = buffer[i];
                    ((FloatBuffer) buffer_).rewind();
                    float[] buffer1 = new float[((FloatBuffer) buffer_).capacity()];
                    ((FloatBuffer) buffer_).get(buffer1);

                    offer(FloatBuffer.wrap(buffer1));
                }
            }
        }

        @Override
        public void stopRun() {
            // Releasing the device means this thread object cannot be used again; createPlayThread
            // builds a new one.
            super.stopRun();
            if (audioDevice != null) {
                audioDevice.release();
            }
        }
    }

    /**
     * Arms the one-time pause taken when a part's frame counter reaches 6 to 12.
     */
    public void setPlayedStartPause(boolean playedStartPause) {
        isPlayedStartPause = playedStartPause;
    }
}
