package mobi.alriro.ffplayerlib.core;

/**
 * A span of the project timeline in milliseconds. Whether the end is included is up to each part.
 */
public interface PartInterface {

	long getStartTime();

	long getEndTime();

	boolean contains(long time);
}
