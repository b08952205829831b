/*
 * Lists the touch-animation resources held by TouchAnimManager as a horizontal strip of icons and
 * marks one as selected with a mask. Tapping an icon records its position in seletPos, hands its
 * WBRes to the listener and rebinds the old and new cells. Every holder that is created is kept,
 * so release() can pass each icon view to BitmapUtil.RecycleImageView when the list is no longer
 * needed.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.TouchAnimManager;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 特效的适配器
 */

public class TouchListAdapter extends RecyclerView.Adapter<TouchListAdapter.TouchHolder> {

    private Context context;
    private TouchAnimManager animManager;
    /**
     * Every holder ever created, not just the visible ones; only release() empties it.
     */
    private List<TouchHolder> holderList;
    private OnClickResListener listener;

    /**
     * Starts at 0 as an int field, so the first icon shows the mask until another is tapped.
     */
    private int seletPos;

    public TouchListAdapter(Context context) {
        this.context = context;
        animManager = TouchAnimManager.getInstance(context);
        holderList = new ArrayList<>();
    }

    @Override
    public TouchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.item_touch_list, null, true);
        // About 4.2 cells fit across the screen, leaving part of the next one visible; on a 1080
        // px screen each cell is (int) (1080 / 4.2) = 257 px wide.
        int width = (int) (ScreenInfoUtil.screenWidth(context) / 4.2f);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, ScreenInfoUtil.dip2px(context, 76));
        convertView.setLayoutParams(params);
        TouchHolder holder = new TouchHolder(convertView);
        holderList.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(TouchHolder holder, final int position) {
        final WBRes wbRes = animManager.getRes(position);
        // Run before the new icon is set, so it acts on the icon left by the item this holder
        // showed before.
        BitmapUtil.RecycleImageView(holder.icon);
        holder.icon.setImageBitmap(wbRes.getIconBitmap());
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Without a listener a tap changes nothing, not even the selection. Tapping
                    // the selected icon again still reports its resource.
                    int temp = seletPos;
                    seletPos = position;
                    listener.onClick(wbRes);
                    notifyItemChanged(temp);
                    notifyItemChanged(position);
                }
            }
        });
        // Both branches set visibility, so a recycled holder cannot keep the mask from a previous
        // position.
        if (position == seletPos) {
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            holder.mask.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return animManager.getCount();
    }

    public class TouchHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView mask;

        public TouchHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_img);
            mask = itemView.findViewById(R.id.mask_img);
        }
    }

    public void setListener(OnClickResListener listener) {
        this.listener = listener;
    }

    /**
     * Meant as a final step. Holders created after this call are tracked again, but the ones
     * cleared here are no longer reached.
     */
    public void release() {
        for (TouchHolder holder : holderList) {
            BitmapUtil.RecycleImageView(holder.icon);
        }
        holderList.clear();
    }
}
