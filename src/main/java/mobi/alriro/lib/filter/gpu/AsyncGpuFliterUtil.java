package mobi.alriro.lib.filter.gpu;

import android.graphics.Bitmap;

import mobi.alriro.lib.filter.gpu.core.GPUImageRenderer;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.father.GPUImageTwoInputFilter;
import mobi.alriro.lib.filter.gpu.normal.GPUImageYUV420PFilter;
import mobi.alriro.lib.filter.gpu.util.PixelBuffer;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * Off-screen filtering on the calling thread, in a pixel buffer of its own.
 */
public class AsyncGpuFliterUtil {

    /**
     * Returns a new bitmap of the input's size drawn through the filter. The filter is destroyed
     * afterwards, so it can be used again in another context. With recycle the input is recycled
     * once uploaded.
     */
    public static Bitmap filter(Bitmap bitmap, GPUImageFilter filter, boolean recycle) {
        filterSetRotation(filter);
        if (filter instanceof GPUImageFilterGroup) {
            for (GPUImageFilter f : ((GPUImageFilterGroup) filter).getFilters()) {
                filterSetRotation(f);
            }
        }
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        // The pixel buffer reads rows bottom first, so the picture is drawn flipped.
        renderer.setRotation(Rotation.NORMAL, false, true);
        PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        buffer.setRenderer(renderer);
        renderer.setImageBitmap(bitmap, recycle);
        Bitmap result = buffer.getBitmap();
        filter.destroy();
        renderer.deleteImage();
        buffer.destroy();
        return result;
    }

    /**
     * Readies a filter for drawing into a pixel buffer: the renderer's rotation alone orients the
     * picture, and a second input is flipped like the first.
     */
    public static void filterSetRotation(GPUImageFilter filter) {
        if (filter instanceof GPUImageTwoInputFilter) {
            ((GPUImageTwoInputFilter) filter).setRotation(Rotation.NORMAL, false, true);
        } else if (filter instanceof GPUImageYUV420PFilter) {
            ((GPUImageYUV420PFilter) filter).setRotation(Rotation.NORMAL, false, false);
        }
    }
}
