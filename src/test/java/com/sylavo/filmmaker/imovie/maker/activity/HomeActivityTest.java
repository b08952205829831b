/*
 * Drives the home screen under Robolectric, mostly after granting both permissions up front so
 * that start-up never meets a refusal. Tests advance the main looper by virtual time to get past
 * the start overlay. They then click views and read the intents the screen started, which the
 * shadow queues and getNextStartedActivity takes one at a time. install() registers a package in
 * the shadow package manager, which switches Follow and the banner from their store fallback to
 * the installed app. Dialog buttons are reached through the latest dialog shown.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The home screen from the program's start: granted permissions keep it, the start overlay leaves
 * after two seconds, each resume copies the built-in music, the buttons open their screens, Follow
 * and the top banner go to the other app when it is installed and to its store page otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The home screen as started with its permissions already granted. */
    private static ActivityController<HomeActivity> start() {
        // Granted on the application's shadow before setup, so both are already held when the
        // screen first starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /**
     * Only the package name is set; the later asserts show the screen then treats that app as
     * installed.
     */
    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void grantedPermissionsKeepHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // As the system does when the user allows both.
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The resume after the result must neither finish the screen nor ask again; assertSame
        // below checks that the last request is still the one made at setup.
        controller.pause().resume();
        assertFalse(home.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertSame(request, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overlayLeavesAfterTwoSecondsAndTheButtonsOpenTheirScreens() throws Exception {
        ActivityController<HomeActivity> controller = start();
        HomeActivity home = controller.get();
        View overlay = home.findViewById(R.id.xiaomi_layout);
        // idleMainLooper advances Robolectric's virtual clock with no real waiting, so 1900 ms,
        // then 100 ms more, pin the overlay's delay to more than 1.9 s and no more than 2 s.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());

        // Each resume copies the built-in music again where it is missing.
        File track = new File(HomeActivity.dir, "Boom.mp3");
        // delete() returns true only for an existing file, so this also checks that setup already
        // copied the track; the pause and resume must then bring it back.
        assertTrue(track.delete());
        controller.pause().resume();
        assertTrue(track.exists());

        // buttons and screens are parallel arrays: a click on buttons[i] must start screens[i],
        // and that screen, built from the started intent, must not finish at once with the extras
        // home gave it.
        int[] buttons = {R.id.btn_home_video, R.id.btn_home_pic, R.id.btn_home_studio};
        Class<?>[] screens = {GalleryVideoActivity.class, GalleryPicActivity.class, StudioActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent from the shadow's queue, so each pass of
            // the loop sees only the intent from its own click.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void followOpensInstagramsProfileOrItsStorePage() {
        HomeActivity home = start().get();
        // Two virtual seconds take the screen past its two-second start overlay before anything is
        // clicked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        home.findViewById(R.id.btn_home_follow_me).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.home_dialog_ins),
                ((TextView) dialog.findViewById(R.id.txt_exit_title)).getText().toString());
        dialog.findViewById(R.id.txt_exit_cancel).performClick();
        assertFalse(dialog.isShowing());
        // null shows that cancel started nothing and that no earlier intent was left in the queue.
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.btn_home_follow_me).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txt_exit_ok).performClick();
        assertFalse(dialog.isShowing());
        // With the app not installed, OK opens its store page as a web link.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", store.getDataString());

        // Once the package is installed, the same OK gives a profile link bound to the app's
        // package instead of the store page.
        install(home, "com.instagram.android");
        home.findViewById(R.id.btn_home_follow_me).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_exit_ok).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/magovideo", profile.getDataString());
        assertEquals("com.instagram.android", profile.getPackage());
    }

    @Test
    public void bannerOpensTheCollageAppOrRecommendsItsStorePage() {
        HomeActivity home = start().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        home.findViewById(R.id.img_home_top_ad).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the app is missing, the banner first shows a dialog; cancel closes it without
        // starting anything.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.img_home_top_ad).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_open).performClick();
        assertFalse(dialog.isShowing());
        // Unlike Follow, the banner's fallback is a market: URI rather than a web link.
        assertEquals("market://details?id=mobi.alriro.mycollage", shadowOf(home).getNextStartedActivity().getDataString());

        // After install, the click starts the app's own activity directly.
        install(home, "mobi.alriro.mycollage");
        home.findViewById(R.id.img_home_top_ad).performClick();
        assertEquals("mobi.alriro.mycollage.activity.HomeActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is not showing, so no dialog is left open by the click on the
        // installed app.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
