/*
 * Lists the sticker icons of one VideoStickerManager, one row per resource, and reports taps
 * through an AdapterView.OnItemClickListener. Binding first clears the previous icon of a reused
 * row, then shows the resource's icon. Every created holder is tracked so clearAll can free its
 * icon.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.view.image.BorderImageView;

public class StickerSelectAdapter extends RecyclerView.Adapter<StickerSelectAdapter.SelectViewHolder> {
	private Context context;
	private VideoStickerManager stickrAssetsManager;
	private List<SelectViewHolder> holderList = new ArrayList<SelectViewHolder>();
	/**
	 * Fixed row height, 62dp in pixels, applied to every row in the holder constructor.
	 */
	int actualHeight;
	AdapterView.OnItemClickListener listener;

	public StickerSelectAdapter(Context context, VideoStickerManager stickrAssetsManager) {
		this.context = context;
		this.stickrAssetsManager = stickrAssetsManager;
		actualHeight = ScreenInfoUtil.dip2px(context, 62);
	}

	@Override
	public SelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(context).inflate( R.layout.view_template_icon_item, parent, false);
		SelectViewHolder holder = new SelectViewHolder( convertView);
		holderList.add(holder);

		return holder;
	}

	@Override
	public void onBindViewHolder(SelectViewHolder holder, int position) {
		// Runs before the new icon is set, so it acts on the icon from the previous binding.
		BitmapUtil.RecycleImageView(holder.img_icon);
		WBRes res = stickrAssetsManager.getRes(position);
		Bitmap iconBt = res.getIconBitmap();
		holder.img_icon.setImageBitmap(iconBt);
		// A listener set after a row was bound reaches that row only on its next bind.
		if (listener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes null as the parent and the position as both position and id.
					listener.onItemClick(null, v, position, position);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// Without a manager the list is empty.
		return stickrAssetsManager != null ? stickrAssetsManager.getCount() : 0;
	}

	/**
	 * Frees the icons of every row created so far, then drops the list.
	 */
	public void clearAll(){
		for (int i = 0; i < holderList.size(); i++) {
			SelectViewHolder holder = holderList.get(i);
			BitmapUtil.RecycleImageView(holder.img_icon);
		}
		holderList.clear();
		holderList = null;
	}

	public class SelectViewHolder extends RecyclerView.ViewHolder {
		public BorderImageView img_icon;
		public View frameLayout;
		public SelectViewHolder(View itemView) {
			super(itemView);
			frameLayout = itemView.findViewById( R.id.FrameLayout1);
			img_icon = (BorderImageView) itemView.findViewById( R.id.img_icon);
			// Replaces the inflated layout params: full width and actualHeight tall.
			RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, actualHeight);
			itemView.setLayoutParams(lp);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
}
