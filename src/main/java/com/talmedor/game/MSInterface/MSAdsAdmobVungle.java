/*
 * Connects a Cocos2d-x game to AdMob banner and interstitial ads and to Vungle video ads. Public
 * methods post their SDK work to the UI thread with runOnUiThread. The three listeners send each
 * SDK result back to the GL thread, where the native methods declared at the end receive it. The
 * Vungle instance and its init flag are static and shared by all instances, so the SDK is set up
 * at most once per process. Two flags track the interstitial: one while a load is pending and one
 * once an ad is loaded and not yet shown.
 */
package com.talmedor.game.MSInterface;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talmedor.game.RisingStarChef.R;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSAdsAdmobVungle {
	
	private Cocos2dxActivity mAct = null;
	
	private static VunglePub mVungle;
	/**
	 * Set before init runs, so any later initVungle call is ignored whatever appId it passes;
	 * onPause and onResume check it before touching mVungle.
	 */
	private static boolean mVungleInited = false;
	
	private AdView mAdView = null;
	/**
	 * Banner size in pixels, picked in initAdmobBanner from the screen size in dp.
	 */
	private int mAdWidth = 0, mAdHeight = 0;
	private RelativeLayout mAdHolder = null;
	/**
	 * Starts true, so a new banner is created invisible. initAdmobBanner reads it, so reloadBanner
	 * keeps whatever visibility showBanner or hideBanner last set.
	 */
	private boolean mAdHidden = true;
	
	private final AdListener adviewListener = new AdListener() {
		
		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Each SDK result is handed to the GL thread, where the native handler runs.
			mAct.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					onBannerFailed();
				}
			});
		}

		@Override
		public void onAdLeftApplication() {
		}

		@Override
		public void onAdLoaded() {
			mAct.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					onBannerReceived();
				}
			});
		}

		@Override
		public void onAdOpened() {
		}
	};
	
	private InterstitialAd mInterstitialAd;
	private boolean mLoadingInterstitial = false,
			mInterstitialReady = false;
	
	private final AdListener interAdListener = new AdListener() {
		
		@Override
		public void onAdClosed() {
			// After a close, isInterstitialReady answers false until a new load finishes.
			mInterstitialReady = false;
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onInterstitialDismissed();
				}
			});
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			mInterstitialReady = false;
			// Clearing the loading flag lets loadInterstitial schedule a retry; while the flag is
			// set, loadInterstitial returns at once.
			mLoadingInterstitial = false;
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onInterstitialFailed();
				}
			});
		}

		@Override
		public void onAdLoaded() {
			mInterstitialReady = true;
			mLoadingInterstitial = false;
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onInterstitialLoaded();
				}
			});
		}
	};
	
	private final EventListener vungleListener = new EventListener() {
		
		@Override
		public void onAdEnd(boolean isComplete, boolean isCTA) {
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Both onAdEnd and onVideoView report a dismissal, so the native handler can
					// receive it from either callback.
					onVideoDismissed(isComplete);
				}
			});
			System.gc();
		}

		@Override
		public void onAdPlayableChanged(boolean playable) {
			// Only a change to playable is reported; a change to not playable sends nothing to the
			// game.
			if(playable)
				mAct.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onVideoLoaded();
					}
				});
		}

		@Override
		public void onAdStart() {
		}

		@Override
		public void onAdUnavailable(String reason) {
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onVideoFailed();
				}
			});
		}

		@Override
		public void onVideoView(boolean isComplete, int watched, int duration) {
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onVideoDismissed(isComplete);
				}
			});
			System.gc();
		}
	};

	public MSAdsAdmobVungle() {
		// The context must be a Cocos2dxActivity. SDK setup is posted to the UI thread, so mVungle
		// stays null until that runnable has run, and isVideoReady answers false until then.
		mAct = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initAdmobBanner();
				initAdmobIntsl();
				
				initVungle(mAct, mAct.getString(R.string.vungle_app_id));
				// initVungle has just set mVungle, or set it earlier for another instance, so the
				// listener can be attached here.
				mVungle.setEventListeners(vungleListener);
			}
		});
	}
	
	/**
	 * Detaches the holder from its parent and destroys the AdView, nulling both, so
	 * initAdmobBanner can build a fresh pair.
	 */
	private void destroyAdBanner() {
		if (mAdHolder != null) {
			mAdHolder.removeAllViews();
			((ViewGroup) mAdHolder.getParent()).removeView(mAdHolder);
			mAdHolder = null;
		}
		
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
	}
	
	public static void initVungle(Context c, String appId) {
		if(!mVungleInited) {
			mVungleInited = true;
			mVungle = VunglePub.getInstance();
			mVungle.init(c, appId);
		}
	}
	
	public static void onPause() {
		if(mVungleInited)
			mVungle.onPause();
	}

	public static void onResume() {
		if(mVungleInited)
			mVungle.onResume();
	}
	
	/**
	 * Wraps the view in a full-screen RelativeLayout and places it by left and top margins at the
	 * rect's size. The holder is returned so the caller can toggle its visibility and remove it
	 * later.
	 */
	protected RelativeLayout addView(View view, Rect rect) {
        RelativeLayout insertLayout = new RelativeLayout(mAct);
        // The holder goes into the first child of the activity's content view.
        ((ViewGroup) ((ViewGroup) mAct.findViewById(android.R.id.content)).getChildAt(0)).addView(insertLayout,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Log.i("addView", "relativelayout size:" + insertLayout.getWidth() + "x" + insertLayout.getHeight());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = rect.width();
        params.height = rect.height();
        params.setMargins(rect.left, rect.top, 0, 0);
        insertLayout.addView(view, params);

        return insertLayout;
    }
	
	public void hideBanner() {
		mAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdHidden = true;
				mAdHolder.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Picks the largest standard size that fits both screen dimensions in dp. Example: 1080x1920
	 * px at density 3 is 360x640 dp, so BANNER at 960x150 px, placed at left 60 and top 1770.
	 */
	protected void initAdmobBanner() {
		final float scale = mAct.getResources().getDisplayMetrics().density;
		int screenWidth = mAct.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mAct.getResources().getDisplayMetrics().heightPixels;

		int widthDp = Math.round(screenWidth / scale);
		int heightDp = Math.round(screenHeight / scale);
		
		AdSize adSize;

		// Both dimensions must reach 728 dp, so the choice is the same in either orientation.
		if (widthDp >= 728 && heightDp >= 728) {
			adSize = AdSize.LEADERBOARD;
			mAdWidth = Math.round(728 * scale);
			mAdHeight = Math.round(90 * scale);
		} else if (widthDp >= 468 && heightDp >= 468) {
			adSize = AdSize.FULL_BANNER;
			mAdWidth = Math.round(468 * scale);
			mAdHeight = Math.round(60 * scale);
		} else {
			adSize = AdSize.BANNER;
			mAdWidth = Math.round(320 * scale);
			mAdHeight = Math.round(50 * scale);
		}
		
		mAdView = new AdView(mAct);
        mAdView.setAdUnitId(mAct.getString(R.string.admob_banner_id));
        mAdView.setAdSize(adSize);
        mAdView.setAdListener(adviewListener);
       
        // The integer division truncates before Math.round, so an odd leftover width puts the
        // banner half a pixel left of centre.
        int adLeft = Math.round((screenWidth - mAdWidth) / 2);
        // The banner sits flush with the bottom edge.
        int adTop = screenHeight - mAdHeight;
        
        Rect rect = new Rect(adLeft, adTop, adLeft + mAdWidth, adTop + mAdHeight);
        mAdHolder = addView(mAdView, rect);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The ad is requested even while the holder is hidden.
        if (mAdHidden)
        	mAdHolder.setVisibility(View.INVISIBLE);
        else
        	mAdHolder.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called once from the constructor. It starts the first load, so loadInterstitial returns at
	 * once until that load succeeds or fails.
	 */
	protected void initAdmobIntsl() {
		mInterstitialAd = new InterstitialAd(mAct);
		mInterstitialAd.setAdUnitId(mAct.getString(R.string.admob_interstitial_id));
		mInterstitialAd.setAdListener(interAdListener);
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialReady = false;
		mInterstitialAd.loadAd(adRequest);
		mLoadingInterstitial = true;
	}
	
	public boolean isInterstitialReady() {
		return mInterstitialAd != null ? mInterstitialReady : false;
	}
	
	public boolean isVideoReady() {
		return mVungle != null && mVungle.isAdPlayable();
	}
	
	/**
	 * The delay is in seconds: a negative value becomes 0, and 5 becomes 5000 ms. The load itself
	 * runs on the UI thread through loadInterstitialNow.
	 */
	public void loadInterstitial(int delay) {
		
		if(mLoadingInterstitial)
			return;
		
		if(delay < 0) delay = 0;
		
		delay *= 1000;
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Cancelling ends the timer's thread after this single run.
				timer.cancel();
				loadInterstitialNow();
			}
		}, delay);
	}
	
	protected void loadInterstitialNow() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
				mInterstitialReady = false;
				mLoadingInterstitial = true;
			}
		});
	}
	
	/**
	 * Implemented in native code; the listeners above call these only from the GL thread.
	 */
	native protected void onBannerReceived();
	
	native protected void onBannerFailed();
	
	native protected void onInterstitialLoaded();
	
	native protected void onInterstitialFailed();
	
	native protected void onInterstitialDismissed();
	
	native protected void onVideoLoaded();
	
	native protected void onVideoFailed();
	
	native protected void onVideoDismissed(boolean isComplete);
	
	/**
	 * Keeps the view's current width and height from its layout params and replaces only the left
	 * and top margins; the size of newRect is not used.
	 */
	protected void positionAndResizeView(View view, Rect newRect) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                view.getLayoutParams().width,
                view.getLayoutParams().height);
        params.setMargins(newRect.left, newRect.top, 0, 0);
        view.setLayoutParams(params);
    }
	
	public void reloadBanner() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				destroyAdBanner();
				initAdmobBanner();
			}
		});
	}
	
	public void setBannerPos(final int left, final int top) {
		// Layout changes run on the UI thread, after any banner reload posted before them.
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The rect is built from the banner's current size, but only its left and top
				// reach positionAndResizeView.
				Rect rect = new Rect(left, top, mAdView.getWidth() + left, mAdView.getHeight() + top);
				positionAndResizeView(mAdView, rect);
			}
		});
    }
	
	public void showBanner() {
		this.mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**
				 * 要將廣告顯示
				 */
				mAdHidden = false;
				// A fresh ad is requested each time the banner is shown.
				mAdHolder.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		});
	}
	
	public void showInterstitial() {
		this.mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checks the SDK's isLoaded rather than mInterstitialReady. If no ad is loaded,
				// nothing is shown and no callback reaches the game.
				if(mInterstitialAd.isLoaded()) {
					mInterstitialReady = false;
					mInterstitialAd.show();
				}
			}
		});
	}
	
	public void playVideo() {
		System.gc();
		this.mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Incentivized playback with orientation following the video; the outcome arrives
				// through vungleListener.
				AdConfig overrideConfig = new AdConfig();
				overrideConfig.setOrientation(Orientation.matchVideo);
				overrideConfig.setIncentivized(true);
				mVungle.playAd(overrideConfig);
			}
		});
	}
}
