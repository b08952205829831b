/*
 * Fades each pixel towards black by its distance from the texture centre, keeping its alpha.
 */
package mobi.alriro.lib.filter.gpu.vignette;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;

/**
 * Darkens the picture towards black from 0.3 to 0.75 of the way from the centre.
 */
public class GPUImageVignetteFilter extends GPUImageFilter {
    /**
     * Distance is in texture units, so on a non-square output the fade is oval; the edge midpoint
     * at 0.5 is darkened by about two fifths and a corner at about 0.707 is nearly black.
     */
    private static final String VIGNETTE_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float percent = smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5, 0.5)));\n"
            + "    gl_FragColor = vec4(mix(color.rgb, vec3(0.0), percent), color.a);\n"
            + "}";

    public GPUImageVignetteFilter() {
        super(NO_FILTER_VERTEX_SHADER, VIGNETTE_FRAGMENT_SHADER);
    }
}
