package mobi.alriro.ffplayerlib.core;

// Stand-in for the native side of FFmepgCmdLine: ffmpeg's command-line main in libffplayer. It
// runs the ffmpeg program that the FFmpeg jar carries with the same arguments.

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFmepgCmdLine.class)
public class ShadowFFmepgCmdLine {

    /** Replaces the static block's System.loadLibrary calls. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int run(String[] argv) {
        List<String> command = new ArrayList<>(Arrays.asList(argv));
        command.set(0, Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(new File("/dev/null"))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            return builder.start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
