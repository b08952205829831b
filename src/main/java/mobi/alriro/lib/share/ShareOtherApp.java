package mobi.alriro.lib.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import mobi.alriro.lib.otherapp.OtherApp;
import mobi.alriro.lib.packages.OtherAppPackages;

public class ShareOtherApp {

    public static boolean isInstagramInstall(Context context) {
        return OtherApp.isInstalled(context, OtherAppPackages.instagramPackage);
    }

    /**
     * Sends the video at videoPath to the app packageName, with subject and text as extras. The
     * file goes through the FileProvider whose authority is the app's package name. When the
     * target app is missing, its store page opens instead.
     */
    public static void shareVideoOtherApp(Activity activity, String packageName, String subject, String text, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.setPackage(packageName);
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), new File(videoPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            OtherApp.openInMarket(activity, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
