/*
 * Holds one media entry's fields: the constructor takes the store columns, and name, added time,
 * the video flag and the thumbnail flag are filled later through setters, staying null or false
 * until then.
 */
package mobi.alriro.ffplayerlib.core;

/**
 * One media store row, a video or an audio file.
 */
public class VideoItemInfo {
	private int id;
	private String title;
	private String album;
	private String artist;
	private String displayName;
	private String mimeType;
	private String path;
	private long size;
	private long duration; // ms
	private String name;
	private String addedTime; // ms as a decimal string
	private boolean isVideo;
	private boolean readIcon; // a thumbnail could be decoded

	public VideoItemInfo(int id, String title, String album, String artist, String displayName,
			String mimeType, String path, long size, long duration) {
		this.id = id;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.displayName = displayName;
		this.mimeType = mimeType;
		this.path = path;
		this.size = size;
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Null until setName is called; it is not derived from title or displayName.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Kept as text, so ordering rows by it needs a numeric parse: compared as strings, "999" sorts
	 * after "1000".
	 */
	public String getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(String addedTime) {
		this.addedTime = addedTime;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean video) {
		isVideo = video;
	}

	public boolean isReadIcon() {
		return readIcon;
	}

	public void setReadIcon(boolean readIcon) {
		this.readIcon = readIcon;
	}
}
