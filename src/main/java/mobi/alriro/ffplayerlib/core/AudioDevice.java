package mobi.alriro.ffplayerlib.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays interleaved signed 16-bit PCM through a streaming AudioTrack, opened and started here.
 * A source without sound reports 0 Hz: then no track is opened and writes are dropped.
 */
public class AudioDevice {
	private volatile AudioTrack track;

	public AudioDevice(int sampleRate, int channels) {
		if (sampleRate <= 0) {
			return;
		}
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
	}

	/**
	 * Blocks until all the data is queued, so the caller is paced by playback.
	 */
	public void writeSamples(byte[] samples) {
		AudioTrack t = track;
		if (t != null) {
			t.write(samples, 0, samples.length);
		}
	}

	/**
	 * May be called from another thread while a write is running. Later writes are dropped.
	 */
	public void release() {
		AudioTrack t;
		synchronized (this) {
			t = track;
			track = null;
		}
		if (t != null) {
			t.stop();
			t.release();
		}
	}
}
