/*
 * Maps a GPUFilterType to a new single-pass GPUImageFilter. Each filter pairs the default vertex
 * shader with a fragment shader assembled from the string constants below. NOFILTER gives the
 * pass-through filter instead. The three zoom types share one shader template and differ only in
 * the scale literal spliced into it. Each call builds a separate filter object, so no filter is
 * shared between callers.
 */
package mobi.alriro.lib.filter.gpu;

import android.content.Context;

import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

/**
 * Builds a new filter for a type. SPOTLIGHT needs its light frames and is built by its part;
 * it, MAGOVIDEO_NONE and null give null.
 */
public class GPUFilterFactory {
    /**
     * Every shader below begins with this prefix, so the precision, the interpolated coordinate
     * and the input sampler are declared once.
     */
    private static final String HEADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n";

    /**
     * Replaces each colour with a weighted sum of red, green and blue while keeping alpha. The
     * weights add up to 1, so white stays white.
     */
    private static final String GRAY_FRAGMENT_SHADER = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "    gl_FragColor = vec4(vec3(luminance), color.a);\n"
            + "}";

    /**
     * Inverts colour but not alpha: a pixel of (0.2, 0.5, 1.0) becomes (0.8, 0.5, 0.0).
     */
    private static final String INVERT_FRAGMENT_SHADER = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(1.0 - color.rgb, color.a);\n"
            + "}";

    // Red and blue are taken from either side of each pixel.
    private static final String RGB_FRAGMENT_SHADER = HEADER
            + "void main() {\n"
            + "    vec2 offset = vec2(0.01, 0.0);\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float red = texture2D(inputImageTexture, textureCoordinate + offset).r;\n"
            + "    float blue = texture2D(inputImageTexture, textureCoordinate - offset).b;\n"
            + "    gl_FragColor = vec4(red, color.g, blue, color.a);\n"
            + "}";

    // The right half shows the left half mirrored.
    private static final String RIGHT_MIRROR_FRAGMENT_SHADER = HEADER
            + "void main() {\n"
            + "    vec2 position = textureCoordinate;\n"
            + "    if (position.x > 0.5) {\n"
            + "        position.x = 1.0 - position.x;\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, position);\n"
            + "}";

    /**
     * Doubling the coordinate and keeping its fraction tiles the picture 2 x 2. x = 0.25 and x =
     * 0.75 both sample 0.5, so each quadrant shows the whole picture shrunk.
     */
    private static final String FOUR_GRID_FRAGMENT_SHADER = HEADER
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, fract(textureCoordinate * 2.0));\n"
            + "}";

    /**
     * Types are compared one at a time, and any value not matched ends at the final null. The
     * context is not read.
     */
    public static GPUImageFilter createFilterForType(Context context, GPUFilterType type) {
        if (type == GPUFilterType.NOFILTER) {
            return new GPUImageNoFilter();
        } else if (type == GPUFilterType.VIDEO_GRAY) {
            return createFilter(GRAY_FRAGMENT_SHADER);
        } else if (type == GPUFilterType.VIDEO_INVERT) {
            return createFilter(INVERT_FRAGMENT_SHADER);
        } else if (type == GPUFilterType.VIDEO_RGB) {
            return createFilter(RGB_FRAGMENT_SHADER);
        } else if (type == GPUFilterType.RIGHT_MIRROR) {
            return createFilter(RIGHT_MIRROR_FRAGMENT_SHADER);
        } else if (type == GPUFilterType.FOUR_GRID) {
            return createFilter(FOUR_GRID_FRAGMENT_SHADER);
        } else if (type == GPUFilterType.VIDEO_BIG1) {
            // Larger literals zoom further: 1.1, 1.2 and 1.3 show about 91, 83 and 77 percent of
            // each side.
            return createFilter(zoomFragmentShader("1.1"));
        } else if (type == GPUFilterType.VIDEO_BIG1_1) {
            return createFilter(zoomFragmentShader("1.2"));
        } else if (type == GPUFilterType.VIDEO_BIG2) {
            return createFilter(zoomFragmentShader("1.3"));
        }
        return null;
    }

    /**
     * Every type shares the same vertex shader, so only the fragment stage differs between them.
     */
    private static GPUImageFilter createFilter(String fragmentShader) {
        return new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Enlarges the picture about its centre by scale.
     */
    private static String zoomFragmentShader(String scale) {
        // The scale is spliced into GLSL as written, so it must be a float literal with a decimal
        // point. Example with 1.2: coordinate 1.0 maps to 0.5 / 1.2 + 0.5 = 0.917, so the edges
        // are cut off and the centre is enlarged.
        return HEADER
                + "void main() {\n"
                + "    vec2 position = (textureCoordinate - 0.5) / " + scale + " + 0.5;\n"
                + "    gl_FragColor = texture2D(inputImageTexture, position);\n"
                + "}";
    }
}
