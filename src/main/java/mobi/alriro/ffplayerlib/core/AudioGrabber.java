/*
 * Wraps one native audio decoder, identified by the integer handle that jniCreateDefault returns
 * for a file path. Each public method forwards to a native call with that handle. All of them are
 * synchronized and check isRelease first, so after release() the setters do nothing and the
 * getters return 0, null or -1 without touching the native side.
 */
package mobi.alriro.ffplayerlib.core;

public class AudioGrabber {

    /**
     * Handle of the native decoder; it is passed to every jni call.
     */
    private int callID;
    private boolean isRelease;
    public static final int READ_SAMPLE_FLAG_GET_SAMPLE = 11;
    public static final int READ_SAMPLE_FLAG_READ_FIFO = 12;

    /**
     * Return codes for the FIFO read state. After release, getReadSampleFifoFlag returns -1, which
     * equals READ_SAMPLE_FIFO_RET_NONE.
     */
    public static final int READ_SAMPLE_FIFO_RET_NONE = -1;
    public static final int READ_SAMPLE_FIFO_RET_READ = 0;
    public static final int READ_SAMPLE_FIFO_RET_UNDERFILL = 1;
    public static final int READ_SAMPLE_FIFO_RET_LEGACY_DATA = 2;
    public static final int READ_SAMPLE_FIFO_RET_EMPTY_DATA = 3;
    public static final int READ_SAMPLE_FIFO_RET_FILE_END_OR_ERROR = 4;

    public AudioGrabber(String path){
        callID = jniCreateDefault(path);
    }

    /**
     * A null partner is sent as handle -1. Otherwise ag2's handle is read from its field, without
     * taking ag2's lock.
     */
    public synchronized void setMixAudio(AudioGrabber ag2){
        if(!isRelease){
            if(ag2 == null){
                jniSetMixAudio(callID,-1);
            } else {
                jniSetMixAudio(callID,ag2.callID);
            }
        }
    }

    public synchronized void configureFilters(){
        if(!isRelease){
            jniConfigureFilters(callID);
        }
    }

    public synchronized void startUnsafe(){
        if(!isRelease){
            jniStartUnsafe(callID);
        }
    }

    public synchronized int getLengthInSamples(){
        return isRelease ? 0 : jniGetLengthInSamples(callID);
    }

    public synchronized int getAudioChannels(){
        return isRelease ? 0 : jniGetAudioChannels(callID);
    }

    public synchronized long getLengthInTime(){
        return isRelease ? 0 : jniGetLengthInTime(callID);
    }

    public synchronized int getSampleRate(){
        return isRelease ? 0 : jniGetSampleRate(callID);
    }

    public synchronized int getOriSampleRate(){
        return isRelease ? 0 : jniGetOriSampleRate(callID);
    }

    /**
     * Returns null once the grabber is released, so callers must check for null.
     */
    public synchronized byte[] readSample(){
        return isRelease ? null : jniReadSample(callID);
    }

    /**
     * Requests sampleSize from the native FIFO; the read state can be checked afterwards with
     * getReadSampleFifoFlag and getReadFifoSampleSize.
     */
    public synchronized byte[] readSampleFromFifo(int sampleSize){
        return isRelease ? null : jniReadSampleFromFifo(callID,sampleSize);
    }

    public synchronized int getReadSampleFifoFlag(){
        return isRelease ? -1 : jniGetReadSampleFifoFlag(callID);
    }

    public synchronized int getReadFifoSampleSize(){
        return isRelease ? -1 : jniGetReadFifoSampleSize(callID);
    }

    public synchronized void setTimestamp(long time){
        if(!isRelease){
            jniSetTimestamp(callID,time);
        }
    }
    public synchronized void flushBuffersAuido(){
        if(!isRelease){
            jniFlushBuffersAudio(callID);
        }
    }

    public synchronized void setVolume(float volume){
        if(!isRelease){
            jniSetVolume(callID,volume);
        }
    }

    public synchronized float getVolume(){
        return isRelease ? 0 : jniGetVolume(callID);
    }

    public synchronized void setAudioSpeed(float audioSpeed){
        if(!isRelease){
            jniSetAudioSpeed(callID,audioSpeed);
        }
    }

    public synchronized float getAudioSpeed(){
        return isRelease ? 0 : jniGetAudioSpeed(callID);
    }

    /**
     * Calling the synchronized startUnsafe from here does not block, because Java monitors are
     * reentrant.
     */
    public synchronized void start(){
        if(!isRelease){
            startUnsafe();
        }
    }

    public synchronized int getCallID(){
        return  isRelease ? 0 : callID;
    }

    /**
     * The native handle is freed at most once; repeated calls only set the flag again.
     */
    public synchronized void release(){
        if(!isRelease){
            jniRelease(callID);
        }
        isRelease = true;
    }

    /**
     * Creates the native decoder for the path and returns its handle.
     */
    private native int jniCreateDefault(String path);

    private native int jniGetLengthInSamples(int callID);

    private native int jniGetAudioChannels(int callID);

    private native long jniGetLengthInTime(int callID);

    private native int jniGetSampleRate(int callID);

    private native int jniGetOriSampleRate(int callID);

    private native byte[] jniReadSample(int callID);

    private native byte[] jniReadSampleFromFifo(int callID, int sampleSize);

    private native int jniGetReadSampleFifoFlag(int callID);

    private native int jniGetReadFifoSampleSize(int callID);

    private native void jniSetTimestamp(int callID,long timeStamp);

    private native void jniFlushBuffersAudio(int callID);

    private native void jniSetVolume(int callID,float volume);

    private native float jniGetVolume(int callID);

    private native void jniSetAudioSpeed(int callID,float speed);

    private native float jniGetAudioSpeed(int callID);

    private native void jniSetMixAudio(int callID,int ag2CallID);

    private native void jniConfigureFilters(int callID);

    private native void jniStartUnsafe(int callID);

    private native void jniRelease(int callID);

    /**
     * to load ffplayer
     */
    static {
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
}
