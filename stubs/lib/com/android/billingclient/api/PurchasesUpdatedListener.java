/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of Google Play Billing 4.0.0
 * (com.android.billingclient:billing; it binds to the Play Store service, which is not here).
 * Only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
