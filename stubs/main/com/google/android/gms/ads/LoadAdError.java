/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
