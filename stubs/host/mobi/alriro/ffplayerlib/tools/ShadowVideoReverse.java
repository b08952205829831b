package mobi.alriro.ffplayerlib.tools;

// Stand-in for the native side of VideoReverse in libffplayer: it decodes the part's range with
// its own decoders (opened on the files of the grabbers it is given) and hands out frames and PCM
// batch by batch, working back from the end of the range. Batches stay in memory.

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.ShadowAudioGrabber;
import mobi.alriro.ffplayerlib.core.ShadowFFmpegFrameRecorder;
import mobi.alriro.ffplayerlib.core.ShadowVideoGrabber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoReverse.class)
public class ShadowVideoReverse {
    private static final int BATCH_FRAMES = 10;
    private static final long BATCH_TIME = 1000;

    private long startTime, endTime;
    private boolean stopped;

    private ShadowVideoGrabber.Decoder video;
    private int firstFrame, frameCursor;
    private final Deque<byte[][]> frames = new ArrayDeque<>();

    private ShadowAudioGrabber.Decoder audio;
    private long audioCursor;
    private final Deque<short[]> batches = new ConcurrentLinkedDeque<>();
    private short[] batch;
    private int batchPosition;
    private int flag = AudioGrabber.READ_SAMPLE_FIFO_RET_NONE;
    private int readSize = -1;

    /** startTime and endTime are ms of the source; endTime is left out. */
    @Implementation
    protected void createVideoReverse(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Implementation
    protected void prepareVideo(int movieCallId) {
        ShadowVideoGrabber.Decoder from = ShadowVideoGrabber.decoder(movieCallId);
        if (from == null) return;
        video = new ShadowVideoGrabber.Decoder(from.path);
        video.start();
        firstFrame = (int) Math.round(startTime * video.frameRate / 1000);
        // A part's range leaves out its end frame, as VideoPart.contains does.
        frameCursor = Math.min((int) Math.round(endTime * video.frameRate / 1000), video.lengthInFrames) - 1;
    }

    /** Decodes the next BATCH_FRAMES frames back from the cursor; returns how many, 0 when done. */
    @Implementation
    protected int videoReverse() {
        frames.clear();
        if (stopped || video == null) return 0;
        if (frameCursor < firstFrame) {
            video.release();
            video = null;
            return 0;
        }
        int from = Math.max(firstFrame, frameCursor - BATCH_FRAMES + 1);
        int ySize = video.width * video.height;
        int cSize = ((video.width + 1) / 2) * ((video.height + 1) / 2);
        video.seek(from);
        for (int i = from; i <= frameCursor; i++) {
            byte[][] planes = {new byte[ySize], new byte[cSize], new byte[cSize]};
            if (!video.readYUV(planes)) break;
            frames.push(planes);
        }
        frameCursor = from - 1;
        return frames.size();
    }

    /** Copies the next frame of the batch into frames as I420 planes; 0 when the batch is drained. */
    @Implementation
    protected int getOutReverseFrame(byte[][] out) {
        byte[][] planes = frames.poll();
        if (planes == null) return 0;
        for (int i = 0; i < 3; i++) {
            System.arraycopy(planes[i], 0, out[i], 0, Math.min(planes[i].length, out[i].length));
        }
        return 1;
    }

    @Implementation
    protected void prepareAudio(int movieCallId) {
        ShadowAudioGrabber.Decoder from = ShadowAudioGrabber.decoder(movieCallId);
        if (from == null) return;
        audio = new ShadowAudioGrabber.Decoder(from.path);
        audio.start();
        audio.volume = from.volume;
        audio.speed = from.speed;
        audio.configureFilters();
        audioCursor = endTime;
        // FFmpegFrameRecorder.recordAudioReverse encodes these batches.
        ShadowFFmpegFrameRecorder.reversedAudio = batches;
    }

    /** Decodes the next BATCH_TIME ms back from the cursor, reversed; 0 when done. */
    @Implementation
    protected int audioReverse() {
        if (stopped || audio == null) return 0;
        if (audioCursor <= startTime || !audio.hasAudio) {
            audio.release();
            audio = null;
            return 0;
        }
        long from = Math.max(startTime, audioCursor - BATCH_TIME);
        audio.seek(from);
        short[] pcm = audio.take((int) Math.round((audioCursor - from) * 44.1 / audio.speed));
        int channels = ShadowAudioGrabber.Decoder.CHANNELS;
        for (int i = 0, j = pcm.length - channels; i < j; i += channels, j -= channels) {
            for (int c = 0; c < channels; c++) {
                short s = pcm[i + c];
                pcm[i + c] = pcm[j + c];
                pcm[j + c] = s;
            }
        }
        batches.add(pcm);
        audioCursor = from;
        return 1;
    }

    /**
     * Up to size samples per channel of the reversed batch; null with flag -1 once the batch is
     * drained, and the next audioReverse gives the next one.
     */
    @Implementation
    protected byte[] getOutAudioReverse(int size) {
        if (batch == null) {
            batch = batches.poll();
            batchPosition = 0;
        }
        if (batch == null || batchPosition >= batch.length) {
            batch = null;
            flag = AudioGrabber.READ_SAMPLE_FIFO_RET_NONE;
            readSize = 0;
            return null;
        }
        int n = Math.min(size * ShadowAudioGrabber.Decoder.CHANNELS, batch.length - batchPosition);
        short[] pcm = new short[n];
        System.arraycopy(batch, batchPosition, pcm, 0, n);
        batchPosition += n;
        readSize = n / ShadowAudioGrabber.Decoder.CHANNELS;
        flag = readSize == size ? AudioGrabber.READ_SAMPLE_FIFO_RET_READ
                : AudioGrabber.READ_SAMPLE_FIFO_RET_UNDERFILL;
        return ShadowAudioGrabber.Decoder.bytes(pcm);
    }

    @Implementation
    protected int getReadSampleFifoFlag() {
        return flag;
    }

    @Implementation
    protected int getReadFifoSampleSize() {
        return readSize;
    }

    @Implementation
    protected void stopReleaseing() {
        stopped = true;
        if (video != null) video.release();
        if (audio != null) audio.release();
        video = null;
        audio = null;
    }

    /** Nothing is spilled to files here: the batches held in memory are dropped. */
    @Implementation
    protected void deleteTempFiles() {
        frames.clear();
        batches.clear();
        batch = null;
    }
}
