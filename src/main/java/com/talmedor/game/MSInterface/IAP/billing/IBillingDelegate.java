package com.talmedor.game.MSInterface.IAP.billing;

import com.android.billingclient.api.Purchase;

/**
 * What BillingDataSource tells its owner: the store is ready (or not), a purchase was consumed,
 * and a launched purchase flow succeeded or failed.
 */
public interface IBillingDelegate {
    void OnReady(Boolean isSuccess);
    void OnConsumePurchase(Purchase purchase);
    void OnPurchaseSuccess(Purchase purchase);
    void OnPurchaseFailed();
}
