/*
 * Forwards Facebook native ad results to StudioActivity: a loaded ad goes to showFacebookNativeAd,
 * and any load error falls back to loading an AdMob ad instead.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

class FacebookNativeAdListener extends AbstractAdListener{
    private final StudioActivity activity;
    FacebookNativeAdListener(StudioActivity activity){
        this.activity = activity;
    }
    @Override
    public void onAdLoaded(Ad ad) {
        // The cast assumes this listener is only attached to a NativeAd.
        activity.showFacebookNativeAd((NativeAd) ad);
    }


    @Override
    public void onError(Ad ad, AdError error) {
        activity.loadAdmobNormalAd();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        super.onLoggingImpression(ad);

    }
}
