/*
 * Encodes a video part, forwards or reversed, into the project's output file by pairing producer
 * methods with one recorder thread. The producer methods decode YUV frames, render them through a
 * GPU YUV filter into a reused RGB_565 bitmap, copy its pixels into a shared byte array and put
 * queue elements typed 1 (video frame), 2 (audio pull) or 3 (end). The recorder thread takes those
 * elements, records images or asks the recorder to write audio, and on the end element calls
 * release. onStart must run first, since it allocates the buffers, starts the recorder and
 * launches the consumer thread.
 */
package mobi.alriro.ffplayerlib.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.FFmpegFrameRecorder;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorder;
import mobi.alriro.lib.filter.gpu.normal.GPUImageYUV420PFilter;
import mobi.alriro.lib.filter.gpu.util.Rotation;

public class CPUVideoReverse extends VideoReverse {
    private FFmpegFrameRecorder recorder;
    private byte[][] yuvArray;
    private GPUImageYUV420PFilter yuvFilter;
    /**
     * Read by the producer loops and by release across threads, hence volatile; stopCodeing clears
     * it, which also makes release delete the output instead of reporting completion.
     */
    volatile boolean codeFlag = true;//编码线程flag
    private BlockingQueue<VideoRecorder.QueueElement> queue;//编码队列
    private Bitmap cacheFrame;//转化Bitmap的时候复用
    /**
     * One pixel buffer reused for every frame; each queued video element points at this same
     * array, so producer and consumer lock on it around writing and recording.
     */
    private byte[] cacheBmps;

    public CPUVideoReverse(VideoProject videoProject, VideoPart videoPart, AddMusicPart musicPart) {
        super(videoProject, videoPart, musicPart);
        // Capacity of one makes every put block until the recorder thread has taken the previous
        // element, so decoding stays at most one element ahead of encoding.
        queue = new LinkedBlockingDeque<>(1);
    }

    @Override
    protected void onStart() {
        // Y plane holds one byte per pixel and U and V a quarter each, e.g. 1280x720 gives 921600
        // bytes for Y and 230400 for each chroma plane.
        yuvArray = new byte[3][];
        yuvArray[0] = new byte[frameWidth * frameHeight];
        yuvArray[1] = new byte[Math.round(frameWidth * frameHeight / 4.0F)];
        yuvArray[2] = new byte[Math.round(frameWidth * frameHeight / 4.0F)];
        cacheFrame = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.RGB_565);
        // At two bytes per pixel a 720x1280 output needs 1843200 bytes.
        cacheBmps = new byte[outImageWidth * outImageHeight * 2];//bmp是2个字节
        recorder = new FFmpegFrameRecorder(videoProject.getVideoOutPath(), outImageWidth, outImageHeight);
        // Defaults to 44100 and is replaced by the first music part's rate when music is added,
        // otherwise by the video source's rate unless the video has no audio; the matching grabber
        // goes to the recorder so audio elements can pull from it.
        int sampleRate = 44100;
        if (musicPart != null) {
            sampleRate = musicPart.getAudioPartList().get(0).getAudioSource().getSampleRate();
            recorder.setAudioGrabber(musicPart.getAudioPartList().get(0).getAudioSource().getmAudioGrabber());
        } else if (!isNoneAudio) {
            sampleRate = videoSource.getSampleRate();
            recorder.setAudioGrabber(videoSource.getmAudioGrabber());
        }
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(frameRate);
        recorder.setVideoBitrate(videoProject.getOutBitrate());//设置视频码率
        recorder.setVideoQuality(6);//设置视频质量
        recorder.setAudioQuality(6);//设置音频质量
        // Recorder is started before startCodeThread because the consumer records as soon as
        // elements arrive.
        recorder.startUnsafe();//开始编码

