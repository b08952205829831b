/*
 * Holds the state of one video-editing project: ordered lists of video clips, slideshow pictures,
 * filters, added music, frame overlays, touch animations and stickers, plus output, volume,
 * reverse and scaling settings. Time and frame lookups walk the picture list when the slideshow
 * flag is set and the video clip list otherwise, so that flag must be set before lengths or
 * positions are queried. The duration formatter depends on the total length, so updateTimeFormat
 * is meant to run after parts change. createVideoPath and createMP3FilePath both build a file
 * under external storage and store it in the same output path field. Only touch-animation removal
 * locks its list.
 */
package mobi.alriro.ffplayerlib.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.ffplayerlib.resource.OriginalMusicRes;
import mobi.alriro.ffplayerlib.resource.VideoSticker;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.ffplayerlib.touchsticker.AbsTouchAnimPart;
import mobi.alriro.lib.activity.FabricLogListener;

public class VideoProject {
	private VideoOutputSize outputSize = VideoOutputSize.DPI_1080;
	/**
	 * Starts at -1 and changes only through setVideoScale; nothing in this class reads it.
	 */
	private float videoScale = -1;
	private boolean isCanvasScaleFollowVideo = true;
	/**
	 * In slideshow mode getFrameNumberFromTime divides a time by this value, so it must be
	 * positive before those lookups.
	 */
	private double frameWaitTime;
	/**
	 * Stays empty until setVideoOutPath, createVideoPath or createMP3FilePath assigns it.
	 */
	private String videoOutPath = "";
	private VideoRotation videoRotation = VideoRotation.ROTATE_0;
	private boolean bgMirrorFlag = false;
	private int outBitrate;
	private float videoVolume = 1f;
	private float musicVolume = 1f;
	private WatermarkHandler watermarkHandler;
	private int mediaCodecQuality = 4;
	private boolean isSlideshow = false;
	private boolean isUseVignette;
	/**
	 * Bits per second, so the default is 128 kbps.
	 */
	private int convertToMp3BitRate = 128000;

	/**
	 * Read by getLengthInTime, where two of the reverse modes double the total length.
	 */
	private VideoReverse.ReverseModel reverseModel = VideoReverse.ReverseModel.NONE;
	private VideoReverse.AudioModel audioModel = VideoReverse.AudioModel
			.REVERSE;

	// 格式转换
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

	public VideoProject() {
		// With GMT, a millisecond count formatted as a date reads as elapsed time and is not
		// shifted by the device's zone, so 65000 ms prints "00:01:05".
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}

