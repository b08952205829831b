package mobi.alriro.ffplayerlib.player;

/**
 * Playback events, posted on the thread that built the player.
 */
public interface VideoPlayListener {

	void start();

	/**
	 * The end of the project was reached.
	 */
	void stop();

	/**
	 * @param progress 0 to 1000
	 */
	void playProgress(int progress);

	/**
	 * @param time ms into the part
	 */
	void playTimeInPart(int index, double time);

	/**
	 * @param time ms into the project
	 * @param milTime time as text
	 */
	void playTime(long time, String milTime);

	void pause();

	void resumePlay();
}
