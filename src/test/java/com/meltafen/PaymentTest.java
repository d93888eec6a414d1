package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.meltafen.utils.Comm_Order;
import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestBase {

    /** Clicks btnPay and returns the message of the dialog ControlActivity shows for the answer. */
    private static String pay(ControlActivity activity) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(Res.Id(activity, "btnPay")).performClick();
        waitFor("the payment answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Map<String, String> row(String orderSN) {
        return Comm_Order.init().getDB().getOne(Comm_Order.init().getDB().GetFieldsString(), "OrderSN='" + orderSN + "'", "ID");
    }

    @Test
    public void payFromControlActivity() {
        ControlActivity activity = loggedIn();
        String unpaid = pay(activity);
        assertTrue(unpaid, unpaid.startsWith("GM"));
        assertEquals("0", row(unpaid).get("Status"));

        BillingClient.setTestPaying(true);
        String paid = pay(activity);
        assertTrue(paid, paid.startsWith("支付成功，接收到的订单号：GM"));
        String orderSN = paid.substring(paid.indexOf("GM"));
        // the purchase went to the new order, not to the cancelled one, and the confirmed order left the table
        assertNotEquals(unpaid, orderSN);
        assertTrue(row(orderSN).isEmpty());
        assertEquals("0", row(unpaid).get("Status"));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.contains("0.99 USD") && l.msg.contains(orderSN)));
    }

    /** The stand-in user pays Google through the test's own client, and no app consumes the purchase. */
    private static void boughtButNotConsumed(ControlActivity activity, String item) throws Exception {
        BillingClient.setTestPaying(true);
        BillingClient client = BillingClient.newBuilder(activity).setListener((result, purchases) -> {}).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {}
            public void onBillingServiceDisconnected() {}
        });
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSkuDetails(new SkuDetails("{\"productId\":\"" + item + "\",\"type\":\"inapp\"}")).build());
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.setTestPaying(false);
    }

    @Test
    public void paymentBranches() throws Exception {
        ControlActivity activity = loggedIn();
        // an item the pay server doesn't sell: no order, onError without an order number, nothing recorded
        String[] answer = new String[1];
        SDKApp.Payment(activity, "g1", "no.such.item", "4", "1", "n", "1", "", new GMInterface.PayCallback() {
            public void onSuccess(String orderSN, String json) { answer[0] = "success"; }
            public void onError(String orderSN) { answer[0] = orderSN; }
        }, "0", "0", "0");
        waitFor("the refused order", () -> answer[0] != null);
        assertEquals("", answer[0]);
        assertEquals(0, Comm_Order.init().getDB().Count("1=1"));

        // Google charged a purchase the app never consumed (it died first): the next btnPay, while unpaid,
        // finds it and hands it to its new order
        boughtButNotConsumed(activity, "com.tenku.gp.60");
        String recovered = pay(activity);
        assertTrue(recovered, recovered.startsWith("支付成功，接收到的订单号：GM"));
        assertEquals(0, Comm_Order.init().getDB().Count("1=1"));
        // an unconsumed purchase that no order waits for: the server refuses to verify it
        boughtButNotConsumed(activity, "com.tenku.gp.300");
        assertEquals("", pay(activity));
    }

    @Test
    public void unfinishedOrdersAtNextStart() {
        ControlActivity first = loggedIn();
        BillingClient.setTestPaying(true);
        String[] paid = new String[1];
        SDKApp.Payment(first, "g1", "com.tenku.gp.60", "4", "1", "n", "1", "", new GMInterface.PayCallback() {
            public void onSuccess(String orderSN, String json) { paid[0] = orderSN; } // not delivered yet
            public void onError(String orderSN) { paid[0] = "error"; }
        }, "0", "0", "0");
        waitFor("the payment", () -> paid[0] != null);
        assertEquals("2", row(paid[0]).get("Status"));
        BillingClient.setTestPaying(false);
        // two purchases recorded (one not of the order's item), then the app died before the server answered;
        // a third order was cancelled (status 0)
        String unverified = pay(first), mismatched = pay(first), cancelled = pay(first);
        String a = "" + System.nanoTime(), b = a + "1";
        Comm_Order.init().PurchaseSuccess(unverified, "GPA." + a, purchase("com.tenku.gp.60", a), "t" + a);
        Comm_Order.init().PurchaseSuccess(mismatched, "GPA." + b, purchase("com.tenku.gp.300", b), "t" + b);

        ShadowLog.clear();
        startControlActivity();
        waitFor("the end of the check", () -> ShadowLog.getLogsForTag("Test").stream().anyMatch(l -> l.msg.contains("异常订单检查完毕")));
        String handed = ShadowLog.getLogsForTag("Test").toString();
        assertTrue(handed, handed.contains("OrderSN=" + paid[0]) && handed.contains("OrderSN=" + unverified));
        assertFalse(handed, handed.contains(mismatched) || handed.contains(cancelled));
        assertEquals("0", row(cancelled).get("Status"));
        assertTrue(row(paid[0]).isEmpty() && row(unverified).isEmpty());
        assertEquals("3", row(mismatched).get("Status"));
        assertEquals("1", row(mismatched).get("handleCount"));
    }

    private static String purchase(String item, String id) {
        return "{\"orderId\":\"GPA." + id + "\",\"productId\":\"" + item + "\",\"purchaseToken\":\"t" + id + "\"}";
    }
}
