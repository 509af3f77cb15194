package com.google.android.gms.ads;

/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
