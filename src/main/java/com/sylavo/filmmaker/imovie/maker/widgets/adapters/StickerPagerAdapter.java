/*
 * Pages sticker groups: each page is a new StickerSelectGridFragment built from the group at that
 * index in StickerMenuManager, and the tab strip takes its icons from the same manager. The click
 * listener is handed to each fragment at creation and, when set later, to the last one created.
 * Created fragments are collected so clearAll can free their bitmaps.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sylavo.filmmaker.imovie.maker.resources.StickerGroupRes;
import com.sylavo.filmmaker.imovie.maker.resources.StickerMenuManager;
import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;
import com.sylavo.filmmaker.imovie.maker.widgets.StickerPagerTabStrip;
import com.sylavo.filmmaker.imovie.maker.widgets.StickerSelectGridFragment;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.resource.WBRes;

public class StickerPagerAdapter extends FragmentStatePagerAdapter implements StickerPagerTabStrip.IconTabProvider {
	
	protected Context mContext;
	private StickerMenuManager menuManager;

	StickerSelectGridFragment.OnStickerIconItemClickListener listener;
	private List<StickerSelectGridFragment> fragmentList;

	public StickerPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
		menuManager = new StickerMenuManager(context);
		fragmentList = new ArrayList<>();
	}
	
	public void setOnStickerItemClickListener(StickerSelectGridFragment.OnStickerIconItemClickListener listener) {
		this.listener = listener;
		// Only the most recently created fragment receives a late listener; earlier ones keep what
		// they had.
		if(fr != null){
			fr.setOnTemplateIconItemClickListener(listener);
		}
	}

	StickerSelectGridFragment fr;
	
	@Override
	public Fragment getItem(int position) {
		// Every menu entry must be a StickerGroupRes for this cast.
		VideoStickerManager manager =  ((StickerGroupRes)menuManager.getRes(position)).getStickerManager() ;
		fr = new StickerSelectGridFragment();
		fr.initData(manager);
		fr.setOnTemplateIconItemClickListener(listener);
		fragmentList.add(fr);
		return fr;
	}

	@Override
	public int getCount() {
		// Page count equals the number of menu entries, the same indices getPageIconResBitmap
		// reads.
		return menuManager.getCount();
	}
	
	public void clearAll(){
		if (fragmentList != null) {
			for (StickerSelectGridFragment fragment : fragmentList) {
				fragment.clearBitmapMemory();
			}
		}
		// The list is dropped once its bitmaps are freed.
		fragmentList = null;
	}

	@Override
	public Bitmap getPageIconResBitmap(int position) {
		WBRes menuIcon = menuManager.getRes(position);
		return menuIcon.getIconBitmap();
	}
}
