/*
 * Connects to Google Play Billing once per process and keeps, for the configured skus, the store's
 * details and the user's purchase state. A successful setup starts four store queries: sku details
 * for in-app skus, sku details for subscription skus, and existing purchases of each type. Details
 * go into one MutableLiveData per sku. Every purchase, whether found by a query or returned from a
 * launched flow, passes through processPurchase, which checks the signature, records a SkuState
 * for each of its skus and then consumes or acknowledges it. The delegate gets OnReady(true) once
 * all four queries have answered, or OnReady(false) if setup fails.
 */
package com.talmedor.game.MSInterface.IAP.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the store's products and the user's purchases on Google Play Billing. A purchase counts
 * only when its signature verifies against the store listing's licence key.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "BillingDataSource";

    /**
     * PENDING is set for any purchase not in the PURCHASED state. PURCHASED means not yet
     * acknowledged. UNPURCHASED is the default for unseen skus and is set again after a successful
     * consume.
     */
    public enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * The first getInstance call builds the instance, and the arguments of later calls are
     * ignored.
     */
    private static BillingDataSource sInstance = null;

    private final IBillingDelegate mDelegate;
    private final BillingClient mBillingClient;
    private final List<String> mInappSkus;
    private final List<String> mSubscriptionSkus;
    /**
     * A sku here is consumed only when it is also in mInappSkus, so listing a subscription sku has
     * no effect.
     */
    private final List<String> mAutoConsumeSkus;
    private final String mLicenseKey;

    /**
     * Keys are fixed in the constructor to the configured skus, so details the store returns for
     * any other sku are dropped.
     */
    private final Map<String, MutableLiveData<SkuDetails>> mSkuDetails = new HashMap<>();
    /**
     * An absent key reads as SKU_STATE_UNPURCHASED through getSkuState.
     */
    private final Map<String, SkuState> mSkuStates = new ConcurrentHashMap<>();
    /**
     * Holds the latest verified purchase seen for each configured subscription sku, as returned by
     * getSubscriptionPurchase.
     */
    private final Map<String, Purchase> mSubscriptionPurchases = new ConcurrentHashMap<>();
    /** Store queries still unanswered after setup; OnReady(true) follows the last answer. */
    private int mPendingQueries = 0;

    /**
     * Synchronized so two concurrent first calls cannot build two billing clients.
     */
    public static synchronized BillingDataSource getInstance(IBillingDelegate delegate, Application application,
            String[] inappSkus, String[] subscriptionSkus, String[] autoConsumeSkus, String licenseKey) {
        if (sInstance == null) {
            sInstance = new BillingDataSource(delegate, application, inappSkus, subscriptionSkus, autoConsumeSkus, licenseKey);
        }
        return sInstance;
    }

    private BillingDataSource(IBillingDelegate delegate, Application application, String[] inappSkus,
            String[] subscriptionSkus, String[] autoConsumeSkus, String licenseKey) {
        mDelegate = delegate;
        // A null array becomes an empty list, so contains and isEmpty work without null checks.
        mInappSkus = asList(inappSkus);
        mSubscriptionSkus = asList(subscriptionSkus);
        mAutoConsumeSkus = asList(autoConsumeSkus);
        mLicenseKey = licenseKey;
        // An empty LiveData for each sku lets getSkuDetails tell "not answered yet" (null value)
        // apart from an unknown sku (no entry).
        for (String sku : mInappSkus) {
            mSkuDetails.put(sku, new MutableLiveData<SkuDetails>());
        }
        for (String sku : mSubscriptionSkus) {
            mSkuDetails.put(sku, new MutableLiveData<SkuDetails>());
        }
        // Pending purchases can then be delivered, and processPurchase maps them to
        // SKU_STATE_PENDING.
        mBillingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        // The connection result arrives asynchronously in onBillingSetupFinished on this object.
        mBillingClient.startConnection(this);
    }

    private static List<String> asList(String[] skus) {
        return skus == null ? Arrays.<String>asList() : Arrays.asList(skus);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // If setup fails, the delegate hears OnReady(false) and no queries are started.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mDelegate.OnReady(false);
            return;
        }
        // The count is set before any query starts because an empty sku list answers synchronously
        // inside querySkuDetails. For example, with no in-app skus the count drops from 4 to 3
        // before the next line runs. Setting the count afterwards would take it below zero, and
        // OnReady(true) would never be sent.
        mPendingQueries = 4;
        querySkuDetails(BillingClient.SkuType.INAPP, mInappSkus);
        querySkuDetails(BillingClient.SkuType.SUBS, mSubscriptionSkus);
        // A failed purchase query still counts as answered, so the delegate hears OnReady(true)
        // even when existing purchases could not be read.
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            mBillingClient.queryPurchasesAsync(skuType, (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        processPurchase(purchase);
                    }
                }
                queryAnswered();
            });
        }
    }

    private void querySkuDetails(String skuType, List<String> skus) {
        // An empty list counts as one answer without a store call, which keeps the total at four.
        if (skus.isEmpty()) {
            queryAnswered();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build();
        // A lambda is used here instead of passing this, so the shared onSkuDetailsResponse does
        // the storing and the count still drops.
        mBillingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
            onSkuDetailsResponse(result, skuDetailsList);
            queryAnswered();
        });
    }

    /**
     * Synchronized so the decrement and the test happen as one step. Only the answer that takes
     * the count exactly to zero (4→3→2→1→0) reports, so OnReady(true) is sent once per setup.
     */
    private synchronized void queryAnswered() {
        if (--mPendingQueries == 0) {
            mDelegate.OnReady(true);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A failed or null answer is logged and nothing is stored, so each LiveData keeps its
        // earlier value, which is null before any answer.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
            Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            // A sku that was not configured has no LiveData and is skipped.
            MutableLiveData<SkuDetails> liveData = mSkuDetails.get(skuDetails.getSku());
            if (liveData != null) {
                liveData.setValue(skuDetails);
            }
        }
    }

    /** The answer of a launched purchase flow. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK result, including a user cancel, gives one OnPurchaseFailed and processes
        // nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            mDelegate.OnPurchaseFailed();
            return;
        }
        // The delegate gets one call per purchase, so in a multi-purchase answer a purchase with a
        // bad signature fails on its own while the others succeed.
        for (Purchase purchase : purchases) {
            if (processPurchase(purchase)) {
                mDelegate.OnPurchaseSuccess(purchase);
            } else {
                mDelegate.OnPurchaseFailed();
            }
        }
    }

    /**
     * Counts a purchase whose signature verifies: sets its skus' state, then consumes the
     * auto-consume in-app skus and acknowledges the others. False for a refused purchase.
     */
    private boolean processPurchase(final Purchase purchase) {
        // A refused purchase leaves every SkuState as it was.
        if (!isSignatureValid(purchase)) {
            Log.e(TAG, "Invalid signature on purchase " + purchase.getOrderId());
            return false;
        }
        // A purchase in the pending state gives PENDING. A purchased, unacknowledged one gives
        // PURCHASED. A purchased, acknowledged one gives PURCHASED_AND_ACKNOWLEDGED.
        boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        SkuState state = !purchased ? SkuState.SKU_STATE_PENDING
                : purchase.isAcknowledged() ? SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED : SkuState.SKU_STATE_PURCHASED;
        boolean consume = false;
        // Every sku of the purchase gets the same state. Consumption is chosen if any one of its
        // skus is both auto-consume and in-app.
        for (String sku : purchase.getSkus()) {
            mSkuStates.put(sku, state);
            if (mSubscriptionSkus.contains(sku)) {
                mSubscriptionPurchases.put(sku, purchase);
            }
            consume |= mAutoConsumeSkus.contains(sku) && mInappSkus.contains(sku);
        }
        // A pending purchase returns true before any consume or acknowledge, so onPurchasesUpdated
        // reports it through OnPurchaseSuccess.
        if (!purchased) {
            return true;
        }
        // Consumption is chosen even for an already acknowledged purchase. On an OK result the
        // skus go back to UNPURCHASED so they can be bought again. On failure they stay PURCHASED
        // and the delegate hears nothing.
        if (consume) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.consumeAsync(params, (result, token) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setSkuStates(purchase, SkuState.SKU_STATE_UNPURCHASED);
                    mDelegate.OnConsumePurchase(purchase);
                }
            });
        } else if (!purchase.isAcknowledged()) {
            // Only a purchase that is neither consumed nor already acknowledged is acknowledged.
            // An OK result moves its skus to PURCHASED_AND_ACKNOWLEDGED, and a failure leaves them
            // PURCHASED.
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setSkuStates(purchase, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                }
            });
        }
        // True means only that the signature verified. The consume or acknowledge started above
        // finishes later, and its outcome does not change this result.
        return true;
    }

    /**
     * Used from the async consume and acknowledge callbacks to update all skus of the purchase at
     * once.
     */
    private void setSkuStates(Purchase purchase, SkuState state) {
        for (String sku : purchase.getSkus()) {
            mSkuStates.put(sku, state);
        }
    }

    /** SHA1withRSA over the purchase's original JSON, with the base64 X.509 key of the store listing. */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is decoded on every check. Any exception along the way, such as bad base64,
            // an unparsable key or a null signature, lands in the catch and refuses the purchase.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mLicenseKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signature covers the original JSON exactly as the store sent it, encoded as
            // UTF-8 bytes, so the text must not be reformatted before checking.
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Returns null both for an unknown sku and for a configured one whose details have not arrived
     * yet.
     */
    public SkuDetails getSkuDetails(String sku) {
        MutableLiveData<SkuDetails> liveData = mSkuDetails.get(sku);
        return liveData == null ? null : liveData.getValue();
    }

    /**
     * Returns the internal map itself, so callers can observe each sku's LiveData as it is filled.
     */
    public Map<String, MutableLiveData<SkuDetails>> getSkuDetailsMap() {
        return mSkuDetails;
    }

    /**
     * A sku with no details fails at once. A flow the store refuses to open is only logged here:
     * the client posts that same result to onPurchasesUpdated, which reports it.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        // Flow parameters can only be built from store details, so buying before the details query
        // answered, or buying an unknown sku, fails at once.
        SkuDetails skuDetails = getSkuDetails(sku);
        if (skuDetails == null) {
            Log.e(TAG, "No details for sku " + sku);
            mDelegate.OnPurchaseFailed();
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // OK here only means the flow opened. The purchase itself arrives later in
        // onPurchasesUpdated.
        BillingResult result = mBillingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow: " + result.getResponseCode() + " " + result.getDebugMessage());
        }
    }

    /**
     * A sku never seen in any purchase reads as UNPURCHASED.
     */
    public SkuState getSkuState(String sku) {
        SkuState state = mSkuStates.get(sku);
        return state == null ? SkuState.SKU_STATE_UNPURCHASED : state;
    }

    /**
     * Returns null until a verified purchase of this subscription sku has been processed.
     */
    public Purchase getSubscriptionPurchase(String sku) {
        return mSubscriptionPurchases.get(sku);
    }
}
