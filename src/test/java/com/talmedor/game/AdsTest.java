/*
 * Tests MSAdsAdmob inside a started RSCActivity under Robolectric, with AdsEngine recording each
 * engine callback by name into the calls list from TestSupport. Most tests first wait until both
 * an interstitial and a rewarded video have loaded and clear the record. They then check banner
 * visibility and margins, interstitial show and reload, and rewarded video rewards and dismissals.
 * Another test checks what happens when calls are made before initialisation. Private ad objects
 * are read and replaced by reflection, so an ad that was already shown can be shown again, or a
 * video can be dismissed before its reward.
 */
package com.talmedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.talmedor.game.MSInterface.Ads.MSAds_Interstitial;
import com.talmedor.game.MSInterface.MSAdsAdmob;
import com.talmedor.game.RisingStarChef.RSCActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends TestSupport {
    private RSCActivity activity;

    /** MSAdsAdmob with the engine's callbacks played. */
    private class AdsEngine extends MSAdsAdmob {
        @Override public void onVideoLoaded() { calls.add("onVideoLoaded"); }
        @Override public void onBannerReceived() { calls.add("onBannerReceived"); }
        @Override public void onInterstitialLoaded() { calls.add("onInterstitialLoaded"); }
        @Override public void onInterstitialDismissed() { calls.add("onInterstitialDismissed"); }
        @Override public void onBannerFailed() { calls.add("onBannerFailed"); }
        @Override public void onVideoFailed() { calls.add("onVideoFailed"); }
        @Override public void onInterstitialFailed() { calls.add("onInterstitialFailed"); }
        @Override public void onVideoDismissed(boolean completed) { calls.add("onVideoDismissed " + completed); }
    }

    @Before
    public void start() {
        activity = startApp();
    }

    /**
     * Building the engine starts its loads. Waiting for both loads and then clearing calls means
     * each test checks only what its own actions cause.
     */
    private AdsEngine initialisedAds() {
        AdsEngine ads = new AdsEngine();
        waitFor(() -> calls.contains("onInterstitialLoaded") && calls.contains("onVideoLoaded"));
        calls.clear();
        return ads;
    }

    /**
     * The declaring class is passed in because getDeclaredField does not see inherited fields. For
     * the rewarded wrapper, the object's own class is used.
     */
    private static Object field(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The banner's holder: the last view added over the content's frame. */
    private RelativeLayout holder() {
        // The frame is the content view's first child, and the banner holder is the view added
        // last to it.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (RelativeLayout) frame.getChildAt(frame.getChildCount() - 1);
    }

    @Test
    public void bannerShowsHidesAndReloadsInItsLastState() {
        AdsEngine ads = initialisedAds();
        // After initialisation the banner holder exists but stays hidden until showBanner.
        assertEquals(View.INVISIBLE, holder().getVisibility());
        ads.showBanner();
        assertEquals(View.VISIBLE, holder().getVisibility());
        waitForCall("onBannerReceived");
        ads.hideBanner();
        assertEquals(View.INVISIBLE, holder().getVisibility());
        // Reloading keeps whatever visibility the banner had: hidden here, and still shown after
        // the next showBanner.
        ads.reloadBanner();
        assertEquals(View.INVISIBLE, holder().getVisibility());
        ads.showBanner();
        ads.reloadBanner();
        assertEquals(View.VISIBLE, holder().getVisibility());
        assertTrue(holder().getChildAt(0) instanceof AdView);
        // At the default screen qualifiers the banner sits with no left margin.
        assertEquals(0, ((RelativeLayout.LayoutParams) holder().getChildAt(0).getLayoutParams()).leftMargin);
    }

    @Test
    @Config(qualifiers = "w800dp-h900dp")
    public void bannerSizeFollowsTheScreenInDp() {
        initialisedAds();
        // A leaderboard (728 dp) centred on 800 dp.
        assertEquals(36, ((RelativeLayout.LayoutParams) holder().getChildAt(0).getLayoutParams()).leftMargin);
    }

    @Test
    public void interstitialLoadsShowsAndReloads() throws Exception {
        AdsEngine ads = initialisedAds();
        assertTrue(ads.isInterstitialReady());
        // The loaded InterstitialAd is kept before showing so the same, already used object can be
        // shown again at the end.
        MSAds_Interstitial wrapper = (MSAds_Interstitial) field(ads, MSAdsAdmob.class, "mInterstitialAds");
        InterstitialAd shown = (InterstitialAd) field(wrapper, MSAds_Interstitial.class, "mInterstitialAd");
        // A shown interstitial is dismissed and then reloaded on its own, which is why
        // onInterstitialLoaded follows onInterstitialDismissed.
        ads.showInterstitial();
        waitForCall("onInterstitialDismissed");
        waitForCall("onInterstitialLoaded");
        calls.clear();
        // An explicit load also ends in onInterstitialLoaded.
        ads.loadInterstitial(0);
        waitForCall("onInterstitialLoaded");

        // Showing the ad used earlier must report onInterstitialFailed.
        shown.show(activity);
        waitForCall("onInterstitialFailed");
    }

    @Test
    public void callsBeforeInitialisationDoNothingAndFailedLoadsTellNothing() {
        // The engine is used before its loads finish: both ready checks are false, and none of the
        // calls below may produce a callback. The wait only shows initialisation still completes
        // afterwards.
        AdsEngine ads = new AdsEngine();
        assertFalse(ads.isInterstitialReady());
        assertFalse(ads.isVideoReady());
        ads.showInterstitial();
        ads.loadInterstitial(0);
        ads.playVideo();
        ads.showBanner();
        waitFor(() -> calls.contains("onInterstitialLoaded"));

        calls.clear();
        // With an empty unit id nothing loads and no callback at all reaches the engine, not even
        // a failure.
        MSAds_Interstitial unknownUnit = new MSAds_Interstitial(activity, "", ads);
        settle();
        assertFalse(unknownUnit.isReady());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void rewardedVideoRewardsAndAnswersAtOnceWithoutAnAd() throws Exception {
        AdsEngine ads = initialisedAds();
        assertTrue(ads.isVideoReady());
        Object wrapper = field(ads, MSAdsAdmob.class, "mRewardedAds");
        // The wrapper's class is not imported here, so its own runtime class is used to find the
        // field.
        RewardedAd shown = (RewardedAd) field(wrapper, wrapper.getClass(), "mRewardedAd");
        // The first play is rewarded and reports onVideoDismissed true first (index 0). The second
        // play, with no ad loaded, answers onVideoDismissed false at once.
        ads.playVideo();
        ads.playVideo();
        waitForCall("onVideoDismissed false");
        assertEquals(0, calls.indexOf("onVideoDismissed true"));
        waitForCall("onVideoLoaded");

        calls.clear();
        // Replaying the used ad reports onVideoFailed, followed by a fresh load.
        shown.show(activity, item -> calls.add("reward"));
        waitForCall("onVideoFailed");
        waitForCall("onVideoLoaded");

        // The user closes the next video before its reward.
        Field ad = wrapper.getClass().getDeclaredField("mRewardedAd");
        ad.setAccessible(true);
        // This ad's show only fires the stored dismiss callback and never grants the reward.
        // playVideo must therefore set the full-screen callback before calling show, and it must
        // report false.
        ad.set(wrapper, new RewardedAd() {
            private FullScreenContentCallback mCallback;
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { mCallback = callback; }
            @Override public void show(Activity activity, OnUserEarnedRewardListener listener) { mCallback.onAdDismissedFullScreenContent(); }
        });
        calls.clear();
        ads.playVideo();
        waitForCall("onVideoDismissed false");
    }
}
