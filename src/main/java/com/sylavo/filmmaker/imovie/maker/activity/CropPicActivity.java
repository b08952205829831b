/*
 * Builds a picture slideshow from chosen images: the user can reorder, delete, copy, mirror, flip
 * and rotate pictures, set one duration for all or for one picture, pick a canvas ratio and a
 * background, and preview the result in CropPicPlayView. On the first resume, the images are
 * cropped off the main thread, cached as JPGs through BitmapIoCache and wrapped in PicParts of a
 * static VideoProject, and then initPlayer binds that project to the player and the seek bar. Four
 * sequences stay index-aligned: imageUris, picItemList, the adapter's rows and the project's
 * PicPart list, and each edit changes all of them together. Saving renders every part, caches the
 * results, and passes their names and durations to PicActivity through MyHandler. Static fields
 * carry the URIs, durations, scale, background and project over to a later instance opened with
 * isPicActivity, and onDestroy resets them unless the activity is leaving for PicActivity.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.resources.BgImageManager;
import com.sylavo.filmmaker.imovie.maker.utils.IconBitmapPool;
import com.sylavo.filmmaker.imovie.maker.utils.SampleAsyncMultiBitmapCrop;
import com.sylavo.filmmaker.imovie.maker.view.CropPicPlayView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropPicBgBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropPicScaleBottomView;
import com.sylavo.filmmaker.imovie.maker.widgets.CropTimeAdjustView;
import com.sylavo.filmmaker.imovie.maker.widgets.PicItem;
import com.sylavo.filmmaker.imovie.maker.widgets.PicSeekView;
import com.sylavo.filmmaker.imovie.maker.widgets.PlaySeekListener;
import com.sylavo.filmmaker.imovie.maker.widgets.SinglePhotoEditView;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.CropPicSelectedListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.PicPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.VideoPlayListenerProxy;
import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.AsyncBitmapCropExecute;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.bitmap.multi.AsyncMultiBitmapsCrop;
import mobi.alriro.lib.io.BitmapIoCache;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class CropPicActivity extends FragmentActivityTemplate {

    /**
     * Request code for the single-picture pick started from the list's add button;
     * onActivityResult only handles results that carry this code.
     */
    public static int ADD_PICK_IMAGE = 1;

    /**
     * Static, so the picture list outlives this instance. A later instance opened with
     * isPicActivity reuses it instead of starting a new list, and onDestroy sets it to null unless
     * the activity is handing off to PicActivity.
     */
    private static ArrayList<Uri> imageUris;
    /**
     * Per-picture durations in milliseconds, filled just before PicActivity starts. A later
     * instance opened with isPicActivity reads them by index when it rebuilds picItemList.
     */
    private static ArrayList<Integer> timeList;
    private boolean isCreate = true;
    private MyHandler handler = new MyHandler();
    private RecyclerView recyclerView;
    private TextView nowTimeTxt;
    private TextView totalTimeTxt;
    private PicSeekView seekView;
    private CropPicPlayView picPlayView;
    /**
     * The project shared with the player. It is static so that a later instance opened with
     * isPicActivity can bind the existing parts again without cropping the images a second time.
     */
    public static VideoProject videoProject;
    private ImageView playImage;
    private long playNowTime;
    private boolean isPlay = true;
    private CropPicBgBottomView bgBottomView;
    /**
     * Length in milliseconds that the "all duration" panel starts from and that newly added
     * pictures get. It is reset to 2000 in onDestroy unless the activity leaves for PicActivity.
     */
    private static long allDurTime = 2000L;
    private static float curScale = 1.0F;
    private static BackgroundRes curRes;
    private CropPicScaleBottomView scaleBottomView;
    private CropTimeAdjustView timeAdjustView;

    /**
     * durTime is the value being edited in the time panel. tempDurTime keeps the value it had when
     * the panel opened, so the OK button can tell whether anything changed.
     */
    private long durTime = 2000L;
    private long tempDurTime = 2000L;

    private boolean isAllDuration = true;//true：全部时长  false：选中时长

    private RelativeLayout secondaryMenu;
    private RelativeLayout bottom_bar;
    private RelativeLayout secondary_rl;
    private RelativeLayout pic_view_rl;

    /**
     * Index of the picture selected in the list, or -1 when none is selected. The single-photo
     * editor buttons and clickDurOkBtn act on this index.
     */
    private int pos = -1;

    private LinearLayout bottomBtnll;
    private LinearLayout timeBtnll;
    private FrameLayout bgOKBtnfl;
    private LinearLayout selectedListll;
    private RelativeLayout selected_bottom_bar_rl;

    private SinglePhotoEditView singlePhotoEditView;

    private CropPicSelectedListAdapter selectedListAdapter;
    private ItemTouchHelper touchHelper;
    private ArrayList<Bitmap> bitmaps;
    /**
     * When false, onDestroy skips clearing IconBitmapPool, because dialogCancel has already
     * cleared it before going back to the gallery.
     */
    private boolean isRelease = true;
    /**
     * Set only when leaving for PicActivity. While true, onDestroy keeps the static state and the
     * project's parts and cached bitmaps alive.
     */
    private boolean isIntentToPicActivity = false;
    private ArrayList<PicItem> picItemList;
    private boolean isPicActivity = false;
    private ArrayList<String> sendBmpNameList;
    private SimpleDateFormat formatter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_pic);

        // The pattern prints elapsed milliseconds, and GMT keeps the local zone offset out of the
        // result. For example, 2000 formats as "00:02.0" and 2500 as "00:02.500" (formatterTime
        // shortens ".000"). Minutes wrap after 59.
        formatter = new SimpleDateFormat("mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        picItemList = new ArrayList<>();
        Intent it = getIntent();
        // With the flag set, this instance continues an earlier session, so the static imageUris,
        // curRes and videoProject are kept rather than replaced.
        isPicActivity = it.getBooleanExtra("isPicActivity", false);

        if (isPicActivity == false) {
            imageUris = new ArrayList<>();
            curRes = (BackgroundRes) BgImageManager.getInstance(this).getRes(0);
        }


        // URIs passed in the intent are appended to imageUris. When isPicActivity is set, this
        // list may already hold the pictures of the earlier session.
        ArrayList<String> strings = it.getStringArrayListExtra("uris");
        if (strings != null) {
            for (String s : strings) {
                imageUris.add(Uri.parse(s));
            }
        }

        if (imageUris == null) {
            Toast.makeText(this, R.string.warning_no_image, Toast.LENGTH_LONG).show();
            finish();
        }

        if (imageUris != null) {
            for (int i = 0; i < imageUris.size(); i++) {
                PicItem picItem;
                // A returning session restores each picture's length from timeList by index.
                // Pictures beyond the saved list get the default of 2000 ms.
                if (isPicActivity && (i < timeList.size())) {
                    picItem = new PicItem(imageUris.get(i), timeList.get(i));
                } else {
                    picItem = new PicItem(imageUris.get(i), 2000);
                }
                picItemList.add(picItem);

            }
        } else {
            Toast.makeText(this, R.string.warning_no_image, Toast.LENGTH_LONG).show();
            finish();
        }

        iniActivity();
    }

    private void iniActivity() {

        pic_view_rl = (RelativeLayout) findViewById(R.id.pic_view_rl);
        secondary_rl = (RelativeLayout) findViewById(R.id.secondary_rl);
        bottom_bar = (RelativeLayout) findViewById(R.id.bottom_bar);
        selected_bottom_bar_rl = (RelativeLayout) findViewById(R.id.selected_bottom_bar_rl);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A horizontal strip of the selected pictures. The adapter shares picItemList, so changes
        // to that list show up after the adapter is notified.
        LinearLayoutManager layoutManager = new LinearLayoutManager(RightVideoApplication.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        selectedListAdapter = new CropPicSelectedListAdapter(RightVideoApplication.context, picItemList);

        selectedListAdapter.setItemClickListener(new CropPicSelectedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClickSelected(int position) {
                // The preview jumps to the picture before pos is stored. The editor bar is created
                // only once and is reused while the selection moves between pictures.
                onClickItem(position);
                pos = position;
                if (singlePhotoEditView == null) {
                    addSinglePhotoEditView();
                }
            }

            @Override
            public void onItemClickNoSelected() {
                pos = -1;
                if (singlePhotoEditView != null) {
                    selected_bottom_bar_rl.removeView(singlePhotoEditView);
                    singlePhotoEditView = null;
                }
                bottomBtnll.setVisibility(View.VISIBLE);

            }

            @Override
            public void onItemLongClick(CropPicSelectedListAdapter.SelectedListHolder holder, int position) {
                // Dragging starts only from this long click, because the touch callback turns off
                // its own long-press drag.
                touchHelper.startDrag(holder);
            }

            @Override
            public void onDelButtonClick(int position) {

                // The last picture cannot be deleted, so the project never becomes empty while the
                // player is bound to it.
                if (imageUris.size() == 1) {
                    Toast.makeText(RightVideoApplication.context, getResources().getString(R.string.del_pic_part_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (imageUris.size() > position) {
                    pause();
                    // The same index is removed from the URI list, the item list, the adapter and
                    // the project, so that the four stay aligned.
                    imageUris.remove(position);
                    picItemList.remove(position);
                    selectedListAdapter.removeData(position);
                    recyclerView.scrollToPosition(position);


                    videoProject.delPicPart(position);
                    totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));
                    seekView.setTotalTime(Math.round(videoProject.getLengthInTime()));
                    // When the first picture is removed, the player is asked to refresh its bitmap
                    // before playback restarts from playBack.
                    if (position == 0) {
                        picPlayView.updateBitmap();
                    }
                    if (picPlayView != null) {
                        picPlayView.playBack();
                        play();
                    }
                }
            }

            @Override
            public void onAddPicClick() {
                try {
                    Intent intent = new Intent(CropPicActivity.this, GalleryPicActivity.class);
                    // The gallery is opened with key 3, and its answer comes back in
                    // onActivityResult under ADD_PICK_IMAGE.
                    intent.putExtra("start_activity_key", 3);
                    startActivityForResult(intent, ADD_PICK_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        recyclerView.setAdapter(selectedListAdapter);
        touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        nowTimeTxt = (TextView) findViewById(R.id.now_time_txt);
        totalTimeTxt = (TextView) findViewById(R.id.total_time_txt);
        nowTimeTxt.setTypeface(RightVideoApplication.TextFont);
        totalTimeTxt.setTypeface(RightVideoApplication.TextFont);

        setTextface(R.id.txt_time_bottom);
        setTextface(R.id.txt_scale_bottom);
        setTextface(R.id.txt_background_bottom);

        seekView = (PicSeekView) findViewById(R.id.pic_seek_view);
        picPlayView = (CropPicPlayView) findViewById(R.id.pic_play_view);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picPlayView.getLayoutParams();
        // Setting the player's height to the screen width gives a square preview. The container
        // adds 21 dp below it for the seek bar area.
        lp.height = ScreenInfoUtil.screenWidth(this);
        picPlayView.setLayoutParams(lp);

        RelativeLayout picViewRl = (RelativeLayout) findViewById(R.id.pic_view_rl);
        picViewRl.getLayoutParams().height = ScreenInfoUtil.screenWidth(this) + ScreenInfoUtil.dip2px(this, 21);

        playImage = (ImageView) findViewById(R.id.btn_play);
        // The play button starts as a pause action. pause() and play() each replace this listener,
        // so the one button toggles between the two.
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        TextView txt_next = (TextView) findViewById(R.id.txt_next);
        txt_next.setTypeface(RightVideoApplication.TextFont);

        if (SysConfig.isChina) {
            txt_next.getPaint().setFakeBoldText(true);
            txt_next.setTextSize(20f);
        }

        findViewById(R.id.btn_cut_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                // Playback is stopped before saving, because saveRunLoad renders every part from
                // the player on a background thread.
                saveRunLoad();
            }
        });

        findViewById(R.id.btn_cut_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bottomBtnll = (LinearLayout) findViewById(R.id.crop_pic_bottom_btn_ll);
        timeBtnll = (LinearLayout) findViewById(R.id.crop_bottom_time_btn_ll);
        bgOKBtnfl = (FrameLayout) findViewById(R.id.btn_crop_bg_ok);
        selectedListll = (LinearLayout) findViewById(R.id.selected_list_ll);

        // init bottom
        secondaryMenu = (RelativeLayout) findViewById(R.id.secondary_menu);

        findViewById(R.id.crop_time_bottom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The global duration panel starts from allDurTime. The seek bar works in steps of
                // 0.1 s, so 2000 ms becomes progress 20.
                isAllDuration = true;
                addTimeBottomView();
                durTime = allDurTime;
                tempDurTime = durTime;
                final float x = durTime / 1000F / 0.1F;
                if (timeAdjustView != null) {
                    timeAdjustView.setDurTimeTxt(formatterTime(durTime));
                    timeAdjustView.setTitle(R.string.all_duration);
                    // The progress is set in a later main-thread message, after the newly added
                    // panel has been attached.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeAdjustView.setDurSeekbarProgress((int) x);
                        }
                    });
                }
            }
        });
        findViewById(R.id.crop_scale_bottom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScaleBottomView();
            }
        });
        findViewById(R.id.crop_scale_bg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBgBottomView();
            }
        });
        findViewById(R.id.btn_crop_time_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delTimeBottomView();
            }
        });
        findViewById(R.id.btn_crop_time_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an unchanged value, OK just closes the panel. A changed global value asks
                // for confirmation first, because it overwrites the length of every picture. A
                // changed value for one picture is applied at once.
                if (durTime != tempDurTime) {
                    if (isAllDuration) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CropPicActivity.this);
                        builder.setMessage(R.string.dialog_duration_message);
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickDurOkBtn();
                                delTimeBottomView();

                            }
                        }).create().show();
                    } else {
                        clickDurOkBtn();
                        delTimeBottomView();
                    }
                } else {
                    delTimeBottomView();
                }
            }
        });

    }

    /**
     * Finds the preview time of a picture by adding up the lengths of the parts before it,
     * compared by identity, and then adding 50 ms so the frame falls inside that picture. With
     * parts of 2000 and 3000 ms and position 2, time is 5050, and with the 50 ms frame wait set in
     * initPlayer the preview frame is 101.
     */
    private void onClickItem(int position) {
        pause();

        PicPart picPart = videoProject.getPicPart(position);

        long time = 0;
        for (PicPart pt : videoProject.getPicPartList()) {
            if (pt == picPart) {
                break;
            }
            time = time + pt.getLengthInTime();
        }

        time += 50;
        picPlayView.setPreviewFrameNumber((int) (time / videoProject.getFrameWaitTime()));
        seekView.setProgress(time);
    }

    /**
     * Clears the highlight in the adapter and resets pos, so editor actions no longer point to any
     * picture.
     */
    private void setNoSelected() {
        selectedListAdapter.setSeletPos(-1);
        selectedListAdapter.notifyDataSetChanged();
        pos = -1;
    }

    /**
     * Drags list items left or right and keeps the project parts, URIs and items in the same order
     * as the adapter. Swipe flags are 0, so items cannot be swiped away even though swiping is
     * enabled.
     */
    private ItemTouchHelper.Callback touchHelperCallback = new ItemTouchHelper.Callback() {
        private int fromPosition = 0, toPosition = 0;

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return (current instanceof CropPicSelectedListAdapter.SelectedListHolder) &&
                    (target instanceof CropPicSelectedListAdapter.SelectedListHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return viewHolder instanceof CropPicSelectedListAdapter.SelectedListHolder ?
                    makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) : 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // onMove is called for each step the dragged item passes, so each call swaps one
            // neighbouring pair in all three lists. The two fields keep only the last step.
            fromPosition = viewHolder.getAdapterPosition();
            toPosition = target.getAdapterPosition();
            Collections.swap(videoProject.getPicPartList(), fromPosition, toPosition);
            Collections.swap(imageUris, fromPosition, toPosition);
            Collections.swap(picItemList, fromPosition, toPosition);
            selectedListAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                CropPicSelectedListAdapter.SelectedListHolder selectedListHolder =
                        (CropPicSelectedListAdapter.SelectedListHolder) viewHolder;
                // Greys the dragged item's overlay while a drag is active. clearView sets it back
                // to transparent when the gesture ends.
                selectedListHolder.imageGary.setBackgroundColor(Color.parseColor("#99CCCCCC"));
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            CropPicSelectedListAdapter.SelectedListHolder selectedListHolder =
                    (CropPicSelectedListAdapter.SelectedListHolder) viewHolder;
            selectedListHolder.imageGary.setBackgroundColor(0);

            // The reset to 0 afterwards means that a later gesture with no moves leaves both
            // values equal and skips the refresh and the restart.
            if (fromPosition != toPosition) {//刷新减少加载时间太长,如果没有互换移动不处理
                selectedListAdapter.notifyDataSetChanged();
                pause();
                picPlayView.updateBitmap();
                if (picPlayView != null) {
                    picPlayView.playBack();
                    play();
                }
                fromPosition = 0;
                toPosition = 0;
            }
        }
    };

    private void setTextface(int id) {
        TextView text = (TextView) findViewById(id);
        text.setTypeface(RightVideoApplication.TextFont);
    }

    /**
     * Hides the main bottom buttons and shows the single-picture editor. One click listener
     * handles every editor button by view id, and each action applies to the part at pos.
     */
    private void addSinglePhotoEditView() {
        bottomBtnll.setVisibility(View.GONE);
        singlePhotoEditView = new SinglePhotoEditView(this);
        selected_bottom_bar_rl.addView(singlePhotoEditView);
        singlePhotoEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.crop_selected_time_btn) {
                    pause();
                    isAllDuration = false;
                    addTimeBottomView();
                    // The per-picture panel starts from that part's current length. It is
                    // converted to seek bar progress the same way as the global panel.
                    durTime = videoProject.getPicPart(pos).getLengthInTime();
                    tempDurTime = durTime;
                    final float x = durTime / 1000F / 0.1F;
                    if (timeAdjustView != null) {
                        timeAdjustView.setDurTimeTxt(formatterTime(durTime));
                        timeAdjustView.setTitle(R.string.dur_selected);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                timeAdjustView.setDurSeekbarProgress((int) x);
                            }
                        });
                    }
                    onClickItem(pos);
                } else if (v.getId() == R.id.crop_selected_mirror_btn) {
                    pause();
                    PicPart picPart = videoProject.getPicPart(pos);
                    // Mirror and flip are toggled in place. updateCurBitmap redraws only the
                    // current picture, and onClickItem moves the preview back onto the edited
                    // picture.
                    picPart.setMirror(picPart.isMirror() ? false : true);
                    picPlayView.updateCurBitmap();
                    onClickItem(pos);
                } else if (v.getId() == R.id.crop_selected_filp_btn) {
                    pause();
                    PicPart picPart = videoProject.getPicPart(pos);
                    picPart.setFlip(picPart.isFlip() ? false : true);
                    picPlayView.updateCurBitmap();
                    onClickItem(pos);
                } else if (v.getId() == R.id.crop_selected_rotate_btn) {
                    pause();
                    PicPart picPart = videoProject.getPicPart(pos);
                    // Each tap adds 90 to the stored rotation. The value is not wrapped here, so
                    // four taps store 360.
                    picPart.setRotate(picPart.getRotate() + 90);
                    picPlayView.updateCurBitmap();
                    onClickItem(pos);
                } else if (v.getId() == R.id.crop_selected_copy_btn) {
                    if (selectedListAdapter != null) {
                        pause();
                        // The copy is a clone of the part, with the same URI, inserted right after
                        // the original at pos + 1 in all four sequences. The selection stays on
                        // the original.
                        PicPart picPart = videoProject.getPicPart(pos).clone();
                        imageUris.add(pos + 1, imageUris.get(pos));
                        PicItem picItem = new PicItem(imageUris.get(pos), picPart.getLengthInTime());
                        picItemList.add(pos + 1, picItem);
                        selectedListAdapter.addData(pos + 1);
                        selectedListAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(pos + 2);

                        videoProject.addPicPart(pos + 1, picPart);
                        totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));
                        seekView.setTotalTime(Math.round(videoProject.getLengthInTime()));
                        onClickItem(pos);
                    }
                } else if (v.getId() == R.id.crop_selected_ok_btn) {
                    pause();
                    delSinglePhotoEditView();
                }
            }
        });
    }


    private void delSinglePhotoEditView() {
        pause();
        if (singlePhotoEditView != null) {
            selected_bottom_bar_rl.removeView(singlePhotoEditView);
            singlePhotoEditView = null;
        }
        bottomBtnll.setVisibility(View.VISIBLE);
        setNoSelected();
    }

    /**
     * In per-picture mode the selected-picture bar and the list are hidden in favour of the time
     * buttons. In global mode showView shows only the time buttons. Any earlier secondary panel is
     * replaced.
     */
    private void addTimeBottomView() {
        pause();
        changeColorGray();
        if (isAllDuration == false) {

            selected_bottom_bar_rl.setVisibility(View.GONE);

            timeBtnll.setVisibility(View.VISIBLE);
            bgOKBtnfl.setVisibility(View.GONE);
            selectedListll.setVisibility(View.GONE);
        } else {
            showView(timeBtnll);
        }
        secondaryMenu.removeAllViews();
        timeAdjustView = new CropTimeAdjustView(RightVideoApplication.context);
        secondaryMenu.addView(timeAdjustView);
        timeAdjustView.setOnSeekBarListener(new CropTimeAdjustView.OnSeekBarListener() {
            @Override
            public void onStopTouch(int position) {

                // Turns seek bar steps into milliseconds at 0.1 s per step. Position 0 is raised
                // to one step, so the shortest length is 100 ms, and position 20 gives 2000 ms.
                float time;
                if (position == 0) {
                    time = 0.1f;
                } else {
                    time = 0.1f * position;
                }
                durTime = (long) (time * 1000);
                timeAdjustView.setDurTimeTxt(formatterTime(durTime));
            }
        });
    }

    /**
     * Undoes addTimeBottomView for the mode that is current. In per-picture mode the selected bar
     * and list come back and the selection stays. In global mode the main buttons return and the
     * selection is cleared.
     */
    private void delTimeBottomView() {
        changeColorWhite();
        secondaryMenu.removeAllViews();
        if (timeAdjustView != null) {
            timeAdjustView = null;
        }
        if (isAllDuration == false) {
            selected_bottom_bar_rl.setVisibility(View.VISIBLE);

            timeBtnll.setVisibility(View.GONE);
            bgOKBtnfl.setVisibility(View.GONE);
            selectedListll.setVisibility(View.VISIBLE);
        } else {
            resetBottomView();
            setNoSelected();
        }
    }

    /**
     * Opens the canvas ratio panel. The shared OK frame is given a fresh listener so that it
     * closes this panel and not the background panel.
     */
    private void addScaleBottomView() {
        pause();
        changeColorGray();
        showView(bgOKBtnfl);
        bgOKBtnfl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delScaleBottomView();
            }
        });
        secondaryMenu.removeAllViews();
        scaleBottomView = new CropPicScaleBottomView(RightVideoApplication.context);
        secondaryMenu.addView(scaleBottomView);
        scaleBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_canvas_ori) {
                    pause();
                    // The "original" ratio uses the first picture's scale. Each choice is written
                    // to both the project and the view, and it is kept in the static curScale.
                    curScale = videoProject.getPicPart(0).getPicScale();
                    videoProject.setVideoScale(curScale);
                    picPlayView.setViewScale(curScale);
                } else if (v.getId() == R.id.btn_canvas_11) {
                    pause();
                    curScale = 1.0F;
                    videoProject.setVideoScale(curScale);
                    picPlayView.setViewScale(curScale);
                } else if (v.getId() == R.id.btn_canvas_45) {
                    pause();
                    curScale = 0.8F;
                    videoProject.setVideoScale(curScale);
                    picPlayView.setViewScale(curScale);
                } else if (v.getId() == R.id.btn_canvas_169) {
                    pause();
                    // 16:9 is stored as 16/9, about 1.78, while 4:5 is stored as 0.8.
                    curScale = 16F / 9F;
                    videoProject.setVideoScale(curScale);
                    picPlayView.setViewScale(curScale);
                }
            }
        });
    }

    private void delScaleBottomView() {
        changeColorWhite();
        secondaryMenu.removeAllViews();
        if (scaleBottomView != null) {
            scaleBottomView = null;
        }
        resetBottomView();
    }

    /**
     * Opens the background picker. Picking an item updates the preview and keeps the choice in the
     * static curRes, which a returning instance reapplies in onResume.
     */
    private void addBgBottomView() {
        pause();
        changeColorGray();
        showView(bgOKBtnfl);
        bgOKBtnfl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delBgBottomView();
            }
        });
        secondaryMenu.removeAllViews();
        bgBottomView = new CropPicBgBottomView(RightVideoApplication.context);
        secondaryMenu.addView(bgBottomView);
        bgBottomView.setOnItemClickListener(new CropPicBgBottomView.OnItemClickListener() {
            @Override
            public void itemClick(WBRes res) {
                pause();
                curRes = (BackgroundRes) res;
                picPlayView.changeBackground(curRes);
            }
        });
    }

    private void delBgBottomView() {
        changeColorWhite();
        secondaryMenu.removeAllViews();
        if (bgBottomView != null) {
            // The background panel is released before it is dropped. The scale and time panels are
            // only dropped.
            bgBottomView.release();
            bgBottomView = null;
        }
        resetBottomView();
    }

    private void changeColorGray() {
        pic_view_rl.setBackgroundColor(Color.parseColor("#F4F4F4"));
        secondary_rl.setBackgroundColor(Color.parseColor("#F4F4F4"));
        // Greys the preview while a secondary panel is open and shrinks the bottom bar to 60 dp.
        // changeColorWhite restores white and 75 dp.
        bottom_bar.getLayoutParams().height = ScreenInfoUtil.dip2px(this, 60);
    }

    /**
     * Hides all four bottom containers and then shows only the one given, so exactly one of them
     * stays visible.
     */
    private void showView(View view) {
        bottomBtnll.setVisibility(View.GONE);
        timeBtnll.setVisibility(View.GONE);
        bgOKBtnfl.setVisibility(View.GONE);
        selectedListll.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }


    private void changeColorWhite() {
        pic_view_rl.setBackgroundColor(Color.parseColor("#FFFFFF"));
        secondary_rl.setBackgroundColor(Color.parseColor("#FFFFFF"));
        bottom_bar.getLayoutParams().height = ScreenInfoUtil.dip2px(this, 75);
    }

    private void resetBottomView() {
        bottomBtnll.setVisibility(View.VISIBLE);
        timeBtnll.setVisibility(View.GONE);
        bgOKBtnfl.setVisibility(View.GONE);
        selectedListll.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the edited length, either to every part and item in global mode, or only to the one
     * at pos in per-picture mode. The total time and the seek bar are then recomputed from the
     * project, and playback restarts from playBack.
     */
    private void clickDurOkBtn() {

        pause();
        showProcessDialog();
        if (isAllDuration) {
            // Storing the value in allDurTime means that pictures added later get this length too.
            allDurTime = durTime;

            List<PicPart> picPartList = videoProject.getPicPartList();
            if (picPartList.size() > 0) {
                for (PicPart picPart : picPartList) {
                    picPart.setLengthInTime(durTime);
                }
                for (PicItem picItem : picItemList) {
                    picItem.setTime(durTime);
                }
                selectedListAdapter.notifyDataSetChanged();
            }
        } else {
            // The bounds check skips the update when no picture is selected (pos -1).
            if (pos < imageUris.size() && pos >= 0) {
                videoProject.getPicPart(pos).setLengthInTime(durTime);
                picItemList.get(pos).setTime(durTime);
                selectedListAdapter.notifyDataSetChanged();
            }
        }

        totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));
        seekView.setTotalTime(Math.round(videoProject.getLengthInTime()));

        if (picPlayView != null) {
            picPlayView.playBack();
            play();
        }
        dismissProcessDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume loads content. A returning session binds the existing project
        // right away, while a new one crops the images first. Both show the progress dialog and
        // hide it about 70 ms after binding, once the player has had time to show a frame.
        if (isCreate) {
            isCreate = false;
            picPlayView.setVisibility(View.VISIBLE);
            showProcessDialog();
            if (isPicActivity) {
                initPlayer();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        picPlayView.setViewScale(curScale);
                        if (curRes != null) {
                            picPlayView.changeBackground(curRes);
                        }
                        totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));
                        dismissProcessDialog();
                    }

                }, 70);
            } else {
                loadBitmap();
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the static URI list has been cleared by another instance's onDestroy, this instance
        // can no longer show its pictures and finishes.
        if (imageUris != null) {
            if (imageUris.size() > 0) {
                selectedListAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    /**
     * It is created with the activity on the main thread, so background threads use it to get back
     * to the UI. Message 1 follows a successful crop, and message 2 follows the saving thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    runLoad();
                    break;
                case 2:
                    // Durations are read back from the project in the current part order, so
                    // reordering and per-picture edits are carried over. Setting
                    // isIntentToPicActivity before finish() makes onDestroy keep the shared state.
                    timeList = new ArrayList<>();
                    for (PicPart picPart : videoProject.getPicPartList()) {
                        timeList.add((int) picPart.getLengthInTime());
                    }

                    Intent intent = new Intent(CropPicActivity.this, PicActivity.class);

                    intent.putIntegerArrayListExtra("partTimeList", timeList);
                    intent.putStringArrayListExtra("sendBmpNameList", sendBmpNameList);
                    startActivity(intent);
                    isIntentToPicActivity = true;
                    finish();
                    break;
            }
        }
    }

    /**
     * Replaces the static project with a new one on a worker thread, turns the cropped bitmaps
     * into parts, and then binds the player on the main thread. If no part could be made, it
     * returns without binding.
     */
    private void runLoad() {
        new Thread() {
            public void run() {
                videoProject = new VideoProject();
                if (imageUris != null) {
                    // load picPart
                    loadPicPart();

                    if (videoProject == null || videoProject.getPicPartSize() == 0) {
                        return;
                    }

                    videoProject.updateTimeFormat();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initPlayer();//于此同时，videoProject 内的 bitmap 传入播放器
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));//播放器预览第一帧的时候再调用。
                                    dismissProcessDialog();
                                }
                            }, 70);

                        }
                    });
                }

            }
        }.start();
    }

    //保存（合成）前的准备
    private void saveRunLoad() {
        // Each part is rendered through the player off the main thread. A rendered bitmap is
        // cached under its hashCode string, and that name is added to sendBmpNameList. A null
        // result is skipped, so the name list can be shorter than the part list.
        showProcessDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PicPart> picPartList = videoProject.getPicPartList();
                if (picPartList.size() > 0) {
                    sendBmpNameList = new ArrayList<>();

                    Bitmap bmp;
                    String name;
                    for (PicPart picPart : picPartList) {
                        bmp = picPlayView.getResult(picPart.getBitmap());
                        if (bmp != null) {
                            name = String.valueOf(bmp.hashCode());
                            BitmapIoCache.putJPG(name, bmp);
                            sendBmpNameList.add(name);
                        }
                    }
                }
                // Message 2 is sent even when there are no parts, so the handoff to PicActivity
                // always follows.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Sets slideshow mode and a 50 ms frame wait, which is the unit that every time-to-frame
     * conversion in this class divides by. It then binds the project, the play listener and the
     * seek listener while holding the project's lock. Missing parts or a missing view finish the
     * activity.
     */
    private void initPlayer() {

        if (videoProject != null) {
            videoProject.setSlideshow(true);
            videoProject.setFrameWaitTime(50);
            synchronized (videoProject) {
                if (videoProject == null) {
                    finish();
                    return;
                }
                if (picPlayView == null) {
                    finish();
                    return;
                }
                if (videoProject.getPicPartList().size() <= 0) {
                    finish();
                    return;
                }
                videoProject.setVideoScale(curScale);
                picPlayView.setVideoProject(videoProject);

                picPlayView.setVideoPlayListener(new VideoPlayListenerProxy() {

                            @Override
                            public void playTime(long time, String string) {
                                // The seek bar follows playback only while the player is not in
                                // preview mode, so that the progress does not override a position
                                // the user has just chosen.
                                playNowTime = time;
                                nowTimeTxt.setText(formatterTime(playNowTime));
                                if (picPlayView != null && !picPlayView.isPreview()) {
                                    if (seekView != null) {
                                        seekView.setProgress(time);
                                    }
                                }
                            }

                            @Override
                            public void stop() {
                                if (picPlayView != null) {
                                    picPlayView.playBack();
                                }
                            }

                        }

                );
                seekView.setSeekListener(new PlaySeekListener() {
                    @Override
                    public void onPlaySeek(long seekTime) {
                        // The seek time in milliseconds is turned into a frame index, so 1234 ms
                        // at 50 ms per frame gives frame 24, and playback pauses on that frame.
                        int frame = (int) (seekTime / videoProject.getFrameWaitTime());
                        picPlayView.setPreviewFrameNumber(frame);
                        pause();
                    }

                    @Override
                    public void onDelButtonState(int state) {

                    }
                });
                seekView.setTotalTime(Math.round(videoProject.getLengthInTime()));
                pause();
            }
        }
    }

    /**
     * Crops every URI at the configured quality with a single asynchronous call. On success the
     * bitmaps are kept in the bitmaps field and message 1 starts runLoad. On failure the activity
     * shows a toast on the main thread and finishes.
     */
    private void loadBitmap() {
        if (imageUris.size() <= 0) {
            finish();
        } else {
            bitmaps = new ArrayList<>();
            int cfg_img_quailty = SysConfig.getImageQuality();
            SampleAsyncMultiBitmapCrop.AsyncMutiBitmapCropExecute(this, imageUris, cfg_img_quailty, new AsyncMultiBitmapsCrop.OnMultiBitmapCropListener() {
                @Override
                public void onMultiBitmapCropStart() {

                }

                @Override
                public void onMultiBitmapCropSuccess(List<Bitmap> bmps) {
                    if (bitmaps != null) {
                        for (Bitmap bmp : bmps) {
                            bitmaps.add(bmp);
                        }
                    }
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onMultiBitmapCropFail() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProcessDialog();
                            Toast.makeText(RightVideoApplication.context, R.string.warning_no_image, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Called on the runLoad thread. Each non-null bitmap is cached as a JPG under its hashCode
     * string and becomes a 2000 ms part with its width-to-height ratio, so a 1920x1080 image gives
     * about 1.78.
     */
    private void loadPicPart() {
        if (bitmaps.size() > 0) {
            String name;
            float scale;
            for (final Bitmap bmp : bitmaps) {
                if (bmp != null) {
                    name = String.valueOf(bmp.hashCode());
                    BitmapIoCache.putJPG(name, bmp);
                    PicPart picPart = new PicPart(null, 2000);
                    scale = (float) bmp.getWidth() / (float) bmp.getHeight();
                    picPart.setBmpName(name, scale);
                    videoProject.addPicPart(picPart);
                }
            }
        }
    }

    /**
     * Starts the player and switches the button to the stop icon with a pause action. pause()
     * reverses both steps.
     */
    public void play() {
        isPlay = true;
        if (picPlayView != null) picPlayView.play();
        if (playImage != null) {
            playImage.setImageResource(R.mipmap.img_stop);
            playImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pause();
                }
            });
        }
    }

    public void pause() {
        isPlay = false;
        if (picPlayView != null) picPlayView.pause();
        playImage.setImageResource(R.mipmap.img_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with result code 2 that carry a "uri" extra are handled. The picture is
        // cropped asynchronously and, if that succeeds, appended at the end of all four sequences
        // with the length allDurTime.
        if (resultCode == 2) {
            if (data != null) {
                if (requestCode == ADD_PICK_IMAGE) {
                    String s = data.getStringExtra("uri");
                    final Uri uri = Uri.parse(s);
                    if (uri != null) {

                        showProcessDialog();
                        AsyncBitmapCropExecute.asyncBitmapCrop(this, uri, SysConfig.getImageQuality(), new OnBitmapCropListener() {
                            @Override
                            public void onBitmapCropFinish(Bitmap bmp) {

                                if (selectedListAdapter != null) {
                                    if (bmp != null) {
                                        pause();
                                        imageUris.add(uri);

                                        PicItem picItem = new PicItem(uri, allDurTime);
                                        picItemList.add(picItem);
                                        selectedListAdapter.addData(imageUris.size() - 1);
                                        recyclerView.scrollToPosition(imageUris.size());


                                        // The new part is cached and given its aspect ratio the
                                        // same way as in loadPicPart, so pictures added here look
                                        // the same as those loaded at start.
                                        String name = String.valueOf(bmp.hashCode());
                                        BitmapIoCache.putJPG(name, bmp);
                                        PicPart picPart = new PicPart(null, allDurTime);
                                        float scale = (float) bmp.getWidth() / (float) bmp.getHeight();
                                        picPart.setBmpName(name, scale);
                                        videoProject.addPicPart(picPart);
                                        totalTimeTxt.setText(formatterTime(videoProject.getLengthInTime()));
                                        seekView.setTotalTime(Math.round(videoProject.getLengthInTime()));
                                        if (picPlayView != null) {
                                            picPlayView.playBack();
                                            play();
                                        }
                                    }

                                }
                                // The dialog is dismissed even when the crop returns null, in
                                // which case nothing is added.
                                dismissProcessDialog();
                            }
                        });

                    } else {
                        Toast.makeText(RightVideoApplication.context, "The image does not exist!", Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuper = true;

        // Back closes the top-most open panel first, in this order: background, scale, time,
        // single-photo editor. With nothing open it asks before leaving. Returning false without
        // calling super stops the default back action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isSuper = false;
            if (bgBottomView != null) {
                delBgBottomView();
            } else if (scaleBottomView != null) {
                delScaleBottomView();
            } else if (timeAdjustView != null) {
                delTimeBottomView();
            } else if (singlePhotoEditView != null) {
                delSinglePhotoEditView();
            } else {
                dialogCancel();
            }

        } else {
            isSuper = super.onKeyDown(keyCode, event);
        }
        return isSuper;
    }

    protected void dialogCancel() {
        final HomeInsDialog exitDialog = new HomeInsDialog(this);
        exitDialog.show();
        exitDialog.setExitTitle(R.string.dialog_message, RightVideoApplication.TextFont);
        exitDialog.setBtnOkListener(R.string.dialog_ok, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends the current URIs back to the gallery so that the selection can
                // be kept there. The icon pool is cleared here, and isRelease is set to false so
                // onDestroy does not clear it again.
                ArrayList<String> strings = new ArrayList<>();
                for (Uri uri : imageUris) {
                    strings.add(uri.toString());
                }
                IconBitmapPool iconBitmapPool = IconBitmapPool.getSingleton();
                iconBitmapPool.clear();
                Intent intent = new Intent(CropPicActivity.this, GalleryPicActivity.class);
                intent.putStringArrayListExtra("uris", strings);
                startActivity(intent);
                isRelease = false;
                isIntentToPicActivity = false;

                finish();
                exitDialog.dismiss();
            }
        });
        exitDialog.setBtnCancelListener(R.string.dialog_cancel, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every exit. Unless the activity is leaving for PicActivity, all static state
        // goes back to its defaults, including the scale panel's selected index and the background
        // panel's position. The player and any panels are always released.
        if (isRelease) {
            IconBitmapPool iconBitmapPool = IconBitmapPool.getSingleton();
            iconBitmapPool.clear();
        }

        if (isIntentToPicActivity == false) {
            curScale = 1.0F;
            curRes = (BackgroundRes) BgImageManager.getInstance(this).getRes(0);
            CropPicScaleBottomView.selectedPos = 2;
            CropPicBgBottomView.resetPos();
            imageUris = null;
            timeList = null;
            allDurTime = 2000;
        }
        picPlayView.stop();
        picPlayView.release();
        picPlayView = null;
        secondaryMenu.removeAllViews();

        if (singlePhotoEditView != null) {
            selected_bottom_bar_rl.removeView(singlePhotoEditView);
            singlePhotoEditView = null;
        }

        if (scaleBottomView != null) {
            scaleBottomView = null;
        }

        if (timeAdjustView != null) {
            timeAdjustView = null;
        }
        if (bgBottomView != null) {
            bgBottomView.release();
            bgBottomView = null;
        }
        if (bitmaps != null) {
            for (Bitmap bmp : bitmaps) {
                if (bmp != null) {
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            bitmaps.clear();
            bitmaps = null;
        }


        // Leaving for PicActivity keeps the project and its cached JPGs alive. Any other exit
        // releases every part and removes its cached file before dropping the project.
        if (videoProject != null) {
            if (!isIntentToPicActivity) {
                List<PicPart> picPartList = videoProject.getPicPartList();
                for (PicPart picPart : picPartList) {
                    if (picPart != null) {
                        picPart.release();
                        String bmpName = picPart.getBmpName();
                        if (bmpName != null) {
                            BitmapIoCache.remove(bmpName);
                        }
                    }
                }
                picPartList.clear();
                videoProject = null;
            }
        }

    }

    /**
     * The double is formatted as milliseconds. For example, 5050 gives "00:05.050" and 5000 gives
     * "00:05.0".
     */
    public String formatterTime(double time) {
        // format() accepts a Number as epoch milliseconds, so a double is cut to whole
        // milliseconds: 5050.7 formats the same as 5050.
        String hms = formatter.format(time);
        if (hms.endsWith(".000")) {
            hms = hms.substring(0, hms.length() - 2);
        }
        return hms;
    }
}
