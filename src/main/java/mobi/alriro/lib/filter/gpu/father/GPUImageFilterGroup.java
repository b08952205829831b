/*
 * Chains filters so that each draws into an off-screen texture the next one reads, and only the
 * last draws to whatever framebuffer is bound when the group is drawn. The group builds no program
 * of its own: onInit only initialises the members and onDraw never calls the base draw.
 * onOutputSizeChanged must run after init and before the first draw of two or more filters, since
 * it makes the framebuffers the draw indexes. Filters added later get no init, size or framebuffer
 * until those calls run again.
 */
package mobi.alriro.lib.filter.gpu.father;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.filter.gpu.util.OpenGlUtils;

/**
 * Runs its filters in the order they were added, each one drawing the previous one's output
 * (kept in a framebuffer); the last one draws to the current target.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();
    /**
     * One framebuffer and colour texture per filter except the last, index i holding filter i's
     * output; null with fewer than two filters or before the first size change.
     */
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    public GPUImageFilterGroup() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        // Used for every filter after the first, whose input is a framebuffer texture with its
        // first row at the bottom, so upright coordinates show it the right way up.
        mGLCubeBuffer = OpenGlUtils.createFloatBuffer(OpenGlUtils.CUBE);
        mGLTextureBuffer = OpenGlUtils.createFloatBuffer(OpenGlUtils.TEXTURE_UPRIGHT);
    }

    public void addFilter(GPUImageFilter filter) {
        mFilters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    protected void onInit() {
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    protected void onDestroy() {
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Old framebuffers are freed first, so a size change replaces them rather than adding
        // more; members learn the new size before the group's own are built.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        // Example: three filters give count 2, framebuffers for filters 0 and 1; one filter gives
        // 0 and returns with none, as it draws straight to the target.
        int count = mFilters.size() - 1;
        if (count < 1) {
            return;
        }
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, mFrameBuffers, i);
            mFrameBufferTextures[i] = OpenGlUtils.createTexture(GLES20.GL_TEXTURE_2D);
            // Null data allocates RGBA storage of the output size without pixels; it goes to the
            // texture createTexture left bound.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            // Leaves no framebuffer or texture bound for the code that runs next.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void destroyFramebuffers() {
        if (mFrameBuffers != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
            mFrameBufferTextures = null;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Runs only the group's own queue; each member runs its own in its onDraw.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        int previousTexture = textureId;
        int size = mFilters.size();
        for (int i = 0; i < size; i++) {
            GPUImageFilter filter = mFilters.get(i);
            boolean isNotLast = i < size - 1;
            if (isNotLast) {
                // Cleared to transparent black each frame so nothing of the last frame stays where
                // the filter does not draw.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // The first filter reads the group's input as the renderer placed it; later ones
            // read a whole framebuffer.
            if (i == 0) {
                filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
            } else {
                filter.onDraw(previousTexture, mGLCubeBuffer, mGLTextureBuffer);
            }
            if (isNotLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // The texture just written becomes the next filter's input; after the last filter
                // previousTexture is no longer read.
                previousTexture = mFrameBufferTextures[i];
            }
        }
    }
}
