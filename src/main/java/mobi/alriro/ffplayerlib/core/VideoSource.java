/*
 * Wraps one media file for playback. setDataSource opens a video decoder, an optional preview
 * decoder and, when music is on, an audio decoder for the same path, then caches the frame rate,
 * size, rotation and crop ratios. Reads, skips and seeks go through synchronized methods that move
 * nowFFVideoPoint and nowAudioPoint before they forward to the grabbers. Most other methods
 * forward to a grabber and return 0, -1, 1f or null when it is absent or not started. setPlayMusic
 * and setUsePreviewGrabber only take effect at the next setDataSource, and getLengthInFrames must
 * run after it so that the frame bound used by reads is filled.
 */
package mobi.alriro.ffplayerlib.core;

public class VideoSource extends MediaSource implements AudioReadSampleInterface{
    protected AudioSource mixAudio;//混音的的音频
    protected AudioGrabber mAudioGrabber;//音频解码器
    protected VideoGrabber mVideoGrabber;//视频解码器
    protected VideoGrabber previewsGrabber;//预览解码器
    /**
     * Stays -1 until getLengthInFrames reads the count from the video grabber; the read methods
     * compare against this cached value, not the grabber's.
     */
    protected int lengthInFrame;
    /**
     * Display aspect ratio after rotation, set in setDataSource.
     */
    protected float scale;
    protected float frameRate;
    /**
     * Milliseconds per frame; for example, 25 fps gives 40.
     */
    protected double frameWaitTime;
    protected String videoPath;
    protected boolean hasInit = false;
    protected boolean isPlayMusic = true;//是否播放音频，默认播放声音
    /**
     * -1 means not yet fetched; getLengthInTime fills it lazily.
     */
    protected long totalTime = -1;
    /**
     * Goes up by one on every read or skip, even one that returns early, and seekFrame sets it
     * directly.
     */
    protected int nowFFVideoPoint;//当前视频处理到的点位
    protected int videoWidth, videoHeight, rotate;//视频的宽高和旋转角度
    protected int nowAudioPoint;//当前音频处理到的点位

    private boolean isUsePreviewGrabber;//是否启用预览seek
    /**
     * Both ratios stay 1 unless setDataSource finds a side that is not a multiple of 16.
     */
    private float validWidthScale = 1f;//有效宽度缩放比例
    private float validHeightScale = 1f;//有效高度缩放比例

    public VideoSource() {
        // -1 marks the frame count as unknown until a file is opened and queried.
        lengthInFrame = -1;
    }

    /**
     * Before this call, reads, seeks and length queries return early or a default because the
     * grabbers are null and hasInit is false.
     */
    public void setDataSource(String path) {
        // Opening a new path stops and releases the old video grabber before the new one is
        // created. The cached lengthInFrame and totalTime values and the positions are reset.
        videoPath = path;
        hasInit = false;
        lengthInFrame = -1;
        totalTime = -1;
        nowFFVideoPoint = 0;
        nowAudioPoint = 0;

        if (mVideoGrabber != null) {
            mVideoGrabber.stop();
            mVideoGrabber.release();
            mVideoGrabber = null;
        }

        // With isPlayMusic false, the old audio grabber is left in place and no new one is created
        // below.
        if (isPlayMusic && mAudioGrabber != null) {
            mAudioGrabber.release();
            mAudioGrabber = null;
        }

        mVideoGrabber = new VideoGrabber(path);
        if(previewsGrabber != null){
            previewsGrabber.stop();
            previewsGrabber.release();
            previewsGrabber = null;
        }
        // isUsePreviewGrabber is read only here, so setUsePreviewGrabber must be called before
        // setDataSource to get a separate preview decoder.
        if(isUsePreviewGrabber){
            previewsGrabber = new VideoGrabber(path);
        }

        if (isPlayMusic) {
            mAudioGrabber = new AudioGrabber(path);
        }

        // The grabbers are started before the frame rate and size are read from them.
        mVideoGrabber.start();
        if(previewsGrabber != null){
            previewsGrabber.start();
        }
        double fRate = mVideoGrabber.getFrameRate();
        frameRate = (float) fRate;
        // fRate is a double, so a rate of 0 gives Infinity here instead of throwing.
        frameWaitTime = (1000 / fRate);

        if (isPlayMusic) {
            mAudioGrabber.start();
        }

        // From here on, the isHasInit() checks in the read, seek and query methods pass.
        hasInit = true;

        int imageWidth = mVideoGrabber.getImageWidth();
        int imageHeight = mVideoGrabber.getImageHeight();
        videoWidth = imageWidth;
        videoHeight = imageHeight;
        rotate = mVideoGrabber.getVideoRotate();
        // Rotations of 90 or 270 swap the sides: a 1920x1080 stream rotated 90 gives 1080/1920 =
        // 0.5625, and unrotated it gives about 1.778.
        if(getRotate() == 0 || getRotate() == 180){
            scale = (imageWidth / (float) imageHeight);
        }else{
            scale = imageHeight / (float) imageWidth;
        }

        //宽高不是16的倍数时，计算有效宽高缩放比例
        float vw = videoWidth;
        float vh = videoHeight;
        // This only runs when a side is not a multiple of 16; otherwise the scale stays 1.
        // Example: 1080 / 16 = 67.5, so 68 * 16 - 1080 = 8, plus 1 gives an offset
        // of 9, and the scale is 1071/1080 ≈ 0.9917.
        validWidthScale = 1f;
        validHeightScale = 1f;
        if(vw%16 != 0){
            float m = vw/16f;
            int offset = (int)(((int)m+1) * 16 - vw) + 1;
            validWidthScale = (vw-offset)/vw;
        }
        if(vh % 16 != 0){
            float m = vh/16f;
            int offset = (int)(((int)m+1) * 16 - vh) + 1;
            validHeightScale = (vh-offset)/vh;
        }
    }

