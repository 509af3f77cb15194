/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback mCallback;
    private boolean mShown = false;

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        MobileAds.answerLoad(adUnitId, () -> callback.onAdLoaded(new InterstitialAd()), callback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        // Shown and dismissed fire within this call; the real SDK waits for the ad to open and
        // close.
        mShown |= FullScreenContentCallback.show(mCallback, mShown, () -> { });
    }
}
