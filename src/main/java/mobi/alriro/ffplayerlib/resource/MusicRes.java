/*
 * Holds one music track for a project: its name and author, its total length, a native file path
 * or an assets path, the selected start and end times, and two layout values. It is Parcelable and
 * clonable. The parcel writer and the CREATOR must read and write the same nine fields in the same
 * order, because a parcel carries no field names. Neither the parcel nor clone carries state of
 * the WBRes base, so a copy made either way starts with that base as a fresh instance has it.
 */
package mobi.alriro.ffplayerlib.resource;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.alriro.lib.resource.WBRes;

public class MusicRes extends WBRes implements Parcelable {

    private String musicName;
    private String musicAuthor;
    private long musicTotalTime;
    private String musicNativePath;
    private String musicAssetsPath;

    /**
     * startTime and endTime bound the selected clip; getMusicTime is their difference.
     */
    private long startTime;
    private long endTime;
    /**
     * musicWidth and mValidWidthScale are only stored, parceled and cloned here.
     */
    private float musicWidth;

    private float mValidWidthScale;

    public float getmValidWidthScale() {
        return mValidWidthScale;
    }

    public void setmValidWidthScale(float mValidWidthScale) {
        this.mValidWidthScale = mValidWidthScale;
    }

    public float getMusicWidth() {
        return musicWidth;
    }

    public void setMusicWidth(float musicWidth) {
        this.musicWidth = musicWidth;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getMusicNativePath() {
        return musicNativePath;
    }

    public void setMusicNativePath(String musicNativePath) {
        this.musicNativePath = musicNativePath;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getMusicAuthor() {
        return musicAuthor;
    }

    public void setMusicAuthor(String musicAuthor) {
        this.musicAuthor = musicAuthor;
    }

    public long getMusicTotalTime() {
        return musicTotalTime;
    }

    /**
     * Example: startTime 2000 and endTime 7000 give 5000; the result is negative if endTime
     * precedes startTime.
     */
    public long getMusicTime(){
        return endTime - startTime;
    }

    public void setMusicTotalTime(long musicTotalTime) {
        this.musicTotalTime = musicTotalTime;
    }

    public String getMusicAssetsPath() {
        return musicAssetsPath;
    }

    public void setMusicAssetsPath(String musicAssetsPath) {
        this.musicAssetsPath = musicAssetsPath;
    }

    /**
     * No file descriptors are written, so the flag value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is a contract with createFromParcel below: name, author, total time, native
     * path, start, end, width, assets path, scale.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicName);
        dest.writeString(musicAuthor);
        dest.writeLong(musicTotalTime);
        dest.writeString(musicNativePath);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeFloat(musicWidth);
        dest.writeString(musicAssetsPath);
        dest.writeFloat(mValidWidthScale);
    }

    public static final Creator<MusicRes> CREATOR = new Creator<MusicRes>() {
        // Reads the fields back in exactly the order writeToParcel wrote them; reordering either
        // side mixes up the values.
        @Override
        public MusicRes createFromParcel(Parcel in) {
            MusicRes musicRes = new MusicRes();
            musicRes.musicName = in.readString();
            musicRes.musicAuthor = in.readString();
            musicRes.musicTotalTime = in.readLong();
            musicRes.musicNativePath = in.readString();
            musicRes.startTime = in.readLong();
            musicRes.endTime = in.readLong();
            musicRes.musicWidth = in.readFloat();
            musicRes.musicAssetsPath = in.readString();
            musicRes.mValidWidthScale = in.readFloat();
            return musicRes;
        }

        @Override
        public MusicRes[] newArray(int size) {
            return new MusicRes[size];
        }
    };

    /**
     * Builds a fresh instance instead of calling super.clone, so it never actually throws; the
     * String fields are shared, which is harmless because Strings are immutable.
     */
    @Override
    public MusicRes clone() throws CloneNotSupportedException {
        MusicRes  musicRes = new MusicRes();
        musicRes.musicName = this.musicName;
        musicRes.musicAuthor = this.musicAuthor;
        musicRes.musicTotalTime = this.musicTotalTime;
        musicRes.musicNativePath = this.musicNativePath;
        musicRes.startTime = this.startTime;
        musicRes.endTime = this.endTime;
        musicRes.musicWidth = this.musicWidth;
        musicRes.musicAssetsPath = this.musicAssetsPath;
        musicRes.mValidWidthScale = this.mValidWidthScale;
        return musicRes;
    }
}
