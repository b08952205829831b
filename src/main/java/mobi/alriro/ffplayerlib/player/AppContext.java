/*
 * Static holders for an application Context, used to load assets, and a save folder name.
 */
package mobi.alriro.ffplayerlib.player;

import android.content.Context;

public class AppContext {
    public static Context context;
    public static String save_folder_name;
}
