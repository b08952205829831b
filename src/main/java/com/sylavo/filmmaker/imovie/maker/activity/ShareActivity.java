/*
 * Runs the save-and-share screen: it encodes the static videoProject to a file, shows progress,
 * then offers playback and sharing of the result. onResume posts codeing once, and the recorder
 * reports through a VideoCodingListener whose callbacks drive the progress widget, the finished
 * layout and the MediaStore entry. The recorder field is the shared "encoding in progress" flag:
 * Back and the top back button ask for confirmation while it is non-null. On an encoder error, an
 * API 18+ recorder is swapped for the older recorder of the same kind and restarted at most once
 * before the save is reported as failed. Share buttons hand the output path to other apps, and
 * Instagram first shows a tag dialog whose text is copied to the clipboard.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.widgets.SaveProgressWidget;
import com.sylavo.filmmaker.imovie.maker.widgets.TagDialog;

import java.io.File;
import java.text.DecimalFormat;

import mobi.alriro.ffplayerlib.core.AbsRecorder;
import mobi.alriro.ffplayerlib.core.PicRecorder;
import mobi.alriro.ffplayerlib.core.PicRecorder2;
import mobi.alriro.ffplayerlib.core.VideoCodingListener;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoRecorder;
import mobi.alriro.ffplayerlib.core.VideoRecorder2;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.instatextview.textview.AndroidBug5497Workaround;
import mobi.alriro.lib.packages.OtherAppPackages;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import mobi.alriro.lib.share.ShareOtherApp;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class ShareActivity extends FragmentActivityTemplate {
    /**
     * Intent extra holding PIC or VIDEO; onCreate falls back to PIC when it is absent, and only
     * VIDEO sends the user on to VideoActivity when leaving.
     */
    public static final String SHARE_KEY = "share_key";
    public static final int PIC = 1;
    public static final int VIDEO = 2;
    /**
     * Static project to encode, which must be set before the first onResume; codeing and the share
     * actions read it, and click ignores taps while it is null.
     */
    public static VideoProject videoProject;
    /**
     * True until the first onResume, so encoding is started once and not again when the activity
     * comes back from the background.
     */
    private boolean isCreate = true;
    private TextView saveDoneText;
    private SaveProgressWidget saveProgress;
    private TextView saveProText;
    private View shareContent;
    private ImageView play;

    private Handler handler = new Handler();
    /**
     * Formats the percent with one decimal and at least one integer digit, so 0.5 shows as "0.5"
     * rather than ".5".
     */
    private DecimalFormat df = new DecimalFormat("#0.0");
    /**
     * Full wake lock held between onResume and onPause, so the screen stays on while a long encode
     * runs in the foreground.
     */
    private PowerManager.WakeLock wakeLock;
    private long start;
    /**
     * Active encoder. Non-null means a save is in progress, and the listener callbacks, the back
     * handling and onDestroy all check it; stop, codeingFailed and a confirmed cancel clear it.
     */
    private AbsRecorder recorder;
    private int shareType = 0;
    /**
     * Instagram tag dialog while it is attached; non-null makes Back close it instead of leaving
     * the screen.
     */
    private TagDialog tagDialog;

    private TextView processText;

    private FrameLayout dialogLayout;
    /**
     * Placeholder ad image, package-private so the ad listeners can hide it once a real ad loads.
     */
    ImageView adPreview;
    private FrameLayout adLayout;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        shareType = getIntent().getIntExtra(SHARE_KEY , PIC);
        PowerManager powerManager= (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");
        saveProgress = (SaveProgressWidget) findViewById(R.id.save_progress_widget);
        adPreview = (ImageView)findViewById(R.id.ad_preview);
        shareContent = findViewById(R.id.share_content_layout);

        processText = (TextView) findViewById(R.id.process_text);
        saveDoneText = (TextView) findViewById(R.id.txt_save_done);
        saveProText = (TextView) findViewById(R.id.save_progress_text);
        processText.setTypeface(RightVideoApplication.TextFont);
        // When SysConfig.isChina is set, the path text is restyled with a grey color and a button
        // background.
        if(SysConfig.isChina){
            processText.setTextColor(Color.parseColor("#8A8A8A"));
            processText.setBackgroundResource(R.drawable.shape_share_buttons_bg);
        }
        saveDoneText.setTypeface(RightVideoApplication.TextFont);
        TextView logoText = (TextView) findViewById(R.id.logo_txt);
        logoText.setTypeface(RightVideoApplication.TextFont);
        if(SysConfig.isChina) {
            logoText.getPaint().setFakeBoldText(true);
            logoText.setTextSize(20f);
        }
        play = (ImageView) findViewById(R.id.video_save_done_play);
        dialogLayout  = (FrameLayout) findViewById(R.id.dialog );
        adLayout = (FrameLayout)findViewById(R.id.ad_layout);

        ((View)processText).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.gallery_bark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While encoding, leaving needs confirmation because it cancels the save;
                // otherwise the screen closes, and a VIDEO share returns to VideoActivity.
                if (recorder != null) {
                    dialogCancel();
                } else {
                    finish();
                    if(shareType == VIDEO){
                            Intent integer = new Intent(ShareActivity.this, VideoActivity.class);
                            startActivity(integer);
                    }
                }
            }
        });

        findViewById(R.id.btn_share_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button stores its target in the type field and passes it to click.
                type = ShareType.YOUTUBE ;
                click(type);
            }
        });
        findViewById(R.id.btn_share_ins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = ShareType.INSTAGRAM ;
                click(type);
            }
        });
        findViewById(R.id.btn_share_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = ShareType.WHATSAPP ;
                click(type);
            }
        });
        findViewById(R.id.btn_share_messager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = ShareType.MESSAGER ;
                click(type);
            }
        });
        findViewById(R.id.btn_share_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = ShareType.MORE ;
                click(type);
            }
        });
        // The foreign share buttons are hidden when SysConfig.isChina is set.
        if(SysConfig.isChina) {
            findViewById(R.id.abroad_share_layout).setVisibility(View.GONE);
        }
        AndroidBug5497Workaround.assistActivity(this);

        // The asset image is shown first as a placeholder; SysConfig.isChina picks which ad
        // network load is attempted after it.
        loadNativeAd();
        if (SysConfig.isChina){
            loadAdmobNormalAd();
        } else{
            loadFacebookNativeAd();
        }
        if (videoProject != null) {
            if (videoProject.getVideoStickerList() != null && videoProject.getVideoStickerList() != null && videoProject.getVideoStickerList().size() == 0) {
            }

            if (videoProject.getMusicPartSize() > 0) {
            }

            for (VideoPart part : videoProject.getVideoPartList()) {
                if (part.getFilterType() != GPUFilterType.NOFILTER && part.getFilterType() != null) {
                }

                if (part.getStartFrameIndex() == 0 && part.getEndFrameIndex() == part.getVideoSource().getLengthInFrames()) {

                }
            }

            if (videoProject.isUseVignette()) {
            }

            Long optputTime = videoProject.getLengthInTime();
            if (optputTime > 30 * 1000) {
            }

            if (optputTime > 60 * 1000) {
            }

            if (optputTime > 180 * 1000) {
            }

            if (optputTime > 480 * 1000) {
            }

            VideoOutputSize size = videoProject.getOutputSize();
            if (size == VideoOutputSize.DPI_320) {
            }

            if (size == VideoOutputSize.DPI_480) {
            }

            if (size == VideoOutputSize.DPI_640) {
            }

            if (size == VideoOutputSize.DPI_720) {
            }

            if (size == VideoOutputSize.DPI_1080) {
            }
        }
    }

    /**
     * Starts encoding. An existing recorder is kept, so a fallback set by onError is the one
     * restarted. On API 18 and above the "2" recorders are chosen, and older devices get the
     * others. Exceptions from setup are printed and end the encode through codeingFailed.
     */
    private void codeing() {
        try {
            // Reusing a non-null recorder is what lets onError restart with the fallback it has
            // just assigned.
            if(recorder == null){
                if (videoProject.isSlideshow()) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        recorder = new PicRecorder2(videoProject);
                    } else {
                        recorder = new PicRecorder(videoProject);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 18) {
                        recorder = new VideoRecorder2(videoProject);
                    } else {
                        recorder = new VideoRecorder(videoProject);
                    }
                }
            }

            recorder.startCodeing(new VideoCodingListener() {
                @Override
                public void start() {
                    // Records the start time and resets the display to 0.0%.
                    start = System.currentTimeMillis();
                    saveProgress.start();
                    saveProText.setText("0.0%");
                }

                @Override
                public void stop() {
                    // The toast text depends on SysConfig.isChina and uses the application
                    // context.
                    Toast.makeText(RightVideoApplication.context, SysConfig.isChina? "微趣小视频 ：保存成功" : "MagoVideo : Save done", Toast.LENGTH_LONG)
                            .show();

                    // In the SysConfig.isChina layout the path text stays visible, styled as a
                    // button.
                    if(!SysConfig.isChina)
                        processText.setVisibility(View.GONE);
                    saveProText.setVisibility(View.GONE);
                    saveProgress.stop();
                    // The share buttons and the play button appear only after the file is
                    // complete.
                    shareContent.setVisibility(View.VISIBLE);
                    play.setVisibility(View.VISIBLE);
                    play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            // A null output path makes a tap on play do nothing.
                            if(videoProject.getVideoOutPath() != null) {
                                File file = new File(videoProject.getVideoOutPath());
                            try {
                                // The FileProvider authority is the package name; below API 23 a
                                // plain file Uri replaces it. Any failure, such as the file lying
                                // outside the provider's configured paths, is only printed.
                                Uri imageUri = FileProvider.getUriForFile(ShareActivity.this,getPackageName(),file);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                    imageUri = Uri.fromFile(file);
                                mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    mIntent.setDataAndType(imageUri, "video/*");
                                    startActivity(mIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }}
                        }
                    });

                    // For a non-empty path, shows where the file was saved and adds a MediaStore
                    // video row holding its path, duration and MIME type.
                    if(!videoProject.getVideoOutPath().isEmpty()){
                        if(SysConfig.isChina){
                            saveDoneText.setVisibility(View.GONE);
                        } else {
                            saveDoneText.setText("Save to ：" + videoProject.getVideoOutPath());
                        }
                        try {
                            //作用是将视频信息添加到视频数据库，是Gallery可以找到该视频
                            ContentValues localContentValues = new ContentValues();
                            localContentValues.put("_data", videoProject.getVideoOutPath());
                            localContentValues.put("duration", videoProject.getLengthInTime());
                            localContentValues.put("mime_type", "video/mp4");
                            ContentResolver localContentResolver = getContentResolver();
                            Uri localUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            // A failed insert only prints the stack trace; the save still counts
                            // as done.
                            localContentResolver.insert(localUri, localContentValues);

                    } catch (Exception e) {
                            e.printStackTrace();
                        }
                        long save = System.currentTimeMillis() - start;
                    }

                    // Clearing the recorder marks the save finished, so Back no longer asks for
                    // confirmation and a later onError is ignored.
                    recorder = null;
                }

                @Override
                public void onError() {
                    Log.i("MyData", "recorder  onError");
                    // A null recorder means the save was cancelled or has already ended, so a late
                    // error is dropped.
                    if (recorder == null) {
                        return;
                    }
                    // Only the API 18+ recorders get a fallback. If the older recorder fails as
                    // well, the save fails, so at most one retry happens.
                    if (!(recorder instanceof PicRecorder2 || recorder instanceof VideoRecorder2)) {
                        codeingFailed();
                        return;
                    }
                    // Swaps in the older recorder of the same kind and calls codeing, which keeps
                    // this non-null recorder and starts it.
                    try {
                        if (videoProject.isSlideshow()) {
                            recorder = new PicRecorder(videoProject);
                        } else {
                            recorder = new VideoRecorder(videoProject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        codeingFailed();
                        return;
                    }
                    codeing();
                }

                @Override
                public void codingProgress(int progress) {
                    // Progress runs on a 0 to 1000 scale: 537 becomes 537 / 1000 * 100 = 53.7,
                    // shown as "53.7%".
                    saveProgress.setProgress(progress);
                    String pString = df.format(progress / 1000f * 100);
                    saveProText.setText(pString + "%");
                }
            });
        } catch (Exception e) {
            // A null videoProject also ends up here, through the NullPointerException from
            // isSlideshow.
            e.printStackTrace();
            codeingFailed();
        }
    }

    /**
     * Returns to the not-encoding state: clearing the recorder lets Back leave without
     * confirmation, the progress animation stops and the failure is announced. The share buttons
     * are not revealed.
     */
    private void codeingFailed() {
        recorder = null;
        saveProgress.stop();
        saveProText.setVisibility(View.GONE);
        Toast.makeText(RightVideoApplication.context, R.string.share_save_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks whether to abandon the save. OK stops the encoder, clears it, closes the screen and,
     * for VIDEO, opens VideoActivity; Cancel only dismisses the dialog, and encoding goes on.
     */
    protected void dialogCancel() {
        final HomeInsDialog exitDialog = new HomeInsDialog(this);
        exitDialog.show();

        exitDialog.setExitTitle(R.string.dialog_message, RightVideoApplication.TextFont);
        exitDialog.setBtnOkListener(R.string.dialog_ok, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder != null) {
                    recorder.stopCodeing();
                }
                recorder = null;
                exitDialog.dismiss();

                finish();
                if(shareType == VIDEO){
                Intent integer = new Intent(ShareActivity.this, VideoActivity.class);
                startActivity(integer);
                }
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
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause.
        wakeLock.acquire();
        if (isCreate) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            // The ad area height is 420/800 of the screen height; on a 1600-pixel screen that is
            // 1600 * 420 / 800 = 840.
            lp.height = (int) ((ScreenInfoUtil.screenHeight(this) * 420) / 800f);
            adLayout.setLayoutParams(lp);
            // Posted 100 ms later, so codeing runs after the first resume has returned; the save
            // path is shown as the encode begins.
            handler.postDelayed(new Runnable() {
                public void run() {
                    codeing();
                    if (processText != null && videoProject != null)
                        processText.setText("Save to : " + videoProject.getVideoOutPath());
                }
            }, 100);
        }

        isCreate = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        if (recorder != null) {


        }
    }

    /**
     * Shows a bundled asset picture in the ad slot, picked by SysConfig.isChina, until a network
     * ad hides it.
     */
    private void loadNativeAd() {
        adPreview.setVisibility(View.VISIBLE);
        Bitmap bm =  BitmapUtil.getImageFromAssetsFile(getResources(), SysConfig.isChina? "ad/img_share_ad_bg_zh.jpg" : "ad/img_share_ad_bg.jpg");
        adPreview.setImageBitmap(bm);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a save running, Back asks for confirmation; with the tag dialog open, it closes the
        // dialog; otherwise it leaves the way the top back button does.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (recorder != null) {
                    dialogCancel();
                } else if(tagDialog != null){
                    removeTag();
                } else {
                    finish();
                    if(shareType == VIDEO){
                        Intent integer = new Intent(ShareActivity.this, VideoActivity.class);
                        startActivity(integer);
                    }
                }

                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the placeholder bitmap and stops any encode still running when the activity is
        // destroyed.
        BitmapUtil.RecycleImageView(adPreview);
        if (recorder != null) {
            recorder.stopCodeing();
        }
        recorder = null;
    }

    /**
     * Share targets reached from the buttons; click switches on them.
     */
    private enum ShareType{
        YOUTUBE,
        INSTAGRAM,WHATSAPP,
        MESSAGER,
        MORE
    }

    private ShareType type;
    /**
     * Sends the saved file to the chosen app and does nothing without a project. Instagram goes
     * through the tag dialog first.
     */
    private void click(ShareType type){
        if(videoProject == null)
            return;
        switch (type){
            case YOUTUBE:
                // YouTube gets a fixed hashtag string along with the output path.
                ShareOtherApp.shareVideoOtherApp(ShareActivity.this, OtherAppPackages.youtubePackage,
                        "", "#magovideo #videoshop #VivaVideo #Musical.ly #followme", videoProject.getVideoOutPath());

                break;
            case INSTAGRAM:
                addTag();
                break;
            case WHATSAPP:
                ShareOtherApp.shareVideoOtherApp(ShareActivity.this, OtherAppPackages.whatsappPackage,
                        "", "", videoProject.getVideoOutPath());
                break;
            case MESSAGER:
                ShareOtherApp.shareVideoOtherApp(ShareActivity.this, OtherAppPackages.messagePackage,
                        "", "", videoProject.getVideoOutPath());
                break;
            case MORE:
                // MORE opens the system share targets for a FileProvider content Uri, with read
                // permission granted; failures are only printed.
                try {
                    File f = new File(videoProject.getVideoOutPath());
                    Uri uri = FileProvider.getUriForFile(this,getPackageName(),f);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Adds the tag dialog to dialogLayout only when none is attached, so repeated Instagram taps
     * do not stack dialogs.
     */
    private void addTag() {
        if (tagDialog == null) {
            tagDialog = new TagDialog(this);
            dialogLayout.addView(tagDialog);

            tagDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        // Copy puts the dialog's tag text on the clipboard, then shares the video
                        // to Instagram and closes the dialog.
                        case R.id.btn_dialog_copy:
                            // Above API 11 the content clipboard is used, otherwise the older text
                            // clipboard.
                            if (Build.VERSION.SDK_INT > 11) {
                                android.content.ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                c.setPrimaryClip(ClipData.newPlainText("share_ins", tagDialog.getTag()));
                            } else {
                                android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                c.setText(tagDialog.getTag());
                            }
                            ShareOtherApp.shareVideoOtherApp(ShareActivity.this, OtherAppPackages.instagramPackage,
                                    "", "", ShareActivity.videoProject.getVideoOutPath());

                            removeTag();
                            break;
                        // A tap on the dialog's root area closes it.
                        case R.id.root_dialog:
                            removeTag();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Plays the end animation and removes the view after the dialog's delay. The field is cleared
     * only then, so until removal Back and addTag still see the old dialog.
     */
    private void removeTag() {
        if (tagDialog != null) {
            tagDialog.endAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogLayout.removeView(tagDialog);
                    tagDialog = null;
                }
            }, tagDialog.getDelay());
        }
    }
    private void loadFacebookNativeAd() {
    }

    final void loadAdmobNormalAd() {
    }

    void inflateAd(NativeAd nativeAd) {
    }
}
