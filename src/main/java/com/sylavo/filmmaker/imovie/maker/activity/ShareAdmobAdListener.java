/*
 * Admob ad callbacks for the share screen: a loaded ad hides the activity's placeholder image, and
 * a failed load leaves the placeholder showing.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class ShareAdmobAdListener extends AdListener {
    final ShareActivity activity;

    ShareAdmobAdListener(ShareActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onAdLoaded() {
        activity.adPreview.setVisibility(View.GONE);
        super.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
    }

}
