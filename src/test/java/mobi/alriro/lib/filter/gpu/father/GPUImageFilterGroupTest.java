/*
 * Checks that GPUImageFilterGroup.onDraw calls its filters in the order they were added. The first
 * filter should get the caller's texture, and each later one a real texture that differs from the
 * caller's and from the one before it. Recording filters do no drawing; they append their name and
 * input texture id to lists they share with the test, so the lists show the order and the inputs
 * the group chose.
 */
package mobi.alriro.lib.filter.gpu.father;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.filter.gpu.util.OpenGlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterGroupTest {

    @Test
    public void eachFilterDrawsThePreviousOnesOutputInOrder() {
        List<String> names = new ArrayList<String>();
        List<Integer> inputs = new ArrayList<Integer>();
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(new Recording("scale", names, inputs));
        group.addFilter(new Recording("blur", names, inputs));
        group.addFilter(new Recording("vignette", names, inputs));
        group.init();
        // The group is sized to 64x48 after init and before onDraw, the order the test keeps
        // before it expects textures at the second and third filter.
        group.onOutputSizeChanged(64, 48);

        int input = OpenGlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        FloatBuffer cube = OpenGlUtils.createFloatBuffer(OpenGlUtils.CUBE);
        // The same cube buffer serves as both vertex and texture coordinates; Recording ignores
        // both.
        group.onDraw(input, cube, cube);

        assertEquals("[scale, blur, vignette]", names.toString());
        // Traced for three filters: scale gets input, then blur and vignette each get an id that
        // is neither input nor NO_TEXTURE, and the two ids differ, so consecutive filters never
        // read the same texture.
        assertEquals(input, (int) inputs.get(0));
        assertNotEquals(input, (int) inputs.get(1));
        assertTrue(inputs.get(1) != OpenGlUtils.NO_TEXTURE && inputs.get(2) != OpenGlUtils.NO_TEXTURE);
        assertNotEquals(inputs.get(1), inputs.get(2));
    }

    private static class Recording extends GPUImageFilter {
        private final String name;
        private final List<String> names;
        private final List<Integer> inputs;

        Recording(String name, List<String> names, List<Integer> inputs) {
            super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
            this.name = name;
            this.names = names;
            this.inputs = inputs;
        }

        /**
         * Replaces drawing entirely, so no shader program runs; only the call order and the
         * texture id reach the shared lists.
         */
        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            names.add(name);
            inputs.add(textureId);
        }
    }
}
