/*
 * Encodes the project's pictures and music into a video file with FFmpegFrameRecorder, which the
 * constructor configures and starts at once. startCodeing starts two threads. The coder thread
 * draws each frame to an RGB_565 bitmap, copies its pixels into a byte array and puts a copy on a
 * one-slot queue. Every ten frames it adds AUDIO markers. The recorder thread writes the images
 * and, for each marker, has the recorder pull audio from the grabber that syncMusic set. A final
 * NONE element makes the recorder thread call release, and the volatile codeFlag decides whether
 * the output file is deleted as a manual stop.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class PicRecorder extends AbsRecorder{


    /**
     * Set by syncMusic from the current audio source; while it is not positive, audio steps use
     * frameWaitTime instead.
     */
    private double sampleWaitTime;

    private AudioPart nowAudioPart;

    private long videoTime;
    private double frameWaitTime;
    private volatile boolean codeFlag;
    private Thread coderThread;
    VideoCodingListener codingListener;
    private Handler handler = new Handler();

    private byte[] cacheBmps;

    /**
     * True when the project has no music parts; the coder thread then queues no AUDIO markers.
     */
    private boolean isNoneAudio = true;


    private BlockingQueue<QueueElement> queue;
    private Thread recorderThread;

    private FFmpegFrameRecorder recorder;
    Canvas canvas;

    private Paint paint;

    public PicRecorder(VideoProject videoConfig){
        this.videoProject = videoConfig;
        iniData();
        // Capacity one makes each put wait until the recorder thread has taken the previous
        // element.
        queue = new LinkedBlockingDeque<>(1);
    }

    private void iniData(){

        paint = new Paint();

        videoProject.createVideoPath();

        cacheFrame = videoProject.getPicPart(0).getBitmap();

        frameWaitTime = videoProject.getFrameWaitTime();
        videoTime = videoProject.getLengthInTime();

        VideoOutputSize outputSize = videoProject.getOutputSize();

        float scale = videoProject.getVideoScale();

        // The short side is outputSize.width. E.g. width 720, scale 1.777 gives 1279 x 720; scale
        // 0.5625 gives 720 x 1280.
        if(scale>1){
            outImageWidth = (int)(outputSize.width*scale);
            outImageHeight = outputSize.width;
        }else{
            outImageHeight = (int)(outputSize.width/scale);
            outImageWidth = outputSize.width;
        }

        // Two bytes per pixel, matching the RGB_565 bitmap that draw creates, so
        // copyPixelsToBuffer fills the array exactly.
        cacheBmps = new byte[outImageWidth*outImageHeight*2];

        recorder = new FFmpegFrameRecorder(videoProject.getVideoOutPath(), outImageWidth, outImageHeight);


        if(videoProject.getMusicPartSize()>0){
            isNoneAudio = false;
        }


        int sampleRate = 44100;

        recorder.setSampleRate(sampleRate);
        // Frames per second from the millisecond frame period, e.g. 1000 / 50 = 20.
        recorder.setFrameRate(1000/frameWaitTime);
        recorder.setVideoBitrate(videoProject.getOutBitrate());
        recorder.setVideoQuality(outputSize.quality);
        recorder.setAudioQuality(6);
        recorder.setAudioChannels(1);
        // The recorder is started here, so the output file is open before startCodeing is called.
        recorder.startUnsafe();
    }

    @Override
    public void startCodeing(VideoCodingListener listener) {
        this.codingListener = listener;
        //开启编码循环

        codeFlag = true;
        coderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    codeing();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },"VideoCodeingThread");
        coderThread.setPriority(Thread.MAX_PRIORITY);
        coderThread.start();


        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        QueueElement qe = queue.take();
                        if(qe.mediaType == QueueElement.NONE){
                            release();
                            break;
                        }
                        if(qe.mediaType == QueueElement.VIDEO){
                            // Each VIDEO element carries its own copy of cacheBmps, so the next
                            // frame's pixel copy cannot change the bytes being recorded.
                            synchronized (qe.bytes){
                                recorder.recordImage(qe.bytes);
                            }
                        }else if(qe.mediaType == QueueElement.AUDIO){
                            // AUDIO elements carry no data; recordAudio reads from the grabber
                            // that syncMusic installs, and locking on the recorder keeps it from
                            // running while syncMusic seeks or switches the grabber.
                            synchronized (recorder){
                                recorder.recordAudio();
                            }

                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        recorderThread.setPriority(Thread.MAX_PRIORITY);

        recorderThread.start();


    }

    @Override
    public void stopCodeing() {
        codeFlag = false;
    }


    private void codeing() {


        if(codingListener != null)
            handler.post(new Runnable() {
            @Override
            public void run() {

                codingListener.start();
            }
        });


        if(VideoProject.fabricLogListener!=null){
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread", "iniData");
        }

        //录制视频用
        int mFrameNumber = 0;//视频合成索引
        double timestamp = 0;
        long audioTimestamp = 0;
        nowTime = 0;
        int curPicPos = 0;

        int videoSumFrame = videoProject.getLengthInFrames();
        //当前视频帧数
        int curFrameNumber = 0;
        //视频合成阶段

        while (codeFlag && curFrameNumber < videoSumFrame){

            //先渲染到bitmap

                try{
                    // The picture is chosen by elapsed time and reloaded only when the position
                    // changes. Position 0 is already loaded by iniData.
                    int pos = videoProject.getCurPicPos((long) nowTime);
                    if(curPicPos != pos){
                        curPicPos = pos;
                        cacheFrame = videoProject.getPicPart(curPicPos).getBitmap();
                    }

                    draw(cacheFrame, mFrameNumber);

                    //然后把bitmap的数据push给recorder
                    //在push的时候把数据放入队列
                    final QueueElement qe = new QueueElement();
                    //把bitmap draw给recorder
                    synchronized (cacheBmps){
                        // The shared array is refilled for each frame, and a copy is queued.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(cacheBmps);
                        cacheBitamp.copyPixelsToBuffer(byteBuffer);
                        qe.mediaType = QueueElement.VIDEO;
                        qe.bytes = cacheBmps.clone();
                    }
                    queue.put(qe);


                    mFrameNumber ++;


                    //用来记录当前帧数
                    curFrameNumber++;

                    //时间戳
                    timestamp += videoProject.getFrameWaitTime();

                    // Advanced by one frame period so getCurPicPos sees the time of the next
                    // frame.
                    nowTime += frameWaitTime;

                    // Audio is interleaved in batches: after every tenth frame, up to ten audio
                    // steps are queued.
                    if(!isNoneAudio&&curFrameNumber%10 == 0){
                        // 音频帧合成处理
                        int i=0;
                        while (i<10 && audioTimestamp/1000 < videoProject.getLengthInTime()){
                            i++;
                            syncMusic(audioTimestamp/1000);
                            if(nowAudioPart!=null){
                                QueueElement qe2 = new QueueElement();
                                qe2.mediaType = QueueElement.AUDIO;

                                try {
                                    queue.put(qe2);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // With no sample timing, each step adds frameWaitTime * 1000, e.g.
                            // 50000 at 50 ms, which is 50 in the ms units of the loop test, so ten
                            // steps cover the ten frames just queued.
                            audioTimestamp += sampleWaitTime>0 ? sampleWaitTime*1000 : frameWaitTime*1000;
                        }
                    }

                    if(codingListener != null){

                        final int fn = mFrameNumber;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                codingListener.codingProgress(Math.round(((float) fn / videoSumFrame) * 1000));
                            }
                        });

                    }
                }catch (Exception e){
                    // Exceptions are printed and the loop continues.
                    e.printStackTrace();
                }


        }

        // Runs after the frame loop, whether it ended by count or by stop, and queues audio steps
        // until the project length is reached.
        if(!isNoneAudio){
            while (audioTimestamp/1000 < videoProject.getLengthInTime()){
                syncMusic(audioTimestamp/1000);
                if(nowAudioPart!=null){
                    QueueElement qe2 = new QueueElement();
                    qe2.mediaType = QueueElement.AUDIO;

                    try {
                        queue.put(qe2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                audioTimestamp += sampleWaitTime>0 ? sampleWaitTime*1000 : frameWaitTime*1000;
            }
        }



        //发送完成信号

        QueueElement qe = new QueueElement();
        // Always put after the audio steps, so the recorder thread stops only after the last audio
        // marker.
        qe.mediaType = QueueElement.NONE;

        try {
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        //视频合成阶段完成



    }

    public void syncMusic(long time){
        if(videoProject.getMusicPartList()!=null){

            // time is already a long, so rounding leaves it unchanged.
            long audioTime = Math.round(time);
            boolean isFind = false;
            for(AddMusicPart addMusicPart:videoProject.getMusicPartList()){
                // The break below ends only the inner loop; the outer loop keeps scanning, so a
                // later music part that also contains the time takes over.
                if(addMusicPart.contains(audioTime)){
                    long timex = audioTime - addMusicPart.getStartVideoTime();
                    long sum = 0;
                    for(AudioPart part:addMusicPart.getAudioPartList()){
                        sum += part.getLengthInTime();
                        // Finds the audio part whose running end covers the offset, e.g. lengths
                        // 4000 and 3000 with the music starting at 2000 and time 7000: timex 5000,
                        // sums 4000 then 7000, so the second part.
                        if(timex <= sum){
                            isFind = true;
                            // Seeks only on a change of part; within one part the grabber keeps
                            // reading in order.
                            if(nowAudioPart != part) {
                                nowAudioPart = part;
                                // Seek target is the part's own start plus the offset into it,
                                // e.g. 5000 - (7000 - 3000) = 1000 past getStartTime.
                                long st = nowAudioPart.getStartTime() + Math.round(timex - (sum -nowAudioPart.getLengthInTime()));

                                AudioSource audioSource = nowAudioPart.getAudioSource();

                                synchronized (recorder){
                                    audioSource.seekTime(st);
                                    recorder.setAudioGrabber(audioSource.getmAudioGrabber());
                                }

                                // A length in samples of -1 leaves sampleWaitTime as it was.
                                if(audioSource.getLengthInSamples()!=-1f){
                                    sampleWaitTime = audioSource.getLengthInTime()/audioSource.getLengthInSamples();

                                    sampleWaitTime = sampleWaitTime/1000.0;
                                }

                            }
                            break;
                        }
                    }
                }

            }
            // No music covers the time, so the caller queues no AUDIO element for this step.
            if(!isFind){
                nowAudioPart = null;
            }
        }
    }



    public long getLengthInTime() {
        return videoTime;
    }


    private void draw(Bitmap bmp,int nowVideoFrame){

        if(bmp!=null){

            // RGB_565 keeps the frame at two bytes per pixel, the size cacheBmps was allocated
            // for.
            cacheBitamp = Bitmap.createBitmap(outImageWidth,outImageHeight, Bitmap.Config.RGB_565);
            canvas = new Canvas(cacheBitamp);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            Bitmap cacheBmp = bmp;

            cacheBmp = onDrawFilterEffect(cacheBmp,false);

            // Stretches the filtered picture over the whole output, without keeping its aspect
            // ratio, before onDraw paints on top.
            canvas.drawBitmap(cacheBmp,
                    new Rect(0, 0, cacheBmp.getWidth(), cacheBmp.getHeight()),
                    new RectF(0, 0, width,height), paint);

            onDraw(canvas);
        }

    }

    public static class QueueElement {
        public static final int VIDEO = 1;
        public static final int AUDIO = 2;
        public static final int NONE = 3;


        public byte[] bytes;
        public double timestamp;

        /**
         * Defaults to NONE, the end signal for the recorder thread.
         */
        public int mediaType = NONE;
    }

    @Override
    public void release() {

        // Guarded, so a repeated release does not stop the recorder twice.
        if(recorder!=null){
            recorder.stop();
            recorder = null;
        }

        if(VideoProject.fabricLogListener!=null){
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread", "finish");
        }

        List<VideoSource> videoSources = new ArrayList<>();

        for(VideoPart videoPart:videoProject.getVideoPartList()){

            // indexOf (equals) dedupes sources shared by several parts, so each is rewound once.
            if(videoSources.indexOf(videoPart.getVideoSource())<0){
                videoSources.add(videoPart.getVideoSource());
            }
        }
        for(VideoSource source:videoSources){
            source.seekFrame(0);
            source.seekAudio(0);
        }

        if(videoProject.getMusicPartSize()>0){

            for(AddMusicPart addMusicPart:videoProject.getMusicPartList()){

                if(addMusicPart.getAudioPartList()!=null&&addMusicPart.getAudioPartList().size()>0){
                    // Only the first audio part of each music part is rewound.
                    addMusicPart.getAudioPartList().get(0).getAudioSource().seekTime(0);

                }

            }
        }




        //如果手动停止，删除文件

        if(!codeFlag){

            String path = videoProject.getVideoOutPath();

            File file = new File(path);
            if(file.exists()){
                file.delete();
            }

        }else {
            if(codingListener != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        codingListener.stop();
                    }
                });
        }
        codeFlag = false;
    }

    public class CONSTANTS {
        public static final int RESOLUTION_LOW_VALUE = 0;
        public static final int RESOLUTION_MEDIUM_VALUE = 1;
        public static final int RESOLUTION_HIGH_VALUE = 2;
    }



}
