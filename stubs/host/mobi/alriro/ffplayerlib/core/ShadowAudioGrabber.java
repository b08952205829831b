/*
 * Each AudioGrabber native call is served by a Decoder object. A counter hands out ids, and a
 * shared concurrent map turns each id back into its Decoder. For an unknown or released id, every
 * call gives a neutral value (0, null, -1 or the NONE flag). start opens the file with
 * FFmpegFrameGrabber, resampled to 16-bit stereo at 44100 Hz. Decoded frames pass through an
 * optional atempo filter into a growable FIFO. take drains the FIFO, scales by volume, adds the
 * mix partner's samples from that partner's own take, and clamps the sum to the short range.
 * Volume, speed and partner set through the setters only take effect after configureFilters.
 * readSampleFromFifo records a flag and a sample count, which the flag and size getters report
 * until the next read.
 */
package mobi.alriro.ffplayerlib.core;

// Stand-in for the native side of AudioGrabber: libffplayer's audio decoder, FIFO and filter graph,
// and the FFmpeg libraries its static block loads. Each native method does its work with JavaCV's
// FFmpegFrameGrabber (decoding, resampling) and FFmpegFrameFilter (atempo); the ids handed to Java
// map to Decoder objects here.

import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;

@Implements(AudioGrabber.class)
public class ShadowAudioGrabber {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Decoder> DECODERS = new ConcurrentHashMap<>();

    /** The decoder behind an AudioGrabber id, or null for an unknown or released id. */
    public static Decoder decoder(int callID) {
        return DECODERS.get(callID);
    }

    /** Replaces the static block's System.loadLibrary calls: JavaCPP loads FFmpeg on first use. */
    @Implementation
    protected static void __staticInitializer__() {
        av_log_set_level(AV_LOG_ERROR);
    }

    @Implementation
    protected int jniCreateDefault(String path) {
        int id = NEXT_ID.getAndIncrement();
        DECODERS.put(id, new Decoder(path));
        return id;
    }

    @Implementation
    protected void jniStartUnsafe(int callID) {
        Decoder d = decoder(callID);
        if (d != null) d.start();
    }

    @Implementation
    protected int jniGetLengthInSamples(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.lengthInSamples;
    }

    @Implementation
    protected long jniGetLengthInTime(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.lengthInTime;
    }

    @Implementation
    protected int jniGetSampleRate(int callID) {
        Decoder d = decoder(callID);
        return d == null || !d.hasAudio ? 0 : Decoder.RATE;
    }

    @Implementation
    protected byte[] jniReadSample(int callID) {
        Decoder d = decoder(callID);
        return d == null ? null : Decoder.bytes(d.readSample());
    }

    @Implementation
    protected byte[] jniReadSampleFromFifo(int callID, int sampleSize) {
        Decoder d = decoder(callID);
        return d == null ? null : d.readSampleFromFifo(sampleSize);
    }

    @Implementation
    protected int jniGetReadSampleFifoFlag(int callID) {
        Decoder d = decoder(callID);
        return d == null ? AudioGrabber.READ_SAMPLE_FIFO_RET_NONE : d.flag;
    }

    @Implementation
    protected int jniGetReadFifoSampleSize(int callID) {
        Decoder d = decoder(callID);
        return d == null ? -1 : d.readSize;
    }

    @Implementation
    protected void jniSetTimestamp(int callID, long timeStamp) {
        Decoder d = decoder(callID);
        if (d != null) d.seek(timeStamp);
    }

    @Implementation
    protected void jniSetVolume(int callID, float volume) {
        Decoder d = decoder(callID);
        if (d != null) d.volume = volume;
    }

    @Implementation
    protected float jniGetVolume(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.volume;
    }

    @Implementation
    protected void jniSetAudioSpeed(int callID, float speed) {
        Decoder d = decoder(callID);
        if (d != null) d.speed = speed;
    }

    @Implementation
    protected float jniGetAudioSpeed(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.speed;
    }

