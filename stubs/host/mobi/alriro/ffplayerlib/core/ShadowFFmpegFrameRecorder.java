package mobi.alriro.ffplayerlib.core;

// Stand-in for the native side of FFmpegFrameRecorder: libffplayer's MP4 writer and the FFmpeg
// libraries its static block loads. The natives carry no id; each recorder's settings and its
// JavaCV FFmpegFrameRecorder (MPEG-4 video in yuv420p, AAC audio) live in this shadow.

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGB565LE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

@Implements(FFmpegFrameRecorder.class)
public class ShadowFFmpegFrameRecorder {

    /**
     * Reversed PCM batches (stereo S16 at 44100 Hz) waiting for recordAudioReverse, oldest first;
     * the reverse stand-in that last prepared audio puts its queue here.
     */
    public static volatile Deque<short[]> reversedAudio = new ConcurrentLinkedDeque<>();

    private String videoPath;
    private int imageWidth, imageHeight;
    private int sampleRate = 44100;
    private int audioChannels = 2;
    private double frameRate = 30;
    private int videoBitrate = 400000;
    private double videoQuality = -1;
    private double audioQuality = -1;
    private int audioGrabberID = -1;
    private org.bytedeco.javacv.FFmpegFrameRecorder recorder;

    /** Replaces the static block's System.loadLibrary calls: JavaCPP loads FFmpeg on first use. */
    @Implementation
    protected static void __staticInitializer__() {
        av_log_set_level(AV_LOG_ERROR);
    }

    @Implementation
    protected void jniSetVideoPath(String path) {
        videoPath = path;
    }

    @Implementation
    protected void jniSetImageWidth(int width) {
        imageWidth = width;
    }

    @Implementation
    protected void jniSetImageHeight(int height) {
        imageHeight = height;
    }

    @Implementation
    protected void jniSetSampleRate(int rate) {
        sampleRate = rate;
    }

    @Implementation
    protected void jniSetVideoQuality(double quality) {
        videoQuality = quality;
    }

    @Implementation
    protected void jniSetAudioQuality(double quality) {
        audioQuality = quality;
    }

    @Implementation
    protected void jniSetAudioGrabber(int audioLocationID) {
        audioGrabberID = audioLocationID;
    }

    @Implementation
    protected void jniSetFrameRate(double rate) {
        frameRate = rate;
    }

    @Implementation
    protected void jniSetVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    @Implementation
    protected void jniSetAudioChannels(int channels) {
        audioChannels = channels;
    }

    @Implementation
    protected synchronized void jniStartUnsafe() {
        recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(videoPath, imageWidth, imageHeight, audioChannels);
        recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
        recorder.setPixelFormat(AV_PIX_FMT_YUV420P);
        recorder.setFrameRate(frameRate);
        recorder.setVideoBitrate(videoBitrate);
        recorder.setVideoQuality(videoQuality);
        recorder.setAudioCodec(AV_CODEC_ID_AAC);
        recorder.setSampleRate(sampleRate);
        recorder.setAudioQuality(audioQuality);
        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            recorder = null;
            throw new IllegalStateException("cannot write " + videoPath, e);
        }
    }

    @Implementation
    protected synchronized void jniStop() {
        if (recorder == null) return;
        try {
            recorder.stop();
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            throw new IllegalStateException(e);
        } finally {
            recorder = null;
        }
    }

    @Implementation
    protected synchronized boolean jniRecordImage(byte[] data) {
        if (recorder == null) return false;
        try {
            recorder.recordImage(imageWidth, imageHeight, Frame.DEPTH_UBYTE, 2, imageWidth * 2,
                    AV_PIX_FMT_RGB565LE, ByteBuffer.wrap(data));
            return true;
        } catch (FrameRecorder.Exception e) {
            return false;
        }
    }

    /** time is the frame's pts in output frames. */
    @Implementation
    protected synchronized boolean jniRecordImageTimestamp(byte[] data, long time) {
        if (recorder == null) return false;
        recorder.setFrameNumber((int) time);
        return jniRecordImage(data);
    }

    @Implementation
    protected synchronized void jniRecordAudioFromAudioGrabber() {
        ShadowAudioGrabber.Decoder d = ShadowAudioGrabber.decoder(audioGrabberID);
        if (d != null) recordSamples(d.readSample());
    }

    /**
     * Encodes the oldest waiting reversed batch and returns how many 1024-sample chunks it held;
     * with none waiting it encodes one chunk from the set grabber and returns 0, as the callers
     * count those steps themselves.
     */
    @Implementation
    protected synchronized int jniRecordAudioReverseData() {
        short[] pcm = reversedAudio.poll();
        if (pcm == null) {
            jniRecordAudioFromAudioGrabber();
            return 0;
        }
        recordSamples(pcm);
        int chunk = ShadowAudioGrabber.Decoder.CHUNK * ShadowAudioGrabber.Decoder.CHANNELS;
        return (pcm.length + chunk - 1) / chunk;
    }

    private void recordSamples(short[] pcm) {
        if (recorder == null || pcm == null || pcm.length == 0) return;
        int channels = ShadowAudioGrabber.Decoder.CHANNELS;
        if (audioChannels == 1) {
            // The PCM is stereo: a mono encoder gets the mean of both channels.
            short[] mono = new short[pcm.length / 2];
            for (int i = 0; i < mono.length; i++) {
                mono[i] = (short) ((pcm[2 * i] + pcm[2 * i + 1]) / 2);
            }
            pcm = mono;
            channels = 1;
        }
        try {
            recorder.recordSamples(ShadowAudioGrabber.Decoder.RATE, channels, ShortBuffer.wrap(pcm));
        } catch (FrameRecorder.Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
