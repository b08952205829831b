/*
 * Reads the current GL framebuffer as 16-bit RGB 5-6-5 pixels and turns them into an RGB_565
 * Bitmap held in mBitmap.
 */
package mobi.alriro.ffplayerlib.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import mobi.alriro.lib.filter.gpu.util.PixelBuffer;

/**
 * Pixel buffer that reads its content back as an RGB_565 bitmap.
 */
public class RGB565PixelBuffer extends PixelBuffer {

    public RGB565PixelBuffer(int width, int height) {
        super(width,height);
    }

    /**
     * Converts pixel data in the PBuffer to a Bitmap object.
     */
    @Override
    protected void convertToBitmap() {
        String sysversion = Build.VERSION.RELEASE;

        // Two bytes per pixel, matching GL_UNSIGNED_SHORT_5_6_5. For example, 100x50 needs 10000
        // bytes.
        byte[] buffer = new byte[mWidth * mHeight * 2];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        ((Buffer) bb).position(0);

        try {
            // Reads from the framebuffer origin, which GL places at the bottom-left. Rows are
            // copied to the bitmap in that order without flipping.
            GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGB,
                    GLES20.GL_UNSIGNED_SHORT_5_6_5,
                    bb);

        } catch (Exception e) {
            System.out.print(e.getMessage());
            mBitmap = null;
        } catch (Throwable throwable) {
            System.out.print(throwable.getMessage());
            mBitmap = null;
        }

        // Any failure creating or filling the bitmap leaves mBitmap null.
        try {
                mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                mBitmap.copyPixelsFromBuffer(bb);
        } catch (Throwable throwable) {
            mBitmap = null;
        }
        ((Buffer) bb).clear();

    }
}
