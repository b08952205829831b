/*
 * Reads connectivity from ConnectivityManager; getActiveNetworkInfo returns null when no network
 * is active, and that counts as not connected.
 */
package mobi.alriro.lib.sysutillib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SysInfoUtil {

    /**
     * True when a network connection is up. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
