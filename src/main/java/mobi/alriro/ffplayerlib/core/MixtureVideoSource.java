/*
 * Decodes the video track of a file onto a Surface built from a caller's SurfaceTexture, one frame
 * per call, for frame-indexed playback. setDataSource opens an extractor on the first video track,
 * buildDecoder creates and starts a decoder bound to the texture, and readFrame then feeds one
 * sample, collects ready buffers through update and renders the oldest ready output. Two queues
 * hold codec buffer indices: free input slots and filled outputs. update fills them; writeSample
 * and readFrame consume them. seekFrameFromMedia moves the extractor and clears end of stream.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class MixtureVideoSource extends VideoSource {
    /**
     * Milliseconds, computed as frame number times frameWaitTime.
     */
    protected double nowPlayTime;
    /**
     * Track duration converted from microseconds to milliseconds.
     */
    protected long videoDuration;

    private int id;

    /**
     * Shared by all instances and bumped on each setDataSource; the resulting id only appears in
     * log output.
     */
    private static int idSum = 0;

    /**
     * Format and MIME of the chosen track; if no track is video they hold the last track scanned.
     */
    protected MediaFormat trackFormat;

    protected String mimeType;
    protected MediaCodec videoCodec;
    protected SurfaceTexture surfaceTexture;
    protected int textureID;

    /**
     * Set when the extractor has no more data; blocks reads until a seek or a new decoder clears
     * it.
     */
    protected boolean isEos;
    protected MediaExtractor mExtractor = new MediaExtractor();
    private Surface mSurface;

    private ByteBuffer[] mInputBuffers;//解码器
    private ByteBuffer[] mOutputBuffers;
    /**
     * Indexed by codec output buffer index, filled by update for each dequeued output.
     */
    private MediaCodec.BufferInfo[] mOutputBufferInfo;

    /**
     * Indices of input buffers the codec has handed out and not yet been given data for.
     */
    protected Queue<Integer> mAvailableInputBuffers;
    /**
     * Indices of decoded output buffers waiting to be rendered, oldest first.
     */
    protected Queue<Integer> mAvailableOutputBuffers;

    public MixtureVideoSource() {
        super();
    }

    @Override
    public void setDataSource(String path) {
        idSum++;
        id = idSum;
        super.setDataSource(path);
        try {
            // Releasing first lets setDataSource be called again without keeping the old extractor
            // open.
            if (mExtractor != null) {
                mExtractor.release();
            }
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(videoPath);
            int n = mExtractor.getTrackCount();

            // All tracks are unselected so that after selecting one video track readSampleData
            // yields only its samples.
            for (int i = 0; i < n; ++i) {
                mExtractor.unselectTrack(i);
            }


            for (int i = 0; i < n; ++i) {
                trackFormat = mExtractor.getTrackFormat(i);
                mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.contains("video/")) {
                    mExtractor.selectTrack(i);
                    // For example, a duration of 5,000,000 µs becomes 5000 ms.
                    videoDuration = trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always tears down any earlier decoder first. With a null texture no decoder is made and true
     * is returned, so later reads return 0.
     */
    public synchronized boolean buildDecoder(SurfaceTexture surfaceTexture, int textureID) {
        delVideoCodec();
        boolean ret = true;
        this.surfaceTexture = surfaceTexture;
        if (surfaceTexture == null) {
            ret = ret == true;
        } else {
            this.textureID = textureID;
            try {
                videoCodec = MediaCodec.createDecoderByType(mimeType);
                mSurface = new Surface(surfaceTexture);
                videoCodec.configure(trackFormat, mSurface, null, 0);
                videoCodec.start();

                // Uses the codec's buffer arrays, indexed by the same numbers the dequeue calls
                // return.
                mInputBuffers = videoCodec.getInputBuffers();

                mOutputBuffers = videoCodec.getOutputBuffers();
                mOutputBufferInfo = new MediaCodec.BufferInfo[mOutputBuffers.length];


                mAvailableInputBuffers = new ArrayDeque<>(mOutputBuffers.length);
                mAvailableOutputBuffers = new ArrayDeque<>(mInputBuffers.length);

                Log.i("MyData", " createDecoderByType " + textureID + " name " + videoPath);
            } catch (Exception e) {
                e.printStackTrace();
                // A partly built decoder and surface are freed before returning false.
                delVideoCodec();
                ret = false;
            }

            // A fresh decoder starts with end of stream cleared so reads can proceed.
            isEos = false;

            ret = ret == true;
        }
        return ret;
    }

    /**
     * stop and release are tried separately so release still runs when stop throws; the
     * SurfaceTexture itself is kept.
     */
    public void delVideoCodec() {
        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                videoCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        videoCodec = null;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void seekFrameFromMedia(int number) {
        try {
            if (mExtractor == null) {
                return;
            }
            // Frames at or past the length are ignored.
            if (number >= getLengthInFrames()) {
                return;
            }
            // Converts to microseconds and lands on the previous key frame, where decoding can
            // start; with frameWaitTime 40, frame 25 seeks to 1,000,000 µs.
            mExtractor.seekTo(Math.round((double) number * frameWaitTime * 1000), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            isEos = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void skipFrame() {
        try {
            if (!isEos) {
                boolean isEnd;

                if ((isEnd = writeSample(mExtractor, mExtractor.getSampleTime(), mExtractor.getSampleFlags()))) {
                    mExtractor.advance();
                    MediaCodec.BufferInfo out_bufferInfo = new MediaCodec.BufferInfo();
                    peekSample(out_bufferInfo);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rendered frame's time in ms, 0 when nothing is rendered, or -1 when decoding
     * throws.
     */
    public synchronized long readFrame(int nowFrame) {
        long timelock = 0;
        if (isEos) {
            return timelock;
        }
        if (mExtractor == null) {
            return timelock;
        }
        if (videoCodec == null) {
            return timelock;
        }
        nowPlayTime = ((double) nowFrame) * frameWaitTime;
        // Stops 2 ms short of the end: with duration 5000 and frameWaitTime 40, frame 125 gives
        // 5000 and returns 0, frame 124 gives 4960 and decodes.
        if (nowPlayTime >= videoDuration - 2) {
            return timelock;
        }

        try {
            if (isEos) return timelock;
            boolean isEnd;
            // The extractor advances only when the sample was queued, so a sample refused for lack
            // of a free input slot is retried on the next call.
            if ((isEnd = writeSample(mExtractor,
                    mExtractor.getSampleTime(), mExtractor.getSampleFlags()))) {
                mExtractor.advance();
            }
            if (isEos) return timelock;

            MediaCodec.BufferInfo out_bufferInfo = new MediaCodec.BufferInfo();
            peekSample(out_bufferInfo);
            // A fresh BufferInfo keeps size 0 when no output was ready, so nothing is rendered.
            if (out_bufferInfo.size == 0) {
                return timelock;
            }

            update();

            if (!mAvailableOutputBuffers.isEmpty()) {
                // Takes the head index, the one just peeked unless update cleared the queue on a
                // buffer change.
                int bufIndex = mAvailableOutputBuffers.remove();

                // Pop the sample off the queue and send it to {@link Surface}
                videoCodec.releaseOutputBuffer(bufIndex, true);
                // Presentation time converted from microseconds to milliseconds.
                timelock = out_bufferInfo.presentationTimeUs / 1000;
            }
        } catch (Exception e) {
            Log.i("MyData", " catch " + id + " path " + videoPath);
            timelock = -1;
            e.printStackTrace();
        }
        return timelock;
    }

    /**
     * Returns true only when a sample was handed to the codec; with no free input slot it returns
     * false and leaves isEos untouched.
     */
    public boolean writeSample(MediaExtractor extractor,
                               long presentationTimeUs,
                               int flags) {
        if (mExtractor == null) {
            return false;
        }
        if (videoCodec == null) {
            return false;
        }
        if (mAvailableInputBuffers == null) {
            return false;
        }
        boolean result = false;

        // Upload the sample data directly into the codec's input buffer

        if (!mAvailableInputBuffers.isEmpty()) {
            int index = mAvailableInputBuffers.remove();
            ByteBuffer buffer = mInputBuffers[index];
            int size = extractor.readSampleData(buffer, 0);
            if (size > 0) {
                try {
                    videoCodec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = true;
            } else {
                // readSampleData gives no bytes at the end of the track, which marks end of
                // stream.
                isEos = true;
            }
        }

        return result;
    }

    /**
     * Copies the oldest ready output's info without removing it from the queue.
     */
    protected boolean peekSample(MediaCodec.BufferInfo out_bufferInfo) {
        if (mExtractor == null) {
            return false;
        }
        if (videoCodec == null) {
            return false;
        }
        boolean result = false;

        update();

        if (!mAvailableOutputBuffers.isEmpty()) {
            int index = mAvailableOutputBuffers.peek();
            android.media.MediaCodec.BufferInfo info = mOutputBufferInfo[index];
            out_bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            result = true;
        }

        return result;
    }

    /**
     * Polls with zero timeout, taking every free input index and every ready output until the
     * codec answers try-again-later.
     */
    public void update() {
        if (mExtractor == null) {
            return;
        }
        if (videoCodec == null) {
            return;
        }

        int index;

        // Get valid input buffers from MediaCodec
        while ((index = videoCodec.dequeueInputBuffer(0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            mAvailableInputBuffers.add(index);
        }

        // Get output buffers filled with data and add them to our queue
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while ((index = videoCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {

            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    // After a buffer change the old indices refer to the replaced set, so the info
                    // array is rebuilt and the queue emptied.
                    mOutputBuffers = videoCodec.getOutputBuffers();
                    mOutputBufferInfo = new MediaCodec.BufferInfo[mOutputBuffers.length];
                    mAvailableOutputBuffers.clear();
                    continue;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // subsequent data will conform to new format
                    continue;

                default:
                    if (index < 0) {
                        // Any other negative status throws; readFrame catches it and returns -1.
                        throw new IllegalStateException(
                                "Unknown status from dequeueOutputBuffer");
                    }
                    // Stores this info under its buffer index; a new object is made for the next
                    // dequeue so stored entries are not overwritten.
                    mOutputBufferInfo[index] = info;
                    mAvailableOutputBuffers.add(index);
                    // Each stored buffer keeps its own info object
                    info = new MediaCodec.BufferInfo();
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureID() {
        return textureID;
    }

    @Override
    public void release() {
        super.release();
        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoCodec.release();
        }
        if (mExtractor != null)
            mExtractor.release();
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        videoCodec = null;
        mExtractor = null;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
