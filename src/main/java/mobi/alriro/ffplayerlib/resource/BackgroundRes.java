package mobi.alriro.ffplayerlib.resource;

import mobi.alriro.lib.resource.WBImageRes;

/**
 * A project background. getLocalImageBitmap hands out a new bitmap on every call, because the
 * background view recycles the one it held.
 */
public class BackgroundRes extends WBImageRes {
}
