/*
 * Turns a series of bitmaps and PCM chunks into an MP4 file. prepare picks the encoders,
 * configures them, opens the muxer and makes an EGL context current over the video encoder's input
 * Surface; with audio it also pushes one silent buffer so the audio track exists before the muxer
 * starts. recordImage and recordSample each feed one input and then drain the ready output. The
 * video drain starts the muxer at its format change, and no sample of either track is written
 * before that. stop ends both streams and finishes the file; releaseEncoder frees everything
 * without finishing it.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Writes an MP4 with H.264 video and AAC audio through MediaCodec and MediaMuxer. Bitmaps are
 * drawn with GLES into the video encoder's input Surface; PCM (interleaved 16-bit stereo) is
 * queued into the audio encoder. Every call must come from the thread that called prepare,
 * because the EGL context is current there.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaCodecRecorder {
    private static final String MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Seconds between key frames, as MediaFormat reads KEY_I_FRAME_INTERVAL.
     */
    private static final int IFRAME_INTERVAL = 1;
    /**
     * AAC bit rate in bits per second, 128 kbit/s.
     */
    private static final int AUDIO_BIT_RATE = 128000;
    /**
     * Attribute of the EGL_ANDROID_recordable extension; asking for it picks a config whose
     * surfaces a video encoder can take.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Passes each quad vertex through unchanged and hands its texture point to the fragment stage.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}";
    /**
     * Colours each pixel straight from the bitmap texture bound to unit 0.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";
    // x, y of the full-screen quad and the texture point drawn there; bitmap row 0 is t = 0, so
    // the top of the picture goes to the top of the frame.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    protected int width;
    protected int height;
    protected int frameRate;
    /**
     * -1 means no audio encoder is made and recordSample always returns false.
     */
    protected int sampleRate;
    protected int bitRate;

    protected MediaCodec mEncoder;
    protected MediaCodec audioEncoder;
    protected MediaCodec.BufferInfo mBufferInfo;
    protected MediaCodec.BufferInfo mAudioBufferInfo;
    protected MediaMuxer mMuxer;
    /**
     * Stays -1 until the video encoder reports its output format in drainEncoder.
     */
    protected int mTrackIndex = -1;
    /**
     * Set from the audio format change during prepare's warm-up.
     */
    protected int mAudioTrackIndex = -1;
    /**
     * Becomes true only in the video drain, right after MediaMuxer.start. While it is false,
     * neither drain writes samples and stop skips MediaMuxer.stop.
     */
    protected boolean isStartMuxer;

    /**
     * Set when prepare queues its silent buffer. The audio drain then zeroes the size of the first
     * non-empty output and clears the flag, so that silence never reaches the file.
     */
    protected boolean mDropAudioWarmUp;
    /**
     * Created by the video encoder; frames reach the encoder only through the EGL window surface
     * built on it.
     */
    private Surface mInputSurface;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private int mProgram;
    private int mTextureId;
    private FloatBuffer mQuad;

    /**
     * A sampleRate of -1 records no audio track. Width and height should be multiples of 16.
     */
    public MediaCodecRecorder(int width, int height, int frameRate, int sampleRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    /**
     * Creates the encoders chosen from the codec list, the muxer and the EGL surface. Returns false
     * when no encoder for a needed type is listed or any step fails; the caller then calls
     * releaseEncoder.
     */
    public boolean prepare(String outputPath) {
        // The steps run in this order because each needs the one before: the input Surface exists
        // only after configure, EGL needs that Surface, and the warm-up needs the muxer to add its
        // track to.
        try {
            // selectAudioCodec finds an encoder for any type, the video one too.
            MediaCodecInfo videoCodec = selectAudioCodec(MIME_TYPE);
            if (videoCodec == null) {
                Log.i("MyData", "no encoder for " + MIME_TYPE);
                return false;
            }
            MediaCodecInfo audioCodec = null;
            if (sampleRate != -1) {
                audioCodec = selectAudioCodec(AUDIO_MIME_TYPE);
                if (audioCodec == null) {
                    Log.i("MyData", "no encoder for " + AUDIO_MIME_TYPE);
                    return false;
                }
            }

            mBufferInfo = new MediaCodec.BufferInfo();
            // COLOR_FormatSurface tells the encoder that its input comes from createInputSurface
            // rather than from byte buffers.
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            mEncoder = MediaCodec.createByCodecName(videoCodec.getName());
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is allowed only between configure and start.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();

            if (audioCodec != null) {
                mAudioBufferInfo = new MediaCodec.BufferInfo();
                // Two channels, matching the interleaved stereo PCM that recordSample takes.
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, sampleRate, 2);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                // Asks for input buffers of 4096 bytes, the size of the warm-up buffer;
                // recordSample cuts each chunk to what fits.
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
                audioEncoder = MediaCodec.createByCodecName(audioCodec.getName());
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }

            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackIndex = -1;
            mAudioTrackIndex = -1;
            isStartMuxer = false;

            if (!prepareEgl()) {
                return false;
            }

            if (audioEncoder != null) {
                // MediaMuxer accepts tracks only before start(), and only the video drain starts it,
                // so the audio track is added now from a short silent buffer. Its output is dropped
                // whenever it arrives, before or after the muxer starts.
                int index = -1;
                // Up to 100 waits of 10 ms each, about one second, for a free input buffer.
                for (int i = 0; i < 100 && index < 0; i++) {
                    index = audioEncoder.dequeueInputBuffer(10000L);
                }
                if (index < 0) {
                    return false;
                }
                ByteBuffer inputBuffer = getAudioInputBuffer(index);
                inputBuffer.clear();
                // 4096 zero bytes are 1024 stereo frames of 16-bit silence (4096 / 2 channels / 2
                // bytes).
                inputBuffer.put(new byte[4096]);
                mDropAudioWarmUp = true;
                audioEncoder.queueInputBuffer(index, 0, 4096, 0, 0);
                // Each pass drains what is ready; the loop ends once the format change has set
                // mAudioTrackIndex, or after 100 passes.
                for (int i = 0; i < 100 && mAudioTrackIndex < 0; i++) {
                    if (!drainAudioEncoder(false)) {
                        return false;
                    }
                }
                // Prepare fails rather than go on without an audio track.
                if (mAudioTrackIndex < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean prepareEgl() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return false;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            return false;
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Succeeds only if at least one config matches; the first one is used.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] < 1) {
            return false;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Client version 2 matches the GLES20 calls used for drawing.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            return false;
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // Rendering to this surface feeds the video encoder directly.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface, surfaceAttribs, 0);
        if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
            return false;
        }
        // A context is current on one thread at a time; this binds it to the caller.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            return false;
        }

        // A zero program means a shader failed to compile or link.
        mProgram = loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (mProgram == 0) {
            return false;
        }
        int[] textures = new int[1];
        // One texture is made here and refilled with each frame in recordImage.
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping with no mipmaps lets GLES 2 sample textures whose sides are not
        // powers of two, as bitmap sizes usually are.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // glVertexAttribPointer reads a direct buffer in native byte order, so the Java float
        // array is copied into one.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        // Frames fill the whole width x height encoder surface.
        GLES20.glViewport(0, 0, width, height);
        return true;
    }

    /**
     * Returns 0 when either shader or the link fails, deleting what was made.
     */
    private int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Shaders can be deleted once linked; the program keeps what it needs.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns the shader handle, or 0 after deleting a shader that did not compile.
     */
    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Draws a width x height bitmap as the frame at timeMs milliseconds and moves the ready output
     * into the muxer.
     */
    public boolean recordImage(Bitmap frame, long timeMs) {
        // A recycled bitmap cannot be uploaded, so it is refused before any GL work.
        if (mEncoder == null || frame == null || frame.isRecycled()) {
            return false;
        }
        try {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            // Re-uploads the bitmap every frame, sized to the bitmap. The full-screen quad then
            // stretches it to the viewport, so a bitmap of another size is scaled, not cropped.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "inputImageTexture"), 0);
            int position = GLES20.glGetAttribLocation(mProgram, "position");
            int coordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
            mQuad.position(0);
            // A stride of 16 bytes is one vertex: four floats of four bytes, with x and y first.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(position);
            // Starting at float 2 reads each vertex's s and t with the same stride.
            mQuad.position(2);
            GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(coordinate);
            // Four vertices as a triangle strip make the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(coordinate);
            // The encoder takes nanoseconds: a frame at 40 ms is stamped 40 * 1,000,000 =
            // 40,000,000 ns.
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timeMs * 1000000L);
            // Swapping hands the drawn frame to the encoder.
            if (!EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Drains without waiting for end of stream, so it returns once no output is ready.
        return drainEncoder(false);
    }

    /**
     * Queues interleaved 16-bit stereo PCM (at most 4096 bytes) at timeUs microseconds and moves
     * the ready output into the muxer.
     */
    public boolean recordSample(byte[] pcm, long timeUs) {
        if (audioEncoder == null || pcm == null) {
            return false;
        }
        try {
            // Waits up to 10 ms for a free input buffer.
            int index = audioEncoder.dequeueInputBuffer(10000L);
            // With no free input buffer, output is drained once to free one.
            if (index < 0) {
                // Its result is ignored; only the second dequeue decides.
                drainAudioEncoder(false);
                index = audioEncoder.dequeueInputBuffer(10000L);
            }
            if (index < 0) {
                return false;
            }
            ByteBuffer inputBuffer = getAudioInputBuffer(index);
            inputBuffer.clear();
            // A chunk longer than the buffer is cut: 5000 bytes into a 4096-byte buffer queues
            // 4096 and loses the last 904.
            int length = Math.min(pcm.length, inputBuffer.remaining());
            inputBuffer.put(pcm, 0, length);
            // timeUs becomes the sample's time in microseconds; flags 0 marks ordinary data.
            audioEncoder.queueInputBuffer(index, 0, length, timeUs, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return drainAudioEncoder(false);
    }

    /**
     * The buffer-array API is used instead of getInputBuffer(int), which needs API 21.
     */
    @SuppressWarnings("deprecation")
    private ByteBuffer getAudioInputBuffer(int index) {
        return audioEncoder.getInputBuffers()[index];
    }

    /**
     * Moves all ready video output into the muxer, starting the muxer at the format change. With
     * endOfStream it signals end of input and loops until the END_OF_STREAM buffer arrives.
     */
    @SuppressWarnings("deprecation")
    public boolean drainEncoder(boolean endOfStream) {
        if (mEncoder == null) {
            return false;
        }
        if (endOfStream) {
            try {
                // Surface input ends only this way; it makes the encoder emit END_OF_STREAM after
                // the last frame.
                mEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
            while (true) {
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L);
                // Without endOfStream, a timeout means nothing more is ready and the drain
                // returns; with it, the loop keeps polling until the END_OF_STREAM buffer arrives.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return true;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Old arrays are stale after this signal, so indexes must be looked up in the
                    // new one.
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    // The audio track was already added in prepare, so starting here makes the
                    // file contain both tracks.
                    mTrackIndex = mMuxer.addTrack(newFormat);
                    mMuxer.start();
                    isStartMuxer = true;
                } else if (encoderStatus >= 0) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        return false;
                    }
                    // Codec-config data is already part of the format given to addTrack, so it is
                    // not written as a sample.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mBufferInfo.size = 0;
                    }
                    // Output that arrives before the muxer starts is released unwritten.
                    if (mBufferInfo.size != 0 && isStartMuxer) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                        mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    }
                    // Every dequeued buffer goes back to the encoder, whether it was written or
                    // not.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same loop as drainEncoder, for audio, except that it only adds the track; only the video
     * drain starts the muxer.
     */
    @SuppressWarnings("deprecation")
    public boolean drainAudioEncoder(boolean endOfStream) {
        if (audioEncoder == null) {
            return false;
        }
        if (endOfStream) {
            try {
                audioEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();
            while (true) {
                int encoderStatus = audioEncoder.dequeueOutputBuffer(mAudioBufferInfo, 10000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return true;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = audioEncoder.getOutputFormat();
                    // Only adds the track; starting the muxer is left to the video drain, which
                    // must come after this.
                    mAudioTrackIndex = mMuxer.addTrack(newFormat);
                } else if (encoderStatus >= 0) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        return false;
                    }
                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mAudioBufferInfo.size = 0;
                    }
                    // Drops the encoded warm-up silence from prepare: the first non-empty output
                    // after the flag is set is discarded once.
                    if (mAudioBufferInfo.size != 0 && mDropAudioWarmUp) {
                        mAudioBufferInfo.size = 0;
                        mDropAudioWarmUp = false;
                    }
                    // Audio output before the first video format change is discarded.
                    if (mAudioBufferInfo.size != 0 && isStartMuxer) {
                        encodedData.position(mAudioBufferInfo.offset);
                        encodedData.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                        mMuxer.writeSampleData(mAudioTrackIndex, encodedData, mAudioBufferInfo);
                    }
                    audioEncoder.releaseOutputBuffer(encoderStatus, false);
                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first encoder in the codec list whose types match mimeType, ignoring case; null when
     * none does.
     */
    @SuppressWarnings("deprecation")
    protected MediaCodecInfo selectAudioCodec(String mimeType) {
        // Walks every listed codec in order, skipping decoders.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Ends both streams, drains them and finishes the file, then frees everything.
     */
    public void stop() {
        // Ends the video first, blocking until its END_OF_STREAM buffer drains.
        if (mEncoder != null) {
            drainEncoder(true);
        }
        if (audioEncoder != null) {
            // A buffer-fed AAC encoder takes no signalEndOfInputStream, so the end of the audio is
            // an empty input buffer carrying the END_OF_STREAM flag.
            try {
                int index = -1;
                // Up to 100 tries of 10 ms; draining between tries returns output buffers so the
                // encoder can free an input.
                for (int i = 0; i < 100 && index < 0; i++) {
                    index = audioEncoder.dequeueInputBuffer(10000L);
                    if (index < 0) {
                        drainAudioEncoder(false);
                    }
                }
                if (index >= 0) {
                    audioEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // Cleared so the loop below waits for the flag set by the END_OF_STREAM
                    // output, not one left from before.
                    mAudioBufferInfo.flags = 0;
                    // Up to 100 drains, stopping early on the END_OF_STREAM flag or a drain
                    // failure.
                    for (int i = 0; i < 100 && (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; i++) {
                        if (!drainAudioEncoder(false)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // MediaMuxer.stop throws on a muxer that never started, so a file that got no video output
        // is only released.
        if (mMuxer != null && isStartMuxer) {
            try {
                mMuxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isStartMuxer = false;
        }
        releaseEncoder();
    }

    /**
     * Frees the encoders, the muxer, the EGL surface and context without finishing the file.
     */
    public void releaseEncoder() {
        if (mEncoder != null) {
            try {
                // stop can throw; its failure does not keep release from running.
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioEncoder.release();
            audioEncoder = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is detached from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            }
            if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            }
            // Frees EGL's per-thread state for this thread.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Reset even when EGL was never set up, so a second call skips the EGL block.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        // The encoder's Surface is released after the EGL surface built on it is gone.
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMuxer = null;
        }
        isStartMuxer = false;
    }
}
