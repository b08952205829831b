/*
 * Lists the four rotation values a video can take, in order.
 */
package mobi.alriro.ffplayerlib.core;

public enum VideoRotation {
	ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270
}
