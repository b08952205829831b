/*
 * Shows the device's photos in a four-column grid and either builds an ordered selection or
 * returns one photo at once. onCreate reads the mode and any starting selection from the intent
 * and wires the buttons and the strip. It then runs queryPics on a worker thread and posts the
 * result to showList on the main thread through handler. A grid tap goes to select, which either
 * finishes with that Uri or appends it to selectUris and the strip. Thumbnails come from the
 * shared IconBitmapPool singleton, whose clearing in onDestroy depends on isRelease and the mode.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.utils.IconBitmapPool;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.GallerySelectedListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * Lists the device's photos in a grid. Normally each tap adds the photo to the selection strip
 * and Next opens CropPicActivity with the "uris" in selection order; an incoming "uris" extra is
 * the starting selection. With "start_activity_key" 3 a single tap returns that photo under "uri"
 * with result code 2.
 */
public class GalleryPicActivity extends FragmentActivityTemplate {

    private static final String START_ACTIVITY_KEY = "start_activity_key";
    /**
     * A START_ACTIVITY_KEY value equal to this turns on add mode; any other value, or no extra at
     * all (read as 0), gives the multi-pick mode.
     */
    private static final int ADD_PIC = 3;
    /**
     * Callers must test for this code rather than RESULT_OK, which is -1.
     */
    private static final int RESULT_ADD_PIC = 2;

    /**
     * Used both as the grid's span count and as the divisor for the cell size, so a 1080 px wide
     * screen gives 270 px cells.
     */
    private static final int COLUMNS = 4;

