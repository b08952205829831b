/*
 * Darkens the picture pixel by pixel by the brightness of the matching pixel in the second input,
 * keeping the first input's alpha; the two-input base class supplies the light bitmap and where it
 * lies on the quad.
 */
package mobi.alriro.lib.filter.gpu.effect;

import mobi.alriro.lib.filter.gpu.father.GPUImageTwoInputFilter;

/**
 * Lights the picture only where the second input (a light frame on black) is bright.
 */
public class GPUImageSpotlightFilter extends GPUImageTwoInputFilter {
    /**
     * Brightness is the BT.601 luma of the light pixel, and its weights sum to 1, so white light
     * leaves the colour as it is and a grey of 0.5 halves every channel.
     */
    private static final String SPOTLIGHT_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 light = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    float brightness = dot(light.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    gl_FragColor = vec4(color.rgb * brightness, color.a);\n"
            + "}";

    public GPUImageSpotlightFilter() {
        super(SPOTLIGHT_FRAGMENT_SHADER);
    }
}
