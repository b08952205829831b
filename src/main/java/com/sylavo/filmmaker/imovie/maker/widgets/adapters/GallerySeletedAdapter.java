/*
 * Displays the chosen videos as 66x80dp thumbnail tiles followed by one blank 40x80dp filler tile
 * at the end. Items live in an internal list that is changed through addVideoItemInfo and
 * delVideoItemInfo, and both redraw the whole list; getSeletItems hands out that same list.
 * Thumbnails come asynchronously from VideoIconPool, keyed by file path. The path is stored as the
 * image tag, so a callback applies only if the view still carries that exact path object.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.utils.VideoIconPool;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class GallerySeletedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<VideoItemInfo> seletItems;

    public GallerySeletedAdapter(Context context) {
        this.context = context;
        seletItems = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1 is a real video tile; any other type gets the plain filler view.
        if (viewType==1){
            View view = View.inflate(context, R.layout.item_gallery_seleted, null);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ScreenInfoUtil.dip2px(context,66), ScreenInfoUtil.dip2px(context,80));
            view.setLayoutParams(lp);
            holder = new MyHolder(view);
        }else {
            View view = new View(context);
            holder = new FillHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyHolder){
            VideoItemInfo info = seletItems.get(position);
            final MyHolder temp = (MyHolder) holder;
            if(info!=null){
                // Clears the previous thumbnail first so a reused tile does not show an old video
                // while the new one loads.
                temp.icon.setImageBitmap(null);
                final String path = info.getPath();
                temp.icon.setTag(path);
                VideoIconPool pool = VideoIconPool.getSingleton();
                pool.getBitmap(AppContext.context, path, new OnBitmapCropListener() {
                    @Override
                    public void onBitmapCropFinish(Bitmap bmp) {
                        // Compares by reference: the tag matches only while this bind's own path
                        // String is still set, so after a rebind the old result is discarded, even
                        // when the new path is an equal string.
                        if (bmp!=null&&!bmp.isRecycled()&&temp.icon.getTag()==path){
                            temp.icon.setImageBitmap(bmp);
                        }
                    }
                });
                int pos = position;
                temp.btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // delVideoItemInfo refreshes every row, so each delete listener is rebound
                        // with the current position.
                        delVideoItemInfo(pos);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the trailing filler. For example, 3 videos give 4 items, and position
        // 3 is the filler.
        return seletItems.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size are the filler (type 2); all earlier positions are
        // videos (type 1).
        return position >= seletItems.size()?2:1;
    }

    public void addVideoItemInfo(VideoItemInfo videoItemInfo){
        seletItems.add(videoItemInfo);
        notifyDataSetChanged();
    }

    public void delVideoItemInfo(int position){
        // Out-of-range positions, such as the filler's, are ignored.
        if (seletItems.size()>position){
            seletItems.remove(position);
            notifyDataSetChanged();
        }
    }

    public List<VideoItemInfo> getSeletItems() {
        // Returns the live list, so changes made through it bypass the adapter's notifications.
        return seletItems;
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public View btnDel;
        public MyHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            btnDel = itemView.findViewById(R.id.btn_seleted_del);
        }
    }
    public class FillHolder extends RecyclerView.ViewHolder {
        public FillHolder(View itemView) {
            super(itemView);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ScreenInfoUtil.dip2px(context,40), ScreenInfoUtil.dip2px(context,80));
            itemView.setLayoutParams(lp);
        }
    }
}
