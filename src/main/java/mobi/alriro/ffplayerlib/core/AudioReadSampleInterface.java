package mobi.alriro.ffplayerlib.core;

/**
 * Pulls decoded PCM (interleaved signed 16-bit, two channels) from a source.
 */
public interface AudioReadSampleInterface {

	int getSampleRate();

	byte[] readSample();

	byte[] readSampleFromFifo(int samples);

	int getReadSampleFifoFlag();

	int getReadFifoSampleSize();
}
