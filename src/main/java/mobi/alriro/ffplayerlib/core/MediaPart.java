package mobi.alriro.ffplayerlib.core;

/**
 * A piece of a media source placed on the timeline. lengthInTime is its playing time in ms,
 * kept as a double so the lengths of several parts add up without rounding.
 */
public abstract class MediaPart {

	protected double lengthInTime;

	public double getLengthInTime() {
		return lengthInTime;
	}

	public abstract boolean contains(long index);

	public abstract MediaPart split(long index);
}
