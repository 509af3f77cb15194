/* Stand-in for Google's ad SDK (play-services-ads, not served here): an ad service is not rebuilt. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static RequestConfiguration sRequestConfiguration = new RequestConfiguration.Builder().build();

    /** Answers on the UI thread with the one adapter this stand-in has: itself, ready. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final AdapterStatus status = new AdapterStatus(AdapterStatus.State.READY, "Ad SDK stand-in", 0);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(
                new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(), status))));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        sRequestConfiguration = configuration;
    }

    /** Posts a load answer on the UI thread: an empty ad unit id is an invalid request. */
    public static void answerLoad(String adUnitId, Runnable onLoaded, final LoadCallback onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                onFailed.onFailed(new LoadAdError(1, "Invalid request: missing ad unit id"));
            } else {
                onLoaded.run();
            }
        });
    }

    public interface LoadCallback {
        void onFailed(LoadAdError error);
    }
}
