/*
 * Encodes a list of image files, loaded by path from the app's assets, into a video file with a
 * MediaCodec-based encoder; encoding only happens on API 18 and up. startCodeing starts a recorder
 * thread that prepares the encoder and then starts a coder thread. The coder thread loads each
 * picture, draws it stretched onto an output bitmap of the encoder size, and puts it on a one-slot
 * queue. The recorder thread takes each element and feeds it to the encoder until a NONE element
 * arrives, then calls release. The volatile codeFlag is shared: stopCodeing clears it to end the
 * frame loop early, and release reads it to choose between deleting the output file and reporting
 * stop.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.bitmap.BitmapUtil;

public class PhotoToVideoRecorder extends AbsRecorder {

    private long videoTime;
    private double frameWaitTime;
    private volatile boolean codeFlag;
    private Thread coderThread;
    VideoCodingListener codingListener;
    /**
     * Created on the constructing thread, so listener callbacks run on that thread's looper, not
     * on the worker threads.
     */
    private Handler handler = new Handler();

    /**
     * Indexed by frame number in codeing, so it needs at least getLengthInFrames() entries.
     */
    private String[] picPath;

    private int frameRate;

    private BlockingQueue<QueueElement> queue;
    private Thread recorderThread;


    private MediaCodecRecorder recorder;

    private Canvas canvas;

    private Paint paint;

    public PhotoToVideoRecorder(VideoProject videoConfig, String[] src) {
        this.videoProject = videoConfig;
        if (Build.VERSION.SDK_INT >= 18) {
            iniData();
        }
        // Capacity one makes put block until the recorder thread has taken the previous element,
        // so at most one rendered frame waits while another is being encoded.
        queue = new LinkedBlockingDeque<>(1);
        this.picPath = src;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void iniData() {

        paint = new Paint();

        videoProject.createVideoPath();

        cacheFrame = videoProject.getPicPart(0).getBitmap();

        frameWaitTime = videoProject.getFrameWaitTime();
        // Frame period in milliseconds becomes whole frames per second, e.g. 50 ms gives
        // round(20.0) = 20.
        frameRate = (int) Math.round(1000.0 / frameWaitTime);
        videoTime = videoProject.getLengthInTime();

        outImageWidth = cacheFrame.getWidth();
        outImageHeight = cacheFrame.getHeight();

        // Rounds each dimension to the nearest multiple of 16, e.g. width 1080: 1080 % 16 = 8,
        // 1080 / 16 = 67.5, round gives 68, so 1088; 1920 is already a multiple and stays.
        if (outImageWidth % 16 > 0) {
            float mom = (float) outImageWidth / (float) 16;

            int intmom = Math.round(mom);

            outImageWidth = intmom * 16;
        }

        if (outImageHeight % 16 > 0) {
            float mom = (float) outImageHeight / (float) 16;

            int intmom = Math.round(mom);

            outImageHeight = intmom * 16;
        }

        // The pixel count of the aligned frame, e.g. 1088 * 1920 = 2088960, is passed as the
        // encoder's last constructor argument.
        int bit = outImageWidth * outImageHeight;

        int sp = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recorder = new MediaCodecRecorder21(outImageWidth, outImageHeight, frameRate, sp,bit);
        } else {
            recorder = new MediaCodecRecorder(outImageWidth, outImageHeight, frameRate, sp,bit);
        }


    }

    @Override
    public void startCodeing(final VideoCodingListener listener) {
        this.codingListener = listener;

        recorderThread = new Thread(new Runnable() {
            boolean isImageError;
            boolean isSampleError;
            @Override
            public void run() {

                // On API levels below 18 the condition short-circuits, so prepare is never called
                // on the null recorder; the coder thread then only sends NONE, and the loop ends
                // at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || recorder.prepare(videoProject.getVideoOutPath())) {

                    //开启编码循环

                    startCoderThread();

                    while (true) {
                        try {
                            QueueElement qe = queue.take();
                            // NONE is always the last element the coder thread puts, so release
                            // runs on this thread only after every queued frame has been handed to
                            // the encoder.
                            if (qe.mediaType == QueueElement.NONE) {
                                release();
                                break;
                            }


                            //视频数据
                            if (qe.mediaType == QueueElement.VIDEO) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    if (!recorder.recordImage(qe.bitmap, (long) qe.timestamp)) {
                                        // The flags keep a failing encoder from logging once per
                                        // frame; each error kind is logged at most once per run.
                                        if (!isImageError && VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "record image error");
                                            isImageError = true;
                                        }
                                    }
                                }

                            }
                            //音频数据
                            else if (qe.mediaType == QueueElement.AUDIO) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    if (!recorder.recordSample(qe.audio, (long) qe.timestamp)) {
                                        if (!isSampleError && VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "sample image error");
                                            isSampleError = true;
                                        }
                                    }
                                }
                            }


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    // When prepare fails, the encoder is released and onError reaches the listener
                    // 300 ms later through the handler; no coder thread is started.
                    recorder.releaseEncoder();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            listener.onError();
                        }
                    },300);
                }


            }

        });
        recorderThread.setPriority(Thread.MAX_PRIORITY);

        recorderThread.start();


    }

    private void startCoderThread() {
        //编码处理视频
        codeFlag = true;
        coderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        codeing();
                    else
                        queue.put(new QueueElement());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "VideoCodeingThread");
        coderThread.setPriority(Thread.MAX_PRIORITY);
        coderThread.start();
    }


    @Override
    public void stopCodeing() {
        // Only clears the flag. The coder loop sees it before its next frame, sends NONE, and
        // release then finds the flag false and deletes the partial file.
        codeFlag = false;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void codeing() {

        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread 2", "iniData");
        }

        if (codingListener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    codingListener.start();
                }
            });

        //录制视频用
        int mFrameNumber = 0;//视频合成索引
        double timestamp = 0;
        nowTime = 0;
        // The loop runs until this count is reached or codeFlag is cleared, one picture path per
        // frame.
        int videoSumFrame = videoProject.getLengthInFrames();

        //当前视频帧数
        int curFrameNumber = 0;
        //视频合成阶段

        while (codeFlag && curFrameNumber < videoSumFrame) {

            //先渲染到bitmap

            try {

                // Any exception here, including an index past the end of picPath or a failed load,
                // breaks the loop, so the NONE signal below is still sent.
                cacheFrame = BitmapUtil.getImageFromAssetsFile(AppContext.context.getResources(), picPath[mFrameNumber]);
                Log.i("MyData", " mFrameNumber " + picPath[mFrameNumber]);
                draw(cacheFrame, mFrameNumber);

                //然后把bitmap的数据push给recorder
                //在push的时候把数据放入队列
                final QueueElement qe = new QueueElement();
                qe.mediaType = QueueElement.VIDEO;
                // draw makes a new bitmap for each frame, so this queued reference is not
                // overwritten by the next frame. If the loaded image is null, draw skips and the
                // previous frame's bitmap is queued again.
                qe.bitmap = cacheBitamp;
                // Milliseconds, advanced by frameWaitTime per frame, e.g. 0, 50, 100 at 50 ms; the
                // recorder thread truncates it to long.
                qe.timestamp = timestamp;
                queue.put(qe);


                mFrameNumber++;


                //用来记录当前帧数
                curFrameNumber++;

                //时间戳
                timestamp += frameWaitTime;

                nowTime += frameWaitTime;


                if(codingListener != null){

                    // A final copy so the posted Runnable reads this frame's count, not a later
                    // value.
                    final int fn = mFrameNumber;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is sent in thousandths, e.g. frame 30 of 120 gives
                            // round(0.25 * 1000) = 250.
                            codingListener.codingProgress(Math.round(((float) fn / videoSumFrame) * 1000));
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }


        }

        //发送完成信号

        try {
            // Sent after a normal finish, a stop or an exception, so the recorder thread always
            // gets its end signal.
            QueueElement qe = new QueueElement();
            qe.mediaType = QueueElement.NONE;
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    private long getSystemMicroTime() {
        // Microseconds taken from the monotonic nanosecond clock.
        return System.nanoTime() / 1000;
    }


    public long getLengthInTime() {
        return videoTime;
    }


    private void draw(Bitmap bmp, int nowVideoFrame) {

        if (bmp != null) {

            // ARGB_8888 at the aligned encoder size; a new bitmap and canvas are made for every
            // frame.
            cacheBitamp = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(cacheBitamp);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            Bitmap cacheBmp = bmp;

            cacheBmp = onDrawFilterEffect(cacheBmp);

            // Stretches the whole filtered picture over the whole canvas, without keeping its
            // aspect ratio, then lets onDraw paint on top.
            canvas.drawBitmap(cacheBmp,
                    new Rect(0, 0, cacheBmp.getWidth(), cacheBmp.getHeight()),
                    new RectF(0, 0, width, height), paint);

            onDraw(canvas);
        }


    }

    public static class QueueElement {
        public static final int VIDEO = 1;
        public static final int AUDIO = 2;
        public static final int NONE = 3;

        public byte[] audio;
        public double timestamp;

        /**
         * Defaults to NONE, so a new element with no type set acts as the end signal, as used when
         * the encoder cannot run.
         */
        public int mediaType = NONE;

        public Bitmap bitmap;
    }


    @Override
    public void release() {


        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread 2", "finish");
        }

        // The encoder is stopped before the sources are rewound and the file is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorder.stop();
        }


        if (recorder != null) {
            recorder = null;
        }


        // Several parts can share one VideoSource; indexOf (equals) dedupes them, so each source
        // is rewound once.
        List<VideoSource> videoSources = new ArrayList<>();

        for (VideoPart videoPart : videoProject.getVideoPartList()) {

            if (videoSources.indexOf(videoPart.getVideoSource()) < 0) {
                videoSources.add(videoPart.getVideoSource());
            }
        }
        for (VideoSource source : videoSources) {
            source.seekFrame(0);
            source.seekAudio(0);
        }


        if (videoProject.getMusicPartSize() > 0) {

            for (AddMusicPart addMusicPart : videoProject.getMusicPartList()) {

                if (addMusicPart.getAudioPartList() != null && addMusicPart.getAudioPartList().size() > 0) {
                    // Only the first audio part of each music part is rewound to time 0.
                    addMusicPart.getAudioPartList().get(0).getAudioSource().seekTime(0);

                }

            }
        }


        //如果手动停止，删除文件

        if (!codeFlag) {

            String path = videoProject.getVideoOutPath();

            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

        } else {
            if (codingListener != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        codingListener.stop();
                    }
                });
        }
        // Cleared last, after the branch above has read it.
        codeFlag = false;
    }
}
