/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
