/*
 * Re-encodes one video part into the project's output path, with its own audio or added music, and
 * with frames and audio either in order or reversed. The frame passes turn decoded YUV frames into
 * ARGB bitmaps through the GPU YUV filter. The audio passes read PCM blocks from a FIFO. Each pass
 * puts its results into a one-slot queue as type 1 (image) or type 2 (audio). A high-priority
 * thread started by onStart takes these elements and feeds the MediaCodec recorder until
 * endReverseCodeing enqueues the type-3 marker. So onStart must run before any pass, and the
 * marker must come last; the shared volatile codeFlag stops every pass and tells release whether
 * to report completion or delete the output.
 */
package mobi.alriro.ffplayerlib.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.AudioReadSampleInterface;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.MediaCodecRecorder;
import mobi.alriro.ffplayerlib.core.MediaCodecRecorder21;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorder2;
import mobi.alriro.lib.filter.gpu.normal.GPUImageYUV420PFilter;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * 视频反序
 */

public class GPUVideoReverse extends VideoReverse {
    /**
     * Chosen by API level in onStart and left null below API 18. release sets it to null, and the
     * encoder thread checks for null under the same monitor before each record call.
     */
    private MediaCodecRecorder recorder;
    /**
     * Cleared by stopCodeing or by the encoder thread when prepare fails; every producer loop
     * tests it, so clearing it ends the passes after their current element.
     */
    volatile boolean codeFlag = true;//开始编码
    /**
     * With capacity 1, each put blocks until the encoder thread has taken the previous element, so
     * decoding runs at most one element ahead of encoding.
     */
    private BlockingQueue<VideoRecorder2.QueueElement> queue = new LinkedBlockingDeque<>(1);
    /**
     * Y, U and V planes reused for every frame; the decoder writes into them, and ByteBuffer.wrap
     * exposes the same arrays without copying.
     */
    private byte[][] yuvArray;
    private GPUImageYUV420PFilter yuvFilter;
    public GPUVideoReverse(VideoProject videoProject, VideoPart videoPart, AddMusicPart musicPart) {
        super(videoProject, videoPart, musicPart);
    }

    @Override
    protected void onStart() {
        yuvArray = new byte[3][];
        // The Y plane gets one byte per pixel and each chroma plane a quarter of that. For
        // example, 1280x720 gives 921600 bytes for Y and 230400 each for U and V, while 3x3 gives
        // 9 and rounds 2.25 to 2.
        int yuv_size = frameWidth * frameHeight;
        yuvArray[0]=new byte[yuv_size];
        yuvArray[1]=new byte[Math.round(yuv_size/4f)];
        yuvArray[2]=new byte[Math.round(yuv_size/4f)];
        int mediaSampleRate = videoSource.getSampleRate();
        // With no audio, -1 is passed to the recorder in place of the sample rate.
        if (isNoneAudio) {
            mediaSampleRate = -1;
        }
        // The bitrate value scales with pixel count; 1280x720 with a quality factor of 4 gives
        // 3686400.
        int quality = frameWidth * frameHeight * videoProject.getMediaCodecQuality();
        // The frame rate is rounded, so 29.97 becomes 30. Below API 18 no recorder is built, and
        // every recorder call in this class sits behind the same version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            recorder = new MediaCodecRecorder21(outImageWidth, outImageHeight, Math.round(frameRate), mediaSampleRate, quality);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorder = new MediaCodecRecorder(outImageWidth, outImageHeight, Math.round(frameRate), mediaSampleRate, quality);
        }
        yuvFilter = new GPUImageYUV420PFilter(GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, 5, 6, 7);

