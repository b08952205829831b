/*
 * Renders a slideshow of picture parts, with optional music, into an encoded video file using two
 * threads and a one-slot queue. The coder thread runs codeing: for each frame it picks the picture
 * for the current time, draws it at output size with filters and overlays, and queues it, queueing
 * audio samples in bursts between frames. The recorder thread takes elements in the order they
 * were queued, feeds them to the MediaCodec recorder, and stops at a NONE element, then calls
 * release. codeFlag is shared: stopCodeing clears it to end the frame loop early, and release then
 * deletes the partial file, while a full run keeps the file and posts stop to the listener.
 * Listener callbacks go through a Handler created when the object is constructed.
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

public class PicRecorder2 extends AbsRecorder {
    /**
     * Handler() binds to the looper of the constructing thread, so every listener callback posted
     * here runs on that thread, not on a worker.
     */
    private Handler handler=new Handler();
    private Thread recorderThread;
    private Thread coderThread;
    private MediaCodecRecorder recorder;
    /**
     * Volatile because stopCodeing writes it from another thread while the coder loop and release
     * read it.
     */
    private volatile boolean codeFlag;
    /**
     * Milliseconds per frame; video timestamps and nowTime both step by it, and the audio clock
     * steps by it times 1000 when no sample time is known.
     */
    private double frameWaitTime;
    private Canvas canvas;
    private Paint paint;
    private long videoTime;
    private float afScale=1f;
    private AudioPart nowAudioPart;
    /**
     * Per-sample duration, set in syncMusic; while it is still 0, audio steps use frameWaitTime
     * instead.
     */
    private double sampleWaitTime;
    VideoCodingListener codingListener;
    private BlockingQueue<QueueElement> queue;
    private boolean isNoneAudio=true;
    private int frameRate;

    public PicRecorder2(VideoProject videoConfig) {
        videoProject=videoConfig;
        if(Build.VERSION.SDK_INT>=18){
            iniData();
        }
        // Capacity one makes each put wait until the recorder thread has taken the previous
        // element, so the producer stays at most one item ahead of the encoder.
        queue= new LinkedBlockingDeque<>(1);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void iniData(){
        paint=new Paint();
        videoProject.createVideoPath();
        cacheFrame=videoProject.getPicPart(0).getBitmap();
        frameWaitTime=videoProject.getFrameWaitTime();
        // For example, frameWaitTime 40 gives round(1000 / 40) = 25 frames per second.
        frameRate= (int) Math.round(1000d/frameWaitTime);
        videoTime=videoProject.getLengthInTime();
        VideoOutputSize outputSize=videoProject.getOutputSize();
        float scale=videoProject.getVideoScale();
        // The base output width becomes the short side; for example, width 720 and scale 1.777
        // give 1279 by 720, while scale 0.5625 gives 720 by 1280.
        if(scale>1){
            outImageWidth= (int) (outputSize.width*scale);
            outImageHeight=outputSize.width;
        }else{
            outImageHeight= (int) (outputSize.width/scale);
            outImageWidth=outputSize.width;
        }
        // encoder dimensions are rounded to multiples of 16
        if(outImageWidth%16>0){
            // Math.round takes the nearest multiple, up or down: 1279 gives 79.94, which becomes
            // 80 × 16 = 1280, and 1265 gives 79.06, which becomes 1264.
            float mom=outImageWidth/16f;
            int intmom=Math.round(mom);
            outImageWidth=intmom*16;
        }
        if(outImageHeight%16>0){
            float mom=outImageHeight/16f;
            int intmom=Math.round(mom);
            outImageHeight=intmom*16;
        }
        if(videoProject.getMusicPartSize()>0)isNoneAudio=false;
        // The bit rate grows with the pixel count, so 1280 × 720 at quality 4 gives 3,686,400.
        int bitRate=outImageWidth*outImageHeight*videoProject.getMediaCodecQuality();
        int sampleRate ;
        if(isNoneAudio){
            sampleRate=-1;
        }else{
            sampleRate=44100;
        }
        // Lollipop and later get the MediaCodecRecorder21 variant; both are built with the same
        // size, rate and bit-rate values.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            recorder = new MediaCodecRecorder21(outImageWidth, outImageHeight, frameRate, sampleRate, bitRate);
        }else{
            recorder = new MediaCodecRecorder(outImageWidth, outImageHeight, frameRate, sampleRate, bitRate);
        }
    }

    @Override
    public void startCodeing(final VideoCodingListener listener){
        this.codingListener=listener;
        recorderThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // On API 18 and later, prepare opens the output path; if it fails, the else branch
                // frees the encoder and reports onError 300 ms later instead of starting the
                // coder.
                if(Build.VERSION.SDK_INT<18 || recorder.prepare(videoProject.getVideoOutPath())) {
                    startCoderThread();
                    boolean isImageError=false;
                    boolean isSampleError=false;
                    // Only a NONE element ends this loop; an interrupt while waiting is printed
                    // and the loop waits again.
                    while (true){
                        try {
                            QueueElement qe=queue.take();
                            if(qe.mediaType== QueueElement.NONE){
                                break;
                            }else if(qe.mediaType== QueueElement.VIDEO) {
                                if(Build.VERSION.SDK_INT>=18) {
                                    // A failed frame or sample doesn't stop recording; each kind
                                    // of failure is logged once, when a log listener is set.
                                    if (!recorder.recordImage(qe.bitmap, (long) qe.timestamp) && !isImageError) {
                                        if (VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "record image error");
                                            isImageError=true;
                                        }

                                    }
                                }
                            }else if(qe.mediaType== QueueElement.AUDIO){
                                if(Build.VERSION.SDK_INT>=18) {
                                    if (!recorder.recordSample(qe.audio, (long) qe.timestamp) && !isSampleError) {
                                        if (VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "sample image error");
                                            isSampleError=true;

                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // Runs on this recorder thread after the final NONE element, so the encoder is
                    // stopped only once everything queued before it has been written.
                    release();
                }else{
                    recorder.releaseEncoder();
                    Log.i("MyData","recorder  onError");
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
        // Set before the thread starts so the frame loop condition is true on entry; a stopCodeing
        // call made earlier is overwritten here.
        codeFlag=true;
        coderThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(Build.VERSION.SDK_INT >= 18) {
                        codeing();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },"VideoCodeingThread");
        coderThread.setPriority(Thread.MAX_PRIORITY);
        coderThread.start();
    }

    @Override
    public void stopCodeing(){
        codeFlag=false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void  codeing(){
        if(VideoProject.fabricLogListener!=null) {
            VideoProject.fabricLogListener.logCustom("Share","recorder thread 2","iniData");
        }
        if(codingListener!=null)handler.post(new Runnable() {
            @Override
            public void run() {
                codingListener.start();
            }
        });
        int mFrameNumber=0;
        double timestamp=0;
        // The audio clock is in units 1000 times finer than the video timestamp, which is why it
        // is divided by 1000 before it is compared with the project length.
        long audioTimestamp=0;
        nowTime=0;
        // Starts at 0 to match cacheFrame, which iniData loads from picture part 0.
        int curPicPos=0;
        int videoSumFrame=videoProject.getLengthInFrames();
        // Ends when all frames are produced or stopCodeing clears codeFlag; the counter advances
        // only after a successful put, so an exception before that retries the same frame.
        for(int curFrameNumber=0;codeFlag&&curFrameNumber<videoSumFrame;) {
            try {
                // The picture bitmap is fetched again only when the time crosses into another
                // picture part.
                int pos=videoProject.getCurPicPos((long) nowTime);
                if (curPicPos != pos){
                    curPicPos=pos;
                    cacheFrame=videoProject.getPicPart(curPicPos).getBitmap();
                }
                draw(cacheFrame, mFrameNumber);
                QueueElement qe=new QueueElement();
                qe.mediaType=QueueElement.VIDEO;
                // draw allocates a new bitmap on every call, so the queued bitmap is not
                // overwritten by the next frame; if the picture is null, the previous frame's
                // bitmap is queued again.
                qe.bitmap=cacheBitamp;
                qe.timestamp=timestamp;
                queue.put(qe);
                mFrameNumber +=1;
                curFrameNumber+=1;
                timestamp+=frameWaitTime;
                nowTime+=frameWaitTime;
                // every 10 video frames, queue up to 10 audio samples
                if(!isNoneAudio) {
                    if(curFrameNumber%10==0) {
                        // With frameWaitTime 40 and no sample time yet, ten frames cover 400 ms
                        // and ten audio steps of 40,000 cover the same span, so the audio keeps
                        // pace with the video.
                        for (int i = 0; i < 10 && audioTimestamp / 1000 < videoProject.getLengthInTime(); i++) {
                            syncMusic(audioTimestamp / 1000);
                            // When no music covers this time, nothing is queued but the clock
                            // still advances, which leaves a gap in the audio.
                            if (nowAudioPart != null) {
                                QueueElement qe2 = new QueueElement();
                                qe2.mediaType = QueueElement.AUDIO;
                                qe2.audio = nowAudioPart.getAudioSource().readSample();
                                qe2.timestamp = audioTimestamp;
                                try {
                                    queue.put(qe2);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            audioTimestamp += sampleWaitTime > 0 ? sampleWaitTime * 1000 : frameWaitTime * 1000;
                        }
                    }
                }
                if(codingListener!=null) {
                    // The count is copied into a local so the posted runnable reports this frame's
                    // value and not a later one.
                    int fn=mFrameNumber;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is reported in thousandths: frame 50 of 200 gives 250.
                            codingListener.codingProgress(Math.round((float) fn / videoSumFrame * 1000f));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!isNoneAudio) {
            // Drains the remaining music up to the project length; this runs even after a stop
            // request, because codeFlag isn't checked here.
            while (audioTimestamp / 1000 < videoProject.getLengthInTime()) {
                syncMusic(audioTimestamp / 1000);
                if (nowAudioPart != null) {
                    QueueElement qe=new QueueElement();
                    qe.mediaType=QueueElement.AUDIO;
                    qe.audio=nowAudioPart.getAudioSource().readSample();
                    qe.timestamp=audioTimestamp;
                    try {
                        queue.put(qe);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                audioTimestamp+=sampleWaitTime>0 ? sampleWaitTime*1000 : frameWaitTime*1000;
            }
        }
        try {
            // The NONE element tells the recorder thread to leave its loop and release.
            QueueElement qe=new QueueElement();
            qe.mediaType=QueueElement.NONE;
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the music part containing the time, then walks its audio parts, adding up their
     * lengths, to find the one covering the offset. For a part starting at 5000 with audio lengths
     * 3000 and 4000, time 9000 gives an offset of 4000; the sums reach 3000 and then 7000, so the
     * second part is chosen, 1000 into it. The source is seeked only when the audio part changes;
     * otherwise it keeps reading samples in sequence.
     */
    public void syncMusic(long time) {
        if(videoProject.getMusicPartList()!=null){
            long playTime=Math.round(time);
            boolean isFind=false;
            for(AddMusicPart part:videoProject.getMusicPartList()){
                if(part.contains(playTime)){
                    long offset=playTime-part.getStartVideoTime();
                    long sum=0;
                    for(AudioPart audioPart:part.getAudioPartList()){
                        sum+=audioPart.getLengthInTime();
                        if(offset<=sum){
                            isFind=true;
                            if(nowAudioPart!=audioPart){
                                nowAudioPart=audioPart;
                                long start=nowAudioPart.getStartTime()+Math.round(offset-(sum- nowAudioPart.getLengthInTime()));
                                nowAudioPart.getAudioSource().seekTime(start);
                                AudioSource audioSource=nowAudioPart.getAudioSource();
                                if(audioSource.getLengthInSamples()!=-1){
                                    // A length of -1 samples leaves the previous per-sample time
                                    // in place.
                                    sampleWaitTime=audioSource.getLengthInTime()/audioSource.getLengthInSamples();
                                    sampleWaitTime=sampleWaitTime/1000;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if(!isFind){
                nowAudioPart=null;
            }

        }
    }

    private long getSystemMicroTime(){
        return System.nanoTime()/1000;
    }

    public long getLengthInTime() {
        return videoTime;
    }

    private void draw(Bitmap bmp,int nowVideoFrame){
        if(bmp!=null) {
            // The source is stretched to fill the full output frame without keeping its aspect
            // ratio; the filter effect is applied before drawing, and onDraw then paints on top.
            cacheBitamp = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(cacheBitamp);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            bmp=onDrawFilterEffect(bmp,false);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(0, 0, width, height), paint);
            onDraw(canvas);
        }
    }

    @Override
    public void release(){
        if(VideoProject.fabricLogListener!=null) {
            VideoProject.fabricLogListener.logCustom("Share","recorder thread 2","finish");
        }
        if(Build.VERSION.SDK_INT>=18) {
            recorder.stop();
        }
        if(recorder!=null)recorder=null;
        List<VideoSource> videoSources=new ArrayList<>();
        // indexOf removes duplicates, so a source shared by several video parts is rewound only
        // once; the sources go back to frame 0 and audio 0.
        for(VideoPart videoPart:videoProject.getVideoPartList()){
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
                // Only the first audio part of each music part is seeked back to 0.
                if(addMusicPart.getAudioPartList()!=null&&addMusicPart.getAudioPartList().size()>0){
                    addMusicPart.getAudioPartList().get(0).getAudioSource().seekTime(0);
                }
            }
        }
        // a stopped recording leaves an incomplete file behind
        if(!codeFlag){
            String path=videoProject.getVideoOutPath();
            File file=new File(path);
            if(file.exists()){
                file.delete();
            }
        }else{
            if(codingListener!=null)handler.post(new Runnable() {
                @Override
                public void run() {
                    codingListener.stop();
                }
            });
        }
        // Cleared so that a release call made after this one treats the run as stopped.
        codeFlag=false;
    }

    /**
     * A single queue item: a video item carries a bitmap, an audio item carries sample bytes, and
     * a NONE item, the default type, marks the end.
     */
    public static class QueueElement {
        public static final int VIDEO=1;
        public static final int AUDIO=2;
        public static final int NONE=3;
        public double timestamp;
        public int mediaType=NONE;
        public Bitmap bitmap;
        public byte[] audio;
    }
}
