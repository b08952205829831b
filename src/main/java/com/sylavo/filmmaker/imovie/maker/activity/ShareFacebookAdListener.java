/*
 * Facebook native ad callbacks for the share screen: a loaded ad hides the placeholder image and
 * is handed to the activity's inflateAd.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.view.View;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

class ShareFacebookAdListener extends AbstractAdListener {
    final ShareActivity activity;

    ShareFacebookAdListener(ShareActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        activity.adPreview.setVisibility(View.GONE);
        activity.inflateAd((NativeAd)ad);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // A Facebook load error falls back to the Admob ad load.
        activity.loadAdmobNormalAd();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        super.onLoggingImpression(ad);
    }
}
