package mobi.alriro.ffplayerlib.resource;

import android.graphics.Matrix;

/**
 * A keyframe of a sticker: from startTime (ms on the timeline) it is drawn with matrix.
 */
public class StickerShowState {
	public long startTime;
	public Matrix matrix;
	public boolean first; // the sticker's first keyframe
}
