package mobi.alriro.ffplayerlib.resource;

/**
 * A blurred copy of the video or picture itself fills the background.
 */
public class BlurBackgroundRes extends BackgroundRes {
	private int blurRadius = 27;

	public int getBlurRadius() {
		return blurRadius;
	}
}
