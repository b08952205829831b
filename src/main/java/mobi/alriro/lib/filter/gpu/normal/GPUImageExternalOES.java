package mobi.alriro.lib.filter.gpu.normal;

import android.opengl.GLES11Ext;

/**
 * Pass-through with a transform whose input is an external (SurfaceTexture) texture, such as
 * the frames a MediaCodec decodes.
 */
public class GPUImageExternalOES extends GPUImageNoFilter {
    private static final String OES_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public GPUImageExternalOES() {
        super(OES_FRAGMENT_SHADER);
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}
