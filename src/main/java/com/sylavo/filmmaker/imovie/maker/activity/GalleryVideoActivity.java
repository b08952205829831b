/*
 * Shows the device's videos with their durations in a three-column grid and collects an ordered
 * selection in a horizontal strip. onCreate builds two duration formatters and the views. It then
 * loads VideoInfoProvider's list on a worker thread and posts it to showList on the main thread
 * through handler. A grid tap passes the item to select, which appends it to
 * GallerySeletedAdapter. next copies that adapter's items into the static OutVideoInfoList before
 * starting TrimVideoActivity. Thumbnails come from the VideoIconPool singleton, which onDestroy
 * clears.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.GallerySeletedAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.VideoInfoProvider;
import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.utils.VideoIconPool;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * Lists the device's videos in a grid. Each tap adds the video to the selection strip at the
 * bottom; Next hands the selection to TrimVideoActivity through OutVideoInfoList.
 */
public class GalleryVideoActivity extends FragmentActivityTemplate {

    /**
     * The chosen videos, in the order they were chosen. Read by TrimVideoActivity.
     */
    public static List<VideoItemInfo> OutVideoInfoList;

    /**
     * Sets the span count and the cell size; for example, 1080 px / 3 gives 360 px cells.
     */
    private static final int COLUMNS = 3;

    private RecyclerView gridView;
    private TextView emptyText;
    private RecyclerView selectedView;
    private GallerySeletedAdapter selectedAdapter;
    /**
     * Stays null until a non-empty list arrives; getItemCount treats null as 0.
     */
    private List<VideoItemInfo> infoList;
    private SimpleDateFormat formatter;
    private SimpleDateFormat hourFormatter;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_video);

        // Durations are in ms and shown as elapsed time, e.g. 65000 as 01:05.
        formatter = new SimpleDateFormat("mm:ss");
        // GMT keeps the duration from being shifted by the local zone offset; in a +05:30 zone,
        // 65000 ms would otherwise show 31:05.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // Used from one hour upward because mm:ss wraps at 60 minutes; for example, 3725000 ms
        // shows as 1:02:05.
        hourFormatter = new SimpleDateFormat("H:mm:ss");
        hourFormatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        ((TextView) findViewById(R.id.gallery_title_text)).setTypeface(RightVideoApplication.TextFont);
        emptyText = (TextView) findViewById(R.id.gallery_empty_text);

        findViewById(R.id.gallery_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.gallery_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        gridView = (RecyclerView) findViewById(R.id.gallery_grid);
        gridView.setLayoutManager(new GridLayoutManager(this, COLUMNS));

        selectedView = (RecyclerView) findViewById(R.id.gallery_selected_list);
        selectedView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The selection lives inside this adapter, not in a list kept by the activity; next reads
        // it back through getSeletItems.
        selectedAdapter = new GallerySeletedAdapter(this);
        selectedView.setAdapter(selectedAdapter);

        // The media query runs off the main thread; the list is shown through handler.
        new Thread() {
            @Override
            public void run() {
                // Reading the media store happens here on the worker thread; only the finished
                // list is posted to the main thread.
                final List<VideoItemInfo> list = new VideoInfoProvider(GalleryVideoActivity.this).getList();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A post still pending at onDestroy is removed there, so showList does not
                        // run after destruction.
                        showList(list);
                    }
                });
            }
        }.start();
    }

    private void showList(List<VideoItemInfo> list) {
        // The provider gives null when there are no videos.
        if (list == null || list.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        infoList = list;
        gridView.setAdapter(new VideoGridAdapter());
    }

    private void select(VideoItemInfo info) {
        selectedAdapter.addVideoItemInfo(info);
        // Scrolls to the newest entry; the adapter appends it at count - 1.
        selectedView.scrollToPosition(selectedAdapter.getItemCount() - 1);
    }

    /**
     * At least one video must be chosen. The gallery closes, since the editor's exit opens a new
     * one.
     */
    private void next() {
        List<VideoItemInfo> selected = selectedAdapter.getSeletItems();
        if (selected.size() == 0) {
            Toast.makeText(this, R.string.gallery_warning_no_video, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new list, so OutVideoInfoList keeps the chosen items after this activity and its
        // adapter are gone. It is set before startActivity so TrimVideoActivity finds it when
        // created.
        OutVideoInfoList = new ArrayList<>(selected);
        startActivity(new Intent(this, TrimVideoActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Unlike the photo gallery, the thumbnail pool is cleared on every destroy, including
        // after next.
        VideoIconPool.getSingleton().clear();
    }

    private class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.Holder> {
        /**
         * Computed once per adapter with integer division, matching the grid's three columns.
         */
        private int itemSize = ScreenInfoUtil.screenWidth(GalleryVideoActivity.this) / COLUMNS;

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(GalleryVideoActivity.this, R.layout.item_gallery_video, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final VideoItemInfo info = infoList.get(position);
            // Stored so the thumbnail callback can check whether the holder still shows this
            // video.
            holder.path = info.getPath();
            // Clears any thumbnail left by the holder's previous video while the new one loads.
            holder.icon.setImageBitmap(null);
            // A duration of exactly 3600000 ms already uses the hour format and shows 1:00:00.
            holder.time.setText((info.getDuration() >= 3600000 ? hourFormatter : formatter).format(info.getDuration()));
            OnBitmapCropListener listener = new OnBitmapCropListener() {
                @Override
                public void onBitmapCropFinish(Bitmap bmp) {
                    // Records on the item whether its thumbnail could be read.
                    if (bmp != null && !bmp.isRecycled()) {
                        info.setReadIcon(true);
                        // The holder may show another video by now.
                        if (info.getPath().equals(holder.path)) {
                            // A bitmap that arrives for another path is simply not shown; it is
                            // not recycled.
                            holder.icon.setImageBitmap(bmp);
                        }
                    } else {
                        info.setReadIcon(false);
                    }
                }
            };
            // true means the full pool was just emptied without loading, so ask once more.
            if (VideoIconPool.getSingleton().getBitmap(AppContext.context, info.getPath(), listener)) {
                // The second request has the same path and listener as the first.
                VideoIconPool.getSingleton().getBitmap(AppContext.context, info.getPath(), listener);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Binds this position's item, so a recycled holder selects its current video.
                    select(info);
                }
            });
        }

        @Override
        public int getItemCount() {
            return infoList == null ? 0 : infoList.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView time;
            String path;

            Holder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.gallery_item_icon);
                time = (TextView) itemView.findViewById(R.id.gallery_item_time);
                time.setTypeface(RightVideoApplication.TextFont);
            }
        }
    }
}
