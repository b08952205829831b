/*
 * Shows the background images held by BgImageManager as a horizontal row of 90dp rounded icons,
 * with a mask over the selected one. The selected index is static, so every adapter instance
 * shares it and it survives recreating the adapter until resetPos puts it back to 0. Every holder
 * ever created is kept so that release can recycle the icons' bitmaps.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.BgImageManager;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class BgAdapter extends RecyclerView.Adapter<BgAdapter.BgHolder> {
    private Context context;
    private BgImageManager bgManager;
    private List<BgHolder> holderList;
    public static int seletPos = 0;
    private OnClickResListener bgListener;
    public BgAdapter(Context context) {
        this.context = context;
        bgManager = BgImageManager.getInstance(context);
        holderList = new ArrayList<>();
    }

    @Override
    public BgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the XML root's layout params are dropped and explicit ones
        // are set below.
        View convertView = inflater.inflate(R.layout.item_bg_list,null,true);
        int width = ScreenInfoUtil.dip2px(context,90);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(lp);
        BgHolder holder = new BgHolder(convertView);
        holderList.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BgHolder holder, final int position) {
        final WBRes wbRes = bgManager.getRes(position);
        Bitmap icon = wbRes.getIconBitmap();
        float percentage = (0.4f/6f);
        // Corner radius is one fifteenth of the icon width, e.g. 10px for a 150px icon.
        Bitmap bmp = BitmapUtil.getRoundedCornerBitmap(icon, Math.round(icon.getWidth() * percentage));
        holder.image.setImageBitmap(bmp);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection only moves when a listener is set. The old and new rows are then
                // rebound so the mask follows the choice; position is the one captured at bind
                // time.
                if (bgListener!=null){
                    int lastPos = seletPos;
                    seletPos = position;
                    bgListener.onClick(wbRes);
                    notifyItemChanged(lastPos);
                    notifyItemChanged(position);
                }
            }
        });
        if (position == seletPos)
            holder.mask.setVisibility(View.VISIBLE);
        else
            holder.mask.setVisibility(View.INVISIBLE);

        // Both branches set the margin because holders are recycled: a holder that once showed
        // item 0 would otherwise keep its 10dp left margin.
        if (position == 0){
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.leftMargin = ScreenInfoUtil.dip2px(context,10);
            holder.itemView.setLayoutParams(lp);
        }else {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.leftMargin = 0;
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return bgManager.getCount();
    }

    public void setBgListener(OnClickResListener bgListener) {
        this.bgListener = bgListener;
    }

    public class BgHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView mask;
        public BgHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.icon_img);
            mask = (ImageView)itemView.findViewById(R.id.mask_img);
        }
    }

    /**
     * Recycles the image bitmaps of every holder created so far, on screen or not, and forgets
     * them. Holders created afterwards are tracked again.
     */
    public void release() {
        for (BgHolder holder : holderList) {
            BitmapUtil.RecycleImageView(holder.image);
        }
        holderList.clear();
    }

    /**
     * Lets the next adapter start with the first background selected.
     */
    public static void resetPos(){
        seletPos = 0;
    }
}
