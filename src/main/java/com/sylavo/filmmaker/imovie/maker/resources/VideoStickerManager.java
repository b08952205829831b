/*
 * Builds the sticker list for one sticker category, chosen once in the constructor, by listing
 * asset folders under stickers and wrapping each file as an image, GIF or WebP sticker resource
 * with a display width derived from the screen width. Static categories go through
 * loadImageSticker, animated ones through loadGifSticker, which pairs icon and animation files by
 * index; both default to a sixth of the screen width and funnel into initResItem. The filled list
 * is then read by position through the WBManager methods, and getType reports the category it was
 * built for.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import com.sylavo.filmmaker.imovie.maker.type.StickerTypeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.GifStickerRes;
import mobi.alriro.ffplayerlib.resource.ImgStickerRes;
import mobi.alriro.ffplayerlib.resource.VideoStickerRes;
import mobi.alriro.ffplayerlib.resource.WebpStickerRes;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class VideoStickerManager implements WBManager {
	
	private Context context;
	
	private List<VideoStickerRes> stickerResList;
	private StickerTypeEnum type;
	
	public VideoStickerManager(Context context,StickerTypeEnum sType){
		this.context = context;
		stickerResList = new ArrayList<>();
		type = sType;

		// A category with no branch here leaves the list empty, so getCount returns 0.
		if(sType == StickerTypeEnum.EMOJI){
		    loadImageSticker("emoji");
        }else if(sType == StickerTypeEnum.GIFEMOJI){
			loadGifSticker("emoji_gif", "gif_emoji");
		}else if(sType == StickerTypeEnum.GIFLIGHT){
			// These categories use a third of the screen width instead of the default sixth, e.g.
			// Math.round(1080/3f) = 360 px on a 1080 px wide screen.
			int tWdith = Math.round(ScreenInfoUtil.screenWidth(context)/3f);
			loadGifSticker( "light_gif", "gif_light" , tWdith);
		}else if(sType == StickerTypeEnum.GIFTHUGLIFE){
			int tWdith = Math.round(ScreenInfoUtil.screenWidth(context)/3f);
			loadGifSticker( "thug_life_gif", "gif_thug_life" ,tWdith);
		}else if(sType == StickerTypeEnum.FIRE){
			int tWdith = Math.round(ScreenInfoUtil.screenWidth(context)/3f);
			loadImageSticker( "fire",tWdith);
		}else if(sType == StickerTypeEnum.GIFCMOJI){
			loadGifSticker( "cmoji_gif", "gif_cmoji");
		}else if(sType == StickerTypeEnum.GIFLOVEDAY){
			loadGifSticker( "loveday_gif", "gif_loveday");
		}else if(sType == StickerTypeEnum.LOVEDAY1){
			loadImageSticker( "loveday_1");
		}else if(sType == StickerTypeEnum.LOVEDAY2){
			loadImageSticker( "loveday_2");
		}else if(sType == StickerTypeEnum.GIFEASTER){
			loadGifSticker("easter_gif", "gif_easter");
		}else if(sType == StickerTypeEnum.PMOJI){
			loadImageSticker("pmoji");
		}else if(sType == StickerTypeEnum.EASTER){
		    loadImageSticker("easter");
        }else if(sType == StickerTypeEnum.QMOJI){
			loadGifSticker( "qmoji_gif", "gif_qmoji");
		}
	}
	
	private void loadImageSticker(String folder){
		// Default width is a sixth of the screen, e.g. a 1080 px screen gives Math.round(180.0f) =
		// 180.
		int tWdith = Math.round(ScreenInfoUtil.screenWidth(context)/6f);
		loadImageSticker(folder,tWdith);
	}
	
	private void loadImageSticker(String folder,int width){
		try {
			 
			String[] list_image = context.getAssets().list("stickers/" + folder + "");
			for(String name : list_image){
				// Every file directly in the folder becomes one sticker in listing order, named
				// folder plus underscore plus file name, e.g. fire and a.png give fire_a.png, with
				// the folder as group name.
				stickerResList.add(initResItem(context, folder, folder+"_" + name, "stickers/" + folder + "/" + name,width) );
			}
			 
		} catch (IOException e) {
			 // A listing failure is only printed, keeping whatever was added before it, so the
			 // manager may end up with fewer or no stickers.
			 e.printStackTrace();
		}
	}
	
	private void loadGifSticker(String name,String folder){
		int tWdith = Math.round(ScreenInfoUtil.screenWidth(context)/6f);
		loadGifSticker(name, folder,tWdith);
	}
	
	private void loadGifSticker(String name,String folder,int width){
		try {

			// Icons and animations come from the icon and gif subfolders of the same folder; the
			// animation count drives the loop, so the icon listing needs at least as many entries.
			String[] list_image = context.getAssets().list("stickers/" + folder + "/icon");
			String[] list_gif = context.getAssets().list("stickers/" + folder + "/gif");
			int index = 0;
			// icons and animations are paired by their position in the asset listings
			for(int i = 0;i < list_gif.length;i++) {
				String icon = list_image[i];
				String gif = list_gif[i];
					// Names use the running index rather than the file name, e.g. qmoji_gif_0,
					// qmoji_gif_1, and the group is gif_ plus the name, here gif_qmoji_gif.
					stickerResList.add(initResItem(context, "gif_" + name, name + "_" + index, "stickers/" + folder
							+ "/icon/" + icon, "stickers/" + folder + "/gif/" + gif,width));

					index++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private VideoStickerRes initResItem(Context context,String groupName,String name,String iconPath,String gifPath,int width){
		VideoStickerRes res;
			// The type is chosen by a substring test on the whole path, so any path containing
			// webp, such as stickers/x/gif/a.webp, yields a WebpStickerRes and every other path a
			// GifStickerRes.
			if(gifPath.contains("webp")){
			WebpStickerRes webpRes = new WebpStickerRes();
			res = webpRes;
			webpRes.setContext(context);
			webpRes.setName(name);
			webpRes.setGroupName(groupName);
			webpRes.setWebpPath(gifPath);
			webpRes.setIconType(WBRes.LocationType.ASSERT);
			webpRes.setIconFileName(iconPath);
			webpRes.setShowWidth(width);
		}else{
			GifStickerRes gifRes = new GifStickerRes();
			res = gifRes;
			gifRes.setContext(context);
			gifRes.setName(name);
			gifRes.setGroupName(groupName);
			gifRes.setGifPath(gifPath);
			gifRes.setIconType(WBRes.LocationType.ASSERT);
			gifRes.setIconFileName(iconPath);
			gifRes.setShowWidth(width);
		}
		return res;
	}
	
	private VideoStickerRes initResItem(Context context,String groupName,String name,String path,int width){
		// Static stickers carry their image path instead of a separate icon, with the image
		// located in assets.
		VideoStickerRes stickerRes = new ImgStickerRes();
		stickerRes.setContext(context);
		stickerRes.setName(name);
		stickerRes.setImageType(WBRes.LocationType.ASSERT);
		stickerRes.setImageFileName(path);
		stickerRes.setGroupName(groupName);
		stickerRes.setShowWidth(width);
		return stickerRes;
	}
	
	@Override
	public int getCount() {
		return stickerResList.size();
	}

	@Override
	public WBRes getRes(String name) {
		return null;
	}

	@Override
	public WBRes getRes(int pos) {
		// Positions follow asset listing order; out-of-range positions make the ArrayList throw
		// IndexOutOfBoundsException.
		return stickerResList.get(pos);
	}

	@Override
	public boolean isRes(String name) {
		return false;
	}

	public StickerTypeEnum getType() {
		return type;
	}
}