    /**
     * {@link VideoGrabber#setFrameNumber(int)}
     *
     * @param number
     */
    public synchronized void seekFrame(int number) {
        // Sets the counter to number, so the next read increments it to number + 1; numbers at or
        // past the grabber's own frame count are ignored.
        if (mVideoGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        if (number >= mVideoGrabber.getLengthInFrames()) {
            return;
        }
        this.nowFFVideoPoint = number;
        mVideoGrabber.setFrameNumber(number);
    }


    /**
     * {@link AudioGrabber#setTimestamp}
     */
    public synchronized void seekAudio(int number) {
        // Turns a frame index into a millisecond timestamp using the frame rate: frame 50 at 25
        // fps gives round(50 * 40.0) = 2000. The bound uses the video's frame count, and nothing
        // happens when music is off or there is no audio grabber.
        if (!isPlayMusic) {
            return;
        }
        if (mAudioGrabber != null) {
            if (number >= mVideoGrabber.getLengthInFrames()){
                return;
            }
            this.nowAudioPoint = number;
            mAudioGrabber.setTimestamp(Math.round(number * (1000 / getFrameRate())));
        }
    }

    /**
     * {@link VideoGrabber#readFrameYUV(byte[][])}
     */
    public synchronized void readFrameYUV(byte[][] pixs) {
        // The counter goes up before the checks, so calls that return early still advance it.
        // Starting from 0 with lengthInFrame 100, the 100th call hits the bound, so at most 99
        // frames are read; while lengthInFrame is still -1, every call returns at once.
        nowFFVideoPoint++;
        if (nowFFVideoPoint >= lengthInFrame) {
            return;
        }
        if (mVideoGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        mVideoGrabber.readFrameYUV(pixs);
    }


    /**
     * {@link VideoGrabber#readFrameToArray(byte[])}
     */
    public synchronized void readFrameToArray(byte[] pixs) {
        // Same counting and bound as readFrameYUV, but the frame goes into a single array.
        nowFFVideoPoint++;
        if (nowFFVideoPoint >= lengthInFrame) {
            return;
        }
        if (mVideoGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        mVideoGrabber.readFrameToArray(pixs);
    }

    public synchronized void skipFrame() {
        // Advances the counter like the read methods but calls the grabber's skipFrame instead of
        // copying pixels.
        nowFFVideoPoint++;
        if (nowFFVideoPoint >= lengthInFrame) {
            return;
        }
        if (mVideoGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        mVideoGrabber.skipFrame();
    }

    /**
     * {@link VideoGrabber#flushBuffersVideo()}
     */
    public synchronized void flushBuffersVideo() {
        if (mVideoGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        mVideoGrabber.flushBuffersVideo();
    }

    /**
     * {@link AudioGrabber#flushBuffersAuido()}
     */
    public synchronized void flushBuffersAudio() {
        if (mAudioGrabber == null){
            return;
        }
        if (!isHasInit()){
            return;
        }
        mAudioGrabber.flushBuffersAuido();
    }

    /**
     * Locks on the grabber object rather than on this, so it does not wait for a synchronized read
     * or seek that holds the VideoSource monitor.
     */
    public void stop() {
        if (mVideoGrabber != null && isHasInit()) {
            synchronized (mVideoGrabber) {
                if (mVideoGrabber != null) {
                    mVideoGrabber.stop();
                }
            }
        }
    }

    /**
     * Mixing only applies when this source has its own audio grabber. Null clears the mix, passing
     * the current source again does nothing, and the other source's audio grabber is handed over
     * rather than the source itself.
     */
    public void setMixAudio(AudioSource audioSource) {
        if (mAudioGrabber != null) {
            if (audioSource == null) {
                mAudioGrabber.setMixAudio(null);
                mixAudio = null;
            } else if (audioSource != mixAudio) {
                mAudioGrabber.setMixAudio(audioSource.getmAudioGrabber());
                mixAudio = audioSource;
            }
        }
    }

    public AudioSource getMixAudio(){
        return mixAudio;
    }

    /**
     * 获得frameWaitTime
     */
    public double getFrameWaitTime() {
        return frameWaitTime;
    }

    /**
     * {@link VideoGrabber#getLengthInFrames()}
     */
    public int getLengthInFrames() {
        // Cached after the first query that succeeds; the read methods depend on this cache, so
        // call it once after each setDataSource.
        if (lengthInFrame < 0 && mVideoGrabber != null  &&  isHasInit()) {
            lengthInFrame = mVideoGrabber.getLengthInFrames();
        }
        return lengthInFrame;
    }

    /**
     * {@link VideoGrabber#getLengthInTime()}
     */
    public long getLengthInTime() {
        // Same lazy cache for the duration, which stays -1 until a file is open.
        if (totalTime < 0 && mVideoGrabber != null  &&  isHasInit()) {
            totalTime = mVideoGrabber.getLengthInTime();
        }
        return totalTime;
    }

    public VideoGrabber getmVideoGrabber() {
        return mVideoGrabber;
    }

    public AudioGrabber getmAudioGrabber() {
        return mAudioGrabber;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public boolean isPlayMusic() {
        return isPlayMusic;
    }

    /**
     * 是否播放视频中的音视
     * @param playMusic
     */
    public void setPlayMusic(boolean playMusic) {
        // Read only by setDataSource, so change it before opening a file.
        isPlayMusic = playMusic;
    }

    public float getFrameRate(){
        return frameRate;
    }

    public int getVideoWidth(){
        return videoWidth;
    }

    public int getVideoHeight(){
        return videoHeight;
    }

    public int getLineSizeWidth(){
        // Without a grabber, the plain width stands in for the row size.
        if(mVideoGrabber != null) {
            return mVideoGrabber.getLineSizeWidth();
        }else{
            return videoWidth;
        }
    }

    public String getVideoPath(){
        return videoPath;
    }

    public int getRotate(){
        return rotate;
    }

    @Override
    public int getSampleRate(){
        // Returns 0 until audio is open; getOriSampleRate below skips the hasInit check and only
        // needs the grabber.
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.getSampleRate();
        }
        return 0;
    }

    public int getOriSampleRate() {
        if (mAudioGrabber != null) {
            return mAudioGrabber.getOriSampleRate();
        }
        return 0;
    }


    public int getAudioChannels(){
        if (mAudioGrabber != null  &&  isHasInit()) {
            return mAudioGrabber.getAudioChannels();
        }
        return 0;
    }

    @Override
    public byte[] readSample() {
        // Null from the sample reads, and -1 from the fifo queries, mean no audio grabber is
        // ready.
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.readSample();
        }
        return null;
    }

    @Override
    public byte[] readSampleFromFifo(int writePointsize) {
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.readSampleFromFifo(writePointsize);
        }
        return null;
    }

    @Override
    public int getReadSampleFifoFlag() {
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.getReadSampleFifoFlag();
        }
        return -1;
    }

    @Override
    public int getReadFifoSampleSize() {
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.getReadFifoSampleSize();
        }
        return -1;
    }

    public int getLengthInSamples(){
        if (mAudioGrabber != null && isHasInit()) {
            return mAudioGrabber.getLengthInSamples();
        }
        return 0;
    }

    public float getScale(){
        return scale;
    }

    /**
     * 设置视频中音频的音量
     * @param v
     */
    public void setAudioVolume(float v){
        // Volume and speed calls are dropped when there is no audio grabber, and the getters then
        // report 1f and 0.
        if(mAudioGrabber != null){
            mAudioGrabber.setVolume(v);
        }
    }

    /**
     * 获得视频中音频的音量
     */
    public float getAudioVolume(){
        if(mAudioGrabber != null){
            return mAudioGrabber.getVolume();
        }
        return 1f;
    }

    public void setAudioSpeed(float speed){
        if(mAudioGrabber != null){
            mAudioGrabber.setAudioSpeed(speed);
        }
    }

    public float getAudioSpeed(){
        if(mAudioGrabber != null){
            return mAudioGrabber.getAudioSpeed();
        }
        return 0;
    }

    public void audioConfigureFilters(){
        if (mAudioGrabber != null){
            mAudioGrabber.configureFilters();
        }
    }

    public void release() {
        // Each grabber is released and its field cleared; after that, the null checks make the
        // read, seek and audio methods return early or return defaults.
        if(mVideoGrabber != null){
            mVideoGrabber.release();
        }
        if(mAudioGrabber != null){
            mAudioGrabber.release();
        }
        if(previewsGrabber != null){
            previewsGrabber.release();
        }
        mVideoGrabber = null;
        mAudioGrabber = null;
        previewsGrabber = null;
    }

    public int getNowFFVideoPoint(){
        return nowFFVideoPoint;
    }

    public VideoGrabber getPreviewsGrabber(){
        // Falls back to the main grabber when no preview grabber exists, so callers then share the
        // playback decoder.
        return previewsGrabber!= null? previewsGrabber: mVideoGrabber;
    }

    public boolean isUsePreviewGrabber() {
        return isUsePreviewGrabber;
    }

    /**
     * 是否启用预览seek
     * @param usePreviewGrabber
     */
    public void setUsePreviewGrabber(boolean usePreviewGrabber) {
        // Takes effect at the next setDataSource, which is where the preview grabber is created.
        isUsePreviewGrabber = usePreviewGrabber;
    }

    public float getValidWidthScale() {
        return validWidthScale;
    }

    public float getValidHeightScale() {
        return validHeightScale;
    }
}
