// Stand-in for the Play Billing Library's BillingClient: a store that lists every queried item
// at 0.99 USD. By default the user buys nothing (USER_CANCELED); only a test's
// setTestPaying(true) makes purchases go through. Bought items stay owned, in a store shared by
// all clients, until consumed. Answers are delivered on the main looper; each call is logged
// with Log.i under the tag "BillingClient".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final String TAG = "BillingClient";
    private static final Random RANDOM = new Random();
    private static final AtomicLong ORDER_SEQUENCE = new AtomicLong();

    /** A purchase owned and not yet consumed, with the type of its item. */
    private static final class Owned {
        final String skuType;
        Purchase purchase;

        Owned(String skuType, Purchase purchase) {
            this.skuType = skuType;
            this.purchase = purchase;
        }
    }

    // The stand-in store, shared by all clients; guarded by BillingClient.class.
    private static boolean testPaying;
    private static final Map<String, Owned> OWNED = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the library needs it to bind to the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The library's build throws when no listener was set or enablePendingPurchases was not
         * called; this one accepts both, and a null listener simply gets no purchase answers.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test hook: whether the stand-in user pays in later purchase flows (default false). */
    public static synchronized void setTestPaying(boolean paying) {
        testPaying = paying;
    }

    /** Test hook: the user no longer pays and nothing is owned any more. */
    public static synchronized void resetTestStore() {
        testPaying = false;
        OWNED.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        // The library becomes ready only after it binds to the Play service, but this client is
        // ready at once and setup always succeeds, and onBillingServiceDisconnected is never
        // called.
        ready = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        Log.i(TAG, "queryPurchasesAsync " + skuType);
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Owned owned : OWNED.values()) {
                if (owned.skuType.equals(skuType)) {
                    purchases.add(owned.purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
            final SkuDetailsResponseListener listener) {
        Log.i(TAG, "querySkuDetailsAsync " + params.getSkuType() + " " + params.getSkusList());
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        if (params.getSkuType() == null) {
            post(() -> listener.onSkuDetailsResponse(
                    result(BillingResponseCode.DEVELOPER_ERROR, "SKU type is not set"),
                    new ArrayList<>()));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(newSkuDetails(sku, params.getSkuType()));
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails skuDetails = params == null ? null : params.getSkuDetails();
        Log.i(TAG, "launchBillingFlow " + (skuDetails == null ? null : skuDetails.getSku()));
        if (!ready) {
            return disconnected();
        }
        if (skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails is not set");
        }
        final String packageName = activity.getPackageName();
        // No purchase screen is shown: the answer is posted to the main looper as if the user
        // chose at once, and testPaying is read only when it runs.
        post(() -> answerPurchase(skuDetails, packageName));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        Log.i(TAG, "consumeAsync " + token);
        if (!ready) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean removed;
        synchronized (BillingClient.class) {
            removed = OWNED.remove(token) != null;
        }
        final BillingResult answer = removed
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase with this token");
        post(() -> listener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        Log.i(TAG, "acknowledgePurchase " + token);
        if (!ready) {
            post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        boolean found;
        synchronized (BillingClient.class) {
            Owned owned = OWNED.get(token);
            found = owned != null;
            if (found) {
                owned.purchase = acknowledged(owned.purchase);
            }
        }
        final BillingResult answer = found
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase with this token");
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /** The user's answer to a purchase flow: cancelled, or paid when the test hook says so. */
    private void answerPurchase(SkuDetails skuDetails, String packageName) {
        boolean paying;
        synchronized (BillingClient.class) {
            paying = testPaying;
        }
        if (!paying) {
            Log.i(TAG, "purchase of " + skuDetails.getSku() + " cancelled by the stand-in user");
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "the user bought nothing"),
                        null);
            }
            return;
        }
        Purchase purchase = newPurchase(skuDetails.getSku(), packageName);
        synchronized (BillingClient.class) {
            OWNED.put(purchase.getPurchaseToken(), new Owned(skuDetails.getType(), purchase));
        }
        Log.i(TAG, "purchase of " + skuDetails.getSku() + " paid: " + purchase.getOrderId());
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    new ArrayList<>(Collections.singletonList(purchase)));
        }
    }

    private static SkuDetails newSkuDetails(String sku, String skuType) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", skuType);
            json.put("price", "$0.99");
            json.put("price_amount_micros", 990000L);
            json.put("price_currency_code", "USD");
            json.put("title", sku);
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase newPurchase(String sku, String packageName) {
        String orderId;
        synchronized (RANDOM) {
            orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000),
                    RANDOM.nextInt(10000), RANDOM.nextInt(10000), ORDER_SEQUENCE.incrementAndGet());
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            // Play signs each purchase, but the signature here is empty.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
