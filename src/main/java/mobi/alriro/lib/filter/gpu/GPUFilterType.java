package mobi.alriro.lib.filter.gpu;

/**
 * The filter effects, and NOFILTER (pass-through) and MAGOVIDEO_NONE (nothing applied yet).
 */
public enum GPUFilterType {
    NOFILTER,
    MAGOVIDEO_NONE,
    VIDEO_RGB,
    RIGHT_MIRROR,
    FOUR_GRID,
    VIDEO_BIG2,
    VIDEO_INVERT,
    VIDEO_BIG1,
    VIDEO_BIG1_1,
    VIDEO_GRAY,
    SPOTLIGHT
}
