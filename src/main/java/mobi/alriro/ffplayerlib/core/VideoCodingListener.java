/*
 * Receives events from a Recorder's coding, which VideoRecorder posts through its Handler.
 */
package mobi.alriro.ffplayerlib.core;

public interface VideoCodingListener {

	void start();

	void stop();

	void onError();

	/**
	 * @param progress 0 to 1000
	 */
	void codingProgress(int progress);
}
