/*
 * Draws its input unchanged while moving the quad's corners by a 4x4 matrix uniform, the identity
 * until setTransform is called; subclasses swap the fragment shader through the protected
 * constructor.
 */
package mobi.alriro.lib.filter.gpu.normal;

import android.opengl.GLES20;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;

/**
 * Pass-through filter whose quad is moved by a 4x4 transform (column-major, as
 * android.opengl.Matrix builds it). The array given is read on every draw.
 */
public class GPUImageNoFilter extends GPUImageFilter {
    private static final String TRANSFORM_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = transformMatrix * position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    /**
     * Column-major identity, sent untransposed on every draw in onDrawArraysPre.
     */
    private float[] mTransform = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
    private int mTransformLocation;

    public GPUImageNoFilter() {
        this(NO_FILTER_FRAGMENT_SHADER);
    }

    protected GPUImageNoFilter(String fragmentShader) {
        super(TRANSFORM_VERTEX_SHADER, fragmentShader);
    }

    @Override
    protected void onInit() {
        super.onInit();
        mTransformLocation = GLES20.glGetUniformLocation(mGLProgId, "transformMatrix");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(mTransformLocation, 1, false, mTransform, 0);
    }

    /**
     * The array is stored as given, not copied, so later writes to it change the next draws; it
     * must hold at least 16 floats.
     */
    public void setTransform(float[] transform) {
        mTransform = transform;
    }
}
