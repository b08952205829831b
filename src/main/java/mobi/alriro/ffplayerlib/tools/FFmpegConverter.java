package mobi.alriro.ffplayerlib.tools;

/**
 * Native front for the audio converter. Progress goes back from native code through
 * ConvertProgressProvider.convertProgress.
 */
public class FFmpegConverter {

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
     * Encodes the audio of the video at inputPath into an AAC file at outputPath with bitRate bits
     * per second, blocking until done. Progress is reported as 0 to 100.
     */
    public static native void codingVideoFromAAC(String inputPath, String outputPath, int bitRate);
}
