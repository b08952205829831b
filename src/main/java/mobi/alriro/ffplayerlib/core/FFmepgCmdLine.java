package mobi.alriro.ffplayerlib.core;

/**
 * Native front for ffmpeg's command-line main, built into the native library.
 */
public class FFmepgCmdLine {

    static {
        // Each library must be loaded after the ones it links against. That is why avutil comes
        // first and this project's ffplayer comes last.
        System.loadLibrary("avutil");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avfilter");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("shine");
        System.loadLibrary("ffplayer");
    }

    /**
     * Runs ffmpeg with argv as its argument vector, argv[0] being the program name, and blocks until
     * it ends. Returns ffmpeg's exit code.
     */
    public static native int run(String[] argv);
}
