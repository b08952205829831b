package mobi.alriro.lib.otherapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opening other apps, or their store page when they are missing. Nothing here throws when no app
 * handles the intent.
 */
public class OtherApp {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts activityClassName of the installed app; otherwise, or when it cannot be started,
     * opens the app's store page.
     */
    public static void openIntentOrInMarket(Context context, String packageName, String activityClassName) {
        if (isInstalled(context, packageName)) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(packageName, activityClassName);
                start(context, intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        openInMarket(context, packageName);
    }

    /**
     * The store app's page for packageName, or the web page when no store app is there.
     */
    public static void openInMarket(Context context, String packageName) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            try {
                start(context, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
