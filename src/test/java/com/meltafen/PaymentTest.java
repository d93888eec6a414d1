package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.meltafen.utils.Comm_Order;
import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestBase {

    /** Registers a new account from ControlActivity's login button. */
    private static ControlActivity loggedIn() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        activity.findViewById(Res.Id(activity, "btnGMLogin")).performClick();
        view(ShadowDialog.getLatestDialog(), "txtregister").performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        ((EditText) view(reg, "txtusername")).setText("p" + System.nanoTime() % 1000000000L);
        ((EditText) view(reg, "txtpassword")).setText("secret1");
        ((EditText) view(reg, "txtpassword1")).setText("secret1");
        ((CheckBox) view(reg, "cbAgree")).setChecked(true);
        view(reg, "btnRegister").performClick();
        waitFor("the login", () -> !AppData.init().get("UserKey").isEmpty());
        return activity;
    }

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
        assertTrue(row(orderSN).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.contains(orderSN)));
    }
}
