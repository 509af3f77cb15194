/*
 * Connects native game code to Google Mobile Ads. The constructor records itself as the static
 * instance and starts MobileAds initialization on the UI thread. Only when that completes are the
 * banner, rewarded and interstitial helpers built, each given the activity, an ad unit id and this
 * instance. Until then every show, hide and load call does nothing, and the ready checks return
 * false. The native methods carry ad events back to the game.
 */
package com.talmedor.game.MSInterface;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.talmedor.game.MSInterface.Ads.MSAds_Banner;
import com.talmedor.game.MSInterface.Ads.MSAds_Interstitial;
import com.talmedor.game.MSInterface.Ads.MSAds_Rewarded;
import com.talmedor.game.RisingStarChef.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSAdsAdmob {
    private static MSAdsAdmob _instance;
    private MSAds_Banner mBannerAds;
    private MSAds_Interstitial mInterstitialAds;
    private MSAds_Rewarded mRewardedAds;
    /**
     * When true, the sample ad unit ids Google publishes for testing replace the ids from string
     * resources, and the listed devices are registered as test devices.
     */
    private boolean mUseTestAD = false;
    private final Cocos2dxActivity mAct = (Cocos2dxActivity) Cocos2dxActivity.getContext();

    public MSAdsAdmob() {
        mUseTestAD = false;
        _instance = this;
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(mAct, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Logs each adapter's state, delay and description; the result does not
                        // affect which helpers are created.
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            AdapterStatus status = statusMap.get(adapterClass);
                            Log.d("MyApp", String.format(
                                    "Adapter name: %s, State: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getInitializationState().toString() , status.getDescription(), status.getLatency()));
                        }

                        // Each ad type chooses between a test id and its own string resource in
                        // the same way.
                        String admob_banner_id = mUseTestAD ? "ca-app-pub-3940256099942544/6300978111" : mAct.getString(R.string.admob_banner_id);
                        mBannerAds = new MSAds_Banner(mAct, admob_banner_id, _instance);

                        String admob_video_id = mUseTestAD ? "ca-app-pub-3940256099942544/5224354917" : mAct.getString(R.string.admob_video_id);
                        mRewardedAds = new MSAds_Rewarded(mAct, admob_video_id, _instance);

                        String admob_interstitial_id = mUseTestAD ? "ca-app-pub-3940256099942544/1033173712": mAct.getString(R.string.admob_interstitial_id);
                        mInterstitialAds = new MSAds_Interstitial(mAct, admob_interstitial_id, _instance);
                    }
                });


                // The test device configuration applies to ad requests made after it is set.
                if (mUseTestAD) {
                    // Test Devices
                    List<String> testDeviceIds = Arrays.asList("E7A373768F7F3DA262CD9FE1A32FE494", "23DD46BF0B39E96766E75592BA746D70", "334D6BEB7595F5B4CE08388B739115BF");
                    RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);
                }
            }
        });
    }

    /**
     * Implemented in native code; this instance is passed to each ad helper.
     */
    public native void onVideoLoaded();
    public native void onBannerReceived();
    public native void onInterstitialLoaded();
    public native void onInterstitialDismissed();
    public native void onBannerFailed();
    public native void onVideoFailed();
    public native void onInterstitialFailed();
    public native void onVideoDismissed(boolean completed);

    public void showBanner() {
        if(mBannerAds!=null)
            mBannerAds.showBanner();
    }

    public void hideBanner() {
        if(mBannerAds!=null)
            mBannerAds.hideBanner();
    }

    public void reloadBanner() {
        if(mBannerAds!=null)
            mBannerAds.reloadBanner();
    }

    /**
     * To load interstitial immediately
     */
    protected void loadInterstitialNow() {
        if(mInterstitialAds!=null)
            mInterstitialAds.loadAd();
    }

    /**
     * To load interstitial
     * @param loadCountdown
     * passed on to the interstitial loader
     */
    public void loadInterstitial(int loadCountdown) {
        if(mInterstitialAds!=null)
            mInterstitialAds.loadAd(loadCountdown);
    }

    public void showInterstitial() {
        if(mInterstitialAds!=null)
            mInterstitialAds.play();
    }

    /**
     * False until initialization has completed and the interstitial helper exists.
     */
    public boolean isInterstitialReady() {
        boolean isReady = false;
        if (mInterstitialAds != null) {
            isReady = mInterstitialAds.isReady();
        }
        return isReady;
    }

    public void playVideo() {
        if(mRewardedAds!=null) {
            // Requests a garbage collection before the rewarded ad is shown; the VM may ignore the
            // request.
            System.gc();
            mRewardedAds.play();
        }
    }

    /**
     * False until initialization has completed and the rewarded helper exists.
     */
    public boolean isVideoReady() {
        boolean isReady = false;
        if (mRewardedAds != null) {
            isReady = mRewardedAds.isReady();
        }
        return isReady;
    }
}
