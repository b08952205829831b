package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Exports the project's video parts through MediaCodec. A coder thread draws each frame and reads
 * the sound into a one-slot queue, and a recorder thread takes them and feeds the encoder until a
 * NONE element arrives.
 */
public class VideoRecorder2 extends AbsRecorder {
    /**
     * Handler() binds to the Looper of the constructing thread, so the constructor must run on a
     * Looper thread. All listener callbacks are posted there.
     */
    private Handler handler = new Handler();
    private Thread recorderThread;
    private Thread coderThread;
    private MediaCodecRecorder recorder;
    private volatile boolean codeFlag;
    private AudioPart nowAudioPart;
    private VideoSource nowSource;
    private boolean isSourceAudio;
    /**
     * Milliseconds of music per readSample chunk: 1024 samples at 44100 Hz until a source gives
     * its own.
     */
    private double sampleWaitTime = 1024 * 1000d / 44100;
    VideoCodingListener codingListener;
    private BlockingQueue<QueueElement> queue;
    private boolean isNoneAudio = true;
    private int frameRate;
    private VideoFrameDrawer drawer = new VideoFrameDrawer();

    public VideoRecorder2(VideoProject videoConfig) {
        videoProject = videoConfig;
        // iniData needs API 18. Below that the recorder stays null, so every recorder call is
        // behind the same version check.
        if (Build.VERSION.SDK_INT >= 18) {
            iniData();
        }
        // With capacity 1, put blocks until the recorder thread takes the previous element, so
        // rendering never runs more than one element ahead of the encoder.
        queue = new LinkedBlockingDeque<>(1);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void iniData() {
        videoProject.createVideoPath();
        // A video project has no frameWaitTime of its own, so the first part gives the rate.
        frameRate = Math.round(videoProject.getVideoPart(0).getFrameRate());
        VideoOutputSize outputSize = videoProject.getOutputSize();
        float scale = videoProject.getVideoScale();
        // outputSize.width is the short side. A width of 720 at scale 1.7778 gives 1280x720, and
        // at scale 0.5625 it gives 720x1280.
        if (scale > 1) {
            outImageWidth = (int) (outputSize.width * scale);
            outImageHeight = outputSize.width;
        } else {
            outImageHeight = (int) (outputSize.width / scale);
            outImageWidth = outputSize.width;
        }
        // encoder dimensions are rounded to multiples of 16
        if (outImageWidth % 16 > 0) {
            outImageWidth = Math.round(outImageWidth / 16f) * 16;
        }
        if (outImageHeight % 16 > 0) {
            outImageHeight = Math.round(outImageHeight / 16f) * 16;
        }
        for (VideoPart part : videoProject.getVideoPartList()) {
            if (part.getVideoSource().getLengthInSamples() > 0) {
                isNoneAudio = false;
            }
        }
        if (videoProject.getMusicPartSize() > 0) {
            isNoneAudio = false;
        }
        // Bit rate scales with pixel count. For example, 1280 x 720 with quality 4 gives
        // 3,686,400.
        int bitRate = outImageWidth * outImageHeight * videoProject.getMediaCodecQuality();
        // The grabbers deliver 44100 Hz stereo; -1 records no audio track.
        int sampleRate = isNoneAudio ? -1 : 44100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recorder = new MediaCodecRecorder21(outImageWidth, outImageHeight, frameRate, sampleRate, bitRate);
        } else {
            recorder = new MediaCodecRecorder(outImageWidth, outImageHeight, frameRate, sampleRate, bitRate);
        }
    }

    @Override
    public void startCodeing(final VideoCodingListener listener) {
        this.codingListener = listener;
        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < 18 || recorder.prepare(videoProject.getVideoOutPath())) {
                    startCoderThread();
                    boolean isImageError = false;
                    boolean isSampleError = false;
                    while (true) {
                        try {
                            // Blocks until the coder thread puts an element. NONE ends the loop.
                            QueueElement qe = queue.take();
                            if (qe.mediaType == QueueElement.NONE) {
                                break;
                            } else if (qe.mediaType == QueueElement.VIDEO) {
                                if (Build.VERSION.SDK_INT >= 18) {
                                    // A failed frame is dropped and recording goes on. The error
                                    // is logged only the first time.
                                    if (!recorder.recordImage(qe.bitmap, qe.timestamp) && !isImageError) {
                                        if (VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "record image error");
                                            isImageError = true;
                                        }
                                    }
                                }
                            } else if (qe.mediaType == QueueElement.AUDIO) {
                                if (Build.VERSION.SDK_INT >= 18) {
                                    if (!recorder.recordSample(qe.audio, qe.timestamp) && !isSampleError) {
                                        if (VideoProject.fabricLogListener != null) {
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
                    // Reached only after NONE, which codeing puts after all frames and audio.
                    release();
                } else {
                    recorder.releaseEncoder();
                    // The empty file made by createVideoPath is not a video.
                    File file = new File(videoProject.getVideoOutPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.i("MyData", "recorder  onError");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    }, 300);
                }
            }
        });
        recorderThread.setPriority(Thread.MAX_PRIORITY);
        recorderThread.start();
    }

