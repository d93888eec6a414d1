// Stand-in for the Play Billing Library's PurchasesUpdatedListener: the user's answer to a purchase
// flow; the list is null when nothing was bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
