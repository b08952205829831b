/*
 * Converts a planar YUV 4:2:0 frame to RGB on the GPU. buildTextures only stores the three plane
 * buffers and the frame size; every draw uploads all three planes again as one-byte luminance
 * textures on the caller's texture units in onDrawArraysPre, and the shader samples them at the
 * same coordinate. setRotation rebuilds nothing: onDraw sends the texture coordinates through
 * turn, which remaps them on each draw. buildTextures must be called before the first draw, since
 * onDrawArraysPre reads the planes without a null check.
 */
package mobi.alriro.lib.filter.gpu.normal;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.util.OpenGlUtils;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * Draws a planar YUV 4:2:0 frame (BT.601, video range) as RGB. The planes are given with
 * buildTextures, kept, and uploaded to the three texture units when the filter draws.
 */
public class GPUImageYUV420PFilter extends GPUImageFilter {
    /**
     * Example: a Y sample of 0.0625 with U and V at 0.5 gives y, u and v of 0 and so black; the
     * matrix weights the chroma offsets into each channel.
     */
    private static final String YUV_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(yTexture, textureCoordinate).r - 0.0625);\n"
            + "    float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n"
            + "    float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}";
    /**
     * Index 0, 1 and 2 stand for Y, U and V in every parallel array below.
     */
    private static final String[] SAMPLER_NAMES = {"yTexture", "uTexture", "vTexture"};

    /**
     * Units are glActiveTexture values and samplers are the unit numbers given to the shader; each
     * pair must name the same unit, such as GL_TEXTURE1 with 1, or a plane is read from the wrong
     * texture.
     */
    private final int[] mTextureUnits;
    private final int[] mSamplers;
    private final int[] mSamplerLocations = new int[3];
    private final int[] mTextures = new int[3];
    private ByteBuffer[] mPlanes;
    private int mFrameWidth;
    private int mFrameHeight;
    private Rotation mRotation = Rotation.NORMAL;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    public GPUImageYUV420PFilter(int texUnitY, int texUnitU, int texUnitV, int samplerY, int samplerU, int samplerV) {
        super(NO_FILTER_VERTEX_SHADER, YUV_FRAGMENT_SHADER);
        mTextureUnits = new int[]{texUnitY, texUnitU, texUnitV};
        mSamplers = new int[]{samplerY, samplerU, samplerV};
    }

    /**
     * Turns and flips the frame on top of the texture coordinates the filter is drawn with.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
    }

    /**
     * Keeps the planes of a width x height frame: Y is full size, U and V are half size each way.
     */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // Buffers are kept by reference and read on every draw, so they must stay alive; Y needs
        // width x height bytes, U and V each (width / 2) x (height / 2).
        mPlanes = new ByteBuffer[]{y, u, v};
        mFrameWidth = width;
        mFrameHeight = height;
    }

    @Override
    protected void onInit() {
        super.onInit();
        for (int i = 0; i < 3; i++) {
            mSamplerLocations[i] = GLES20.glGetUniformLocation(mGLProgId, SAMPLER_NAMES[i]);
            // createTexture leaves each texture bound; storage comes only with the first upload at
            // draw time.
            mTextures[i] = OpenGlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        }
    }

    @Override
    protected void onDestroy() {
        GLES20.glDeleteTextures(3, mTextures, 0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Only the texture coordinates change; the quad buffer is passed on as it came.
        super.onDraw(textureId, cubeBuffer, turn(textureBuffer));
    }

    /**
     * Maps each coordinate the way the texture coordinates of mRotation and the flips map the
     * upright ones.
     */
    private FloatBuffer turn(FloatBuffer textureBuffer) {
        // Unturned and unflipped, the caller's buffer is used as is, with nothing allocated.
        if (mRotation == Rotation.NORMAL && !mFlipHorizontal && !mFlipVertical) {
            return textureBuffer;
        }
        // Reads exactly four (s, t) pairs, the quad's corners, into a new array and a new direct
        // buffer on each draw.
        float[] coords = new float[8];
        textureBuffer.position(0);
        textureBuffer.get(coords);
        for (int i = 0; i < coords.length; i += 2) {
            float s = coords[i];
            float t = coords[i + 1];
            // Example for ROTATION_90: corner (0, 0) becomes (0, 1) and (1, 0) becomes (0, 0).
            if (mRotation == Rotation.ROTATION_90) {
                coords[i] = t;
                coords[i + 1] = 1.0f - s;
            } else if (mRotation == Rotation.ROTATION_270) {
                coords[i] = 1.0f - t;
                coords[i + 1] = s;
            }
            // Flips apply after the turn, to the turned coordinates, as
            // OpenGlUtils.textureCoordinates applies them.
            if (mFlipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (mFlipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return OpenGlUtils.createFloatBuffer(coords);
    }

    @Override
    protected void onDrawArraysPre() {
        // One-byte rows are tightly packed; with the default four-byte alignment a row width not a
        // multiple of four, such as the chroma width 90 of a frame 180 wide, would start each row
        // at the wrong byte.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            // Integer halving: a 101 x 75 frame gives 50 x 37 chroma planes.
            int width = i == 0 ? mFrameWidth : mFrameWidth / 2;
            int height = i == 0 ? mFrameHeight : mFrameHeight / 2;
            GLES20.glActiveTexture(mTextureUnits[i]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // Rewinding lets the same buffer be uploaded again on every draw.
            mPlanes[i].position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mPlanes[i]);
            GLES20.glUniform1i(mSamplerLocations[i], mSamplers[i]);
        }
    }
}
