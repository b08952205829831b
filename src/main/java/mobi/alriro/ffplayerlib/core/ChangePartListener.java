package mobi.alriro.ffplayerlib.core;

public interface ChangePartListener {

	/**
	 * lastPart is null for the first part.
	 */
	void onChange(VideoPart lastPart, VideoPart nowPart);
}
