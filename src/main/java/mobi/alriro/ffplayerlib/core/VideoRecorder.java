package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Exports the project's video parts with FFmpegFrameRecorder. Each frame is decoded to RGB_565,
 * drawn over the background and under the overlays, and queued with the audio steps through a
 * one-slot queue to the recorder thread.
 */
public class VideoRecorder extends AbsRecorder {

    /**
     * Milliseconds of sound per audio step: one chunk of 1024 samples at 44100 Hz until a source
     * gives its own.
     */
    private double sampleWaitTime = 1024 * 1000d / 44100;

    private AudioPart nowAudioPart;
    private VideoSource nowSource;
    private boolean isSourceAudio;

    private volatile boolean codeFlag;
    private Thread coderThread;
    VideoCodingListener codingListener;
    /**
     * Created on the constructing thread, so that thread needs a Looper, and listener callbacks
     * run on it.
     */
    private Handler handler = new Handler();

    private boolean isNoneAudio = true;

    private BlockingQueue<QueueElement> queue;
    private Thread recorderThread;

    private FFmpegFrameRecorder recorder;
    private Canvas canvas;
    private VideoFrameDrawer drawer = new VideoFrameDrawer();

    public VideoRecorder(VideoProject videoConfig) {
        this.videoProject = videoConfig;
        iniData();
        queue = new LinkedBlockingDeque<>(1);
    }

    private void iniData() {

        videoProject.createVideoPath();

        VideoOutputSize outputSize = videoProject.getOutputSize();

        float scale = videoProject.getVideoScale();

        // The output's short side is always outputSize.width. Example: width 720 at scale 1.78
        // gives 1281 x 720, and at 0.5625 it gives 720 x 1280.
        if (scale > 1) {
            outImageWidth = (int) (outputSize.width * scale);
            outImageHeight = outputSize.width;
        } else {
            outImageHeight = (int) (outputSize.width / scale);
            outImageWidth = outputSize.width;
        }
        // 4:2:0 frames need even sizes, so 1281 x 720 becomes 1280 x 720.
        outImageWidth -= outImageWidth % 2;
        outImageHeight -= outImageHeight % 2;

        cacheBitamp = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.RGB_565);
        canvas = new Canvas(cacheBitamp);

        for (VideoPart part : videoProject.getVideoPartList()) {
            if (part.getVideoSource().getLengthInSamples() > 0) {
                isNoneAudio = false;
            }
        }
        if (videoProject.getMusicPartSize() > 0) {
            isNoneAudio = false;
        }

        recorder = new FFmpegFrameRecorder(videoProject.getVideoOutPath(), outImageWidth, outImageHeight);

