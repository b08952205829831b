/*
 * Java front end for a native encoder that writes images and audio to a media file: each public
 * method forwards its arguments to a matching native method, and no recording state is kept in
 * Java fields. The constructor hands the output path and frame size to native code, and the
 * setters pass format, codecs, rates, quality, channels, bitrate and rotation. startUnsafe, the
 * record methods and stop then drive the encoding. Audio is never passed as Java data;
 * setAudioGrabber gives native code the grabber's call ID, which the audio record calls can then
 * refer to.
 */
package mobi.alriro.ffplayerlib.core;

public class FFmpegFrameRecorder {


    static {
        // Loads the FFmpeg libraries, the shared STL runtime, shine and the ffplayer bridge once,
        // when the class is initialised and before any native method below can be called.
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

    public FFmpegFrameRecorder(String mediaPath, int imageWidth, int imageHeight) {
        jniSetVideoPath(mediaPath);
        jniSetImageWidth(imageWidth);
        jniSetImageHeight(imageHeight);

    }

    public void setFormat(String format) {
        jniSetFormat(format);
    }

    public void setSampleRate(int sampleRate) {
        jniSetSampleRate(sampleRate);
    }

    public void setAudioQuality(double audioQuality) {
        jniSetAudioQuality(audioQuality);
    }

    public void setVideoQuality(double videoQuality) {
        jniSetVideoQuality(videoQuality);
    }

    public void setVideoCodec(int videoCodec) {
        jniSetVideoCodec(videoCodec);
    }

    public void setAudioCodec(int audioCodec) {
        jniSetAudioCodec(audioCodec);
    }

    public void setAudioChannels(int audioChannels) {
        jniSetAudioChannels(audioChannels);
    }

    public void setFrameRate(double frameRate) {
        jniSetFrameRate(frameRate);
    }

    public void setVideoBitrate(int videoBitrate) {
        jniSetVideoBitrate(videoBitrate);
    }

    public void setVideoRotate(int rotate) {
        jniSetVideoRotate(rotate);
    }

    /**
     * Only the integer call ID reaches native code, and a null grabber throws NullPointerException
     * here.
     */
    public void setAudioGrabber(AudioGrabber audioGrabber) {
        jniSetAudioGrabber(audioGrabber.getCallID());
    }



    public void startUnsafe() {
        jniStartUnsafe();
    }

    public void stop() {
        jniStop();
    }

    /**
     * Both recordImage overloads drop the boolean returned by the native call, so callers get no
     * per-frame success flag.
     */
    public void recordImage(byte[] data) {
        jniRecordImage(data);
    }

    public void recordImage(byte[] data, long time) {
        jniRecordImageTimestamp(data, time);
    }

    public void recordAudio() {
        jniRecordAudioFromAudioGrabber();
    }

    /**
     * Unlike recordAudio, this hands the native method's int result back to the caller.
     */
    public int recordAudioReverse(){
        return jniRecordAudioReverseData();
    }

    private native void putSameleArray(int sampleRate, int pcmLength, byte[][] pcmSamples);

    private native void jniSetFormat(String format);
    private native void jniSetSampleRate(int sampleRate);
    private native void jniSetVideoPath(String videoPath);
    private native void jniSetImageWidth(int vpixel_w);
    private native void jniSetImageHeight(int vpixel_h);
    private native void jniSetVideoQuality(double quality);
    private native void jniSetAudioQuality(double quality);
    private native void jniSetVideoCodec(int codecID);
    private native void jniSetAudioCodec(int codecID);
    private native void jniSetAudioGrabber(int audioLocationID);
    private native void jniSetFrameRate(double frameRate);
    private native void jniSetVideoBitrate(int bitrate);
    private native void jniSetAudioChannels(int channels);
    private native void jniSetVideoRotate(int value);

    private native void jniStartUnsafe();

    private native void jniStop();

    private native boolean jniRecordImage(byte[] data);

    private native boolean jniRecordImageTimestamp(byte[] data, long time);

    private native void jniRecordAudioFromAudioGrabber();
    private native int jniRecordAudioReverseData();

}
