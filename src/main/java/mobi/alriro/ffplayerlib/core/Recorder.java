package mobi.alriro.ffplayerlib.core;

public interface Recorder {

	/**
	 * Returns at once; the coding runs on the recorder's own threads and reports to listener.
	 */
	void startCodeing(VideoCodingListener listener);

	void stopCodeing();
}
