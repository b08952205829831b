package mobi.alriro.lib.filter.gpu.util;

/**
 * Clockwise rotation of the picture drawn from a texture.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_270
}
