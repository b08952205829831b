/*
 * Places one music clip on the video timeline between a start and an end time. It covers that span
 * with back-to-back copies of the clip's AudioPart and tracks the span's length in time and in
 * sample frames. adjustTime rebuilds everything whenever the range changes.
 */
package mobi.alriro.ffplayerlib.core;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;

public class AddMusicPart {

	private AudioPart audioPart;
	private MusicRes musicRes;
	private List<AudioPart> audioPartList;
	private long startVideoTime;
	private long endVideoTime;
	private long lengthInTime;
	private long lengthInFrame;
	/**
	 * Delegates to adjustTime, so the part list is already filled when construction ends.
	 */
	public AddMusicPart(AudioPart audioPart,long start,long end){
		this.audioPart = audioPart;
		audioPartList = new ArrayList<>();
		adjustTime(start,end);
		lengthInFrame = Math.round((end - start)/audioPart.getAudioSource().getWaitTime());
	}

	public MusicRes getMusicRes() {
		return musicRes;
	}

	public void setMusicRes(MusicRes musicRes) {
		this.musicRes = musicRes;
	}

	public void adjustTime(long start,long end){
		startVideoTime = start;
		endVideoTime = end;
		lengthInTime = endVideoTime - startVideoTime;
		// Converts the span to sample frames by dividing by the source's wait time and rounding.
		lengthInFrame = Math.round((end - start)/this.audioPart.getAudioSource().getWaitTime());
		audioPartList.clear();
		// Appends clones until their summed lengths reach the span. For example, a 10000 span with
		// a 3000 clip gives 4 copies, the last one reaching past the end.
		for(long i =0;i<lengthInTime;){
			AudioPart  audioPart = this.audioPart.clone();
			audioPartList.add(audioPart);
			i+= audioPart.getLengthInTime();
		}
	}

	public int getLengthInSamples() {
		return (int) lengthInFrame;
	}
	
	/**
	 * Half-open range: the end time itself is outside the part.
	 */
	public boolean contains(long resTime) {
		return startVideoTime <= resTime && resTime < endVideoTime;
	}

	public List<AudioPart> getAudioPartList() {
		return audioPartList;
	}

	public long getStartVideoTime() {
		return startVideoTime;
	}

	public long getEndVideoTime() {
		return endVideoTime;
	}

	public long getLengthInTime() {
		return lengthInTime;
	}
}
