/*
 * Captures eight scaled preview bitmaps from the first video part of a VideoProject. startGripper
 * opens a fresh VideoGrabber on that part's path, then starts a thread that seeks, skips and reads
 * frames while holding the grabber's lock. The thread releases the grabber and then hands the list
 * to the listener on that same background thread. setShowSize should be called first, because each
 * capture is scaled to showHeight.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class FramePreviewGripper {
	private VideoGrabber mFrameGrabber;
	private byte[] pixs;
	private ByteBuffer pixsBuffer;

	private VideoProject videoProject;

	private Bitmap cacheFrame;

	private int showWidth, showHeight;

	private int curFrameNumber = 0;

	private FrameGripperListener frameGripperListener;

	public interface FrameGripperListener {
		void gripperFinish(List<Bitmap> bitmaps);
	}

	public FramePreviewGripper(VideoProject config) {
		this.videoProject = config;
	}

	private void setDataSource(String videoPath) {
		try {
			if (mFrameGrabber != null) {
				mFrameGrabber.stop();
				mFrameGrabber.release();
				mFrameGrabber = null;
			}
			mFrameGrabber = new VideoGrabber(videoPath);
			mFrameGrabber.start();
			int w = mFrameGrabber.getImageWidth();
			int h = mFrameGrabber.getImageHeight();
			// RGB_565 stores 2 bytes per pixel, so this buffer matches cacheFrame exactly for
			// copyPixelsFromBuffer.
			pixs = new byte[w * h * 2];
			cacheFrame = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startGripper(FrameGripperListener frameGripperListener) {
		this.frameGripperListener = frameGripperListener;
		setDataSource(videoProject.getVideoPart(0).getVideoSource().getVideoPath());
		new Thread(new GripperRunnable()).start();
	}

	private class GripperRunnable implements Runnable{
		@Override
		public void run() {
			synchronized (mFrameGrabber) {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				int count = 8;
				curFrameNumber = 0;
				// Starts 30 frames in when the project has at least 30 frames, and at frame 0
				// otherwise.
				if (curFrameNumber==0 && videoProject.getLengthInFrames()>=30)
                    curFrameNumber=30;

				for (int i = 0; i < count; i++) {
					seek(curFrameNumber);
					for (int j = 0; j < 6; j++) {
						mFrameGrabber.skipFrame();
					}
					mFrameGrabber.readFrameToArray(pixs);
					pixsBuffer = ByteBuffer.wrap(pixs);
					Log.i("MyData"," pixsle "+pixs.length+" curFrameNumber "+curFrameNumber);
					cacheFrame.copyPixelsFromBuffer(pixsBuffer);
					Bitmap draw = draw(cacheFrame);
					// A null from scaling skips that capture, so the listener can receive fewer
					// than eight bitmaps.
					if (draw != null) {
						bitmaps.add(Bitmap.createBitmap(draw));
					}
					// Spreads the later seeks with integer division: 806 frames give a step of
					// (806 - 6) / 8 = 100, so the seeks go 30, 100, 200, ... 700.
					curFrameNumber = (videoProject.getLengthInFrames() - 6) / count * (i + 1);
				}
				mFrameGrabber.stop();
				mFrameGrabber.release();
				mFrameGrabber = null;

				if (frameGripperListener != null) {
					frameGripperListener.gripperFinish(bitmaps);
				}
			}
		}
	}

	private Bitmap draw(Bitmap frame) {
		Bitmap bitmap = BitmapUtil.sampeMinZoomFromBitmap(frame, showHeight);
		return bitmap;
	}

	public void seek(int frameNumber) {
		synchronized (mFrameGrabber) {
			// A frame number past the grabber's length is ignored, and reading continues from
			// wherever the previous read ended.
			if (frameNumber <= mFrameGrabber.getLengthInFrames())
				try {
					mFrameGrabber.setFrameNumber(frameNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public void setShowSize(int width, int height) {
		this.showWidth = width;
		this.showHeight = height;
	}

	/**
	 * Rotates about the bitmap's centre and recycles the input, so callers must not use it
	 * afterwards. Zero degrees or a null bitmap returns the input unchanged.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Bitmap returnBm;
		if (degrees  != 0 && bitmap != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {
			returnBm = bitmap;
		}
		return returnBm;
	}

}
