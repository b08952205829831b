/*
 * Shows a strip of image thumbnails for a Uri list that the caller owns and changes, with a delete
 * button on each row. The adapter keeps the caller's list reference. Callers therefore change that
 * list first and then call addData or removeData, which only send the RecyclerView notifications.
 * Thumbnails load asynchronously from the shared IconBitmapPool, and each holder remembers the Uri
 * it was last bound to so that late callbacks for an older Uri are dropped. Delete taps are
 * forwarded to the registered AdapterView.OnItemClickListener with the row position.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.SysConfig;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.utils.IconBitmapPool;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;

/**
 * 画廊--多选列表
 */
public class GallerySelectedListAdapter extends RecyclerView.Adapter<GallerySelectedListAdapter.SelectedListHolder> {

    private Context mContext;
    private IconBitmapPool iconBitmapPool;
    private List<SelectedListHolder> holders;
    private List<Uri> uris;

    public GallerySelectedListAdapter(Context context, List<Uri> uris) {
        mContext = context;
        iconBitmapPool = IconBitmapPool.getSingleton();
        holders = new ArrayList<>();
        // Stores the given list itself, not a copy, so later edits by the caller are what
        // getItemCount and onBindViewHolder see.
        this.uris=uris;
    }

    @Override
    public SelectedListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.view_gallery_selected_item, null);
        convertView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // On small screens the layout's sizes are overridden: the root becomes 70dp wide, the
        // background frame a 65dp square pinned right and vertically centred, and the icon a 55dp
        // square. On other screens the layout's own sizes are kept.
        if (SysConfig.isMinScreen()) {
            View root_layout = convertView.findViewById(R.id.root_layout);
            ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ScreenInfoUtil.dip2px(mContext,70),ViewGroup.LayoutParams.MATCH_PARENT);
            root_layout.setLayoutParams(layoutParams);
            root_layout.setMinimumWidth(ScreenInfoUtil.dip2px(mContext,70));

            int bg_layout_width = ScreenInfoUtil.dip2px(mContext, 65);
            int bg_icon_width = ScreenInfoUtil.dip2px(mContext, 55);
            View filter_item_layout = convertView.findViewById(R.id.bg_item_layout);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(bg_layout_width,
                    bg_layout_width);
            params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            filter_item_layout.setLayoutParams(params2);

            View bg_icon_image = convertView.findViewById(R.id.bg_icon_image);
            // Reuses the icon's existing params, so this cast works only while the icon sits
            // directly inside a FrameLayout in the item layout.
            FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) bg_icon_image.getLayoutParams();
            params3.width = bg_icon_width;
            params3.height = bg_icon_width;
            bg_icon_image.setLayoutParams(params3);
        }
        SelectedListHolder holder=new SelectedListHolder(convertView);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectedListHolder holder, final int position) {
        final Uri uri = uris.get(position);
        // Recording the Uri before the asynchronous load lets the callback check that this holder
        // has not been rebound to another Uri in the meantime.
        holder.boundUri = uri;
        if(uris.get(position)!=null) {
            // When the pool reports caching, the old bitmap is only detached from the view;
            // otherwise it is recycled through BitmapUtil before the new load starts.
            if (iconBitmapPool.isCache()) {
                holder.icon.setImageBitmap(null);
            } else {
                BitmapUtil.RecycleImageView(holder.icon);
            }
            // Requests a size of 100 on devices flagged as low-end and 190 otherwise. The callback
            // sets the bitmap only if it is non-null, not recycled, and the holder still shows
            // this Uri.
            iconBitmapPool.getBitmap(mContext, uris.get(position), new OnBitmapCropListener() {
                @Override
                public void onBitmapCropFinish(Bitmap bmp) {
                    if (bmp != null && !bmp.isRecycled() && uri.equals(holder.boundUri)) {
                        holder.icon.setImageBitmap(bmp);
                    }
                }
            }, RightVideoApplication.isLowPhone ? 100 : 190);
            if(holder.delete!=null){
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener!=null){
                            // The parent view, the view and the id are passed as null, null and 0;
                            // only the position carries information to the listener.
                            itemClickListener.onItemClick(null,null,position,0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(SelectedListHolder holder) {
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    /**
     * Holds the icon, the delete button (null-checked at bind) and the Uri last bound, which the
     * load callback compares against.
     */
    public class SelectedListHolder extends RecyclerView.ViewHolder{
        private IgnoreRecycleImageView icon;
        private ImageView delete;
        private Uri boundUri;
        public SelectedListHolder(View itemView) {
            super(itemView);
            icon= (IgnoreRecycleImageView) itemView.findViewById(R.id.bg_icon_image);
            delete=(ImageView)itemView.findViewById(R.id.item_delete);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener;
    public void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        itemClickListener=onItemClickListener;
    }

    /**
     * 添加
     * @param position
     */
    public void addData(int position){
        // Call after inserting into the shared Uri list at this position; nothing is added to the
        // list here.
        notifyItemInserted(position);
    }

    /**
     * 移除
     * @param position
     */
    public void removeData(int position){
        // After the caller has removed the Uri, the following rows are also marked changed so they
        // rebind and their delete buttons capture the new positions. For example, removing index 2
        // rebinds the item that was at 3 with index 2.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,uris.size());
    }
}
