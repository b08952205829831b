/*
 * Wraps one AudioGrabber opened from a path and exposes its samples and playback controls through
 * AudioReadSampleInterface. setDataSource must run first: it creates and starts the grabber and
 * derives waitTime from it. Every other method forwards to the grabber and returns a fixed
 * fallback (0, -1, null, 1.0f or 0.0f) while no grabber exists, including after release clears it.
 * seekTime and flushBuffersAudio are synchronized on this object, so those two never run on the
 * grabber at the same time.
 */
package mobi.alriro.ffplayerlib.core;

public class AudioSource extends MediaSource implements AudioReadSampleInterface {
    protected AudioGrabber mAudioGrabber;

    protected double waitTime;
    protected String auidoPath;

    public void setDataSource(String videoPath) {
        this.auidoPath = videoPath;
        mAudioGrabber = new AudioGrabber(videoPath);

        mAudioGrabber.start();

        // Guards the division: a source reporting zero samples leaves waitTime unchanged, 0.0 on a
        // fresh instance. Otherwise it is length in time / 1000 / samples, e.g. 2,000,000 / 1000 /
        // 1000 = 2.0.
        if (mAudioGrabber.getLengthInSamples()!=0){
            waitTime = mAudioGrabber.getLengthInTime() / 1000.0 / mAudioGrabber.getLengthInSamples();
        }


    }

    public synchronized void seekTime(long time) {
        if (mAudioGrabber == null)
            return;
        // A time at or past the reported length is ignored and the grabber keeps its current
        // position.
        if (time < mAudioGrabber.getLengthInTime()) {
            mAudioGrabber.setTimestamp(time);
        }
    }

    public long getLengthInTime() {
        return mAudioGrabber != null ? mAudioGrabber.getLengthInTime() : 0;
    }

    public AudioGrabber getmAudioGrabber() {
        return mAudioGrabber;
    }

    public synchronized void flushBuffersAudio() {
        if (mAudioGrabber != null) {
            mAudioGrabber.flushBuffersAuido();
        }
    }

    @Override
    public int getSampleRate() {
        return mAudioGrabber != null ? mAudioGrabber.getSampleRate() : 0;
    }

    public int getOriSampleRate(){
        return mAudioGrabber != null ? mAudioGrabber.getOriSampleRate() : 0;
    }

    public int getAudioChannels() {
        return mAudioGrabber != null ? mAudioGrabber.getAudioChannels() : 0;
    }

    @Override
    public byte[] readSample() {
        return mAudioGrabber != null ? mAudioGrabber.readSample() : null;
    }

    @Override
    public byte[] readSampleFromFifo(int samples) {
        return mAudioGrabber != null ? mAudioGrabber.readSampleFromFifo(samples) : null ;
    }

    @Override
    public int getReadSampleFifoFlag() {
        return mAudioGrabber != null ? mAudioGrabber.getReadSampleFifoFlag() : -1;
    }

    @Override
    public int getReadFifoSampleSize() {
        return mAudioGrabber != null ? mAudioGrabber.getReadFifoSampleSize() : -1;
    }

    public int getLengthInSamples() {
        return mAudioGrabber != null ? mAudioGrabber.getLengthInSamples() : 0;
    }

    public void setVolume(float volume) {
        if (mAudioGrabber != null)
            mAudioGrabber.setVolume(volume);
    }

    public float getVolume() {
        return mAudioGrabber != null ? mAudioGrabber.getVolume() : 1.0f;
    }

    public void setAudioSpeed(float speed) {
        if (mAudioGrabber != null) {
            mAudioGrabber.setAudioSpeed(speed);
        }
    }

    public float getAudioSpeed() {
        return mAudioGrabber != null ? mAudioGrabber.getAudioSpeed() : 0.0f;
    }

    public double getWaitTime() {
        return waitTime;
    }

    public void release() {
        if (mAudioGrabber != null)
        mAudioGrabber.release();

        mAudioGrabber = null;
    }
}
