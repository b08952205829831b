/*
 * Runs the app's home screen: four buttons open the video gallery, the picture gallery or the
 * studio screen, or show a follow dialog, and a top banner either opens another app or shows a
 * recommendation dialog. onCreate wires the views and, when PermissionsHelper.isMorHigher() holds,
 * attaches a permissions helper. onResume checks permissions again, copies the bundled music
 * assets into dir, and on its first call schedules removal of a full-screen start overlay after
 * two seconds. Banner and background bitmaps are decoded from assets in onStart and recycled in
 * onStop, so each visible period reloads them.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import abcs.a.App;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.utils.FileUtils;
import com.sylavo.filmmaker.imovie.maker.utils.PermissionsHelper;
import com.sylavo.filmmaker.imovie.maker.widgets.HomeInsDialog;
import com.sylavo.filmmaker.imovie.maker.widgets.RecommendDialog;

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.activity.FabricLogListener;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.otherapp.OtherApp;
import mobi.alriro.lib.packages.OtherAppPackages;
import mobi.alriro.lib.share.ShareOtherApp;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;

public class HomeActivity extends FragmentActivityTemplate implements PermissionsHelper.PermissionsListener {

    /**
     * Target folder for the music copied in onResume; built once, when the class loads, from the
     * external storage root.
     */
    public static final String dir = Environment.getExternalStorageDirectory().getPath() + "/magovideo/.music/";


    private ImageView bgImage;

    private ImageView homeImage, topAdImage;

    private PermissionsHelper mPermissionsHelper;
    /**
     * Set true by onPermissionsSatisfied or by a passing check in onResume, and set false on
     * failure; onResume checks again only while this is false.
     */
    private boolean mPermissionsSatisfied = false;
    /**
     * True only until the first onResume, so the overlay removal is scheduled once per activity
     * instance even though onResume runs on every return to this screen.
     */
    private boolean isCreate = true;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread and may change views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        App.start(this, 101);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setTextFace(R.id.txt_home_video);
        setTextFace(R.id.txt_home_gallery);
        setTextFace(R.id.txt_home_my_studio);
        setTextFace(R.id.txt_home_follow_me);
        setTextFace(R.id.txt_home_logo);

        homeImage = (ImageView) findViewById(R.id.img_home_bj);
        topAdImage = (ImageView) findViewById(R.id.img_home_top_ad);

        findViewById(R.id.btn_home_video).setOnClickListener(videoListener());
        findViewById(R.id.btn_home_pic).setOnClickListener(picListener());
        findViewById(R.id.btn_home_studio).setOnClickListener(studioListener());
        findViewById(R.id.btn_home_follow_me).setOnClickListener(followListener());

        // The install check runs at click time, not at startup, so installing the other app while
        // this screen is open changes what a click does.
        topAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OtherApp.isInstalled(HomeActivity.this, "mobi.alriro.mycollage")) {
                    OtherApp.openIntentOrInMarket(HomeActivity.this, "mobi.alriro.mycollage", "mobi.alriro.mycollage.activity.HomeActivity");
                } else {
                    RecommendDialog recommendDialog = new RecommendDialog(HomeActivity.this, 1);
                    recommendDialog.show();
                }
            }
        });

        // On lower versions no helper is attached, so mPermissionsHelper stays null and onResume
        // then treats permissions as satisfied.
        if (PermissionsHelper.isMorHigher()) {
            setupPermissions();
        }

        // Replaces whatever listener was in the static field on VideoProject with one that ignores
        // every event.
        VideoProject.fabricLogListener = new FabricLogListener() {
            @Override
            public void logCustom(String eventName, String key, String value) {

            }
        };

        // Must run after setContentView, because it looks up xiaomi_layout in the inflated layout.
        loadXiaomi();
    }


    /**
     * The cast assumes the id belongs to a TextView; any other view type throws ClassCastException
     * here.
     */
    private void setTextFace(int id) {
        TextView textView = (TextView) findViewById(id);
        textView.setTypeface(RightVideoApplication.TextFont);
    }

    private View.OnClickListener videoListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, GalleryVideoActivity.class);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener picListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, GalleryPicActivity.class);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener studioListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, StudioActivity.class);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener followListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFollow();
            }
        };
    }

    /**
     * The dialog is shown before its title and buttons are set. Both buttons dismiss it, and only
     * the yes button calls clickFollow first.
     */
    private void dialogFollow() {
        final HomeInsDialog dialog = new HomeInsDialog(HomeActivity.this);
        dialog.show();

        dialog.setExitTitle(R.string.home_dialog_ins, RightVideoApplication.TextFont);

        dialog.setBtnOkListener(R.string.home_dialog_yes, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFollow();
                dialog.dismiss();
            }
        });
        dialog.setBtnCancelListener(R.string.studio_dialog_no, RightVideoApplication.TextFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * When Instagram is installed, the profile VIEW intent is tied to its package, and any
     * exception while starting it is only printed. Otherwise the store page is opened outside any
     * try block.
     */
    private void clickFollow() {

        boolean isInstall = ShareOtherApp.isInstagramInstall(this);

        if (isInstall) {
            try {
                Uri uri = Uri.parse("http://instagram.com/_u/magovideo");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                likeIng.setPackage(OtherAppPackages.instagramPackage);
                startActivity(likeIng);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Width decides which loader is used, for example a 640 px screen takes the overload with
        // the extra argument 2, while a 720 px screen takes the plain overload.
        boolean islow = ScreenInfoUtil.screenWidth(this) <= 640;
        Bitmap bgBitmap;
        Bitmap topAdBitmap;

        if (islow) {
            bgBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_bj.webp",2);
        } else {
            bgBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_bj.webp");
        }

        // The banner image follows the same install check as the click handler, and it runs on
        // every onStart, so the picture stays in line with what a click will do.
        if (OtherApp.isInstalled(HomeActivity.this, "mobi.alriro.mycollage")) {
            if (islow) {
                topAdBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_mycollage.webp",2);
            } else {
                topAdBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_mycollage.webp");
            }

        } else {
            if (islow) {
                topAdBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_mycollage_ad.webp",2);
            } else {
                topAdBitmap = BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_mycollage_ad.webp");
            }
        }

        // These bitmaps are released in onStop, so they exist only while the activity is started.
        homeImage.setImageBitmap(bgBitmap);
        topAdImage.setImageBitmap(topAdBitmap);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Recycling errors are printed and swallowed, so onStop always completes.
        try {
            BitmapUtil.RecycleImageView(homeImage);
            BitmapUtil.RecycleImageView(topAdImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // When no helper was attached, permissions count as satisfied; otherwise the flag turns
        // true only once checkPermissions passes.
        if (PermissionsHelper.isMorHigher() && !mPermissionsSatisfied) {
            if (mPermissionsHelper != null) {
                if (mPermissionsHelper.checkPermissions()) {
                    mPermissionsSatisfied = true;
                }
            } else {
                mPermissionsSatisfied = true;
            }
        }
        // 将assets里面的音乐复制到本地
        FileUtils.getInstance(getApplicationContext()).copyAssetsToSD("music", dir);

        if (isCreate) {
            isCreate = false;
            // The two-second delay keeps the start overlay on screen before delxiaomi hides it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delxiaomi();
                }
            }, 2000L);
        }
    }

    private void loadXiaomi() {
        RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.xiaomi_layout);
        // An empty listener still makes the overlay clickable, so taps on it are consumed and do
        // not reach the buttons beneath while it is shown.
        bgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        bgImage = new IgnoreRecycleImageView(this);
        bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (SysConfig.isChina) {
        }
        bgImage.setImageBitmap(BitmapUtil.getImageFromAssetsFile(getResources(), "home/img_start_bj.webp"));
        // Both -1 values are MATCH_PARENT, so with FIT_XY the start image is stretched over the
        // whole overlay.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);

        bgLayout.addView(bgImage, lp);
    }

    /**
     * Releases the overlay's bitmap first, then sets the layout to GONE, so it no longer takes
     * space or receives taps.
     */
    private void delxiaomi() {

        BitmapUtil.RecycleImageView(bgImage);
        findViewById(R.id.xiaomi_layout).setVisibility(View.GONE);
    }

    /**
     * Called only when isMorHigher() holds; the result of the request comes back through the two
     * callbacks below.
     */
    private void setupPermissions() {
        // call to get reference to the PermissionsHelper object
        mPermissionsHelper = PermissionsHelper.attach(this);
        // set list of permissions that this app requires.
        mPermissionsHelper.setRequestedPermissions(Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // callback if all permissions are successfully granted
    @Override
    public void onPermissionsSatisfied() {
        mPermissionsSatisfied = true;
    }

    // callback if any permissions are not granted
    @Override
    public void onPermissionsFailed(String[] failedPermissions) {
        // A failure clears the flag, shows a long toast and finishes the activity, so the home
        // screen cannot be used without the permissions.
        mPermissionsSatisfied = false;
        Toast.makeText(this, "shadercam" +
                " needs all permissions to function, please try again.", Toast.LENGTH_LONG).show();
        finish();
    }
}
