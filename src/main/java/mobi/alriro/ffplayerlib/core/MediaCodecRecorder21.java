/*
 * Drains Lollipop-level MediaCodec video and audio encoders into one shared muxer and picks an
 * audio encoder by MIME type. Each drain method signals end of input if asked, then loops on
 * dequeueOutputBuffer with a 10 ms timeout, writing each filled buffer through
 * getOutputBuffer(index). The muxer is started only by the video path when its output format
 * arrives, and the isStartMuxer flag gates every write on both paths. The audio path adds its
 * track on its own format change but never starts the muxer, so the order in which the two
 * encoders report their formats matters.
 */
package mobi.alriro.ffplayerlib.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MediaCodecRecorder21 extends MediaCodecRecorder {


    /**
     * Passes every setting straight to the base recorder, which owns mEncoder, audioEncoder,
     * mMuxer and the buffer info objects used below.
     */
    public MediaCodecRecorder21(int width, int height, int frameRate, int sampleRate, int mBit){
        super(width, height, frameRate, sampleRate, mBit);
    }

    @Override
    public boolean drainEncoder(boolean endOfStream) {
        if (mEncoder == null) {
            return false;
        }
        // Ending through signalEndOfInputStream makes the loop below keep waiting past empty polls
        // until the encoder emits a buffer flagged end of stream.
        if (endOfStream) {
            try {
                mEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            while (true) {

                // The timeout is in microseconds, so each poll waits at most 10 ms.
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // While still recording, an empty poll means everything ready is written, so
                    // the call returns true and the caller may feed more frames.
                    if (!endOfStream) {
                        return true;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    // The video format change is the only place here that adds the video track and
                    // starts the muxer; later audio addTrack calls would hit an already-started
                    // muxer.
                    mTrackIndex = mMuxer.addTrack(newFormat);
                    mMuxer.start();
                    isStartMuxer = true;
                }
                // Subsequent data will conform to new format.
                else if (encoderStatus < 0) {
                    // Other status codes are ignored
                } else {
                    ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                    if (encodedData == null) {
                        return false;
                    }
                    // Codec config data is already inside the format given to addTrack, so its
                    // size is zeroed to keep it out of the sample stream.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mBufferInfo.size = 0;
                    }
                    if (mBufferInfo.size != 0) {
                        // Position and limit narrow the buffer to exactly the bytes the codec
                        // filled, which is what writeSampleData reads.
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                        // Samples produced before the muxer starts are dropped but their buffers
                        // are still returned to the codec.
                        if (isStartMuxer) {
                            mMuxer.writeSampleData(mTrackIndex, encodedData,
                                    mBufferInfo);
                        }
                    }
                    // Every dequeued index must go back to the codec, written or not, or the
                    // encoder runs out of output buffers.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w("MyData", "reached end of stream unexpectedly");
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any codec or muxer exception ends the drain and returns false.
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public boolean drainAudioEncoder(boolean endOfStream) {
        if (audioEncoder == null) {
            return false;
        }
        // The audio encoder is fed through input buffers, so end of input is an empty buffer
        // carrying the end-of-stream flag; if no input slot frees up within 10 ms the method
        // returns false without draining.
        if (endOfStream) {
            try {
                int inputIndex = audioEncoder.dequeueInputBuffer(10000L);
                if (inputIndex < 0) {
                    return false;
                }
                audioEncoder.queueInputBuffer(inputIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            while (true) {
                int encoderStatus = audioEncoder.dequeueOutputBuffer(mAudioBufferInfo, 10000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return true;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = audioEncoder.getOutputFormat();
                    // Only records the audio track index; the muxer start is left to the video
                    // drain.
                    mAudioTrackIndex = mMuxer.addTrack(newFormat);
                } else if (encoderStatus < 0) {
                    // Other status codes are ignored
                } else {
                    ByteBuffer encodedData = audioEncoder.getOutputBuffer(encoderStatus);
                    if (encodedData == null) {
                        return false;
                    }
                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mAudioBufferInfo.size = 0;
                    }
                    // Drops exactly one sample: the first non-empty audio sample after the flag
                    // was set is zeroed and the flag cleared. For example, a first 2048-byte frame
                    // is skipped and every later frame is written.
                    if (mAudioBufferInfo.size != 0 && mDropAudioWarmUp) {
                        mAudioBufferInfo.size = 0;
                        mDropAudioWarmUp = false;
                    }

                    if (mAudioBufferInfo.size != 0) {
                        encodedData.position(mAudioBufferInfo.offset);
                        encodedData.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                        // Audio written before the video path starts the muxer is discarded.
                        if (isStartMuxer) {
                            mMuxer.writeSampleData(mAudioTrackIndex, encodedData,
                                    mAudioBufferInfo);
                        }
                    }
                    audioEncoder.releaseOutputBuffer(encoderStatus, false);
                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w("MyData", "reached end of stream unexpectedly");
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    @Override
    protected MediaCodecInfo selectAudioCodec(String mimeType) {
        // Scans the codec list in its given order and returns the first encoder whose supported
        // types match mimeType ignoring case, or null if none does.
        MediaCodecInfo result = null;
        {
            MediaCodecList mediaCodecList = new MediaCodecList(0);
            for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
                if (codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (int i = 0; i < types.length; i++) {
                        if (types[i].equalsIgnoreCase(mimeType)) {
                            result = codecInfo;
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }
}
