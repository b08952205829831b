/*
 * Adds an AdMob native ad as the second cell of the studio grid once the ad loads, by handing the
 * ad view to the adapter and inserting a marker into the activity's shared item list.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeContentAdView;

class AdmobStudioAdListener extends AdListener {
    private final StudioActivity activity;
    private final NativeContentAdView adView;

    AdmobStudioAdListener(StudioActivity activity, NativeContentAdView adView){
        this.activity = activity;
        this.adView = adView;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // The guard matters because add(1, ...) on an empty list throws; with one video, index 1
        // appends, so the ad still follows the first item.
        if(activity.objectList.size() > 0){
            activity.studioAdapter.setAdView(adView);
            // The Integer 1 marks the ad slot; delete handling in StudioActivity relies on it
            // sitting at index 1.
            activity.objectList.add(1,1);
            activity.studioAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);

    }
}
