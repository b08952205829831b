/*
 * Converts the first video part's source file to the project's output path on a background thread
 * through FFmpegConverter, using the project's MP3 bit rate, while posting start, progress and
 * stop callbacks to the listener through a Handler.
 */
package mobi.alriro.ffplayerlib.tools;

import android.os.Handler;

import mobi.alriro.ffplayerlib.core.Recorder;
import mobi.alriro.ffplayerlib.core.VideoCodingListener;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;

public class ConvertToMP3Recorder implements Recorder {
    private Handler handler;
    private VideoProject videoProject;
    private VideoCodingListener listener;

    public ConvertToMP3Recorder(VideoProject videoProject) {
        // Handler() binds to the constructing thread's Looper, so listener callbacks run on that
        // thread and the constructor needs one.
        handler=new Handler();
        this.videoProject=videoProject;
    }

    @Override
    public void startCodeing(final VideoCodingListener listener) {
        this.listener=listener;
        new Thread(){
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.start();
                    }
                });
                // Registers a provider for the duration of the blocking conversion; progress is
                // scaled by ten before reaching the listener, e.g. 7 becomes 70.
                ConvertProgressProvider.SetProviderListener(new ConvertProgressProvider() {
                    @Override
                    public void onConvertProgress(final int progress) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.codingProgress(progress*10);
                            }
                        });
                    }
                });
                VideoSource videoSource = videoProject.getVideoPart(0).getVideoSource();
                String outPath = videoProject.getVideoOutPath();
                FFmpegConverter.codingVideoFromAAC(videoSource.getVideoPath(), outPath, videoProject.getConvertToMp3BitRate());
                // Clearing the static provider after conversion stops later progress from reaching
                // this listener.
                ConvertProgressProvider.SetProviderListener(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.stop();
                    }
                });
            }
        }.start();
    }

    @Override
    public void stopCodeing() {

    }
}
