package mobi.alriro.ffplayerlib.resource;

/**
 * A blend filter resource of a video part.
 */
public class BlendFilterRes extends FilterRes {
}
