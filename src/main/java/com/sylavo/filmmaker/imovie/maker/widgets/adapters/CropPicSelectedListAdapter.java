/*
 * Backs a horizontal strip of chosen pictures followed by one extra add button. The list is the
 * caller's own reference, so the caller changes it and then calls addData or removeData to refresh
 * rows. Binding loads each thumbnail asynchronously through the shared IconBitmapPool, shows the
 * item's time, and wires click, long-click and delete handlers. These handlers keep seletPos, the
 * single highlighted row or -1 for none, and report to OnItemClickListener. The add slot sits at
 * index size(), because getItemCount reserves one extra position.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.utils.IconBitmapPool;
import com.sylavo.filmmaker.imovie.maker.widgets.PicItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;

public class CropPicSelectedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static int PART_HOLDER = 1;
    private static int ADD_PART_HOLDER = 2;
    /**
     * -1 means no row is highlighted; other values index picItemList.
     */
    private int seletPos = -1;
    private List<PicItem> picItemList;
    private Context mContext;
    private OnItemClickListener itemClickListener;
    private SimpleDateFormat formatter;
    private IconBitmapPool iconBitmapPool;

    public CropPicSelectedListAdapter(Context context,List<PicItem> picItemList){
        mContext = context;
        // The UTC zone makes a millisecond count come out as minutes, seconds and milliseconds
        // without the device's offset shifting the result.
        formatter = new SimpleDateFormat("mm:ss.S");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        iconBitmapPool = IconBitmapPool.getSingleton();
        this.picItemList = picItemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        // Any view type other than the two produced by getItemViewType yields a null holder.
        if (viewType == PART_HOLDER){
            View view = View.inflate(mContext, R.layout.view_crop_pic_selected_item,null);
            holder = new SelectedListHolder(view);
        }else if (viewType == ADD_PART_HOLDER){
            View view = View.inflate(mContext, R.layout.item_add_pic_list,null);
            holder = new AddPartHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof  SelectedListHolder){
            final SelectedListHolder partHolder = (SelectedListHolder) viewHolder;
            // A null entry leaves whatever the recycled holder showed last.
            if (null == picItemList.get(position)){
                return ;
            }

            // When the pool caches, the old bitmap is only detached from the view; otherwise it is
            // recycled before the holder is reused.
            if (iconBitmapPool.isCache()){
                partHolder.icon.setImageBitmap(null);
            }else {
                BitmapUtil.RecycleImageView(partHolder.icon);
            }

            final PicItem picItem = picItemList.get(position);
            // The tag marks which item this holder is bound to. The async callback applies a
            // bitmap only if the tag still matches and the bitmap is not recycled, so a late
            // result never lands on a holder rebound to another item.
            partHolder.icon.setTag(picItem);
            iconBitmapPool.getBitmap(mContext, picItem.getUri(), new OnBitmapCropListener() {
                @Override
                public void onBitmapCropFinish(final Bitmap bmp) {
                    if ((null != bmp )&&(!bmp.isRecycled())&&partHolder.icon.getTag()==picItem){
                        partHolder.icon.setImageBitmap(bmp);
                    }
                }
            },RightVideoApplication.isLowPhone? 100: 190);

            partHolder.position = position;

            if (partHolder.icon != null){
                // position is captured at bind time, which is why removeData rebinds the following
                // rows after a removal.
                partHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (itemClickListener != null){

                            // Choosing a new row rebinds the old one, if any, and the new one so
                            // the mask moves. Tapping the selected row again only reports it
                            // again.
                            if (position != seletPos) {
                                int lastPos = seletPos;
                                seletPos = position;

                                if (lastPos >= 0) {
                                    notifyItemChanged(lastPos);
                                }

                                notifyItemChanged(position);
                                itemClickListener.onItemClickSelected(position);
                            }else {
                                itemClickListener.onItemClickSelected(position);
                            }
                        }
                    }
                });

                partHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press first drops any selection and reports that, then hands the
                        // holder to the listener. It vibrates for 100 ms whether or not a listener
                        // is set.
                        if (itemClickListener != null){
                            if (seletPos >= 0){
                                int lastPos = seletPos;
                                seletPos = -1;
                                notifyItemChanged(lastPos);
                                itemClickListener.onItemClickNoSelected();
                            }
                        }
                        if (itemClickListener != null){
                            itemClickListener.onItemLongClick(partHolder,position);
                        }
                        ((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                        // Returning false leaves the long press unconsumed, so the click listener
                        // can still fire when the finger lifts.
                        return false;
                    }
                });
            }

            partHolder.timeTxt.setText(formatterTime(picItemList.get(position).getTime()));

            // The mask is set on every bind because holders are reused across positions.
            if (position == seletPos){
                partHolder.imageMask.setVisibility(View.VISIBLE);
            }else {
                partHolder.imageMask.setVisibility(View.GONE);
            }

            if (partHolder.delete != null){
                partHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null){
                            // Only a selection at index 1 or above is cleared before the delete is
                            // reported.
                            if (seletPos >= 1){
                                int lastPos = seletPos;
                                seletPos = -1;
                                notifyItemChanged(lastPos);
                                itemClickListener.onItemClickNoSelected();
                            }
                        }
                        if (itemClickListener != null){
                            itemClickListener.onDelButtonClick(position);
                        }
                    }
                });
            }
        }else if (viewHolder instanceof AddPartHolder){
            ((AddPartHolder)viewHolder).btnAddPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null){
                        itemClickListener.onAddPicClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The final position, index size(), is always the add button.
        if (position == getItemCount()-1){
            return ADD_PART_HOLDER;
        }else {
            return PART_HOLDER;
        }
    }

    @Override
    public int getItemCount() {
        return picItemList.size()+1;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only signals the insert; the item must already be in the shared list.
     */
    public void addData(int position){
        notifyItemInserted(position);
    }

    public void removeData(int position){
        // Rows after the removed one are rebound so that their click handlers capture their new
        // positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,picItemList.size());
    }

    /**
     * position mirrors the bound index, so a long-click listener that receives the holder can read
     * it.
     */
    public static class SelectedListHolder extends RecyclerView.ViewHolder{
        public int position;
        private IgnoreRecycleImageView icon;
        private ImageView delete;
        private ImageView imageMask;
        public ImageView imageGary;
        private TextView timeTxt;
        public SelectedListHolder(View itemView) {
            super(itemView);
            icon = (IgnoreRecycleImageView)itemView.findViewById(R.id.bg_icon_image);
            delete = (ImageView) itemView.findViewById(R.id.item_delete);
            imageMask = (ImageView) itemView.findViewById(R.id.image_mask);
            imageGary = (ImageView) itemView.findViewById(R.id.image_gray);
            timeTxt = (TextView) itemView.findViewById(R.id.item_time_txt);
        }

    }

    public static class AddPartHolder extends RecyclerView.ViewHolder{
        private ImageView btnAddPic;
        public AddPartHolder(View itemView) {
            super(itemView);
            btnAddPic = (ImageView)itemView.findViewById(R.id.btn_crop_pic_add);
        }
    }

    public interface OnItemClickListener{
        void onItemClickSelected(int position);
        void onItemClickNoSelected();
        void onItemLongClick(SelectedListHolder partHolder,int position);
        void onDelButtonClick(int position);
        void onAddPicClick();
    }

    public String formatterTime(double time){
        // DateFormat treats the number as milliseconds: 75500 gives 01:15.500.
        String hms = formatter.format(time);
        return hms;
    }

    /**
     * Refreshes no row; the caller must notify the adapter for the mask to change.
     */
    public void setSeletPos(int seletPos) {
        this.seletPos = seletPos;
    }
}
