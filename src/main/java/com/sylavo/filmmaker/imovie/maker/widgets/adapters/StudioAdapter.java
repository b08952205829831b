/*
 * Binds a two-column grid of saved media to a RecyclerView. Each list entry that is a
 * VideoItemInfo shows a thumbnail, its added date, its duration and its buttons; any other entry
 * shows the ad view given to setAdView. Thumbnails load asynchronously from VideoIconPool and are
 * placed only if the cell still shows the same item. Tapping a thumbnail moves the single
 * selection held in seletPos and rebinds the old and new cells, which shows or hides the selection
 * overlay. Play, share and confirmed delete taps go to the StudioAdapterListener set through
 * setListener.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.utils.VideoIconPool;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 我的工作的adapter
 */

public class StudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * This is the caller's own list, not a copy, so every bind reads the caller's current
     * contents; a null list is replaced by an empty one.
     */
    private List<Object> objectList;

    /**
     * A single view instance is moved into whichever cell binds a non-video entry, so at most one
     * cell shows it at a time.
     */
    private View nativeAdView;

    /**
     * Unlike the two duration formatters, this one keeps the device's default time zone, so the
     * added time shows as local time.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat formatter;
    private SimpleDateFormat hourFormatter;

    private int iconSize;

    /**
     * Adapter position of the selected cell, or -1 when no cell is selected; at most one cell is
     * selected at a time.
     */
    private int seletPos = -1;

    private StudioAdapterListener listener;

    public StudioAdapter(Context context, List<Object> objectList) {
        this.context = context;
        if (objectList != null) {
            this.objectList = objectList;
        } else {
            this.objectList = new ArrayList<>();
        }
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        formatter = new SimpleDateFormat("mm:ss");
        // The duration is in milliseconds and is formatted as if it were a time of day. GMT keeps
        // the device's zone offset out of it, so 125000 ms shows as 02:05. Only minutes and
        // seconds are shown; an hour or more adds the hours.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        hourFormatter = new SimpleDateFormat("H:mm:ss");
        hourFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // This is the side of each square cell: two cells share the screen width less 30 dp. For
        // example, on a 1080 px wide screen where 30 dp is 90 px, the side is (1080 - 90) / 2 =
        // 495 px.
        iconSize = (ScreenInfoUtil.screenWidth(context) - ScreenInfoUtil.dip2px(context, 30)) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // getItemViewType returns 2 only for positions at or past the list size; those positions
        // get a bare View sized by FillHolder.
        if (viewType == 1) {
            View convertView = View.inflate(context, R.layout.studio_list_item, null);
            viewHolder = new MediaHolder(convertView);
        } else {
            View convertView = new View(context);
            viewHolder = new FillHolder(convertView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MediaHolder) {
            // A MediaHolder serves both videos and ads, so the entry's type picks which of the
            // holder's layouts is shown.
            if (objectList.get(position) instanceof VideoItemInfo) {
                final MediaHolder mediaHolder = (MediaHolder) holder;
                mediaHolder.showMedia();
                final VideoItemInfo info = (VideoItemInfo) objectList.get(position);
                if (info != null) {
                    // Clearing the image stops a recycled cell from briefly showing the previous
                    // item's thumbnail. The tag lets the async callback tell whether this cell
                    // still belongs to the item it loaded for.
                    mediaHolder.iconImage.setImageBitmap(null);
                    mediaHolder.iconImage.setTag(info);
                    if (info.isVideo()) {
                        mediaHolder.shareBtn.setVisibility(View.VISIBLE);
                        VideoIconPool pool = VideoIconPool.getSingleton();
                        // Only videos request a thumbnail and show the share button; other media
                        // keep the cleared image.
                        pool.getBitmap(AppContext.context, info.getPath(), new OnBitmapCropListener() {
                            @Override
                            public void onBitmapCropFinish(final Bitmap bmp) {
                                // 这个回调有可能会存在bitmap已经被回收了。
                                if (bmp != null && !bmp.isRecycled()) {
                                    // If the cell was rebound to another item before the load
                                    // finished, the bitmap is dropped. The item still records that
                                    // its icon was read.
                                    if (mediaHolder.iconImage.getTag() == info) {
                                        mediaHolder.iconImage.setImageBitmap(bmp);
                                    }
                                    info.setReadIcon(true);
                                } else {
                                    info.setReadIcon(false);

                                }
                            }
                        });
                    } else {
                        mediaHolder.shareBtn.setVisibility(View.GONE);
                    }
                    mediaHolder.timeText.setText(dateFormat.format(Long.valueOf(info.getAddedTime())));
                    // Durations of one hour or more switch to H:mm:ss, so 3725000 ms shows as
                    // 1:02:05 and 125000 ms shows as 02:05.
                    mediaHolder.totalTime.setText((info.getDuration() >= 3600000 ? hourFormatter : formatter).format(info.getDuration()));

                    // The listeners capture the position from this bind, so a tap reports that
                    // position even if the list has changed since.
                    mediaHolder.iconImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (seletPos != position) {//点击不是当前选中的item
                                int temp = seletPos;
                                seletPos = position;
                                // Rebinding both positions redraws the previous cell without the
                                // overlay and the new cell with it. When nothing was selected, the
                                // first call is made with -1. Tapping the cell that is already
                                // selected leaves it selected.
                                notifyItemChanged(temp);
                                notifyItemChanged(position);
                            }
                        }
                    });
                    mediaHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPlayBtnClick(info);
                            }
                        }
                    });
                    mediaHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onShareBtnClick(info);
                            }
                        }
                    });
                    mediaHolder.delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletion needs a confirmation. Choosing no, or dismissing the
                            // dialog, does nothing.
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.studio_dialog_title)
                                    .setPositiveButton(R.string.studio_dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (listener != null) {
                                                listener.onDelBtnClick(info, position);
                                                // The selection is cleared because the positions may
                                                // shift once the caller removes the item. This
                                                // happens only when a listener is set.
                                                seletPos = -1;
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.studio_dialog_no, null)
                                    .show();

                        }
                    });

                    // Every bind sets both states, so a recycled holder never keeps an overlay
                    // from an item it showed before.
                    if (position == seletPos) {
                        mediaHolder.imgMask.setSelected(true);
                        mediaHolder.selectedLayout.setVisibility(View.VISIBLE);
                    } else {
                        mediaHolder.imgMask.setSelected(false);
                        mediaHolder.selectedLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Entries that are not VideoItemInfo reuse the media holder with only its ad frame
                // visible.
                final MediaHolder adHolder = (MediaHolder) holder;
                adHolder.showAD();
                if (nativeAdView != null) {
                    // A view can have only one parent, so it is taken out of the cell that held it
                    // before it is added here. removeAllViews also empties any other children of
                    // that old parent.
                    ViewGroup adParent = (ViewGroup) nativeAdView.getParent();
                    if (adParent != null) {
                        adParent.removeAllViews();
                    }
                    adHolder.adView.addView(nativeAdView);
                }
            }


        }
    }

    @Override
    public int getItemCount() {
        return objectList.size() ;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= objectList.size() ? 2 : 1;
    }

    public void setListener(StudioAdapterListener listener) {
        this.listener = listener;
    }

    public void setAdView(View adView) {
        this.nativeAdView = adView;
    }

    public class MediaHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mediaLayout;
        public RelativeLayout textLayout;
        public FrameLayout adView;
        public RelativeLayout selectedLayout;
        public ImageView iconImage;
        public ImageView imgMask;
        public TextView timeText;
        public TextView totalTime;
        public ImageView playBtn;
        public ImageView delBtn;
        public ImageView shareBtn;


        public MediaHolder(View itemView) {
            super(itemView);
            // Each cell is a square media area with a text strip below it, 5/4 of the side tall in
            // total; a 495 px side gives 495 * 5 / 4 = 618 px.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(iconSize, iconSize * 5 / 4);
            itemView.setLayoutParams(params);

            mediaLayout = itemView.findViewById(R.id.studio_media_layout);
            textLayout = itemView.findViewById(R.id.studio_text_layout);
            adView = itemView.findViewById(R.id.studio_ad_view);
            selectedLayout = itemView.findViewById(R.id.studio_selected_layout);
            iconImage = itemView.findViewById(R.id.img_studio_icon);
            imgMask = itemView.findViewById(R.id.img_studio_mask);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            mediaLayout.setLayoutParams(layoutParams);
            // One params object is shared by the overlay, the thumbnail and the mask, so all three
            // cover the same iconSize square.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(iconSize, iconSize);
            selectedLayout.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlp);
            imgMask.setLayoutParams(rlp);

            timeText = itemView.findViewById(R.id.studio_time_text);
            timeText.setTypeface(RightVideoApplication.TextFont);
            totalTime = itemView.findViewById(R.id.video_time_text);
            playBtn = itemView.findViewById(R.id.btn_studio_play);
            delBtn = itemView.findViewById(R.id.btn_studio_delete);
            shareBtn = itemView.findViewById(R.id.btn_studio_share);
        }

        /**
         * Because a holder can switch between a video and an ad across binds, each bind calls one
         * of these two methods to undo the other.
         */
        public void showMedia() {
            mediaLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        }

        public void showAD() {
            mediaLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);


        }
    }


    /**
     * A spacer cell half the screen wide and 90 dp tall, with no content.
     */
    public class FillHolder extends RecyclerView.ViewHolder {

        public FillHolder(View itemView) {
            super(itemView);

            int width = ScreenInfoUtil.screenWidth(context) / 2;
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, ScreenInfoUtil.dip2px(context, 90));
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Callbacks for taps on a video cell's buttons. None are called while no listener is set.
     */
    public interface StudioAdapterListener {
        void onPlayBtnClick(VideoItemInfo info);

        void onShareBtnClick(VideoItemInfo info);

        /**
         * position is the adapter position captured at bind time, so the caller can remove the
         * matching entry from the shared list.
         */
        void onDelBtnClick(VideoItemInfo info, int position);
    }
}
