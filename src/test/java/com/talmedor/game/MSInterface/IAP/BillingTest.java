/*
 * Tests the Google Play billing bridge under Robolectric. IAPEngine records each engine callback
 * as a string in the shared calls list, while the tests play the store by calling
 * BillingDataSource's listener methods directly (setup finished, SKU details, purchases updated).
 * Before each test both singletons are nulled by reflection, so every test builds its store
 * afresh. The cases cover a store that never connects, a connected store that lists products but
 * refuses or fails to verify purchases, and the purchase activity, which reports a failed flow and
 * finishes. waitForCall and settle from TestSupport pace the asserts against work posted to other
 * threads and loopers.
 */
package com.talmedor.game.MSInterface.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.talmedor.game.MSInterface.IAP.billing.BillingDataSource;
import com.talmedor.game.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends TestSupport {
    /**
     * One success result, passed to each store callback that should report success.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /** MSIAPGooglePlay with the engine's callbacks played. */
    private class IAPEngine extends MSIAPGooglePlay {
        /**
         * The tests later treat "vip" as the subscription (isSubscriptionValid) and "noads" as the
         * restorable product; the signed purchase fed in by the second test is expected to fail
         * verification against the last argument.
         */
        IAPEngine() {
            super(new String[]{"coins"}, new String[]{"noads"}, new String[]{"vip"}, "not-the-store-key");
        }

        /**
         * Each override appends a fixed label, plus the SKU where one is passed, and tests compare
         * against these exact strings; onTransactionSuccess drops the order id.
         */
        @Override protected void onProductsReady() { calls.add("onProductsReady"); }
        @Override protected void onRestoreFailed() { calls.add("onRestoreFailed"); }
        @Override protected void onRestoreSuccess(String sku) { calls.add("onRestoreSuccess " + sku); }
        @Override protected void onTransactionSuccess(String sku, String orderId) { calls.add("onTransactionSuccess " + sku); }
        @Override protected void onTransactionFailed(String sku) { calls.add("onTransactionFailed " + sku); }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void start() throws Exception {
        startApp();
        // The second test fetches the store with getInstance and all-null arguments, expecting the
        // instance the engine has just made, so a leftover from an earlier test must not be found
        // there.
        clearStatic(BillingDataSource.class, "sInstance");
        clearStatic(MSIAPGooglePlay.class, "s_instance");
    }

    @Test
    public void withoutTheStoreServiceNothingIsReady() {
        IAPEngine iap = new IAPEngine();
        settle();
        assertFalse(iap.isReady());
        assertNull(iap.getAllProductInfo());
        iap.purchase_product("coins");
        iap.restore_products("noads");
        waitForCall("onRestoreFailed");
        // The list holds exactly one entry, which shows that purchase_product("coins") reported
        // nothing at all while unconnected.
        assertEquals(Collections.singletonList("onRestoreFailed"), calls);
        assertFalse(iap.isSubscriptionValid("vip"));
        assertEquals(0, iap.getSubscriptionPurchaseTime("vip"));
    }

    @Test
    public void playedStoreListsProductsAndRefusesUnverifiedPurchases() throws Exception {
        IAPEngine iap = new IAPEngine();
        BillingDataSource store = BillingDataSource.getInstance(null, null, null, null, null, null);
        // Playing a successful setup is what lets the engine reach onProductsReady.
        store.onBillingSetupFinished(OK);
        waitForCall("onProductsReady");
        // After these details arrive, getAllProductInfo returns exactly one entry, carrying the id
        // and the formatted price string.
        store.onSkuDetailsResponse(OK, Collections.singletonList(new SkuDetails("{\"productId\": \"coins\", \"type\": \"inapp\","
                + " \"title\": \"Coins\", \"description\": \"100 coins\", \"price\": \"$0.99\", \"price_amount_micros\": 990000,"
                + " \"price_currency_code\": \"USD\"}")));
        MSIAPGooglePlay.ProductInfo[] products = iap.getAllProductInfo();
        assertEquals(1, products.length);
        assertEquals("coins", products[0].mProductId);
        assertEquals("$0.99", products[0].mPrice);

        // The engine asks from its GL thread. The store refuses to open coins' flow (its client is
        // not connected here): the engine hears that failure once.
        calls.clear();
        // A separate thread stands in for the GL thread; join makes sure the request has been made
        // before the test waits for its answer.
        Thread engine = new Thread(() -> iap.purchase_product("coins"));
        engine.start();
        engine.join();
        waitForCall("onTransactionFailed coins");
        // Settling before the exact-list check confirms that the failure was reported once, not
        // repeated.
        settle();
        assertEquals(Collections.singletonList("onTransactionFailed coins"), calls);

        // The store answers a purchase of noads with one that doesn't verify.
        engine = new Thread(() -> iap.purchase_product("noads"));
        engine.start();
        engine.join();
        // The signature does not match the engine's key, so onPurchasesUpdated must end in
        // onTransactionFailed for noads, not onTransactionSuccess.
        Purchase unverified = new Purchase("{\"orderId\": \"GPA.1234-5678-9012-34567\", \"productId\": \"noads\","
                + " \"purchaseTime\": 1700000000123, \"purchaseState\": 0, \"purchaseToken\": \"token\"}", "c2lnbmF0dXJl");
        store.onPurchasesUpdated(OK, Collections.singletonList(unverified));
        waitForCall("onTransactionFailed noads");

        iap.restore_products("noads");
        // Advances the main looper by 1.5 s of virtual time so that delayed posts run; the
        // unverified purchase must not count as owned, so the restore fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(calls.contains("onRestoreFailed"));
        assertFalse(calls.contains("onRestoreSuccess noads"));
    }

    @Test
    public void purchaseScreenReportsTheUnpaidFlowAndEnds() {
        // Constructing the engine sets the bridge instance that the activity reports to; the last
        // test leaves it null for contrast.
        new IAPEngine();
        Intent intent = new Intent().putExtra("product_id", "coins").putExtra("product_type", "inapp")
                .putExtra("purchase_payload", "payload");
        IAP_GP_PurchaseActivity screen = Robolectric.buildActivity(IAP_GP_PurchaseActivity.class, intent).setup().get();
        // The content view's first child is a layout whose own first child is a progress bar.
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup);
        assertTrue(((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        // The failure is reported with an empty SKU, hence the trailing space in the label.
        waitForCall("onTransactionFailed ");
        assertTrue(screen.isFinishing());

        calls.clear();
        // With only product_id and no type or payload, the screen still reports failure and
        // finishes.
        screen = Robolectric.buildActivity(IAP_GP_PurchaseActivity.class, new Intent().putExtra("product_id", "coins")).setup().get();
        waitForCall("onTransactionFailed ");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseScreenWithoutTheBillingBridgeJustEnds() {
        // No IAPEngine exists, because @Before nulled s_instance, yet the screen still finishes.
        IAP_GP_PurchaseActivity screen = Robolectric.buildActivity(IAP_GP_PurchaseActivity.class,
                new Intent().putExtra("product_id", "coins")).setup().get();
        assertTrue(screen.isFinishing());
    }
}