	/**
	 * getLengthInTime is in milliseconds, and integer division turns it into whole seconds. Only a
	 * total above 3600 seconds gets the hour field: 3,601,000 ms gives 3601 and HH:mm:ss, while
	 * 3,600,999 ms gives 3600 and mm:ss.
	 */
	public void updateTimeFormat() {
		if (getLengthInTime() / 1000 > 3600) {
			formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

		} else {
			formatter = new SimpleDateFormat("mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		}

	}

	/**
	 * DateFormat treats a Number as epoch milliseconds and uses its long value, so fractions are
	 * dropped: 125500.7 with the mm:ss pattern gives "02:05".
	 */
	public String msConvertedMin(double time) {
		String hms = (formatter.format(time));
		return hms;
	}

	public VideoOutputSize getOutputSize() {
		return outputSize;
	}


	public VideoProject setOutputSize(VideoOutputSize outputSize) {
		this.outputSize = outputSize;
		return this;
	}

	/**
	 * Progress runs from 0 to 1000 over the whole project; with 3000 frames, progress 250 gives
	 * frame 750.
	 */
	public int getFrameFromProgress(int progress) {
		int number = (int) (getLengthInFrames() * (progress / 1000f));
		return number;
	}

	/**
	 * Inverse of getFrameFromProgress: frame 750 of 3000 gives 750 / 3000 * 1000 = 250.
	 */
	public int getProgressFromFrame(int frame) {
		return (int) (frame / (float) getLengthInFrames() * 1000);
	}

	/**
	 * Builds <external storage>/<save folder>/video_<yyyy_MM_dd_HH_mm_ss>.mp4, creates missing
	 * directories and an empty file, and overwrites videoOutPath. If the storage root is null,
	 * nothing changes. An IOException is only printed, and the path stays stored. Two calls within
	 * the same second produce the same name, and createNewFile then leaves the existing file in
	 * place.
	 */
	public void createVideoPath() {
		File rootDFile = Environment.getExternalStorageDirectory();
		String outPath = "";
		String outPathDirectory = "";
		String suffix = ".mp4";
		// No time zone is set here, so the file name uses the device's local time, unlike the GMT
		// duration formatter.
		SimpleDateFormat outVideoFormat = new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss");
		Date curDate = new Date(System.currentTimeMillis());
		String timeStamp = outVideoFormat.format(curDate);
		if (rootDFile != null) {
			outPath = rootDFile.getAbsolutePath();
			outPath = outPath + "/" + AppContext.save_folder_name;
			outPathDirectory = outPathDirectory + outPath;
			outPath = outPath + "/" + "video_" + timeStamp + suffix;
			videoOutPath = outPath;
			File directory = new File(outPathDirectory);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			File file = new File(videoOutPath);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same steps as createVideoPath but names the file <name>.AAC. It also writes videoOutPath, so
	 * getVideoOutPath afterwards returns this audio path.
	 */
	public void createMP3FilePath(String name) {
		File rootDFile = Environment.getExternalStorageDirectory();
		String outPath = "";
		String outPathDirectory = "";
		String suffix = ".AAC";
		if (rootDFile != null) {
			outPath = rootDFile.getAbsolutePath();
			outPath = outPath + "/" + AppContext.save_folder_name;
			outPathDirectory = outPathDirectory + outPath;
			outPath = outPath + "/" + name + suffix;
			videoOutPath = outPath;
			File directory = new File(outPathDirectory);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			File file = new File(videoOutPath);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 背景
	 *
	 */
	private BackgroundRes backgroundRes;

	public BackgroundRes getBackgroundRes() {
		return backgroundRes;
	}

	public VideoProject setBackgroundRes(BackgroundRes backgroundRes) {
		this.backgroundRes = backgroundRes;
		return this;
	}

	/**
	 * 背景音乐
	 *
	 */
	private MusicRes musicRes = new OriginalMusicRes();

	public MusicRes getMusicRes() {
		return musicRes;
	}

	public VideoProject setMusicRes(MusicRes musicRes) {
		this.musicRes = musicRes;
		return this;
	}

	/**
	 * 输出路径
	 */
	public String getVideoOutPath() {
		return videoOutPath;
	}

	public VideoProject setVideoOutPath(String videoOutPath) {
		this.videoOutPath = videoOutPath;
		return this;
	}

	/**
	 * 视频
	 */
	private List<VideoPart> videoPartList = new ArrayList<VideoPart>();
	/**
	 * Order in these lists is the timeline order. getLengthInTime, getFrameNumberFromTime and the
	 * picture-position lookups sum the parts front to back.
	 */
	private List<PicPart> picPartList = new ArrayList<PicPart>();
	private List<FilterPart> filterPartList = new ArrayList<FilterPart>();
	private List<AddMusicPart> musicPartList = new ArrayList<AddMusicPart>();
	private List<AbsTouchAnimPart> touchAnimPartList = new ArrayList<AbsTouchAnimPart>();

	public void addVideoPart(VideoPart part) {
		videoPartList.add(part);
	}

	public void addPicPart(PicPart part) {
		picPartList.add(part);
	}

	public void addFilterPart(FilterPart part) {
		filterPartList.add(part);
	}

	/**
	 * framePartList is declared further down. Field initializers all run before any method can be
	 * called, so it is already a list here.
	 */
	public void addFramePart(PartInterface part) {
		framePartList.add(part);
	}

	/**
	 * The indexed inserts silently ignore a null part or an index outside 0..size, and index ==
	 * size appends. The one-argument adds accept null.
	 */
	public void addVideoPart(int index, VideoPart part) {
		if (part == null || index < 0 || index > videoPartList.size())
			return;
		videoPartList.add(index, part);
	}

	public void addPicPart(int index, PicPart part) {
		if (part == null || index < 0 || index > picPartList.size())
			return;
		picPartList.add(index, part);
	}

	public void addFilterPart(int index, FilterPart part) {
		if (part == null || index < 0 || index > filterPartList.size())
			return;
		filterPartList.add(index, part);
	}

	/**
	 * Replaces an existing entry only, so index must be below size; unlike addFilterPart, it
	 * cannot append.
	 */
	public void setFilterPart(int index, FilterPart part) {
		if (part == null || index < 0 || index >= filterPartList.size())
			return;
		filterPartList.set(index, part);
	}

	public void delVideoPart(VideoPart videoPart) {
		videoPartList.remove(videoPart);
	}

	public void delPicPart(PicPart picPart) {
		picPartList.remove(picPart);
	}

	/**
	 * Removes by position through List.remove(int), so an out-of-range pos throws rather than
	 * being ignored.
	 */
	public void delPicPart(int pos) {
		picPartList.remove(pos);
	}

	public void delFilterPart(FilterPart filterPart) {
		filterPartList.remove(filterPart);
	}

	/**
	 * A FramePart is released even if it was not in the list, so callers should not release it
	 * again.
	 */
	public void delFramePart(PartInterface framePart) {
		framePartList.remove(framePart);
		if (framePart instanceof FramePart)
		    ((FramePart) framePart).release();
	}

	/**
	 * Uses equals; returns -1 when the part is absent.
	 */
	public int indexOfPart(VideoPart videoPart) {
		return videoPartList.indexOf(videoPart);
	}

	/**
	 * Returns the field itself, so changes the caller makes to the list change the project.
	 */
	public List<VideoPart> getVideoPartList() {
		return videoPartList;
	}

	public List<PicPart> getPicPartList() {
		return picPartList;
	}

	public List<FilterPart> getFilterPartList() {
		return filterPartList;
	}

	public List<PartInterface> getFramePartList() {
		return framePartList;
	}

	/**
	 * pos must be non-negative; a pos at or beyond the size returns null instead of throwing.
	 */
	public VideoPart getVideoPart(int pos) {
		if (videoPartList != null && videoPartList.size() > pos) {
			return videoPartList.get(pos);
		} else {
			return null;
		}
	}

	public PicPart getPicPart(int pos) {
		if (picPartList != null && picPartList.size() > pos) {
			return picPartList.get(pos);
		} else {
			return null;
		}
	}

	public FilterPart getFilterPart(int pos) {

		if (filterPartList != null && filterPartList.size() > pos) {
			return filterPartList.get(pos);
		} else {
			return null;
		}
	}

	public int getVideoPartSize() {
		return videoPartList != null ? videoPartList.size() : 0;
	}

	public int getPicPartSize() {
		return picPartList != null ? picPartList.size() : 0;
	}

	public int getFilterPartSize() {
		return filterPartList != null ? filterPartList.size() : 0;
	}

	public int getFramePartSize() {
		return framePartList != null ? framePartList.size() : 0;
	}

	/**
	 * The given list is held directly, so later edits by the caller show up in the project.
	 */
	public void setVideoPartList(List<VideoPart> videoPartList) {
		this.videoPartList = videoPartList;
	}

	public void addMusicPart(AddMusicPart part) {
		Log.i("MyData", " add music part ");
		musicPartList.add(part);
	}

	public void addMusicPart(int index, AddMusicPart part) {
		if (part == null || index < 0 || index > musicPartList.size())
			return;
		musicPartList.add(index, part);
	}

	public void delMusicPart(AddMusicPart part) {
		musicPartList.remove(part);
	}

	/**
	 * Removes by position, with the same unchecked index as delPicPart(int).
	 */
	public void delMusicPart(int pos) {
		musicPartList.remove(pos);
	}

	public int indexOfPart(AddMusicPart part) {
		return musicPartList.indexOf(part);
	}

	public AddMusicPart getMusicPart(int pos) {
		if (musicPartList != null && musicPartList.size() > pos) {
			return musicPartList.get(pos);
		} else {
			return null;
		}
	}

	public int getMusicPartSize() {
		return musicPartList != null ? musicPartList.size() : 0;
	}

	public List<AbsTouchAnimPart> getTouchAnimPartList() {
		return touchAnimPartList;
	}

	public void addTouchAnimPart(AbsTouchAnimPart part) {
		touchAnimPartList.add(part);
	}

	/**
	 * Removal and release happen together under the list's monitor, so other code that locks the
	 * same list cannot run between them.
	 */
	public void delTouchAnimPart(AbsTouchAnimPart part) {
		synchronized (touchAnimPartList) {
			touchAnimPartList.remove(part);
			part.release();
		}
	}

	public List<AddMusicPart> getMusicPartList() {
		return musicPartList;
	}

	/**
	 * Always returns null.
	 */
	public VideoPart getRetainCropData() {
		return null;
	}

	public double getFrameWaitTime() {
		return frameWaitTime;
	}

	public VideoProject setFrameWaitTime(double frameWaitTime) {
		this.frameWaitTime = frameWaitTime;
		return this;
	}

	/**
	 * Declared here but initialized with the other fields before the constructor body, which the
	 * earlier frame-part methods depend on.
	 */
	private List<PartInterface> framePartList = new ArrayList<PartInterface>();

	public VideoRotation getVideoRotation() {
		return videoRotation;
	}

	public VideoProject setVideoRotation(VideoRotation videoRotation) {
		this.videoRotation = videoRotation;
		return this;
	}

	public boolean isBgMirrorFlag() {
		return bgMirrorFlag;
	}

	public void setBgMirrorFlag(boolean bgMirrorFlag) {
		this.bgMirrorFlag = bgMirrorFlag;
	}

	private List<VideoSticker> videoStickerList = new ArrayList<VideoSticker>();

	public void setVideoStickerList(List<VideoSticker> videoStickerList) {
		this.videoStickerList = videoStickerList;
	}

	public List<VideoSticker> getVideoStickerList() {
		return videoStickerList;
	}

	public boolean isUseVignette() {
		return isUseVignette;
	}

	public void setUseVignette(boolean useVignette) {
		isUseVignette = useVignette;
	}

	/**
	 * In milliseconds. Slideshow sums picture lengths; otherwise clip lengths are summed.
	 * ORIGINAL_REVERSE and REVERSE_ORIGINAL double the sum, so clips of 4000 and 6000 ms give
	 * 20000. Other non-NONE modes keep the plain sum.
	 */
	public long getLengthInTime() {
		long time = 0;
		if (isSlideshow()) {
			for (PicPart part : picPartList) {
				time += part.getLengthInTime();
			}
		} else if (reverseModel != VideoReverse.ReverseModel.NONE) {
			for (VideoPart part : videoPartList) {
				time += part.getLengthInTime();
			}
			if (reverseModel == VideoReverse.ReverseModel.ORIGINAL_REVERSE
					|| reverseModel == VideoReverse.ReverseModel.REVERSE_ORIGINAL) {
				time *= 2;
			}
		} else {
			for (VideoPart part : videoPartList) {
				time += part.getLengthInTime();
			}
		}
		return time;
	}

	/**
	 * Sums frame counts from the same list that getLengthInTime uses, but reverseModel never
	 * doubles this count.
	 */
	public int getLengthInFrames() {
		int frames = 0;
		if (isSlideshow()) {
			for (PicPart part : picPartList) {
				frames += part.getFrameLength();
			}
		} else {
			for (VideoPart part : videoPartList) {
				frames += part.getFrameLength();
			}
		}
		return frames;
	}

	/**
	 * Walks clips, adding each clip's time until the running sum passes the target. Earlier clips
	 * add their full frame counts, and the containing clip adds its offset divided by its own
	 * frame wait, rounded. Example: clip A is 4000 ms and 100 frames, and clip B is 6000 ms with a
	 * frame wait of 40. For 5000 ms, A does not pass the target, so the count is 100. B brings the
	 * sum to 10000 and adds round(1000 / 40) = 25, giving 125. A time past the end yields the
	 * total frame count.
	 */
	public int getFrameNumberFromTime(long time) {
		int frame = 0;
		if (!isSlideshow()) {
			long sumTime = 0;
			for (VideoPart videoPart : getVideoPartList()) {
				sumTime += videoPart.getLengthInTime();
				if (sumTime > time) {
					frame += Math.round((time - (sumTime - videoPart
							.getLengthInTime()))
							/ videoPart.getFrameWaitTime());
					break;
				}
				frame += videoPart.getFrameLength();
			}
		} else {
			// Slideshow frames use the project-wide frame wait, truncated toward zero.
			frame = (int) (time / getFrameWaitTime());
		}
		return frame;
	}

	/**
	 * Returns the first picture whose cumulative end is at or after time, so a boundary belongs to
	 * the earlier picture. With lengths 3000 and 3000, time 3000 gives 0, 3001 gives 1, and 9000
	 * falls back to the last index, 1. An empty list gives 0.
	 */
	public int getCurPicPos(long time) {

		long tempTime = 0;
		for (int i = 0; i < picPartList.size(); i++) {
			PicPart picPart = picPartList.get(i);
			tempTime += picPart.getLengthInTime();
			if (time <= tempTime || i == picPartList.size() - 1) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same rule as getCurPicPos, counted in frames: with 75 and 75 frames, frame 75 gives 0 and
	 * frame 76 gives 1.
	 */
	public int getCurPicPosByFrame(int frameNum) {

		int tempFrameNum = 0;
		for (int i = 0; i < picPartList.size(); i++) {
			PicPart picPart = picPartList.get(i);
			tempFrameNum += picPart.getFrameLength();
			if (frameNum <= tempFrameNum || i == picPartList.size() - 1) {
				return i;
			}
		}
		return 0;
	}

	public int getOutBitrate() {
		return outBitrate;
	}

	public void setOutBitrate(int outBitrate) {
		this.outBitrate = outBitrate;
	}

	/**
	 * Always returns 0, whatever videoRotation holds.
	 */
	public int getRotate() {
		return 0;
	}

	public float getVideoScale() {
		return videoScale;
	}

	public void setVideoScale(float videoScale) {
		this.videoScale = videoScale;
	}

	public float getVideoVolume() {
		return videoVolume;
	}

	public void setVideoVolume(float videoVolume) {
		this.videoVolume = videoVolume;
	}

	public float getMusicVolume() {
		return musicVolume;
	}

	public void setMusicVolume(float musicVolume) {
		this.musicVolume = musicVolume;
	}

	public WatermarkHandler getWatermarkHandler() {
		return watermarkHandler;
	}

	public void setWatermarkHandler(WatermarkHandler watermarkHandler) {
		this.watermarkHandler = watermarkHandler;
	}

	public int getMediaCodecQuality() {
		return mediaCodecQuality;
	}

	public void setMediaCodecQuality(int mediaCodecQuality) {
		this.mediaCodecQuality = mediaCodecQuality;
	}

	public boolean isSlideshow() {
		return isSlideshow;
	}

	public void setSlideshow(boolean slideshow) {
		isSlideshow = slideshow;
	}

	public VideoReverse.ReverseModel getReverseModel() {
		return reverseModel;
	}

	public void setReverseModel(VideoReverse.ReverseModel reverseModel) {
		this.reverseModel = reverseModel;
	}

	public VideoReverse.AudioModel getAudioModel() {
		return audioModel;
	}

	public void setAudioModel(VideoReverse.AudioModel audioModel) {
		this.audioModel = audioModel;
	}

	public int getConvertToMp3BitRate() {
		return convertToMp3BitRate;
	}

	public void setConvertToMp3BitRate(int convertToMp3BitRate) {
		this.convertToMp3BitRate = convertToMp3BitRate;
	}

	public boolean isCanvasScaleFollowVideo() {
		return isCanvasScaleFollowVideo;
	}

	public void setCanvasScaleFollowVideo(boolean canvasScaleFollowVideo) {
		isCanvasScaleFollowVideo = canvasScaleFollowVideo;
	}

	/**
	 * Static, so one listener is shared by every VideoProject; it is assigned from outside this
	 * class.
	 */
	public static FabricLogListener fabricLogListener;
}
