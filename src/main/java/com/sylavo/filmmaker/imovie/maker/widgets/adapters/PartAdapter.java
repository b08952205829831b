/*
 * Feeds a horizontal strip of video parts to a RecyclerView, wrapped by a leading spacer, a
 * trailing add button and a trailing spacer, so adapter position p shows part p - 1. Binding reads
 * each PartShowHandler for thumbnail, length and size, and restores the highlight and drag shadow
 * from selectPartPos and movePos, so recycled rows show the right state. Clicks record the holder
 * in seletHolder and the index in selectPartPos, then report to OnItemClickListener.
 * showSeletPart, hideSeletPart, showMovePart and hideMovePart then restyle that holder directly.
 * Every PartHolder created is kept in partHolderList until release recycles their images.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.PartShowHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class PartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Posts the delayed full rebind in onItemMove; inside onBindViewHolder a local PartShowHandler
     * also named handler hides this field.
     */
    private Handler handler = new Handler();

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static int PART_HOLDER = 1;
    private static int ADD_PART_HOLDER = 2;
    private static int FILL_HOLDER = 4;
    /**
     * Holder of the last clicked or long-pressed part; the show/hide methods restyle it directly,
     * and it stays null until a click or clickFirstPart sets it.
     */
    private PartHolder seletHolder;
    private Context context;
    /**
     * Width of the leading spacer, half the screen width, so when scrolled to the start the first
     * part begins at the screen centre.
     */
    private int handPadding;
    /**
     * Width of the trailing spacer: half the screen minus the 50dp add button, so spacer plus
     * button also span half the screen. At 1080px wide and density 3 this is 540 - 150 = 390.
     */
    private int endPadding;

    private SimpleDateFormat formatter;

    private List<PartShowHandler> partShowList;
    /**
     * Every PartHolder ever created, in creation order; entries are not removed when rows are
     * recycled or parts dismissed, only by release.
     */
    private List<PartHolder> partHolderList;

    /**
     * Part index (not adapter position) of the selected and the dragged part, -1 for none.
     */
    private int selectPartPos = -1;
    private int movePos = -1;

    public interface OnItemClickListener {
        void onItemClick(PartHolder holder, VideoPart videoPart, int pos);
        void onItemLongClick(PartHolder holder, VideoPart videoPart, int pos);
        void onAddVideoClick();
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public PartAdapter(Context context, List<PartShowHandler> partShowList) {
        this.context = context;
        handPadding = ScreenInfoUtil.screenWidth(context)/2;
        endPadding = handPadding - ScreenInfoUtil.dip2px(context, 50);
        this.partShowList = partShowList;
        formatter = new SimpleDateFormat("mm:ss");
        // GMT keeps the local zone offset out, so a value of 75000 formats as 01:15; an hour or
        // more wraps, 3661000 gives 01:01, since only minutes and seconds are shown.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        partHolderList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == PART_HOLDER){
            @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.item_video_part_list, null);
            holder = new PartHolder(view);
            // Tracked for clickFirstPart and release; only part rows are kept, not spacers or the
            // add button.
            partHolderList.add((PartHolder) holder);
        } else if (viewType == ADD_PART_HOLDER) {
            @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.item_add_part_list, null);
            holder = new AddPartHolder(view);
        } else if (viewType == FILL_HOLDER) {
            View view = new View(context);
            holder = new FillHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PartHolder) {
            final PartHolder partHolder = (PartHolder) holder;
            // Shift past the leading spacer: adapter position 1 is part 0.
            final int pos = position - 1;
            partHolder.position = pos;
            final PartShowHandler handler = partShowList.get(pos);

            // Selection styling is reapplied from state so a recycled holder doesn't keep the look
            // of the part it showed before.
            if (selectPartPos == pos) {
                partHolder.select.setBackgroundResource(R.drawable.shape_part_select_bg);
                partHolder.mask.setBackgroundResource(R.drawable.shape_part_select_bg);
            } else {
                partHolder.select.setBackground(null);
                partHolder.mask.setBackgroundResource(R.drawable.shape_part_normal_bg);
            }

            // The dragged part shows only its shadow, with select and mask hidden.
            if (movePos == pos) {
                partHolder.shadow.setVisibility(View.VISIBLE);
                partHolder.select.setVisibility(View.GONE);
                partHolder.mask.setVisibility(View.GONE);
            } else {
                partHolder.shadow.setVisibility(View.GONE);
                partHolder.select.setVisibility(View.VISIBLE);
                partHolder.mask.setVisibility(View.VISIBLE);
            }

            VideoPart part = handler.getVideoPart();
            // The filter tag shows only for a part with its own filter whose type isn't NOFILTER.
            if (part.isAloneFilter() && part.getFilterType() != GPUFilterType.NOFILTER){
                partHolder.filterTag.setVisibility(View.VISIBLE);
            } else {
                partHolder.filterTag.setVisibility(View.GONE);
            }

            // Runs before setImageBitmap so it acts on the bitmap left from the previous binding,
            // not on the new thumbnail.
            BitmapUtil.RecycleImageView(partHolder.image);
            partHolder.image.setImageBitmap(handler.getThumbBitmap());
            partHolder.timeText.setText(formatter.format(handler.getLengthInTime()));
            int p = ScreenInfoUtil.dip2px(context, 6);
            // Item size is the part's content width and height, each plus 6dp.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(handler.getContentWidth()+p, handler.getHeight()+p);
            partHolder.itemView.setLayoutParams(lp);

            partHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is recorded before the listener runs, so the listener already sees
                    // this holder and index; showSeletPart then highlights it.
                    PartAdapter.this.seletHolder = partHolder;
                    selectPartPos = pos;
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(partHolder, handler.getVideoPart(), pos);
                    }
                    showSeletPart();
                }
            });
            partHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press sets seletHolder but leaves selectPartPos as it was, so a
                    // following showMovePart copies the last clicked index into movePos.
                    PartAdapter.this.seletHolder = partHolder;
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemLongClick(partHolder, handler.getVideoPart(), pos);
                    }
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        } else if (holder instanceof AddPartHolder) {
            // The add button is a fixed 50dp square, the same 50dp subtracted in endPadding.
            int size = ScreenInfoUtil.dip2px(context, 50);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            holder.itemView.setLayoutParams(lp);
            ((AddPartHolder) holder).btnAddVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onAddVideoClick();
                    }
                }
            });
        } else if (holder instanceof FillHolder) {
            int size = ScreenInfoUtil.dip2px(context, 50);
            // Position 0 is the leading spacer; the only other fill row is the last one.
            if (position == 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(handPadding, size);
                holder.itemView.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(endPadding, size);
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Layout for n parts: 0 spacer, 1..n parts, n + 1 add button, n + 2 spacer. With no parts
        // the count is 3, giving spacer, add button, spacer.
        if (position == 0 || position == getItemCount() - 1) {
            return FILL_HOLDER;
        }

        if (position == getItemCount() - 2) {
            return ADD_PART_HOLDER;
        }
        return PART_HOLDER;
    }

    @Override
    public int getItemCount() {
        // Three extra rows: two spacers and the add button.
        return partShowList.size() + 3;
    }

    /**
     * position is an adapter position; the part removed is position - 1.
     */
    public void onItemDismiss(int position) {
        partShowList.remove(position - 1);
        notifyItemRemoved(position);
        // Rebinds the rows after it so the pos captured in their listeners moves up by one.
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * Only animates the move; partShowList is not reordered here, so the full rebind posted one
     * second later draws whatever order the list has by then.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Needs seletHolder set by a click or clickFirstPart; selectPartPos isn't changed here.
     */
    public void showSeletPart() {
        seletHolder.select.setBackgroundResource(R.drawable.shape_part_select_bg);
        seletHolder.mask.setBackgroundResource(R.drawable.shape_part_select_bg);
    }

    /**
     * Clears the selected index so later binds highlight no row, then unstyles the last holder if
     * there is one.
     */
    public void hideSeletPart() {
        selectPartPos = -1;
        if (seletHolder != null) {
            seletHolder.select.setBackground(null);
            seletHolder.mask.setBackgroundResource(R.drawable.shape_part_normal_bg);
        }
    }

    public void showMovePart() {
        // Copies the selected index so rebinding keeps the shadow on that part; needs seletHolder
        // set.
        movePos = selectPartPos;
        seletHolder.shadow.setVisibility(View.VISIBLE);
        seletHolder.select.setVisibility(View.GONE);
        seletHolder.mask.setVisibility(View.GONE);
    }

    public void hideMovePart() {
        movePos = -1;
        seletHolder.shadow.setVisibility(View.GONE);
        seletHolder.select.setVisibility(View.VISIBLE);
        seletHolder.mask.setVisibility(View.VISIBLE);
    }

    public static class PartHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView timeText;
        public View select;
        public View mask;
        public View shadow;
        public View filterTag;
        /**
         * Part index written at each bind, the adapter position minus one.
         */
        public int position;

        public PartHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.part_img);
            timeText = itemView.findViewById(R.id.part_time);
            select = itemView.findViewById(R.id.item_select);
            mask = itemView.findViewById(R.id.item_mask);
            shadow = itemView.findViewById(R.id.item_shadow);
            filterTag = itemView.findViewById(R.id.filter_tag);
        }
    }

    public static class AddPartHolder extends RecyclerView.ViewHolder {
        private ImageView btnAddVideo;

        public AddPartHolder(View item) {
            super(item);
            btnAddVideo = item.findViewById(R.id.btn_add_video);
        }
    }

    public static class FillHolder extends RecyclerView.ViewHolder {

        public FillHolder(View item) {
            super(item);
        }
    }

    /**
     * Takes the first PartHolder created (index 0 of partHolderList), marks part 0 as selected and
     * highlights it; returns null when no part row exists yet or after release.
     */
    public PartHolder clickFirstPart() {
        PartHolder seletHolder = null;
        if (partHolderList != null && partHolderList.size() > 0) {
            this.seletHolder = partHolderList.get(0);
            selectPartPos = 0;
            this.seletHolder.select.setBackgroundResource(R.drawable.shape_part_select_bg);
            this.seletHolder.mask.setBackgroundResource(R.drawable.shape_part_select_bg);
            seletHolder = this.seletHolder;
        }
        return seletHolder;
    }


    /**
     * Recycles the images of every tracked part row and empties the list; afterwards
     * clickFirstPart returns null until new part rows are created.
     */
    public synchronized void release() {
        for (PartHolder holder : partHolderList) {
            BitmapUtil.RecycleImageView(holder.image);
        }
        partHolderList.clear();
    }
}
