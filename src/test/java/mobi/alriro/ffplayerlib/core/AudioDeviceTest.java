package mobi.alriro.ffplayerlib.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The players open the device at their source's sample rate, which is 0 for a video without
 * sound, and their audio loop has no sleep of its own: the device write paces it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    @Test
    public void deviceForASilentSourceOpensAndDropsWhatIsWritten() {
        AudioDevice device = new AudioDevice(0, 2);
        device.writeSamples(new byte[4096]);
        device.release();
        device.release();
    }

    @Test
    public void writesBlockForThePlayingTimeOfTheirSamples() {
        AudioDevice device = new AudioDevice(44100, 2);
        byte[] chunk = new byte[4096]; // 1024 stereo samples, 23.2 ms
        long start = System.nanoTime();
        for (int i = 0; i < 44; i++) {
            device.writeSamples(chunk);
        }
        long ms = (System.nanoTime() - start) / 1000000;
        device.release();
        device.writeSamples(chunk);
        assertTrue("44 chunks of 23.2 ms written in " + ms + " ms", ms >= 850);
    }
}
