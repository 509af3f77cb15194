/*
 * Places an AdMob banner in a full-screen RelativeLayout overlay that is added to the first child
 * of the activity's content view. The banner is sized from the screen's dp size and pinned
 * bottom-centre. Load results go to the delegate on the GL thread. Show, hide, move and reload
 * work on the UI thread through mAdView and mAdHolder. mAdHidden records the last show or hide so
 * that a reload keeps it, and reloadBanner rebuilds both views from scratch.
 */
package com.talmedor.game.MSInterface.Ads;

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
import com.google.android.gms.ads.LoadAdError;
import com.talmedor.game.MSInterface.MSAdsAdmob;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSAds_Banner
{
	private Cocos2dxActivity mAct;
	private String mId;
	private AdView mAdView = null;
	private int mAdWidth = 0, mAdHeight = 0;
	private MSAdsAdmob mDelegate; 
	private RelativeLayout mAdHolder = null;
	private boolean mAdHidden = true;
	
    /**
     * Neither callback retries on its own; a failed banner stays empty until showBanner or
     * reloadBanner requests again. Both callbacks post to the GL thread so the delegate runs
     * alongside the game engine.
     */
    private final AdListener adviewListener = new AdListener()
    {
    	
		@Override
		public void onAdFailedToLoad(LoadAdError e) {
			Log.d("BannerAD","onAdFailedToLoad:"+e.toString());
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					mDelegate.onBannerFailed();
				}
			});
		}

		@Override
		public void onAdLoaded() {
			mAct.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					mDelegate.onBannerReceived();
				}
			});
		}
	};
	
	public MSAds_Banner(Cocos2dxActivity act, String sBannerId, MSAdsAdmob delegate)
	{
		this.mAct = act;
		this.mId = sBannerId;
		this.mDelegate = delegate;
		initAdmobBanner();
    }
	
	protected void initAdmobBanner()
	{
		// Pixel sizes are turned into dp so the thresholds below compare against the standard ad
		// sizes. For example, 1080x1920 px at density 3 gives 360x640 dp, so a BANNER is chosen,
		// giving mAdWidth 960 and mAdHeight 150.
		final float scale = mAct.getResources().getDisplayMetrics().density;
		
		int width = mAct.getResources().getDisplayMetrics().widthPixels;
        int height = mAct.getResources().getDisplayMetrics().heightPixels;  
		int width_dp = Math.round(width/scale);
		int height_dp = Math.round(height/scale);		

		AdSize adsize;
		
		// Both dimensions must reach the threshold. A landscape 800x480 dp screen fails the 728
		// test on height, then passes 468 and gets FULL_BANNER.
		if (width_dp >= 728 && height_dp >= 728)
		{
			adsize = AdSize.LEADERBOARD;
			mAdWidth = Math.round(scale * 728);
			mAdHeight = Math.round(scale * 90);
		}
		else if (width_dp >= 468 && height_dp >= 468)
		{
			adsize = AdSize.FULL_BANNER;
			mAdWidth = Math.round(scale * 468);
			mAdHeight = Math.round(scale * 60);
		}
		else
		{
			adsize = AdSize.BANNER;
			mAdWidth = Math.round(scale * 320);
			mAdHeight = Math.round(scale * 50);
		}
		
        mAdView = new AdView(mAct);
        mAdView.setAdUnitId(mId);
        mAdView.setAdSize(adsize);
        mAdView.setAdListener(adviewListener);
        // This Rect centres the banner horizontally against the bottom edge. With the 1080x1920
        // example it is (60, 1770, 1020, 1920).
        mAdHolder = addView(mAdView,new Rect((width-mAdWidth)/2,height-mAdHeight,(width+mAdWidth)/2,height));		
		
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);	
        // INVISIBLE keeps the holder's layout space. mAdHidden starts true, so the
        // first banner loads hidden; a reload keeps the last shown or hidden state.
        if(mAdHidden)
        	mAdHolder.setVisibility(View.INVISIBLE);
        else
        	mAdHolder.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The overlay is given FrameLayout params that fill the parent. The view is placed in it by
	 * top and left margins only, with a fixed pixel size taken from the Rect.
	 */
	protected RelativeLayout addView(View view,Rect rect)
	{  
		RelativeLayout relativelayout = new RelativeLayout(mAct);
		ViewGroup content = (ViewGroup)mAct.findViewById(android.R.id.content);
		content = (ViewGroup)content.getChildAt(0);  
		content.addView(relativelayout,new FrameLayout.LayoutParams
				 (FrameLayout.LayoutParams.MATCH_PARENT,  
				 FrameLayout.LayoutParams.MATCH_PARENT));
		Log.i("addView", "relativelayout size:"+relativelayout.getWidth()+"x"+relativelayout.getHeight());
   	 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(),rect.height());
		lp.setMargins(rect.left,rect.top,0,0);
		
		relativelayout.addView(view,lp);
	    
		return relativelayout;
	}
	
	/**
	 * Only rect.left and rect.top are used. The size is copied from the view's current layout
	 * params, so the view is moved and never resized.
	 */
	protected void positionAndResizeView(View view,Rect rect)
	{  
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height);
		lp.setMargins(rect.left,rect.top,0,0);
        
		view.setLayoutParams(lp);
	}
	
	/**
	 * Detaches the AdView from its holder and the holder from the content before destroying it.
	 * Both fields are left null until initAdmobBanner runs again.
	 */
	private void destroyAdBanner()
	{
		// The null checks let this run twice in a row without error.
		if (mAdHolder != null)
		{
			mAdHolder.removeAllViews();
			((ViewGroup)mAdHolder.getParent()).removeView(mAdHolder);
			mAdHolder = null;
		}
		
		if (mAdView != null)
		{
			mAdView.destroy();
			mAdView = null;
		}
	}
	
    //调整banner位置，load自动居中
	//pos_x为banner左上角X坐标，pos_y为banner左上角Y坐标
    public void setBannerPos(final int pos_x,final int pos_y)
    {
    	mAct.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Coordinates are pixels inside the holder overlay, applied as margins.
    			positionAndResizeView(mAdView, new Rect(pos_x, pos_y, pos_x + mAdView.getWidth(),pos_y + mAdView.getHeight()));
    		}
    	});
    }      
    
    public void showBanner()
    {
    	mAct.runOnUiThread(new Runnable() {
              @Override
              public void run() {
            	  mAdHidden = false;
                  // Every show also issues a new ad request, so each call refreshes the banner.
                  mAdHolder.setVisibility(View.VISIBLE);
                  AdRequest adRequest = (new AdRequest.Builder()).build();
                  mAdView.loadAd(adRequest);
              }
        });
    }
    
    public void hideBanner()
    {
        mAct.runOnUiThread(new Runnable() {
              @Override
              public void run() {
            	  mAdHidden = true;
                  // Hiding leaves the AdView loaded and in place; only the holder's visibility
                  // changes.
                  mAdHolder.setVisibility(View.INVISIBLE);
              }
        });
    }
    
    public void reloadBanner()
    {
    	mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Destroying first removes the old holder from the content view, so repeated
            	// reloads do not stack overlays.
            	destroyAdBanner();
            	initAdmobBanner(); 
            }
      });
    }
}
