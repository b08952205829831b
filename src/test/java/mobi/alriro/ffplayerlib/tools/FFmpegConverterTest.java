package mobi.alriro.ffplayerlib.tools;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.TestMedia;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FFmpegConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsTheSoundToAacReportingPercent() throws Exception {
        File mp4 = TestMedia.writeMp4(tmp.newFile("a.mp4"), 32, 32, 10, Color.RED, Color.GREEN, Color.BLUE,
                Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN, Color.BLUE, Color.RED);
        final List<Integer> progress = new ArrayList<>();
        ConvertProgressProvider.SetProviderListener(new ConvertProgressProvider() {
            @Override
            public void onConvertProgress(int p) {
                progress.add(p);
            }
        });
        File aac = new File(tmp.getRoot(), "a.AAC");
        FFmpegConverter.codingVideoFromAAC(mp4.getPath(), aac.getPath(), 128000);
        ConvertProgressProvider.SetProviderListener(null);

        assertEquals(100, (int) progress.get(progress.size() - 1));
        AudioGrabber audio = new AudioGrabber(aac.getPath());
        audio.start();
        assertEquals(44100, audio.getSampleRate());
        assertEquals(1000000, audio.getLengthInTime(), 50000);
        audio.release();
    }
}
