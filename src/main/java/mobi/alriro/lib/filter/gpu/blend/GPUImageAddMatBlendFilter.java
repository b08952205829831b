/*
 * Additive blend of a second texture onto the first. The second's colour, weighted by its alpha,
 * is added and clamped to 1, while the picture's own alpha is kept. Example: base 0.6 plus mat 0.8
 * at alpha 0.5 gives 1.0.
 */
package mobi.alriro.lib.filter.gpu.blend;

import mobi.alriro.lib.filter.gpu.father.GPUImageTwoInputFilter;

/**
 * Adds the second input (a matte frame) onto the picture.
 */
public class GPUImageAddMatBlendFilter extends GPUImageTwoInputFilter {
    private static final String ADD_MAT_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 mat = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    gl_FragColor = vec4(min(base.rgb + mat.rgb * mat.a, vec3(1.0)), base.a);\n"
            + "}";

    public GPUImageAddMatBlendFilter() {
        super(ADD_MAT_FRAGMENT_SHADER);
    }
}
