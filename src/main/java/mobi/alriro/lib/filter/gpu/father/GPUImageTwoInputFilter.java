package mobi.alriro.lib.filter.gpu.father;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import mobi.alriro.lib.filter.gpu.util.OpenGlUtils;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * A filter with a second input: a bitmap given through setBitmap, sampled as
 * inputImageTexture2 at textureCoordinate2.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    private int mFilterSecondTextureCoordinateAttribute;
    private int mFilterInputTextureUniform2;
    private int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private FloatBuffer mTexture2CoordinatesBuffer;
    private volatile Bitmap mBitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    protected void onInit() {
        super.onInit();
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2");
    }

    @Override
    protected void onInitialized() {
        // A new context has no copy of the second input yet.
        setBitmap(mBitmap);
    }

    /**
     * Sets the second input. It is uploaded before the next draw, every time it is set.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only the latest bitmap is uploaded; the caller recycles the ones it replaced.
                Bitmap latest = mBitmap;
                if (latest == null || latest.isRecycled()) {
                    return;
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                mFilterSourceTexture2 = OpenGlUtils.loadTexture(latest, mFilterSourceTexture2, false);
            }
        });
    }

    /**
     * Sets how the second input is laid on the quad.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mTexture2CoordinatesBuffer = OpenGlUtils.createFloatBuffer(
                OpenGlUtils.textureCoordinates(rotation, flipHorizontal, flipVertical));
    }

    @Override
    protected void onDestroy() {
        OpenGlUtils.deleteTexture(mFilterSourceTexture2);
        mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
        FloatBuffer coordinates = mTexture2CoordinatesBuffer;
        coordinates.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, coordinates);
    }
}
