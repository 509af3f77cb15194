/*
 * Keeps at most one loaded AdMob interstitial in mInterstitialAd. The first load starts at
 * construction, and the next starts after each show ends. The mIsLoading flag stops a second
 * request while one is in flight. A load failure is retried after 10 seconds without telling the
 * delegate. A failure to show is retried after 10 seconds and reported to the delegate, and a
 * dismissal reloads at once. Delegate notifications run on the GL thread.
 */
package com.talmedor.game.MSInterface.Ads;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.talmedor.game.MSInterface.MSAdsAdmob;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.jetbrains.annotations.NotNull;

public class MSAds_Interstitial {
    private final Cocos2dxActivity mAct;
    private final String mId;
    private final MSAdsAdmob mDelegate;
    private InterstitialAd mInterstitialAd;
    private boolean mIsLoading = false;
    /**
     * Both load outcomes clear mIsLoading, which lets the next loadAd call through.
     */
    private final InterstitialAdLoadCallback interAdListener = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull @NotNull InterstitialAd ad) {
            super.onAdLoaded(ad);
            Log.d("MSAds_Interstitial", "onAdLoaded");
            mIsLoading = false;
            mInterstitialAd = ad;

            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onInterstitialLoaded();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(@NonNull @NotNull LoadAdError e) {
            super.onAdFailedToLoad(e);
            Log.d("MSAds_Interstitial", "onAdFailedToLoad" + e.getMessage());
            mIsLoading = false;
            // The failure goes unreported to the delegate, so the game only learns of it through
            // isReady.
            loadAd(10);
        }
    };

    private FullScreenContentCallback showAdCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull @NotNull AdError e) {
            super.onAdFailedToShowFullScreenContent(e);
            Log.d("MSAds_Interstitial", "onAdFailedToShowFullScreenContent" + e.getMessage());
            // Clearing the ad makes isReady false until the 10-second retry succeeds.
            mInterstitialAd = null;
            loadAd(10);
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onInterstitialFailed();
                }
            });
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            Log.d("MSAds_Interstitial", "onAdDismissedFullScreenContent");
            mInterstitialAd = null;
            // This reload is immediate, unlike the delayed retries after failures.
            loadAd();

            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onInterstitialDismissed();
                }
            });
        }
    };


    public MSAds_Interstitial(Cocos2dxActivity act, String id, MSAdsAdmob delegate) {
        this.mAct = act;
        this.mId = id;
        this.mDelegate = delegate;
        loadAd();
    }

    /**
     * The flag is checked on the calling thread, but it is set only once the request has been
     * issued on the UI thread.
     */
    public void loadAd() {
        if (mIsLoading)
            return;

        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(mAct, mId, adRequest, interAdListener);
                mIsLoading = true;
            }
        });
    }

    public void loadAd(int delaySeconds) {
        if (mIsLoading) {
            return;
        }

        // A negative delay is clamped to 0; for example, loadAd(10) fires after 10000 ms.
        if (delaySeconds < 0) {
            delaySeconds = 0;
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends this single-use Timer's thread once it has
                // fired. The loadAd call then checks mIsLoading again.
                timer.cancel();
                loadAd();
            }
        }, delaySeconds * 1000);
    }

    public void play() {
        // With no ad loaded this does nothing and the delegate gets no callback.
        if (mInterstitialAd != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is attached just before each show so that dismissal or failure
                    // clears the ad and starts the next load.
                    mInterstitialAd.setFullScreenContentCallback(showAdCallback);
                    mInterstitialAd.show(mAct);
                }
            });
        }
    }

    public boolean isReady() {
        // True from onAdLoaded until the shown ad is dismissed or fails to show.
        return mInterstitialAd != null;
    }
}
