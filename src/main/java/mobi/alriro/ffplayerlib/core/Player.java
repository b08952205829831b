/*
 * Holds basic playback state for subclasses: seek sets the current frame index, play sets the play
 * flag, and both pause and stop clear it; subclasses supply the frame size.
 */
package mobi.alriro.ffplayerlib.core;

public abstract class Player {
	protected int curFrameNumber = 0;
	protected long rate = 0;
	protected boolean play = false;
	protected boolean autoPlay = true;
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public void seek(int number) {
		this.curFrameNumber = number;
	}

	public void play(){
		play=true;
	}

	public void pause(){
		play=false;
	}

	public void stop(){
		play=false;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlay() {
		return play;
	}
}
