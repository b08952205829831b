package mobi.alriro.ffplayerlib.core;

/**
 * Base of the decoded sources, video (VideoSource) and music (AudioSource).
 */
public abstract class MediaSource {
}
