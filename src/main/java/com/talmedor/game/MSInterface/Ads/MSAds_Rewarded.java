/*
 * Loads one AdMob rewarded ad at a time and reports results to the delegate on the GL thread.
 * mIsLoading, guarded by mLoadingLock, blocks overlapping requests. loadAd runs at construction
 * and after each show ends or fails, and a failed load is retried from a timer. play attaches the
 * show callback and the reward listener. mRewarded, reset before every show, decides whether a
 * closed ad reports onVideoDismissed(false); a reward reports onVideoDismissed(true) when it is
 * earned. A play call with nothing loaded also reports false.
 */
package com.talmedor.game.MSInterface.Ads;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.conversiontracking.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.talmedor.game.MSInterface.MSAdsAdmob;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.jetbrains.annotations.NotNull;

public class MSAds_Rewarded {
    private final Cocos2dxActivity mAct;
    private final String mId;
    private final MSAdsAdmob mDelegate;

    private boolean mIsLoading = false;
    /**
     * Guards mIsLoading between the UI thread, which sets it, and the load callbacks, which clear
     * it.
     */
    private final Object mLoadingLock = new Object();

    private RewardedAd mRewardedAd = null;
    /** Whether the ad being shown has given its reward. */
    private boolean mRewarded = false;

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NotNull RewardedAd ad) {
            super.onAdLoaded(ad);
            Log.d("MSAds_Rewarded", "onAdLoaded");
            // The ad is stored before the flag is cleared, so a loadAd call that gets past the
            // flag finds the new ad already in place.
            mRewardedAd = ad;
            synchronized (mLoadingLock) {
                mIsLoading = false;
            }
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onVideoLoaded();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(@NotNull LoadAdError e) {
            super.onAdFailedToLoad(e);
            Log.d("MSAds_Rewarded", "onAdFailedToLoad:" + e.getMessage());
            synchronized (mLoadingLock) {
                mIsLoading = false;
            }

            // A failed load is retried after 10000 ms from a Timer thread, which ends once it has
            // run, and the delegate is not told.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    loadAd();
                }
            }, 10000);
        }
    };

    private final FullScreenContentCallback showAdCallback = new FullScreenContentCallback(){
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            Log.d("MSAds_Rewarded", "onAdShowedFullScreenContent");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            Log.d("MSAds_Rewarded", "onAdDismissedFullScreenContent");
            // Clearing the ad makes isReady false until the reload below completes.
            mRewardedAd = null;
            // Success is reported only from onUserEarnedReward; a video closed before its reward
            // reports onVideoDismissed(false).
            if (!mRewarded) {
                mAct.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        mDelegate.onVideoDismissed(false);
                    }
                });
            }
            loadAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NotNull AdError e) {
            super.onAdFailedToShowFullScreenContent(e);
            Log.d("MSAds_Rewarded", "onAdFailedToShowFullScreenContent:" + e.getMessage());
            // A failed show is reported as onVideoFailed, not as a dismissal, and a new ad is
            // loaded at once.
            mRewardedAd = null;
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onVideoFailed();
                }
            });
            loadAd();
        }
    };

    private final OnUserEarnedRewardListener onEarnedRewardCallback = new OnUserEarnedRewardListener(){

        @Override
        public void onUserEarnedReward(@NonNull @NotNull RewardItem item) {
            Log.d("MSAds_Rewarded", "onUserEarnedReward");
            // Setting this stops the later dismissal from also sending false. The true result
            // reaches the delegate when the reward is earned, before the ad is closed.
            mRewarded = true;
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onVideoDismissed(true);
                }
            });
        }
    };

    public MSAds_Rewarded(Cocos2dxActivity act, String id, MSAdsAdmob delegate) {
        this.mAct = act;
        this.mId = id;
        this.mDelegate = delegate;
        loadAd();
    }

    protected void loadAd() {
        // The stored ad is dropped on the calling thread, so isReady turns false as soon as a load
        // is asked for.
        mRewardedAd = null;
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLoadingLock) {
                    // A second call while a request is in flight returns here. Its earlier
                    // clearing of mRewardedAd still stands.
                    if (mIsLoading) {
                        return;
                    }
                    mIsLoading = true;
                    if(mRewardedAd == null) {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Network extras for Vungle are added only when both resources resolve.
                        // Any exception while reading them is printed, and the request is still
                        // sent without extras.
                        try {
                            String[] placementReferenceIds = mAct.getResources().getStringArray(R.color.common_signin_btn_dark_text_default);
                            String defaultPlacement = mAct.getString(com.talmedor.game.RisingStarChef.R.string.vungle_default_placement);
                            if (placementReferenceIds != null && defaultPlacement != null){
                                builder.addNetworkExtrasBundle(
                                        VungleAdapter.class,
                                        new VungleExtrasBuilder(placementReferenceIds).build());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AdRequest adRequest = builder.build();
                        RewardedAd.load(mAct, mId, adRequest, loadCallback);
                    }
                }
            }
        });
    }

    public void play() {
        System.gc();
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedAd != null) {
                    // Resetting per show lets the dismissal callback tell a rewarded close from an
                    // early close.
                    mRewarded = false;
                    mRewardedAd.setFullScreenContentCallback(showAdCallback);
                    mRewardedAd.show(mAct, onEarnedRewardCallback);
                } else {
                    // With no ad loaded the caller still gets an answer, reported as an unrewarded
                    // dismissal.
                    mAct.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            mDelegate.onVideoDismissed(false);
                        }
                    });
                }
            }
        });
    }

    public boolean isReady() {
        // True from onAdLoaded until the ad is dismissed, fails to show, or loadAd is called
        // again.
        return mRewardedAd != null;
    }
}