    @Implementation
    protected void jniSetMixAudio(int callID, int ag2CallID) {
        Decoder d = decoder(callID);
        if (d != null) d.mixId = ag2CallID;
    }

    @Implementation
    protected void jniConfigureFilters(int callID) {
        Decoder d = decoder(callID);
        if (d != null) d.configureFilters();
    }

    @Implementation
    protected void jniRelease(int callID) {
        Decoder d = DECODERS.remove(callID);
        if (d != null) d.release();
    }

    /**
     * One decoder of a file's best audio stream. It delivers interleaved signed 16-bit little-endian
     * stereo at 44100 Hz: the stream's PCM after tempo and volume, with the mixed-in partner's PCM
     * (at the partner's own volume and position) added. readSample gives chunks of 1024 samples per
     * channel, so lengthInSamples is the stream length in such chunks.
     */
    public static class Decoder {
        public static final int RATE = 44100;
        public static final int CHANNELS = 2;
        public static final int CHUNK = 1024;

        public final String path;
        public boolean hasAudio;
        long lengthInTime;
        int lengthInSamples = -1;
        public float volume = 1f;
        public float speed = 1f;
        int mixId = -1;
        int flag = AudioGrabber.READ_SAMPLE_FIFO_RET_NONE;
        int readSize = -1;

        private float filterVolume = 1f;
        private float filterSpeed = 1f;
        private Decoder mix;
        private FFmpegFrameGrabber grabber;
        private FFmpegFrameFilter tempo;
        private short[] fifo = new short[CHUNK * CHANNELS * 8];
        private int fifoLength;
        private boolean end;
        private long seekTime = -1;

        public Decoder(String path) {
            this.path = path;
        }

        public synchronized void start() {
            if (grabber != null) return;
            try {
                grabber = new FFmpegFrameGrabber(path);
                grabber.setSampleFormat(AV_SAMPLE_FMT_S16);
                grabber.setSampleRate(RATE);
                grabber.setAudioChannels(CHANNELS);
                grabber.start();
            } catch (FrameGrabber.Exception e) {
                throw new IllegalStateException("cannot open " + path, e);
            }
            hasAudio = grabber.hasAudio();
            if (!hasAudio) return;
            lengthInTime = grabber.getLengthInTime();
            AVStream st = grabber.getFormatContext().streams(grabber.getAudioStream());
            if (st.duration() > 0) {
                lengthInTime = st.duration() * 1000000L * st.time_base().num() / st.time_base().den();
            }
            lengthInSamples = (int) Math.ceil(lengthInTime * (double) RATE / 1000000 / CHUNK);
        }

        /** Seeks to time ms and empties the FIFO and the tempo filter. */
        public synchronized void seek(long time) {
            if (!hasAudio) return;
            try {
                grabber.setAudioTimestamp(time * 1000);
            } catch (FrameGrabber.Exception e) {
                throw new IllegalStateException(e);
            }
            seekTime = time * 1000;
            fifoLength = 0;
            end = false;
            resetTempo();
        }

        /** Takes the volume, speed and mix partner set so far into use. */
        public synchronized void configureFilters() {
            filterVolume = volume;
            mix = mixId > 0 ? decoder(mixId) : null;
            if (filterSpeed != speed) {
                filterSpeed = speed;
                resetTempo();
            }
        }