    private boolean isAddMode;
    private RecyclerView gridView;
    private TextView emptyText;
    private RecyclerView selectedView;
    private GallerySelectedListAdapter selectedAdapter;
    /**
     * Passed to GallerySelectedListAdapter at construction. The activity changes the list itself
     * and then tells the adapter only the position. Tapping the same photo twice adds it twice.
     */
    private List<Uri> selectUris = new ArrayList<>();
    /**
     * Stays null until showList receives a non-empty list; getItemCount reads null as 0 items.
     */
    private List<Uri> picUris;
    private IconBitmapPool iconBitmapPool;
    /**
     * Cleared when the pictures go to CropPicActivity, whose list keeps showing the pool's bitmaps
     * and which clears the pool itself.
     */
    private boolean isRelease = true;
    /**
     * Created while the activity is being built on the main thread, so runnables posted from the
     * worker thread run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_pic);
        iconBitmapPool = IconBitmapPool.getSingleton();

        Intent intent = getIntent();
        // The selection from "uris" is read before the strip adapter is built, so a returning
        // selection shows up in the strip from the start.
        isAddMode = intent.getIntExtra(START_ACTIVITY_KEY, 0) == ADD_PIC;
        ArrayList<String> strings = intent.getStringArrayListExtra("uris");
        if (strings != null) {
            for (String s : strings) {
                selectUris.add(Uri.parse(s));
            }
        }

        ((TextView) findViewById(R.id.gallery_title_text)).setTypeface(RightVideoApplication.TextFont);
        emptyText = (TextView) findViewById(R.id.gallery_empty_text);

        findViewById(R.id.gallery_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View nextBtn = findViewById(R.id.gallery_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        gridView = (RecyclerView) findViewById(R.id.gallery_grid);
        gridView.setLayoutManager(new GridLayoutManager(this, COLUMNS));

        // In add mode selectedAdapter stays null; select returns before it would use the adapter.
        selectedView = (RecyclerView) findViewById(R.id.gallery_selected_list);
        if (isAddMode) {
            // Adding one picture needs neither the strip nor Next.
            selectedView.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
        } else {
            selectedView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            selectedAdapter = new GallerySelectedListAdapter(this, selectUris);
            // The strip's delete button reports only the position.
            selectedAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item leaves the list first, so the adapter's removeData sees the list
                    // already shortened at that position.
                    selectUris.remove(position);
                    selectedAdapter.removeData(position);
                }
            });
            selectedView.setAdapter(selectedAdapter);
        }

        // The media query runs off the main thread; the grid is filled through handler.
        new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; only the finished list crosses to the main thread.
                final List<Uri> list = queryPics();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy drops this runnable if it is still pending, so showList does
                        // not run after the activity is gone.
                        showList(list);
                    }
                });
            }
        }.start();
    }

    /**
     * The device's photos, newest first, as file Uris of their paths.
     */
    private List<Uri> queryPics() {
        List<Uri> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Passes a null projection, so every column is returned; the DATE_ADDED DESC order is
            // what puts the newest photos first.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                // Throws if the DATA column is missing. The catch below then returns an empty
                // list, which shows the empty text.
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // Rows without a file path are skipped, so the grid can hold fewer items than
                    // the store has.
                    if (path != null) {
                        list.add(Uri.fromFile(new File(path)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on success, on failure and on an empty result
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private void showList(List<Uri> list) {
        // With no photos the grid never gets an adapter, and picUris stays null.
        if (list.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        picUris = list;
        gridView.setAdapter(new PicGridAdapter());
    }

    private void select(Uri uri) {
        // Add mode returns the first tapped photo and ends at once, without touching the strip.
        if (isAddMode) {
            Intent data = new Intent();
            data.putExtra("uri", uri.toString());
            setResult(RESULT_ADD_PIC, data);
            finish();
            return;
        }
        selectUris.add(uri);
        // The new item is always the last one, so its index is size - 1; for example, the third
        // pick is at 2.
        selectedAdapter.addData(selectUris.size() - 1);
        selectedView.scrollToPosition(selectUris.size() - 1);
    }

    /**
     * At least one picture must be chosen. The gallery closes, since the arrange screen's exit
     * opens a new one with the same pictures.
     */
    private void next() {
        if (selectUris.size() == 0) {
            Toast.makeText(this, R.string.warning_no_image, Toast.LENGTH_SHORT).show();
            return;
        }
        // Intent extras carry the Uris as strings; CropPicActivity reads them back under "uris" in
        // the same order.
        ArrayList<String> strings = new ArrayList<>();
        for (Uri uri : selectUris) {
            strings.add(uri.toString());
        }
        Intent intent = new Intent(this, CropPicActivity.class);
        intent.putStringArrayListExtra("uris", strings);
        startActivity(intent);
        // Set before finish so that the onDestroy it triggers leaves the pool's bitmaps in place
        // for CropPicActivity.
        isRelease = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a showList post still queued, so the grid is not filled after destruction.
        handler.removeCallbacksAndMessages(null);
        // In add mode CropPicActivity still shows the pool's bitmaps.
        if (isRelease && !isAddMode) {
            iconBitmapPool.clear();
        }
    }

    private class PicGridAdapter extends RecyclerView.Adapter<PicGridAdapter.Holder> {
        /**
         * Worked out once when the adapter is built, with integer division; for example, 1080 / 4
         * gives 270.
         */
        private int itemSize = ScreenInfoUtil.screenWidth(GalleryPicActivity.this) / COLUMNS;

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(GalleryPicActivity.this, R.layout.item_gallery_pic, null);
            // The fixed height of itemSize, with the column width, gives roughly square cells.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final Uri uri = picUris.get(position);
            // The Uri is stored before loading starts, so the callback can tell whether this
            // holder still shows the same photo.
            holder.uri = uri;
            // Cached bitmaps are shared, so they are only detached; uncached ones are recycled.
            if (iconBitmapPool.isCache()) {
                holder.icon.setImageBitmap(null);
            } else {
                BitmapUtil.RecycleImageView(holder.icon);
            }
            OnBitmapCropListener listener = new OnBitmapCropListener() {
                @Override
                public void onBitmapCropFinish(Bitmap bmp) {
                    // A missing or already recycled bitmap is ignored, and the cell stays blank.
                    if (bmp == null || bmp.isRecycled()) {
                        return;
                    }
                    // The holder may show another picture by now.
                    if (uri.equals(holder.uri)) {
                        holder.icon.setImageBitmap(bmp);
                    } else if (!iconBitmapPool.isCache()) {
                        bmp.recycle();
                    }
                }
            };
            // true means the full pool was just emptied without loading, so ask once more.
            if (iconBitmapPool.getBitmap(GalleryPicActivity.this, uri, listener)) {
                iconBitmapPool.getBitmap(GalleryPicActivity.this, uri, listener);
            }
            // The listener is set again on every bind so that a recycled holder selects its
            // current Uri, not an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(uri);
                }
            });
        }

        @Override
        public int getItemCount() {
            return picUris == null ? 0 : picUris.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView icon;
            Uri uri;

            Holder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.gallery_item_icon);
            }
        }
    }
}
