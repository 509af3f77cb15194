/*
 * Connects Google Play billing to the game's native code. The constructor registers the object as
 * the shared instance, merges the SKU lists and creates a BillingDataSource and an IabHelper.
 * Billing results arrive through the IBillingDelegate callbacks and are passed to native methods,
 * mostly on the GL thread through runOnGLThread. purchase_product starts the billing flow on the
 * UI thread and sets mIsPurchasing and mPurchasingSku, which OnPurchaseSuccess, OnPurchaseFailed
 * or endPurchase clear. Product, restore and subscription queries read data cached by
 * BillingDataSource and mostly wait for readiness.
 */
package com.talmedor.game.MSInterface.IAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.talmedor.game.MSInterface.IAP.billing.BillingDataSource;
import com.talmedor.game.MSInterface.IAP.billing.IBillingDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSIAPGooglePlay implements IBillingDelegate{
	private String TAG = MSIAPGooglePlay.class.getSimpleName();
	/**
	 * Set by the constructor, so the most recently built object is the one getCurInstance returns.
	 */
	private static MSIAPGooglePlay s_instance = null;

	protected Cocos2dxActivity mAct = null;
	private List<ProductInfo> productInfos = null;

	/**
	 * Set by OnReady and productsReady; getAllProductInfo, purchase_product and restore_products
	 * do nothing useful until it is true.
	 */
	private Boolean _isReady = false;
	private Boolean mIsRestoring = false;
	private Boolean mIsPurchasing = false;
	private BillingDataSource billingDataSource = null;

	/**
	 * Remembers the SKU of the purchase in flight, because OnPurchaseFailed gets no Purchase to
	 * read a SKU from.
	 */
	private String mPurchasingSku = null;
	private IabHelper mIabHelper = null;
	private Activity mPurchaseActivity = null;

	List<String> mConsumableSku;
	List<String> mNonConsumableSku;
	List<String> mSubscriptionSku;

	/**
	 * Native callbacks into the game; the Java side posts each call with runOnGLThread, except one
	 * restore-failure path.
	 */
	protected native void onProductsReady();
	protected native void onRestoreFailed();
	protected native void onRestoreSuccess(final  String sku);
	protected native void onProductNeedRestore(final  String sku);
	protected native void onTransactionSuccess(final  String sku ,final  String orderId);
	protected native void onTransactionFailed(final  String sku );

	protected native void onConsumeSuccess(final  String productId);
	protected native void onConsumeFailed(final  String productId);

	public MSIAPGooglePlay(String[] consumableSkus, String[] nonConsumableSkus, String[] subscriptionSkus, String licenseKey)
	{
		s_instance = this;
		mAct = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		// Arrays.asList wraps the given array in a fixed-size list; these lists are only read
		// later, by contains and iteration.
		mConsumableSku = (null == consumableSkus ? new ArrayList<>() : Arrays.asList(consumableSkus));
		mNonConsumableSku = (null == nonConsumableSkus ? new ArrayList<>() : Arrays.asList(nonConsumableSkus));
		mSubscriptionSku = (null == subscriptionSkus ? new ArrayList<>() : Arrays.asList(subscriptionSkus));
		// Builds the non-subscription SKU array as consumables followed by non-consumables, e.g.
		// {"a"} and {"b","c"} give {"a","b","c"}.
		String[] nonSubskus = null;
		if (null != nonConsumableSkus)
		{
			String[] tempskus = new String[consumableSkus.length + nonConsumableSkus.length];
			System.arraycopy(consumableSkus, 0, tempskus, 0, consumableSkus.length);
			System.arraycopy(nonConsumableSkus, 0, tempskus, consumableSkus.length, nonConsumableSkus.length);
			nonSubskus = tempskus;
		} else {
			nonSubskus = consumableSkus.clone();
		}
		billingDataSource = BillingDataSource.getInstance(this, mAct.getApplication(), nonSubskus, subscriptionSkus, consumableSkus, licenseKey);
		mIabHelper = new IabHelper(mAct, licenseKey);
	}

	public void setPurchaseActivty(Activity activity) {
		mPurchaseActivity = activity;
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}

	// A finished purchase screen flow reports like a billing flow, then ends the screen.
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Only a successful result that also carries a purchase counts as success; anything
			// else is reported as a failure of mPurchasingSku.
			if (result.isSuccess() && purchase != null) {
				OnPurchaseSuccess(purchase);
			} else {
				OnPurchaseFailed();
			}
			// The purchase screen given to setPurchaseActivty is closed on both outcomes.
			if (mPurchaseActivity != null) {
				mPurchaseActivity.finish();
			}
		}
	};

	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
		return mPurchaseFinishedListener;
	}

	/**
	 * Clears the one-purchase guard without sending any callback to native code.
	 */
	public void endPurchase() {
		mIsPurchasing = false;
		mPurchasingSku = null;
	}

	// Google Play order ids have the form GPA.XXXX-XXXX-XXXX-XXXXX
	private boolean validateOrderIdFormat(String id) {
		if (id.indexOf("GPA.") == 0) {
			// For "GPA.1234-5678-9012-34567" the remainder splits into parts of length 4, 4, 4 and
			// 5, so the check returns true.
			String temp = id.substring(4, id.length());
			String[] components = temp.split("-");
			if (components.length == 4 && components[0].length() == 4 &&
					components[1].length() == 4 && components[2].length() == 4 &&
					components[3].length() == 5) {
				return true;
			}
		}
		return false;
	}

	public static MSIAPGooglePlay getCurInstance() {
		return s_instance;
	}

	public boolean isReady()
	{
		return _isReady;
	}

	@Override
	public void OnReady(Boolean isSuccess) {
		// A failed setup leaves _isReady false, and native code never receives onProductsReady.
		_isReady = isSuccess;

		if(_isReady){
			productsReady();
		}
	}

	@Override
	public void OnConsumePurchase(Purchase purchase) {
		Log.d(TAG, "OnConsumePurchase :" + purchase.getSkus().toString());
	}
	@Override
	public void OnPurchaseSuccess(final Purchase purchase) {
		// One purchase can carry several SKUs; each is reported to native code on its own.
		List<String> skuTaskList = purchase.getSkus();
		if (skuTaskList.isEmpty())
			return;
		for (String sku : skuTaskList) {
			//首先检查产品数据是否加载成功
			SkuDetails skuDetails = billingDataSource.getSkuDetails( sku );
			// A SKU whose details were never loaded is reported to native code as a failed
			// transaction, even though Play returned the purchase.
			if (skuDetails != null) {
				skuDetails.getPriceAmountMicros();
				final String c_sku = sku;
				mAct.runOnGLThread(new Runnable(){
					@Override
					public void run() {
						onTransactionSuccess(c_sku,purchase.getOrderId());
					}
				});
			} else {
				final String c_sku = sku;
				mAct.runOnGLThread(new Runnable(){
					@Override
					public void run() {
						onTransactionFailed(c_sku);
					}
				});
			}
		}
		// The guard is cleared after the callbacks are queued, so purchase_product accepts the
		// next request.
		mIsPurchasing = false;
		mPurchasingSku = null;
	}
	@Override
	public void OnPurchaseFailed() {
		// An empty string is sent when no purchase was recorded as in flight.
		String sku = (null == mPurchasingSku ? "" : mPurchasingSku);
		mAct.runOnGLThread(new Runnable(){
			@Override
			public void run() {
				onTransactionFailed(sku);
			}
		});
		mIsPurchasing = false;
		mPurchasingSku = null;
	}

	/**
	 * Holds the strings copied from SkuDetails; getAllProductInfo returns an array of these.
	 */
	public class ProductInfo
	{
		String mProductId = null;
		String mTitle = null;
		String mDescription = null;
		String mPrice = null;
		String mCurrency = null;

		public ProductInfo(){}

		public ProductInfo(String productId , String title , String description, String price, String currency ){
			this.mProductId = productId;
			this.mTitle = title;
			this.mDescription = description;
			this.mPrice = price;
			this.mCurrency = currency;
		}

	}

	/**
	 * Main-looper handler used to run the delayed restore check on the main thread.
	 */
	static private final Handler handler = new Handler(Looper.getMainLooper());

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public  ProductInfo[] getAllProductInfo()
	{
		if (!_isReady)
			return  null;

		// The list is built once, on the first call after readiness, and then reused; SKUs whose
		// details were still null at that time are skipped and not added by later calls.
		if (productInfos == null)
		{
			productInfos = new ArrayList<>();
			Map <String,MutableLiveData<SkuDetails>> skuDetails = billingDataSource.getSkuDetailsMap( );
			if (skuDetails!=null)
			{
				for (String sku : skuDetails.keySet())
				{
					SkuDetails skuDetail = skuDetails.get(sku).getValue();
					if (skuDetail == null)
						continue;

					Log.d(TAG, "-----");
					Log.d(TAG, "ProductInfo sku:" + skuDetail.getSku());
					Log.d(TAG, "ProductInfo title:" + skuDetail.getTitle());
					Log.d(TAG, "ProductInfo description:" + skuDetail.getDescription());
					Log.d(TAG, "ProductInfo price:" + skuDetail.getPrice());
					Log.d(TAG, "ProductInfo Currency:" + skuDetail.getPriceCurrencyCode());
					Log.d(TAG, "=====");
					ProductInfo info = new ProductInfo(skuDetail.getSku(), skuDetail.getTitle(), skuDetail.getDescription(), skuDetail.getPrice(), skuDetail.getPriceCurrencyCode());
					productInfos.add(info);
				}
			}
		}

		return productInfos.toArray(new ProductInfo[0]);
	}

	public void purchase_product( final String product_id )
	{
		// A request made while another purchase is in flight is dropped without any callback.
		if (mIsPurchasing)
		{
			return;
		}

		if ( billingDataSource == null )
		{
			return;
		}

		// With a null id or before readiness the request is ignored, and the guard stays clear.
		if ( product_id!= null && isReady())
		{
			mIsPurchasing = true;
			mPurchasingSku = product_id;
			// launchBillingFlow is run on the UI thread.
			mAct.runOnUiThread( new Runnable(){
				@Override
				public void run(){
					billingDataSource.launchBillingFlow(mAct, product_id);
				}
			});
		}
	}

	public void restore_products( final String product_id )
	{
		// A restore request is ignored while an earlier one is still waiting.
		if (mIsRestoring)
			return;

		if (!_isReady || null == billingDataSource)
		{
			mAct.runOnGLThread(new Runnable(){
				@Override
				public void run(){
					onRestoreFailed();
				}
			});
			return ;
		}
		mIsRestoring = true;
		// After 1500 ms, checks only the non-consumable SKUs; each one that is purchased or
		// acknowledged gets its own onRestoreSuccess.
		handler.postDelayed(new Runnable() {
			@Override
			public void run(){
				boolean success = false;
				for( final String sku : mNonConsumableSku)
				{
					BillingDataSource.SkuState skState = billingDataSource.getSkuState( sku );
					if ((skState == BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) || (skState == BillingDataSource.SkuState.SKU_STATE_PURCHASED))
					{
						success = true;
						mAct.runOnGLThread(new Runnable(){
							@Override
							public void run(){
								onRestoreSuccess(sku);
							}
						});
					}
				}

				// Called directly on the handler's main thread, not through runOnGLThread.
				if (!success)
				{
					onRestoreFailed();
				}

				// Cleared only after the check has run, so a new restore can start.
				mIsRestoring = false;
			}
		}, 1500);
	}

	protected void productsReady()
	{
		// The OnReady path already set this flag; setting it again here does not change it, and
		// native code is then notified.
		_isReady = true;
		mAct.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				onProductsReady();
			}
		});
	}

	public long getSubscriptionPurchaseTime(String sku ) {
		long result = 0;
		// Only SKUs in the configured subscription list are looked up; any other SKU returns 0.
		if (sku == null || !mSubscriptionSku.contains(sku))
			return result;

		Purchase purchase = billingDataSource.getSubscriptionPurchase(sku);
		if (null != purchase) {
			// Purchase time is given in milliseconds and is converted to whole seconds, e.g. 5999
			// ms gives 5.
			result = purchase.getPurchaseTime() / 1000;
		}
		return result;
	}

	public boolean isSubscriptionValid(String sku) {
		if (sku == null || !mSubscriptionSku.contains(sku))
			return false;

		Purchase purchase = billingDataSource.getSubscriptionPurchase(sku);
		// Valid means a purchase exists and is auto-renewing, so a cancelled subscription returns
		// false here.
		if (purchase != null && purchase.isAutoRenewing()) {
			return true;
		}
		return false;
	}

	public long getSubscriptionExpiryTime(String pkgName) {
		return  0;
	}
}