        private void resetTempo() {
            try {
                if (tempo != null) tempo.release();
                tempo = null;
                if (filterSpeed == 1f || filterSpeed <= 0) return;
                // atempo takes 0.5 to 100, so slower speeds are chained halvings.
                String filters = "";
                double s = filterSpeed;
                while (s < 0.5) {
                    filters += "atempo=0.5,";
                    s /= 0.5;
                }
                tempo = new FFmpegFrameFilter(filters + "atempo=" + s, CHANNELS);
                tempo.setSampleFormat(AV_SAMPLE_FMT_S16);
                tempo.setSampleRate(RATE);
                tempo.start();
            } catch (FrameFilter.Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Decodes one more frame into the FIFO; false at the end of the stream. */
        private boolean decode() {
            Frame f;
            try {
                f = grabber.grabSamples();
                if (f == null) {
                    end = true;
                    return false;
                }
                ShortBuffer pcm = (ShortBuffer) f.samples[0];
                if (seekTime >= 0) {
                    // Drops what the seek landed on before the time asked.
                    long drop = (seekTime - f.timestamp) * RATE / 1000000 * CHANNELS;
                    pcm.position((int) Math.max(0, Math.min(drop, pcm.limit())));
                    seekTime = -1;
                }
                if (tempo == null) {
                    append(pcm);
                    return true;
                }
                tempo.pushSamples(0, CHANNELS, RATE, AV_SAMPLE_FMT_S16, pcm.slice());
                Frame out;
                while ((out = tempo.pullSamples()) != null) {
                    append((ShortBuffer) out.samples[0]);
                }
                return true;
            } catch (FrameGrabber.Exception | FrameFilter.Exception e) {
                end = true;
                return false;
            }
        }

        private void append(ShortBuffer pcm) {
            int n = pcm.remaining();
            if (fifoLength + n > fifo.length) {
                short[] bigger = new short[Math.max(fifo.length * 2, fifoLength + n)];
                System.arraycopy(fifo, 0, bigger, 0, fifoLength);
                fifo = bigger;
            }
            pcm.get(fifo, fifoLength, n);
            fifoLength += n;
        }

        /** Decodes until samples samples per channel wait in the FIFO; true if it decoded any. */
        private boolean fill(int samples) {
            boolean decoded = false;
            while (fifoLength < samples * CHANNELS && !end) {
                decoded |= decode();
            }
            return decoded;
        }

        /** Up to samples samples per channel from the FIFO at this volume, with the partner mixed in. */
        public synchronized short[] take(int samples) {
            fill(samples);
            int n = Math.min(samples * CHANNELS, fifoLength);
            short[] out = new short[n];
            short[] other = null;
            if (mix != null && mix != this) {
                other = mix.take(n / CHANNELS);
            }
            for (int i = 0; i < n; i++) {
                float v = fifo[i] * filterVolume + (other != null && i < other.length ? other[i] : 0);
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
            }
            System.arraycopy(fifo, n, fifo, 0, fifoLength - n);
            fifoLength -= n;
            return out;
        }

        public synchronized short[] readSample() {
            if (!hasAudio) return null;
            short[] pcm = take(CHUNK);
            return pcm.length == 0 ? null : pcm;
        }

        public synchronized byte[] readSampleFromFifo(int samples) {
            if (!hasAudio) {
                flag = AudioGrabber.READ_SAMPLE_FIFO_RET_FILE_END_OR_ERROR;
                readSize = 0;
                return null;
            }
            boolean decoded = fill(samples);
            if (fifoLength >= samples * CHANNELS) {
                flag = decoded ? AudioGrabber.READ_SAMPLE_FIFO_RET_READ
                        : AudioGrabber.READ_SAMPLE_FIFO_RET_LEGACY_DATA;
            } else if (fifoLength > 0) {
                // Only at the end of the stream: the rest, shorter than asked.
                flag = AudioGrabber.READ_SAMPLE_FIFO_RET_UNDERFILL;
            } else {
                flag = AudioGrabber.READ_SAMPLE_FIFO_RET_FILE_END_OR_ERROR;
                readSize = 0;
                return null;
            }
            short[] pcm = take(samples);
            readSize = pcm.length / CHANNELS;
            return bytes(pcm);
        }

        public synchronized void release() {
            try {
                if (grabber != null) grabber.release();
                if (tempo != null) tempo.release();
            } catch (FrameGrabber.Exception | FrameFilter.Exception ignored) {
            }
            grabber = null;
            tempo = null;
            hasAudio = false;
            end = true;
        }

        public static byte[] bytes(short[] pcm) {
            if (pcm == null) return null;
            byte[] b = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                b[2 * i] = (byte) pcm[i];
                b[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            return b;
        }
    }
}
