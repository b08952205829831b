/*
 * Describes a sticker resource entry that adds a display width and a group name to the image
 * resource. It loads its icon either from app resources by ID or from assets by file name, chosen
 * by iconType.
 */
package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBImageRes;
import mobi.alriro.lib.resource.WBRes;

/**
 * 视频贴图类
 */
public class VideoStickerRes extends WBImageRes {

	private int showWidth; // 贴图显示宽度
	private String groupName; // 分组名

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getShowWidth() {
		return showWidth;
	}

	public void setShowWidth(int showWidth) {
		this.showWidth = showWidth;
	}


	@Override
	public Bitmap getIconBitmap() {
		// With no file name and an ID of -1 there is nothing to load; a location type other than
		// RES or ASSERT also yields null.
		if (iconFileName == null && iconID ==-1)
			return null;
		Bitmap bitmap = null;
		if (iconType == WBRes.LocationType.RES) {
			bitmap = BitmapUtil.getImageFromResourceFile(getResources(), iconID);
		} else if (iconType == WBRes.LocationType.ASSERT) {
			bitmap = BitmapUtil.getImageFromAssetsFile(getResources(), iconFileName, 2);
		}
		return bitmap;
	}


	public VideoStickerRes() {
		super();
	}
}
