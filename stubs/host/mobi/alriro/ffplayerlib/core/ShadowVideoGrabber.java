package mobi.alriro.ffplayerlib.core;

// Stand-in for the native side of VideoGrabber: libffplayer's video decoder and the FFmpeg
// libraries its static block loads. Each native method does its work with JavaCV's
// FFmpegFrameGrabber and FFmpeg's swscale; the ids handed to Java map to Decoder objects here.

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGB565LE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getCachedContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

@Implements(VideoGrabber.class)
public class ShadowVideoGrabber {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Decoder> DECODERS = new ConcurrentHashMap<>();

    /** The decoder behind a VideoGrabber id, or null for an unknown or released id. */
    public static Decoder decoder(int callID) {
        return DECODERS.get(callID);
    }

    /** Replaces the static block's System.loadLibrary calls: JavaCPP loads FFmpeg on first use. */
    @Implementation
    protected static void __staticInitializer__() {
        av_log_set_level(AV_LOG_ERROR);
    }

    @Implementation
    protected int jniCreateDefault(String videoPath) {
        int id = NEXT_ID.getAndIncrement();
        DECODERS.put(id, new Decoder(videoPath));
        return id;
    }

    @Implementation
    protected void jniStartUnsafe(int callID) {
        Decoder d = decoder(callID);
        if (d != null) d.start();
    }

    @Implementation
    protected int jniGetLengthInFrames(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.lengthInFrames;
    }

    @Implementation
    protected int jniGetImageWidth(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.width;
    }

    @Implementation
    protected int jniGetImageHeight(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.height;
    }

    @Implementation
    protected void jniSetFrameNumber(int callID, int frameNumber) {
        Decoder d = decoder(callID);
        // A frame before the first seeks to the start, as FFmpeg's seek does.
        if (d != null) d.seek(Math.max(frameNumber, 0));
    }

    @Implementation
    protected long jniGetLengthInTime(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.lengthInTime;
    }

    @Implementation
    protected double jniGetFrameRate(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.frameRate;
    }

    @Implementation
    protected void jniReadFrameToArray(int callID, byte[] pixs) {
        Decoder d = decoder(callID);
        if (d != null) d.readRGB565(pixs);
    }

    @Implementation
    protected void jniReadFrameYUV(int callID, byte[][] pixs) {
        Decoder d = decoder(callID);
        if (d != null) d.readYUV(pixs);
    }

    @Implementation
    protected int jniGetVideoRotate(int callID) {
        Decoder d = decoder(callID);
        return d == null ? 0 : d.rotate;
    }

    @Implementation
    protected void jniSkipFrame(int callID) {
        Decoder d = decoder(callID);
        if (d != null) d.grab();
    }

    @Implementation
    protected void jniRelease(int callID) {
        Decoder d = DECODERS.remove(callID);
        if (d != null) d.release();
    }

    /**
     * One decoder of a file's best video stream. Frames come out as tightly packed I420 (YUV420P);
     * RGB565 (little endian, as Bitmap.Config.RGB_565 holds it) is converted from them.
     */
    public static class Decoder {
        public final String path;
        public int width, height, lengthInFrames, rotate;
        public long lengthInTime;
        public double frameRate;
        private FFmpegFrameGrabber grabber;
        private SwsContext sws;
        private ByteBuffer packed;
        /** The frame the next read returns: a seek there again is skipped, since JavaCV would repeat a frame. */
        private int next;

        public Decoder(String path) {
            this.path = path;
        }

        public synchronized void start() {
            if (grabber != null) return;
            try {
                grabber = new FFmpegFrameGrabber(path);
                grabber.setPixelFormat(AV_PIX_FMT_YUV420P);
                grabber.start();
            } catch (FFmpegFrameGrabber.Exception e) {
                throw new IllegalStateException("cannot open " + path, e);
            }
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            frameRate = grabber.getVideoFrameRate();
            // The display matrix turns counterclockwise; callers want the clockwise angle.
            rotate = (int) ((720 - Math.round(grabber.getDisplayRotation())) % 360);
            lengthInTime = grabber.getLengthInTime();
            lengthInFrames = (int) Math.round(lengthInTime * frameRate / 1000000);
            if (grabber.getVideoStream() >= 0) {
                AVStream st = grabber.getFormatContext().streams(grabber.getVideoStream());
                if (st.duration() > 0) {
                    lengthInTime = st.duration() * 1000000L * st.time_base().num() / st.time_base().den();
                    lengthInFrames = (int) Math.round(lengthInTime * frameRate / 1000000);
                }
                if (st.nb_frames() > 0) lengthInFrames = (int) st.nb_frames();
            }
        }

