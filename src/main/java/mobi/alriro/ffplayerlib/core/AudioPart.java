/*
 * Describes a time range of one AudioSource as a media part; its length in time and in samples is
 * fixed in the constructor.
 */
package mobi.alriro.ffplayerlib.core;

public class AudioPart extends MediaPart {

	private AudioSource audioSource;
	private long startTime,endTime;
	private int samplesLength;
	public AudioPart(AudioSource audioSource,long start,long end){
		this.audioSource = audioSource;
		this.startTime = start;
		this.endTime = end;
		lengthInTime = endTime - startTime;
		// The cast truncates the sample count toward zero.
		samplesLength = (int)(lengthInTime/audioSource.getWaitTime());
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getLengthInSamples() {
		return samplesLength;
	}

	@Override
	public boolean contains(long frameIndex) {
		return startTime <= frameIndex && frameIndex < endTime;
	}

	@Override
	public MediaPart split(long frameIndex) {
		return null;
	}

	@Override
	public AudioPart clone() {
		return new AudioPart(audioSource,startTime,endTime);
	}

	public AudioSource getAudioSource() {
		return audioSource;
	}

}
