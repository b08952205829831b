package mobi.alriro.ffplayerlib.tools;

// Stand-in for the native side of FFmpegConverter in libffplayer: it runs the ffmpeg program that
// the FFmpeg jar carries to encode the audio to AAC, and reports its progress through
// ConvertProgressProvider.convertProgress as the native code does through JNI.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFmpegConverter.class)
public class ShadowFFmpegConverter {

    /** Replaces the static block's System.loadLibrary calls. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void codingVideoFromAAC(String inputPath, String outputPath, int bitRate) {
        long length = 0;
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputPath);
            grabber.start();
            length = grabber.getLengthInTime();
            grabber.release();
        } catch (FrameGrabber.Exception ignored) {
            // ffmpeg reports the same failure below.
        }
        ProcessBuilder builder = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class),
                "-y", "-nostats", "-i", inputPath, "-vn", "-c:a", "aac", "-b:a", String.valueOf(bitRate),
                "-f", "adts", "-progress", "pipe:1", outputPath)
                .redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        try {
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int reported = -1;
            for (String line; (line = reader.readLine()) != null; ) {
                int progress = reported;
                if (line.equals("progress=end")) {
                    progress = 100;
                } else if (line.startsWith("out_time_us=") && length > 0) {
                    try {
                        long time = Long.parseLong(line.substring("out_time_us=".length()));
                        progress = (int) Math.max(0, Math.min(100, time * 100 / length));
                    } catch (NumberFormatException ignored) {
                        // N/A before the first packet
                    }
                }
                if (progress > reported) {
                    reported = progress;
                    convertProgress(progress);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The JNI callback: ConvertProgressProvider's private static convertProgress(int). */
    private static void convertProgress(int progress) {
        try {
            Method m = ConvertProgressProvider.class.getDeclaredMethod("convertProgress", int.class);
            m.setAccessible(true);
            m.invoke(null, progress);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
