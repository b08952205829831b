package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A single colour background.
 */
public class ColorBackgroundRes extends BackgroundRes {
	private int color;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * A new 60x60 bitmap filled with the colour; the view scales it.
	 */
	@Override
	public Bitmap getLocalImageBitmap() {
		Bitmap bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		return bmp;
	}
}
