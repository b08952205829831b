package mobi.alriro.ffplayerlib.player;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A view showing the player's frames. Called on the player thread.
 */
public interface VideoPlayObserver {

	/**
	 * The frame is already in the view's texture; just draw again.
	 */
	void update();

	void updateFrame(Bitmap frame);

	/**
	 * @param yuv I420 planes y, u, v, reused by the player for the next frame
	 */
	void updateFrameToYUV(ByteBuffer[] yuv, int imageWidth, int imageHeight);
}
