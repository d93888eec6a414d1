// Stand-in for the Play Billing Library's BillingClientStateListener: the answer to
// BillingClient.startConnection, and a later disconnect.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
