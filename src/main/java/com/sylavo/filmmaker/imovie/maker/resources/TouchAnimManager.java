/*
 * Builds a fixed catalogue of touch animation effects, each pairing a name, an icon asset path and
 * the animation part class that draws it, and serves them by position through the WBManager
 * interface. One shared instance is created lazily by getInstance, and its constructor fills the
 * list once through initAssetItem, so entry order stays fixed while that instance lives.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.touchsticker.BalloonAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.BlueFireAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.BoneAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.BubbleAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.CarrotAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.ColorEggAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.ColorHeartAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.ColorStarAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.EighteenAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.EmojisAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.FireAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.FlowerAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.GlassAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.GoldDotAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.GoldSnowAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.GoodAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.HeartAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.MouthAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.MouthColorAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.PetalAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.PurpleFireAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.RedHeartAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.RoseAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.StarAnimPart;
import mobi.alriro.ffplayerlib.touchsticker.TickerTapeAnimPart;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class TouchAnimManager implements WBManager {
	
	private Context context;
	
	/**
	 * Creates the shared instance on the first call only; the context passed then is kept, and the
	 * context argument of every later call is ignored.
	 */
	public static TouchAnimManager getInstance(Context context){
		if(itemManager == null){
			itemManager = new TouchAnimManager(context);
		}
		return itemManager;
	}
	
	/**
	 * Holds the lazily created shared instance; being static, it outlives any single caller.
	 */
	private  static TouchAnimManager itemManager = null;
	
	/**
	 * Insertion order here is the position order seen by getRes(int) and getCount.
	 */
	private List<WBRes> resList;
	
	private TouchAnimManager(Context context){
		// Must be assigned before the list is filled, because initAssetItem reads this field for
		// every entry.
		this.context = context;
		
		resList = new ArrayList<WBRes>();

		// List order is not name order: position 0 is ta19, position 8 is ta1, and the last of the
		// 25 entries is ta18.
		resList.add(initAssetItem("ta19", "touchanim/icons/img_touch_icon_26.png",RoseAnimPart.class));
		resList.add(initAssetItem("ta23", "touchanim/icons/img_touch_28.png",CarrotAnimPart.class));
		resList.add(initAssetItem("ta24", "touchanim/icons/img_touch_29.png",ColorEggAnimPart.class));
		resList.add(initAssetItem("ta25", "touchanim/icons/img_touch_30.png",FlowerAnimPart.class));
		resList.add(initAssetItem("ta26", "touchanim/icons/img_touch_31.png",GoodAnimPart.class));
		resList.add(initAssetItem("ta20", "touchanim/icons/img_touch_icon_25.png",MouthColorAnimPart.class));
		resList.add(initAssetItem("ta8", "touchanim/icons/img_touch_icon_18.png",PurpleFireAnimPart.class));
		resList.add(initAssetItem("ta22", "touchanim/icons/img_touch_icon_27.png",EmojisAnimPart.class));

		resList.add(initAssetItem("ta1", "touchanim/icons/img_touch_icon_16.png",ColorHeartAnimPart.class));
		resList.add(initAssetItem("ta2", "touchanim/icons/img_touch_icon_20.png",RedHeartAnimPart.class));
		resList.add(initAssetItem("ta3", "touchanim/icons/img_touch_icon_21.png",EighteenAnimPart.class));
		resList.add(initAssetItem("ta4", "touchanim/icons/img_touch_icon_24.png",ColorStarAnimPart.class));
        resList.add(initAssetItem("ta5", "touchanim/icons/img_touch_icon_22.png",GoldSnowAnimPart.class));
		resList.add(initAssetItem("ta6", "touchanim/icons/img_touch_icon_23.png",GoldDotAnimPart.class));
		resList.add(initAssetItem("ta7", "touchanim/icons/img_touch_icon_03.png",FireAnimPart.class));
		resList.add(initAssetItem("ta9", "touchanim/icons/img_touch_icon_19.png",BlueFireAnimPart.class));
		resList.add(initAssetItem("ta10", "touchanim/icons/img_touch_icon_13.png",GlassAnimPart.class));
		resList.add(initAssetItem("ta11", "touchanim/icons/img_touch_icon_11.png",BoneAnimPart.class));
		resList.add(initAssetItem("ta12", "touchanim/icons/img_touch_icon_01.png",BalloonAnimPart.class));
		resList.add(initAssetItem("ta13", "touchanim/icons/img_touch_icon_02.png",BubbleAnimPart.class));
		resList.add(initAssetItem("ta14", "touchanim/icons/img_touch_icon_04.png",HeartAnimPart.class));
		resList.add(initAssetItem("ta15", "touchanim/icons/img_touch_icon_05.png",MouthAnimPart.class));
		resList.add(initAssetItem("ta16", "touchanim/icons/img_touch_icon_06.png",PetalAnimPart.class));
		resList.add(initAssetItem("ta17", "touchanim/icons/img_touch_icon_07.png",StarAnimPart.class));
		resList.add(initAssetItem("ta18", "touchanim/icons/img_touch_icon_08.png",TickerTapeAnimPart.class));


	}
	
	/**
	 * Wraps one effect as a TouchAnimRes whose icon is marked as an asset, so iconPath is resolved
	 * inside the app's assets; the part class is stored for later retrieval through getaClass.
	 */
	private WBRes initAssetItem(String name,String iconPath,Class partClass){
		TouchAnimRes res = new TouchAnimRes();
		res.setContext(context);
		res.setName(name);
		res.setaClass(partClass);
		res.setIconFileName(iconPath);
		res.setIconType(WBRes.LocationType.ASSERT);
		return res;
	}
	
	@Override
	public int getCount() {
		// Always 25, the number of entries added in the constructor.
		return resList.size();
	}

	@Override
	public WBRes getRes(String name) {
		// Name lookup returns null for any name, so entries are reachable only by position.
		return null;
	}

	@Override
	public WBRes getRes(int pos) {
		// Valid positions run from 0 to 24; anything outside that makes the ArrayList throw
		// IndexOutOfBoundsException.
		return resList.get(pos);
	}

	@Override
	public boolean isRes(String name) {
		// Reports false for every name, consistent with the null name lookup above.
		return false;
	}
}
