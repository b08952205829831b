/*
 * Wraps a native video decoder identified by an integer id: the constructor creates the native
 * instance for a path, and each method passes that id to its matching native call. Every method
 * except stop is synchronized, so calls on one grabber don't interleave. After release, getters
 * return 0 and actions do nothing, because isRelease is checked before any native call. The static
 * block loads the decoding libraries before ffplayer when the class is first used.
 */
package mobi.alriro.ffplayerlib.core;

public class VideoGrabber {
	private int callID;
	private boolean isRelease;

	public int getCallID() {
		return callID;
	}

	public VideoGrabber(String videoPath) {
		callID = jniCreateDefault(videoPath);
	}

	public synchronized void startUnsafe() {
		if (isRelease)
			return;
		jniStartUnsafe(callID);
	}

	public synchronized int getLengthInFrames() {
		if (isRelease)
			return 0;
		return jniGetLengthInFrames(callID);
	}

	public synchronized int getImageWidth() {
		if (isRelease)
			return 0;
		return jniGetImageWidth(callID);
	}

	public synchronized int getLineSizeWidth() {
		if (isRelease)
			return 0;
		return jniGetLineSizeWidth(callID);
	}

	public synchronized int getImageHeight() {
		if (isRelease)
			return 0;
		return jniGetImageHeight(callID);
	}

	public synchronized void setFrameNumber(int frameNumber) {
		if (isRelease)
			return;
		jniSetFrameNumber(callID,frameNumber);
	}

	public synchronized long getLengthInTime() {
		if (isRelease)
			return 0;
		return jniGetLengthInTime(callID);
	}

	public synchronized double getFrameRate() {
		if (isRelease)
			return 0;
		return jniGetFrameRate(callID);
	}

	public synchronized void readFrameToArray(byte[] pixs) {
		if (isRelease)
			return;
		jniReadFrameToArray(callID,pixs);
	}

	/**
	 * A null array is ignored, and any Throwable from the native read is swallowed, so a failed
	 * read doesn't reach the caller.
	 */
	public synchronized void readFrameYUV(byte[][] pixs) {
		if (isRelease)
			return;
		if(pixs==null)return;
		try{
			jniReadFrameYUV(callID,pixs);
		}catch (Throwable ignored){}
	}

	public synchronized int getVideoRotate() {
		if (isRelease)
			return 0;
		return jniGetVideoRotate(callID);
	}

	public synchronized void flushBuffersVideo() {
		if (isRelease)
			return ;
		jniFlushBuffersVideo(callID);
	}

	public void stop(){

	}

	public synchronized void release(){
		// The native handle is freed only on the first call; later calls just keep the released
		// state.
		if (!isRelease) {
			jniRelease(callID);
		}
		isRelease = true;
	}

	public synchronized void skipFrame() {
		if (isRelease)
			return;
		jniSkipFrame(callID);
	}

	public synchronized void start() {
		if (isRelease)
			return;
		// Calling the synchronized startUnsafe here is fine, because Java monitors are reentrant
		// for the thread that already holds the lock.
		startUnsafe();
	}

	private native void jniStartUnsafe(int callID);
	private native int jniGetLengthInFrames(int callID);
	private native int jniGetImageWidth(int callID);
	private native int jniGetLineSizeWidth(int callID);
	private native int jniGetImageHeight(int callID);
	private native void jniSetFrameNumber(int callID, int frameNumber);
	private native long jniGetLengthInTime(int callID);
	private native double jniGetFrameRate(int callID);
	private native void jniReadFrameToArray(int callID, byte[] pixs);
	private native void jniReadFrameYUV(int callID, byte[][] pixs);
	private native int jniCreateDefault(String videoPath);
	private native int jniGetVideoRotate(int callID);
	private native void jniFlushBuffersVideo(int callID);
	private native void jniRelease(int callID);

	private native void jniSkipFrame(int callID);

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