    private void startCoderThread() {
        codeFlag = true;
        coderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= 18) {
                        codeing();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    codeFlag = false;
                    QueueElement end = new QueueElement();
                    end.mediaType = QueueElement.NONE;
                    try {
                        queue.put(end);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }, "VideoCodeingThread");
        coderThread.setPriority(Thread.MAX_PRIORITY);
        coderThread.start();
    }

    @Override
    public void stopCodeing() {
        codeFlag = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void codeing() {
        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread 2", "iniData");
        }
        if (codingListener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                codingListener.start();
            }
        });
        int mFrameNumber = 0;
        // Project time in ms where the current part starts, and the audio clock in µs.
        double baseTime = 0;
        long audioTimestamp = 0;
        nowTime = 0;
        final int videoSumFrame = videoProject.getLengthInFrames();
        for (VideoPart part : videoProject.getVideoPartList()) {
            if (!codeFlag) {
                break;
            }
            VideoSource source = part.getVideoSource();
            byte[] framePixels = new byte[source.getVideoWidth() * source.getVideoHeight() * 2];
            Bitmap frame = Bitmap.createBitmap(source.getVideoWidth(), source.getVideoHeight(), Bitmap.Config.RGB_565);
            // The reads decode only below the cached length, which getLengthInFrames fills.
            source.getLengthInFrames();
            source.seekFrame(part.getStartFrameIndex());
            source.seekAudio(part.getStartFrameIndex());
            iniPartAudio(part);
            VideoFrameDrawer.iniPartFilter(this, part);
            double partEndTime = baseTime + part.getLengthInTime();
            for (int i = 0; codeFlag && i < part.getFrameLength(); i++) {
                try {
                    // The clock the player uses, so overlays land where the preview showed them.
                    nowTime = baseTime + i * part.getFrameWaitTime();
                    source.readFrameToArray(framePixels);
                    frame.copyPixelsFromBuffer(ByteBuffer.wrap(framePixels));
                    // A new cacheBitamp for each frame, so a queued frame is never overwritten by
                    // the next one.
                    cacheBitamp = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.ARGB_8888);
                    drawer.draw(this, new Canvas(cacheBitamp), frame, part, source);
                    QueueElement qe = new QueueElement();
                    qe.mediaType = QueueElement.VIDEO;
                    qe.bitmap = cacheBitamp;
                    qe.timestamp = Math.round(nowTime);
                    // Blocks while the slot is full, which paces rendering to the encoder.
                    queue.put(qe);
                    mFrameNumber += 1;
                    // every 10 video frames, queue up to 10 audio samples
                    if (!isNoneAudio && mFrameNumber % 10 == 0) {
                        double videoClock = baseTime + (i + 1) * part.getFrameWaitTime();
                        for (int n = 0; n < 10 && audioTimestamp / 1000 < videoClock; n++) {
                            audioTimestamp += putAudio(audioTimestamp);
                        }
                    }
                    if (codingListener != null) {
                        final int fn = mFrameNumber;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                codingListener.codingProgress(Math.round((float) fn / videoSumFrame * 1000f));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The rest of the part's sound goes before the next part's source takes over.
            while (!isNoneAudio && codeFlag && audioTimestamp / 1000 < partEndTime) {
                try {
                    audioTimestamp += putAudio(audioTimestamp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            baseTime = partEndTime;
        }
        // NONE is the last element put, also after a stop, so the recorder thread can leave its
        // loop and call release.
        try {
            QueueElement qe = new QueueElement();
            qe.mediaType = QueueElement.NONE;
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the part's sound up as the preview does: its speed and the project's video volume.
     * Music is attached by syncMusic.
     */
    private void iniPartAudio(VideoPart part) {
        nowSource = part.getVideoSource();
        nowAudioPart = null;
        isSourceAudio = nowSource.getLengthInSamples() > 0;
        if (isSourceAudio) {
            nowSource.setMixAudio(null);
            nowSource.setAudioSpeed(part.getPlaySpeedMultiple());
            nowSource.setAudioVolume(videoProject.getVideoVolume());
            nowSource.audioConfigureFilters();
        }
    }

    /**
     * Queues one chunk of sound at the given µs time: the part's own sound (with the music mixed
     * in) from its 1024-sample FIFO, or else the music's next chunk. Returns the µs it covers;
     * where there is nothing to read the clock still moves on by one music chunk.
     */
    private long putAudio(long timestamp) throws InterruptedException {
        syncMusic(timestamp / 1000);
        byte[] audio = null;
        long length = 0;
        if (isSourceAudio) {
            audio = nowSource.readSampleFromFifo(1024);
            if (audio != null) {
                length = Math.round(nowSource.getReadFifoSampleSize() * (1E06 / nowSource.getSampleRate()));
            }
        } else if (nowAudioPart != null) {
            audio = nowAudioPart.getAudioSource().readSample();
        }
        if (audio != null) {
            QueueElement qe = new QueueElement();
            qe.mediaType = QueueElement.AUDIO;
            qe.audio = audio;
            qe.timestamp = timestamp;
            queue.put(qe);
        }
        if (length <= 0) {
            length = Math.round(sampleWaitTime * 1000);
        }
        return length;
    }

    /**
     * Finds the music under the given project time and seeks it only when the audio part changes.
     * It is mixed into the part's own sound, or read directly when the part has none.
     */
    public void syncMusic(long time) {
        if (videoProject.getMusicPartList() != null) {
            boolean isFind = false;
            for (AddMusicPart addMusicPart : videoProject.getMusicPartList()) {
                if (addMusicPart.contains(time)) {
                    long offset = time - addMusicPart.getStartVideoTime();
                    long sum = 0;
                    for (AudioPart audioPart : addMusicPart.getAudioPartList()) {
                        sum += audioPart.getLengthInTime();
                        // An offset exactly at a part's end selects that part, not the next one.
                        if (offset <= sum) {
                            isFind = true;
                            if (nowAudioPart != audioPart) {
                                nowAudioPart = audioPart;
                                long start = nowAudioPart.getStartTime() + Math.round(offset - (sum - nowAudioPart.getLengthInTime()));
                                AudioSource audioSource = nowAudioPart.getAudioSource();
                                audioSource.seekTime(start);
                                audioSource.setVolume(videoProject.getMusicVolume());
                                if (isSourceAudio) {
                                    nowSource.setMixAudio(audioSource);
                                    nowSource.setAudioVolume(videoProject.getVideoVolume());
                                    nowSource.audioConfigureFilters();
                                } else {
                                    audioSource.getmAudioGrabber().configureFilters();
                                    if (audioSource.getLengthInSamples() > 0) {
                                        sampleWaitTime = audioSource.getLengthInTime() / (double) audioSource.getLengthInSamples() / 1000.0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (!isFind && nowAudioPart != null) {
                if (isSourceAudio) {
                    nowSource.setMixAudio(null);
                    nowSource.audioConfigureFilters();
                }
                nowAudioPart = null;
            }
        }
    }

    @Override
    public void release() {
        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread 2", "finish");
        }
        if (Build.VERSION.SDK_INT >= 18) {
            recorder.stop();
        }
        if (recorder != null) recorder = null;
        rewindSources();
        drawer.release();
        // a stopped recording leaves an incomplete file behind
        if (!codeFlag) {
            String path = videoProject.getVideoOutPath();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } else {
            if (codingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    codingListener.stop();
                }
            });
        }
        codeFlag = false;
    }

    /**
     * One queued item. mediaType defaults to NONE, so an element put without a type ends the
     * recorder loop. timestamp is in ms for VIDEO and in µs for AUDIO.
     */
    public static class QueueElement {
        public static final int VIDEO = 1;
        public static final int AUDIO = 2;
        public static final int NONE = 3;
        public long timestamp;
        public int mediaType = NONE;
        public Bitmap bitmap;
        public byte[] audio;
    }
}