        yuvFilter = new GPUImageYUV420PFilter(GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, 5, 6, 7);
        startCodeThread();
    }


    @Override
    protected void normalVideo() {
        videoSource.seekFrame(videoPart.getStartFrameIndex());
        videoSource.seekAudio(videoPart.getStartFrameIndex());
        int sumFrame = videoPart.getFrameLength();//总帧数
        int curFrameNumber = 0;
        // Timestamp step per source frame, e.g. a 15 fps part in a 30 fps output advances
        // videoTimestamp by 2, giving 0, 2, 4.
        float scaleRate = frameRate / videoPart.getFrameRate();
        while (codeFlag&&curFrameNumber < sumFrame) {
            try {
                videoSource.readFrameYUV(yuvArray);
                ByteBuffer yBuffer = ByteBuffer.wrap(yuvArray[0]);
                ByteBuffer uBuffer = ByteBuffer.wrap(yuvArray[1]);
                ByteBuffer vBuffer = ByteBuffer.wrap(yuvArray[2]);
                yuvFilter.setRotation(Rotation.ROTATION_90, false, false);
                yuvFilter.buildTextures(yBuffer, uBuffer, vBuffer, frameWidth, frameHeight);
                Bitmap c = yuvFilter(yuvFilter, scaleImageWidth, scaleImageHeight);
                // Drawing at the origin copies the scaled render into the outImage-sized
                // cacheFrame, whose pixels then go into cacheBmps under the lock the recorder
                // thread also takes.
                Canvas cas = new Canvas(cacheFrame);
                cas.drawBitmap(c, 0, 0, null);
                ByteBuffer byteBuffer = ByteBuffer.wrap(cacheBmps);
                synchronized (cacheBmps) {
                    cacheFrame.copyPixelsToBuffer(byteBuffer);
                }
                VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
                qe.mediaType = 1;
                // Element shares cacheBmps rather than a copy; the blocking put keeps the next
                // frame from being queued before this one is taken.
                qe.bytes = cacheBmps;
                qe.timestamp = videoTimestamp;
                videoTimestamp += scaleRate;
                try {
                    queue.put(qe);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                curFrameNumber++;
                codingFrame++;
                updateProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void reverseVideo() {
        int ret;
        float scaleRate = frameRate / videoPart.getFrameRate();
        // Outer loop decodes the next reversed chunk through videoReverse and ends when it returns
        // 0; the inner loop drains that chunk frame by frame until getOutReverseFrame returns 0.
        while (codeFlag) {
            int rflag = videoReverse();//倒放解码
            if (rflag == 0) {
                break;
            }
            while (codeFlag) {
                ret = getOutReverseFrame(yuvArray);//获取倒放的帧
                if (ret == 0) {
                    break;
                }
                ByteBuffer yBuffer = ByteBuffer.wrap(yuvArray[0]);
                ByteBuffer uBuffer = ByteBuffer.wrap(yuvArray[1]);
                ByteBuffer vBuffer = ByteBuffer.wrap(yuvArray[2]);
                yuvFilter.setRotation(Rotation.ROTATION_90, false, false);
                yuvFilter.buildTextures(yBuffer, uBuffer, vBuffer, frameWidth, frameHeight);
                Bitmap c = yuvFilter(yuvFilter, scaleImageWidth, scaleImageHeight);
                Canvas cas = new Canvas(cacheFrame);
                cas.drawBitmap(c, 0, 0, null);
                ByteBuffer byteBuffer = ByteBuffer.wrap(cacheBmps);
                synchronized (cacheBmps) {
                    cacheFrame.copyPixelsToBuffer(byteBuffer);
                }
                VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
                qe.mediaType = 1;
                qe.bytes = cacheBmps;
                qe.timestamp = videoTimestamp;
                // Same step as the forward path, so reversed frames still get increasing
                // timestamps.
                videoTimestamp += scaleRate;
                try {
                    queue.put(qe);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                codingFrame++;
                updateProgress();//更新进度
            }
        }
    }

    @Override
    protected void musicAudio() {
        //添加音乐
        long totalTime = 0;
        // Parts are walked in list order; totalTime runs across all parts, so music stops once the
        // combined length leaves musicPart even if a part has time left.
        for (AudioPart audioPart : musicPart.getAudioPartList()) {
            AudioSource audioSource = audioPart.getAudioSource();
            long timestamp = audioPart.getStartTime();
            audioSource.seekTime(timestamp);
            while (codeFlag) {
                //添加条件时间为musicPart的总时间
                if (audioPart.contains(timestamp) && musicPart.contains(totalTime)) {
                    // Audio elements carry no data; each one makes the recorder thread pull from
                    // the grabber set in onStart.
                    VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
                    qe.mediaType = 2;
                    try {
                        queue.put(qe);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timestamp += sampleWaitTime;
                    totalTime += sampleWaitTime;
                    codingFrame++;
                    updateProgress();//更新进度
                } else {
                    break;
                }
            }
        }
    }

    @Override
    protected void reverseAudio() {
        int ret;
        while (codeFlag) {
            // Each nonzero result queues one audio element; 0 ends the pass.
            ret = audioReverse();//获取倒放音频
            if (ret == 0) {
                break;
            }
            VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
            qe.mediaType = 2;
            try {
                queue.put(qe);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void endReverseCodeing() {
        // Type 3 makes the recorder thread call release and exit after every earlier element,
        // since put appends and take removes from the head.
        VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
        qe.mediaType = 3;
        try {
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void normalAudio() {
        int curAudioNumber = 0;//当前的音频编号
        int sumFrame = videoPart.getFrameLength();//总帧数
        // Element count is the frame count scaled by afScale and truncated, e.g. 300 frames with
        // afScale 2 give 600 elements.
        int sumAudio = (int) (sumFrame * afScale);
        videoSource.seekFrame(videoPart.getStartFrameIndex());
        videoSource.seekAudio(videoPart.getStartFrameIndex());
        try {
            while (codeFlag&&curAudioNumber < sumAudio) {
                VideoRecorder.QueueElement qe = new VideoRecorder.QueueElement();
                qe.mediaType = 2;
                queue.put(qe);
                curAudioNumber++;
                codingFrame++;
                updateProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存编码的线程
     */
    private void startCodeThread() {
        // Consumes queue elements until the end marker arrives; once codeFlag is cleared the
        // remaining elements are taken without recording.
        Thread recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks while the queue is empty, so the thread waits between
                        // elements.
                        VideoRecorder.QueueElement qe = queue.take();
                        if (qe.mediaType == 3) {
                            release();
                            return;
                        }
                        // Locks cacheBmps first, as the producer does, then the instance lock
                        // shared with release, so recording never overlaps stopping the recorder.
                        if (qe.mediaType == 1) {
                            synchronized (qe.bytes) {
                                synchronized (CPUVideoReverse.this) {
                                    if (recorder != null) {
                                        recorder.recordImage(qe.bytes, Math.round(qe.timestamp));
                                    }
                                }
                            }
                            continue;
                        }
                        if (qe.mediaType == 2) {
                            synchronized (CPUVideoReverse.this) {
                                if (recorder != null) {
                                    // Returned count of written audio units is added to the
                                    // progress counter.
                                    int sum = recorder.recordAudioReverse();
                                    codingFrame += sum;
                                    updateProgress();
                                }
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

    public void release() {
        synchronized (this) {
            // Clearing the field under the lock makes the recorder thread skip any element it
            // takes afterwards.
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
        }
        // Stopped runs delete the partial output and temp files; finished runs report completion
        // when a listener exists.
        if (!codeFlag) {
            String path = videoProject.getVideoOutPath();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            deleteTempFiles();
        } else {
            if (listener != null) {
                updateProgressComplete();//更新完成状态
            }
        }
    }

    @Override
    public void stopCodeing() {
        // Flag is cleared first so producer loops exit and release takes the deletion branch.
        codeFlag = false;
        super.stopReleaseing();
        release();
    }
}
