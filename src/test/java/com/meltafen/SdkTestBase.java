package com.meltafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.view.ControlActivity;
import com.meltafen.view.SDKBaseView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The SDK keeps its singletons in static fields, as one app process would; Robolectric runs every
 * test in the same class loader, so each test starts from a fresh process state again.
 */
public abstract class SdkTestBase {

    @After
    public void resetProcessState() throws Exception {
        AnalyUtil.init(null).StopHeartbeat();
        for (Field field : AppConfig.class.getDeclaredFields()) {
            boolean cache = Modifier.isStatic(field.getModifiers()) && field.getType() == String.class;
            if (cache && !field.getName().equals("TableName"))
                setStatic(AppConfig.class, field.getName(), "");
        }
        setStatic(AppConfig.class, "SystemId", 0);
        setStatic(AppConfig.class, "LoginTimeout", 0L);
        setStatic(AppConfig.class, "instance", null);
        setStatic(AppData.class, "appdata", null);
        setStatic(UsersModel.class, "users", null);
        setStatic(Comm_Order.class, "_this", null);
        setStatic(AnalyUtil.class, "_AnalyUtil", null);
        setStatic(SDKApp.class, "mAbnormalOrderLastId", 0);
        setStatic(SDKApp.class, "mBindView", null);
        setStatic(FloatMenuButton.class, "instance", null);
        ((List<?>) getStatic(SDKBaseView.class, "openViews")).clear();
        GoogleSignIn.clearLastSignedInAccount();
        BillingClient.resetTestStore();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Runs the main looper (and its clock) until the condition holds, while the SDK's own threads
     * talk to the stand-in server.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The start-up has fetched and stored the remote config.
     */
    public static void waitForConfig() {
        waitFor("the remote config", () -> !AppConfig.init().getVersion().isEmpty());
        // the start-up's monitor sees the stored config at its next look and calls OnSuccess
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    public static ControlActivity startControlActivity() {
        return Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    /**
     * Registers a new account from ControlActivity's login button; the SDK logs it in.
     */
    public static ControlActivity loggedIn() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        activity.findViewById(Res.Id(activity, "btnGMLogin")).performClick();
        view(ShadowDialog.getLatestDialog(), "txtregister").performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        ((EditText) view(reg, "txtusername")).setText("u" + System.nanoTime() % 1000000000000L);
        ((EditText) view(reg, "txtpassword")).setText("secret1");
        ((EditText) view(reg, "txtpassword1")).setText("secret1");
        ((CheckBox) view(reg, "cbAgree")).setChecked(true);
        view(reg, "btnRegister").performClick();
        waitFor("the login", () -> !AppData.init().get("UserKey").isEmpty());
        return activity;
    }

    /**
     * A view of an SDK screen (a dialog) by its id name.
     */
    public static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(Res.Id(dialog.getContext(), id));
    }

    public static String content(ControlActivity activity) {
        EditText content = activity.findViewById(Res.Id(activity, "Content"));
        return content.getText().toString();
    }
}
