/*
 * Implements the VideoPlayListener callbacks as empty methods, so subclasses override only the
 * events they handle.
 */
package mobi.alriro.ffplayerlib.player;

public abstract class VideoPlayListenerProxy implements VideoPlayListener {
	@Override
	public void stop() {
	}

	@Override
	public void start() {
	}

	@Override
	public void playProgress(int progress) {
	}

	@Override
	public void playTimeInPart(int index, double time) {
	}

	@Override
	public void playTime(long time, String milTime) {
	}

	@Override
	public void pause() {
	}
	
	@Override
	public void resumePlay() {
	}
}
