/*
 * Sets up process-wide state when the app starts: it stores the application context for static
 * helpers, names the save folder after the app, sets SysConfig.isChina from the device language,
 * loads a shared font and flags narrow screens. MultiDex is installed in attachBaseContext, before
 * onCreate runs.
 */
package com.sylavo.filmmaker.imovie.maker.application;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.SysConfig;

import java.util.Locale;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class RightVideoApplication extends MultiDexApplication {
	public static Typeface TextFont;
	public static boolean isLowPhone;
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Other static helpers read this context, so it must be set before anything that measures
		// the screen.
		context = getApplicationContext();

		AppContext.context = context;
		AppContext.save_folder_name = context.getString(R.string.app_name);

		String lang = Locale.getDefault().getLanguage();
		if ("zh".equals(lang)){
			SysConfig.isChina = true;
		}
		TextFont = Typeface.createFromAsset(getAssets(), "home/Gotham_Medium.otf");

		// Widths of 480 px or less count as low phones; for example, 480 gives true and 720 gives
		// false.
		if (PhoneWidth() > 480) {
			isLowPhone = false;
		}else{
			isLowPhone = true;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public static int PhoneWidth() {
		return ScreenInfoUtil.screenWidth(context);
	}

	public static float HWScale() {
		// Casting before dividing keeps the fraction: 1920 / 1080 gives about 1.78 instead of 1.
		return (float) ScreenInfoUtil.screenHeight(context) / ScreenInfoUtil.screenWidth(context);
	}

}