        // The grabbers deliver 44100 Hz stereo.
        recorder.setSampleRate(44100);
        // A video project has no frameWaitTime of its own, so the first part gives the rate.
        recorder.setFrameRate(videoProject.getVideoPart(0).getFrameRate());
        recorder.setVideoBitrate(videoProject.getOutBitrate());
        recorder.setVideoQuality(outputSize.quality);
        recorder.setAudioQuality(6);
        recorder.setAudioChannels(2);
        // The output is opened here in the constructor, before startCodeing.
        recorder.startUnsafe();
    }

    @Override
    public void startCodeing(VideoCodingListener listener) {
        this.codingListener = listener;

        codeFlag = true;
        coderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    codeing();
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
                    if (codingListener != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                codingListener.onError();
                            }
                        });
                }
            }
        }, "VideoCodeingThread");
        coderThread.setPriority(Thread.MAX_PRIORITY);
        coderThread.start();

        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        QueueElement qe = queue.take();
                        if (qe.mediaType == QueueElement.NONE) {
                            release();
                            break;
                        }
                        if (qe.mediaType == QueueElement.VIDEO) {
                            recorder.recordImage(qe.bytes);
                        } else if (qe.mediaType == QueueElement.AUDIO) {
                            synchronized (recorder) {
                                // AUDIO elements carry no data. The recorder reads from the
                                // grabber that was set last.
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

        if (codingListener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    codingListener.start();
                }
            });

        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread", "iniData");
        }

        int mFrameNumber = 0;
        // Project time in ms where the current part starts, and the audio clock in ms.
        double baseTime = 0;
        double audioTime = 0;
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

                    drawer.draw(this, canvas, frame, part, source);

                    // Two bytes per pixel matches the RGB_565 cacheBitamp. Each frame gets its own
                    // array: put returns while the frame waits in the queue and the one before is
                    // still being recorded, so a shared array would be overwritten too early.
                    byte[] cacheBmps = new byte[outImageWidth * outImageHeight * 2];
                    cacheBitamp.copyPixelsToBuffer(ByteBuffer.wrap(cacheBmps));
                    QueueElement qe = new QueueElement();
                    qe.mediaType = QueueElement.VIDEO;
                    qe.bytes = cacheBmps;
                    queue.put(qe);

                    mFrameNumber++;

                    // After every 10 video frames, up to 10 audio steps are queued, which keeps
                    // audio near the video position.
                    if (!isNoneAudio && mFrameNumber % 10 == 0) {
                        double videoClock = baseTime + (i + 1) * part.getFrameWaitTime();
                        for (int n = 0; n < 10 && audioTime < videoClock; n++) {
                            putAudio(audioTime);
                            audioTime += sampleWaitTime;
                        }
                    }

                    if (codingListener != null) {
                        final int fn = mFrameNumber;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                codingListener.codingProgress(Math.round(((float) fn / videoSumFrame) * 1000));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The rest of the part's sound goes before the next part's source takes over.
            while (!isNoneAudio && codeFlag && audioTime < partEndTime) {
                try {
                    putAudio(audioTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                audioTime += sampleWaitTime;
            }
            baseTime = partEndTime;
        }

        // NONE is the last element put, also after a stop, so the recorder thread can leave its
        // loop and call release.
        QueueElement qe = new QueueElement();
        qe.mediaType = QueueElement.NONE;
        try {
            queue.put(qe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the part's sound up as the preview does: its speed, the project's video volume, and the
     * recorder reading from its grabber. Music is attached by syncMusic.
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
            AudioGrabber grabber = nowSource.getmAudioGrabber();
            // Grabber lengths are in µs, so this is ms per chunk read.
            sampleWaitTime = grabber.getLengthInTime() / (double) grabber.getLengthInSamples() / 1000.0;
            synchronized (recorder) {
                recorder.setAudioGrabber(grabber);
            }
        }
    }

    /**
     * Queues one audio step at the given project time, when there is sound to read there.
     */
    private void putAudio(double time) throws InterruptedException {
        syncMusic(Math.round(time));
        if (isSourceAudio || nowAudioPart != null) {
            QueueElement qe = new QueueElement();
            qe.mediaType = QueueElement.AUDIO;
            queue.put(qe);
        }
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
                    long timex = time - addMusicPart.getStartVideoTime();
                    long sum = 0;
                    for (AudioPart part : addMusicPart.getAudioPartList()) {
                        sum += part.getLengthInTime();
                        if (timex <= sum) {
                            isFind = true;
                            if (nowAudioPart != part) {
                                nowAudioPart = part;
                                // The offset into this part is timex minus the length of the parts
                                // before it.
                                long st = nowAudioPart.getStartTime() + Math.round(timex - (sum - nowAudioPart.getLengthInTime()));
                                AudioSource audioSource = nowAudioPart.getAudioSource();
                                synchronized (recorder) {
                                    audioSource.seekTime(st);
                                }
                                audioSource.setVolume(videoProject.getMusicVolume());
                                if (isSourceAudio) {
                                    nowSource.setMixAudio(audioSource);
                                    nowSource.setAudioVolume(videoProject.getVideoVolume());
                                    nowSource.audioConfigureFilters();
                                } else {
                                    audioSource.getmAudioGrabber().configureFilters();
                                    synchronized (recorder) {
                                        recorder.setAudioGrabber(audioSource.getmAudioGrabber());
                                    }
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

    public static class QueueElement {
        public static final int VIDEO = 1;
        public static final int AUDIO = 2;
        public static final int NONE = 3;

        public byte[] bytes;
        public double timestamp;

        public int mediaType = NONE;
    }

    @Override
    public void release() {

        // Nulled after stopping, so a second release does not stop it again.
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }

        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread", "finish");
        }

        rewindSources();

        drawer.release();

        // A stopped recording leaves an unfinished file, which is deleted.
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
        codeFlag = false;
    }
}
