/*
 * Shows a rating prompt on a schedule kept in private SharedPreferences. active increments a
 * stored count and, once the count reaches limit, resets it and shows a three-button dialog. Rate
 * and Feedback store a flag that makes every later call return at once, while Later leaves only
 * the reset count.
 */
package mobi.alriro.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import mobi.alriro.lib.otherapp.OtherApp;

/**
 * Counts activations and asks for a rating on every limit-th one until the user rates or sends
 * feedback. Later only starts the count again.
 */
public class RateAgent {

    private static final String PREFS_NAME = "rate_agent";
    private static final String KEY_COUNT = "active_count";
    private static final String KEY_DONE = "rate_done";

    /**
     * One static limit serves all callers. Counting starts at 1, so with a limit of 3 the first
     * two calls store 1 and 2 and the third call shows the dialog; a limit of 1 or less shows it
     * on every call.
     */
    private static int limit = 3;

    public static void setLimit(int limit) {
        RateAgent.limit = limit;
    }

    public static void active(final Activity activity, final Feedback feedback) {
        // Final so the click listeners below can store the done flag.
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        if (count < limit) {
            prefs.edit().putInt(KEY_COUNT, count).apply();
            return;
        }
        // Reset before showing, so a dialog dismissed by any means starts a new round.
        prefs.edit().putInt(KEY_COUNT, 0).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you rate it on Google Play?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        OtherApp.openInMarket(activity, activity.getPackageName());
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        if (feedback != null) {
                            feedback.startFeedback();
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
