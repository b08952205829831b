/*
 * Checks OtherApp and ShareOtherApp against Robolectric's package manager and its record of
 * started activities. The first test opens the collage package while it is absent, expecting a
 * market intent, then registers the package and expects an intent for the given activity class.
 * The second shares a video path to the package in OtherAppPackages.youtubePackage. It expects an
 * ACTION_SEND intent limited to that package, with the text as EXTRA_TEXT and the file as a
 * content uri with read permission granted.
 */
package mobi.alriro.lib.otherapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mobi.alriro.lib.packages.OtherAppPackages;
import mobi.alriro.lib.share.ShareOtherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home banner opens the collage app when it is installed and its store page otherwise, also
 * from a dialog's plain context; the share screen hands the saved video to a named app through
 * the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppTest {

    /**
     * Used both for the install check and as the prefix of the activity class to open.
     */
    private static final String COLLAGE = "mobi.alriro.mycollage";

    @Test
    public void installedAppIsOpenedAndAMissingOneGetsItsStorePage() {
        // An application context, not an activity, is passed; starting an activity from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the market intent is checked
        // for below.
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OtherApp.isInstalled(app, COLLAGE));
        OtherApp.openIntentOrInMarket(app, COLLAGE, COLLAGE + ".activity.HomeActivity");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + COLLAGE, market.getDataString());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        PackageInfo info = new PackageInfo();
        info.packageName = COLLAGE;
        // Registering a bare PackageInfo with the shadow package manager is enough to make
        // isInstalled return true; no package file is involved.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(OtherApp.isInstalled(app, COLLAGE));
        OtherApp.openIntentOrInMarket(app, COLLAGE, COLLAGE + ".activity.HomeActivity");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(COLLAGE + ".activity.HomeActivity", open.getComponent().getClassName());
    }

    @Test
    public void videoIsSharedToTheNamedAppAsAContentUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file is never created; only its path reaches the share call, and a content uri is
        // still expected.
        File video = new File(Environment.getExternalStorageDirectory(), "VideoMaker/out.mp4");

        // The empty argument comes before the text; only "#tags" is checked, as EXTRA_TEXT.
        ShareOtherApp.shareVideoOtherApp(activity, OtherAppPackages.youtubePackage, "", "#tags", video.getPath());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(OtherAppPackages.youtubePackage, intent.getPackage());
        assertEquals("#tags", intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Without this grant the receiving app could not read the content uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
