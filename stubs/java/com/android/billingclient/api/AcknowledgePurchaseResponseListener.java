// Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener: the answer to
// BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
