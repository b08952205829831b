/*
 * Represents a range of frames from one VideoSource, together with per-part playback settings:
 * speed, GPU filter, rotation, mirror and flip. The range is start-inclusive and end-exclusive.
 * lengthInTime is the frame wait time multiplied by the frame count. Changing the speed
 * recalculates the frame rate, the wait time and that length. split() cuts the range at an offset
 * into two parts, and clone() rebuilds a part from the source and copies its settings.
 */
package mobi.alriro.ffplayerlib.core;

import mobi.alriro.ffplayerlib.resource.BlendFilterRes;
import mobi.alriro.lib.filter.gpu.GPUFilterType;

public class VideoPart extends MediaPart {
	private VideoSource videoSource;
	private BlendFilterRes blendFilterRes;

	protected int startFrameIndex;
	protected int endFrameIndex;

	protected double frameWaitTime;
	protected float frameRate;
	/**
	 * The value -1 turns frame skipping off; isSpeedPlaySkipFrame only checks the modulus when
	 * this is set to another value.
	 */
	protected int speedFrameMom = -1;// 根据倍速，跳帧计算器
	private GPUFilterType filterType=GPUFilterType.NOFILTER;
	private boolean aloneFilter;
	private float playSpeedMultiple=1;
	private int    rotate=0;
	private boolean mirror;
	private boolean flip;

	public VideoPart(VideoSource videoSource, int startFrameIndex,
			int endFrameIndex) {
		this.videoSource = videoSource;

		this.frameWaitTime = videoSource.getFrameWaitTime();
		this.frameRate = videoSource.getFrameRate();
		setFrameRange(startFrameIndex, endFrameIndex);
	}

	public void setFrameRange(int startFrameIndex, int endFrameIndex) {
		this.startFrameIndex = startFrameIndex;
		this.endFrameIndex = endFrameIndex;
		// With a 40 ms wait and frames 0 to 25, the length is 40 * 25 = 1000.
		this.lengthInTime = frameWaitTime * getFrameLength(); // 计算这个区间内的时间长度
	}
	public void setPlaySpeedMultiple(float speed){
		this.playSpeedMultiple=speed;
		double fRate=videoSource.getFrameRate();
		speedFrameMom=-1;
		// Speed scales the source rate. A 25 fps source at 2x gives 50 fps and a 1000/50 = 20 ms
		// wait, so 100 frames gives a length of 2000. The int cast truncates any fraction.
		frameRate=(float) (fRate*playSpeedMultiple);

		frameWaitTime=1000.0/frameRate;
		this.lengthInTime=(int) (getFrameLength() * frameWaitTime);
	}
	public int getVideoWidth(){
		return videoSource.getVideoWidth();
	}
	public int getVideoHeight(){
		return videoSource.getVideoHeight();
	}
	public float getValidWidthScale(){
		return videoSource.getValidWidthScale();
	}
	public float getValidHeightScale(){
		return videoSource.getValidHeightScale();
	}

	/**
	 * With speedFrameMom = 3, frames 1, 4, 7 and so on give 1 as the remainder, so those frames
	 * report true.
	 */
	public boolean isSpeedPlaySkipFrame(int palyFrame) {
		boolean rz = false;
		if (speedFrameMom != -1) {
			if (palyFrame % speedFrameMom == 1) {
				rz = true;
			}
		}
		return rz;
	}

	public int getStartFrameIndex() {
		return startFrameIndex;
	}

	public int getEndFrameIndex() {
		return endFrameIndex;
	}

	public int getFrameLength() {
		return endFrameIndex - startFrameIndex;
	}

	@Override
	public boolean contains(long frameIndex) {
		return startFrameIndex <= frameIndex && frameIndex < endFrameIndex;
	}

	public boolean containsFormTime(long time) {
		// Uses the source's unscaled wait time; the start bound is inclusive and the end bound exclusive.
		return startFrameIndex * videoSource.getFrameWaitTime() <= time
				&& time < endFrameIndex * videoSource.getFrameWaitTime();
	}

	/**
	 * 从frameIndex拆成两个part
	 * 
	 * @return 返回split的后半段
	 */
	@Override
	public VideoPart split(long frameIndex) {
		VideoPart p2 = null;
		// frameIndex is an offset from startFrameIndex, not an absolute index. For the range
		// [10,50) and offset 15, the new part is [25,50) and this part becomes [10,25). An offset
		// at or beyond the length returns null and leaves this part unchanged.
		if (startFrameIndex + frameIndex < endFrameIndex) { // 当要切割的时间小于当前总长度的时候
			p2 = this.clone(); // 复制一个相同的
			p2.setFrameRange((int) (startFrameIndex + frameIndex),
					endFrameIndex); // 重新设置播放区间
			this.endFrameIndex = (int) (startFrameIndex
					+ frameIndex);// 当前的part设置新的播放区间
			this.lengthInTime = frameWaitTime * getFrameLength(); // 同样获取区间内的时间长度
		}
		return p2;
	}

	@Override
	public VideoPart clone() {
		// The constructor sets the wait time and rate from the source. setPlaySpeedMultiple then
		// reapplies this part's speed and recalculates the length.
		VideoPart p=new VideoPart(videoSource, startFrameIndex, endFrameIndex);
		p.aloneFilter=aloneFilter;
		p.filterType=filterType;
		p.setPlaySpeedMultiple(playSpeedMultiple);
		p.setMirror(mirror);
		p.setFlip(flip);
		p.setRotate(rotate);
		return p;
	}

	public VideoSource getVideoSource() {
		return videoSource;
	}
	public BlendFilterRes getBlendFilterRes(){
		return this.blendFilterRes;
	}
	public GPUFilterType getFilterType() {
		return filterType;
	}
	public void setFilterType(GPUFilterType filterType) {
		this.filterType = filterType;
	}
	public void setAloneFilter(boolean b){
		this.aloneFilter=b;
	}
	public boolean isAloneFilter() {
		return aloneFilter;
	}
	public double getFrameWaitTime() {
		return frameWaitTime;
	}
	public float getFrameRate() {
		return frameRate;
	}
	public float getPlaySpeedMultiple() {
		return playSpeedMultiple;
	}
	public int getRotate() {
		return rotate;
	}
	public void setRotate(int rotate) {
		// Only a single 360 correction is applied in each direction: 450 becomes 90 and -90
		// becomes 270, but 800 becomes 440.
		if(rotate>=360)rotate-=360;
		if(rotate<0)rotate+=360;
		this.rotate = rotate;
	}
	public boolean isMirror() {
		return mirror;
	}
	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}
	public boolean isFlip() {
		return flip;
	}
	public void setFlip(boolean flip) {
		this.flip = flip;
	}

}
