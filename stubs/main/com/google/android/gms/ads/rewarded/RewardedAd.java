/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback mCallback;
    private boolean mShown = false;

    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        MobileAds.answerLoad(adUnitId, () -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** The reward is given while the ad is shown, before its dismissal. */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        mShown |= FullScreenContentCallback.show(mCallback, mShown, () -> listener.onUserEarnedReward(new RewardItem(1)));
    }
}