        /** Seeks so that the next read returns frame frameNumber. */
        public synchronized void seek(int frameNumber) {
            if (grabber == null || frameNumber == next) return;
            next = frameNumber;
            try {
                grabber.setVideoFrameNumber(frameNumber);
            } catch (FFmpegFrameGrabber.Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Decodes the next frame; its I420 planes, packed, or null at the end of the stream. */
        public synchronized ByteBuffer grab() {
            if (grabber == null) return null;
            Frame f;
            try {
                f = grabber.grabImage();
            } catch (FFmpegFrameGrabber.Exception e) {
                throw new IllegalStateException(e);
            }
            if (f == null || f.image == null) return null;
            next++;
            ByteBuffer b = (ByteBuffer) f.image[0];
            b.limit(b.capacity()).position(0);
            if (f.imageStride == width) return b;
            // JavaCV lays the planes out as for a width rounded up to its alignment (720 comes as
            // 768, its chroma as 384): the rows are packed here to the width.
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            int cs = f.imageStride / 2;
            if (packed == null || packed.capacity() != width * height + 2 * cw * ch) {
                packed = ByteBuffer.allocateDirect(width * height + 2 * cw * ch);
            }
            packed.clear();
            for (int y = 0; y < height; y++) {
                b.limit(y * f.imageStride + width).position(y * f.imageStride);
                packed.put(b);
            }
            for (int plane = 0; plane < 2; plane++) {
                int start = f.imageStride * height + plane * cs * ch;
                for (int y = 0; y < ch; y++) {
                    b.limit(start + y * cs + cw).position(start + y * cs);
                    packed.put(b);
                }
            }
            packed.flip();
            return packed;
        }

        public synchronized boolean readYUV(byte[][] planes) {
            ByteBuffer b = grab();
            if (b == null) return false;
            int ySize = width * height;
            int cSize = ((width + 1) / 2) * ((height + 1) / 2);
            b.get(planes[0], 0, Math.min(ySize, planes[0].length));
            b.position(ySize);
            b.get(planes[1], 0, Math.min(cSize, planes[1].length));
            b.position(ySize + cSize);
            b.get(planes[2], 0, Math.min(cSize, planes[2].length));
            return true;
        }

        public synchronized void readRGB565(byte[] pixs) {
            ByteBuffer b = grab();
            if (b == null) return;
            int cw = (width + 1) / 2;
            int cSize = cw * ((height + 1) / 2);
            sws = sws_getCachedContext(sws, width, height, AV_PIX_FMT_YUV420P, width, height,
                    AV_PIX_FMT_RGB565LE, SWS_BILINEAR, null, null, (DoublePointer) null);
            BytePointer src = new BytePointer(b);
            BytePointer dst = new BytePointer((long) width * height * 2);
            // sws_scale reads four plane pointers and strides on each side.
            PointerPointer srcPlanes = new PointerPointer(4).put(0, src.position(0))
                    .put(1, new BytePointer(src).position(width * height))
                    .put(2, new BytePointer(src).position(width * height + cSize));
            sws_scale(sws, srcPlanes, new IntPointer(width, cw, cw, 0), 0, height,
                    new PointerPointer(4).put(0, dst), new IntPointer(width * 2, 0, 0, 0));
            dst.get(pixs, 0, Math.min(pixs.length, width * height * 2));
            dst.deallocate();
        }

        public synchronized void release() {
            try {
                if (grabber != null) grabber.release();
            } catch (FFmpegFrameGrabber.Exception ignored) {
            }
            grabber = null;
            if (sws != null) sws_freeContext(sws);
            sws = null;
        }
    }
}