        // The consumer must be running before any pass puts into the one-slot queue, or the second
        // put would block for good.
        startCodeThread();
    }

    private void startCodeThread() {
        Thread th = new Thread(new Runnable() {
            // These flags limit each kind of record failure to one log entry, but a flag is set
            // only when a log listener exists.
            boolean isImageError;
            boolean isSampleError;
            @Override
            public void run() {
                // If prepare fails, the encoder is released, the passes are stopped and drained up
                // to their end marker so they do not block on the queue, and onError is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !recorder.prepare(videoProject.getVideoOutPath())) {
                    recorder.releaseEncoder();
                    // With codeFlag false, the release call below deletes the output file and the
                    // temp files.
                    codeFlag = false;
                    try {
                        while (queue.take().mediaType != 3) {
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    release();
                    // onError is posted through the handler, so the listener runs on the handler's
                    // thread, not on this encoder thread.
                    if (listener != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                    return;
                }
                // An InterruptedException from take is printed and the loop goes on; only the
                // type-3 marker ends it.
                while (true) {
                    try {
                        VideoRecorder2.QueueElement element = queue.take();
                        if (element.mediaType == 3) {
                            release();
                            return;
                        }
                        if (element.mediaType == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                boolean imageOk;
                                // Holds the same monitor as the synchronized release, so release
                                // cannot stop and null the recorder during recordImage; once the
                                // recorder is null, later images are dropped.
                                synchronized (GPUVideoReverse.this) {
                                    if(recorder==null) continue;
                                    imageOk = recorder.recordImage(element.bitmap, element.timestamp);
                                }
                                if (!imageOk) {
                                    if(!isImageError) {
                                        if (VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "record image error");
                                            isImageError=true;
                                        }
                                    }

                                }

                            }
                        } else if (element.mediaType == 2) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if(element.audio==null) continue;
                                // Audio blocks longer than 4096 bytes are cut to their first 4096
                                // before recording.
                                if(element.audio.length > 4096){
                                    element.audio = Arrays.copyOf(element.audio, 4096);
                                }
                                boolean sampleOk;
                                synchronized (GPUVideoReverse.this) {
                                    if(recorder==null) continue;
                                    sampleOk = recorder.recordSample(element.audio, element.timestamp);
                                }
                                if (!sampleOk) {
                                    if(!isSampleError){
                                        if (VideoProject.fabricLogListener != null) {
                                            VideoProject.fabricLogListener.logCustom("share", "recorder error", "sample image error");
                                            isSampleError = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }
    //视频逆序
    @Override
    public void reverseVideo() {
        // Each nonzero videoReverse call is followed by reading frames with getOutReverseFrame
        // until it returns 0; a 0 from videoReverse ends the pass.
        while (codeFlag) {
            int rflag=videoReverse();
            if (rflag == 0) break;
            while (codeFlag) {
                int ret=getOutReverseFrame(yuvArray);
                if(ret==0) break;
                ByteBuffer yBuffer=ByteBuffer.wrap(yuvArray[0]);
                ByteBuffer uBuffer=ByteBuffer.wrap(yuvArray[1]);
                ByteBuffer vBuffer=ByteBuffer.wrap(yuvArray[2]);

                // Rotation is set again on each frame before the textures are rebuilt from the
                // shared planes.
                yuvFilter.setRotation(Rotation.ROTATION_90, false, false);
                yuvFilter.buildTextures(yBuffer, uBuffer, vBuffer, frameWidth, frameHeight);
                // The frame from the inherited yuvFilter call, requested at the scaled size, is
                // drawn at the top-left of a new output-size bitmap. If it is null, the blank
                // bitmap is still queued, so frame count and timestamps keep advancing.
                Bitmap frameImage = yuvFilter(yuvFilter, scaleImageWidth, scaleImageHeight);
                Bitmap tempFrame = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas( tempFrame);
                if (frameImage != null) {
                    canvas.drawBitmap(frameImage, 0, 0, null);
                }
                VideoRecorder2.QueueElement element = new VideoRecorder2.QueueElement();
                element.mediaType = 1;
                element.bitmap = tempFrame;
                // Timestamps come from a running counter, not from the decoded frame, so reversed
                // frames still get rising times: a wait of 33333 gives 0, 33333, 66666.
                element.timestamp=videoTimestamp;
                videoTimestamp+=videoPart.getFrameWaitTime();
                codingFrame++;
                updateProgress();
                try {
                    queue.put(element);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    //视频不逆序
    @Override
    public void normalVideo() {
        int sumFrame = videoPart.getFrameLength();
        // Video and audio both seek to the part's first frame index, so the normal passes start at
        // the same point.
        videoSource.seekFrame(videoPart.getStartFrameIndex());
        videoSource.seekAudio(videoPart.getStartFrameIndex());
        int curFrameNumber = 0;
        // A frame whose read or render throws is printed and not counted, so the loop keeps
        // reading until sumFrame frames are queued or codeFlag clears.
        while (codeFlag && curFrameNumber < sumFrame) {
            try {
                videoSource.readFrameYUV(yuvArray);
                ByteBuffer yBuffer=ByteBuffer.wrap(yuvArray[0]);
                ByteBuffer uBuffer=ByteBuffer.wrap(yuvArray[1]);
                ByteBuffer vBuffer=ByteBuffer.wrap(yuvArray[2]);

                yuvFilter.setRotation(Rotation.ROTATION_90, false, false);
                yuvFilter.buildTextures(yBuffer, uBuffer, vBuffer, frameWidth, frameHeight);
                Bitmap frameImage = yuvFilter(yuvFilter, scaleImageWidth, scaleImageHeight);
                Bitmap tempFrame = Bitmap.createBitmap(outImageWidth, outImageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas( tempFrame);
                canvas.drawBitmap(frameImage, 0, 0, null);
                VideoRecorder2.QueueElement element = new VideoRecorder2.QueueElement();
                element.mediaType = 1;
                element.bitmap = tempFrame;
                element.timestamp = videoTimestamp;
                videoTimestamp += videoPart.getFrameWaitTime();
                curFrameNumber++;
                codingFrame++;
                try {
                    queue.put(element);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updateProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //合成MV音乐
    @Override
    public void musicAudio() {
        // Sums the music length already queued across all parts; the musicPart.contains test stops
        // the pass once that span is filled, even in the middle of a part.
        long allAudioLen = 0;
        for (AudioPart audioPart : musicPart.getAudioPartList()) {
            AudioSource source = audioPart.getAudioSource();
            long curTime = audioPart.getStartTime();
            source.seekTime(curTime);
            while (codeFlag && audioPart.contains(curTime) && musicPart.contains(allAudioLen)) {
                try {
                    long len = putAudioSample(source);
                    // putAudioSample sums sampleCount times 1E06 over the sample rate. Dividing by
                    // 1000 scales it down, so 23219 adds 23 to curTime and allAudioLen.
                    curTime += len / 1000;
                    allAudioLen += len / 1000;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Counts one progress step per putAudioSample batch, not per block.
                codingFrame++;
                updateProgress();
            }
        }
    }
    //音频逆序
    @Override
    public void reverseAudio() {
        // Three loops. A 0 from audioReverse ends the pass. The middle loop repeats the
        // block-reading loop until a null read sees flag -1, and only then returns to audioReverse
        // for the next round.
        while (codeFlag) {
            int rflag=audioReverse();
            if (rflag == 0) break;
            while (codeFlag) {
                boolean whileFlag=true;
                while(codeFlag) {
                    int readAudioDataBytes=1024;
                    byte[] audioBytes=getOutAudioReverse(readAudioDataBytes);
                    if(audioBytes != null) {
                        VideoRecorder2.QueueElement element = new VideoRecorder2.QueueElement();
                        element.mediaType = 2;
                        element.audio = audioBytes;
                        element.timestamp = audioTimestamp;
                        try {
                            queue.put(element);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int samplesSize = getReadFifoSampleSize();
                        // For example, 1024 samples at 44100 Hz advance the timestamp by about
                        // 23219.95.
                        audioTimestamp += samplesSize * (1E06 / videoSource.getSampleRate());
                        codingFrame++;
                        updateProgress();
                    }else{
                        // A null read with flag -1 clears whileFlag, leaving the middle loop as
                        // well; a null read with any other flag just reads again.
                        if(getReadSampleFifoFlag()==-1){
                            whileFlag=false;
                            break;
                        }
                    }
                    // Flag 3 or -1 after a read ends only the innermost loop, and the middle loop
                    // re-enters it unless whileFlag was cleared.
                    int flag = getReadSampleFifoFlag();
                    if (flag==3 || flag==-1){
                        break;
                    }
                }
                if(whileFlag==false){
                    break;
                }
            }
        }
    }
    //音频不逆序
    @Override
    public void normalAudio() {
        int sumFrame = videoPart.getFrameLength();
        // afScale turns the frame count into a number of putAudioSample batches: 300 frames with
        // afScale 1.5 give 450, and the cast truncates any fraction.
        int sumAudio = (int) (sumFrame * afScale);
        videoSource.seekFrame(videoPart.getStartFrameIndex());
        videoSource.seekAudio(videoPart.getStartFrameIndex());
        int curAudioNumber = 0;
        // The try wraps the whole loop, so the first exception ends the entire audio pass, unlike
        // normalVideo's per-frame handling.
        try {
            while (codeFlag && curAudioNumber < sumAudio) {
                putAudioSample(videoSource);
                curAudioNumber++;
                codingFrame++;
               updateProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //结束编码
    @Override
    public void endReverseCodeing() {
        Log.i("MyData", " end codeing  ");
        // This element carries only mediaType 3. The put waits for room in the queue, and the
        // encoder thread then releases the recorder and exits, so this must follow the last media
        // element.
        VideoRecorder2.QueueElement element = new VideoRecorder2.QueueElement();
        element.mediaType = 3;
        try {
            queue.put(element);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues blocks from the source's FIFO until a read returns null or the FIFO flag ends the
     * batch. It returns the summed duration of the queued blocks, in units of 1E06 per second of
     * audio.
     */
    private long putAudioSample(AudioReadSampleInterface source) throws InterruptedException {
        long allmilliseconds=0;
        while (true) {
            int readAudioDataBytes = 1024;
            byte[] audioBytes = source.readSampleFromFifo(readAudioDataBytes);
            if(audioBytes == null) {
                break;
            }
            VideoRecorder2.QueueElement element = new VideoRecorder2.QueueElement();
            element.mediaType = 2;
            element.audio = audioBytes;
            element.timestamp = audioTimestamp;
            queue.put(element);
            int samplesSize = source.getReadFifoSampleSize();
            // For example, 1024 samples at 44100 Hz give about 23219.95. The compound += into the
            // long total drops the fraction, adding 23219 per block.
            double milliseconds = samplesSize * (1E06 / source.getSampleRate());
            audioTimestamp += milliseconds;
            allmilliseconds += milliseconds;
            int flag = source.getReadSampleFifoFlag();
            // Flags 3, 1 and -1 end the batch after the current block is queued; a null read ends
            // it before anything is queued.
            if(flag == 3 || flag == 1 || flag == -1 ){
                break;
            }
        }
        return allmilliseconds;
    }
    //停止编码
    @Override
    public void stopCodeing() {
        // Clearing codeFlag first makes release delete the output file and the temp files instead
        // of reporting completion.
        codeFlag = false;
        stopReleaseing();
        release();
    }

    /**
     * Reached from stopCodeing and from the encoder thread, on the end marker or after a prepare
     * failure. It is synchronized on the instance so it excludes the encoder thread's record
     * calls.
     */
    public synchronized void release() {
        if (VideoProject.fabricLogListener != null) {
            VideoProject.fabricLogListener.logCustom("Share", "recorder thread 2", "finish");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (recorder != null) {
                recorder.stop();
            }
        }
        // With recorder null, a second release call skips stop, and the encoder thread takes the
        // remaining elements without recording until the end marker.
        if (recorder != null) {
            recorder = null;
        }
        Log.i("MyData", " release ");
        // A cleared codeFlag means the run was stopped or prepare failed, so the partial output is
        // deleted; otherwise completion is reported when a listener exists.
        if (!codeFlag) {
            String videoPath = videoProject.getVideoOutPath();
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }
           deleteTempFiles();
        } else {
            if (listener != null) updateProgressComplete();
        }
    }
}
