/*
 * Single-pass Gaussian blur whose sample spacing follows the output size. onInit looks up the
 * texelStep uniform after the base filter has built the program. onDrawArraysPre then sets it
 * before every draw from mBlurSize and the current output width and height.
 */
package mobi.alriro.lib.filter.gpu.advance;

import android.opengl.GLES20;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;

/**
 * Gaussian blur over a 9 x 9 grid of samples whose spacing is blurSize pixels.
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    /**
     * Each of the 81 taps is weighted by exp(-(x*x + y*y) / 8), and the sum is divided by the
     * total weight so brightness is kept. The corner taps weigh exp(-4).
     */
    private static final String BLUR_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelStep;\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    float total = 0.0;\n"
            + "    for (int x = -4; x <= 4; x++) {\n"
            + "        for (int y = -4; y <= 4; y++) {\n"
            + "            float weight = exp(-float(x * x + y * y) / 8.0);\n"
            + "            sum += weight * texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelStep);\n"
            + "            total += weight;\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = sum / total;\n"
            + "}";

    private final float mBlurSize;
    private int mTexelStepLocation;

    public GPUImageGaussianBlurFilter(float blurSize) {
        super(NO_FILTER_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
        mBlurSize = blurSize;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mTexelStepLocation = GLES20.glGetUniformLocation(mGLProgId, "texelStep");
    }

    @Override
    protected void onDrawArraysPre() {
        // Dividing by the output size turns pixels into texture units. blurSize 2 on a
        // 1000-pixel-wide output gives 0.002, so the taps reach 8 pixels to each side.
        GLES20.glUniform2f(mTexelStepLocation, mBlurSize / mOutputWidth, mBlurSize / mOutputHeight);
    }
}
