package mobi.alriro.ffplayerlib.resource;

/**
 * No music chosen: the video keeps its original sound.
 */
public class OriginalMusicRes extends MusicRes {
}
