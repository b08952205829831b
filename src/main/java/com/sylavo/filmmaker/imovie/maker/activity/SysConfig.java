/*
 * Gathers app-wide settings: string constants for AdMob and Facebook ad keys per screen, the
 * isChina flag that RightVideoApplication sets at startup, and screen-width thresholds used to
 * pick image quality. The width checks read RightVideoApplication.context, so they need that
 * application's onCreate to have run first.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class SysConfig {
    public final static String ADMOIB_VIDEO_MAIN = "ADMOB_AD_UNIT_ID_VIDEO_MAIN";
    public final static String ADMOIB_VIDEO_GALLERY = "ADMOB_AD_UNIT_ID_VIDEO_GALLERY";
    public final static String ADMOIB_VIDEO_GALLERY_NATIVE = "ADMOB_AD_UNIT_ID_VIDEO_GALLERY_NATIVE";

    public final static String ADMOIB_PHOTO_MAIN = "ADMOB_AD_UNIT_ID_PHOTO_MAIN";
    public final static String ADMOIB_PHOTO_GALLERY = "ADMOB_AD_UNIT_ID_PHOTO_GALLERY";
    public final static String ADMOIB_STUDIO = "ADMOB_AD_UNIT_ID_STUDIO";
    public final static String ADMOIB_SHARE = "ADMOB_AD_UNIT_ID_SHARE";


    public final static String FACEBOOK_VIDEO_MAIN = "FACEBOOK_PLACEMENT_ID_VIDEO_MAIN";
    public final static String FACEBOOK_VIDEO_GALLERY = "FACEBOOK_PLACEMENT_ID_VIDEO_GALLERY";

    public final static String FACEBOOK_PHOTO_MAIN = "FACEBOOK_PLACEMENT_ID_PHOTO_MAIN";
    public final static String FACEBOOK_PHOTO_GALLERY = "FACEBOOK_PLACEMENT_ID_PHOTO_GALLERY";
    public final static String FACEBOOK_STUDIO = "FACEBOOK_PLACEMENT_ID_STUDIO";
    public final static String FACEBOOK_SHARE = "FACEBOOK_PLACEMENT_ID_SHARE";

    /**
     * Set to true in RightVideoApplication.onCreate when the default language is "zh";
     * StudioActivity uses it to choose the ad network.
     */
    public static boolean isChina = false;

    public static int getImageQuality() {
        // The checks run from widest to narrowest so the smallest matching bound wins: width 720
        // gives 800, 500 gives 540, and 480 gives 480.
        int imageQuality = 800;
        if (ScreenInfoUtil.screenWidth(RightVideoApplication.context) <= 540) {
            imageQuality = 540;
        }
        if (ScreenInfoUtil.screenWidth(RightVideoApplication.context) <= 480) {
            imageQuality = 480;
        }
        return imageQuality;
    }

    public static boolean isMinScreen() {
        // Uses the same 480 px bound as RightVideoApplication.isLowPhone.
        if (ScreenInfoUtil.screenWidth(RightVideoApplication.context) <= 480){
            return true;
        }
        return false;
    }
}
