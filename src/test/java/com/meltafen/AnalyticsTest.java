/*
 * Robolectric tests that drive the SDK through ControlActivity and its dialogs. They then check
 * the analysis requests the local server recorded and the events the tracker libraries logged.
 * Each test starts the app with its own device id and uses a user named with System.nanoTime(), so
 * the server records it filters on come from this run only. The helpers query the server by action
 * and field, gather log messages by tag and wait on conditions; the tests also set AppConfig
 * values and restart the heartbeat to check its interval handling.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.UsersModel;
import com.meltafen.view.ControlActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

    /** The analysis requests the server recorded for the action whose field key has the value. */
    static JSONArray records(String action, String key, String value) {
        // Every failure becomes a RuntimeException, so callers need no throws clause.
        try (InputStream in = new URL("http://localhost/api/Analysis/Records?Action=" + action).openStream()) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("Data").getJSONArray("Records"), found = new JSONArray();
            // Values are compared as text through optString, so a numeric UserId matches its
            // String.valueOf form.
            for (int i = 0; i < all.length(); i++)
                if (value.equals(all.getJSONObject(i).optString(key)))
                    found.put(all.getJSONObject(i));
            return found;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        // Joins every message logged under the tag, one per line, so a test can search them all
        // with contains().
        ShadowLog.getLogsForTag(tag).forEach(log -> text.append(log.msg).append('\n'));
        return text.toString();
    }

    static void pause(long ms) {
        // The deadline is fixed before waiting, so the pause lasts at least ms.
        long end = System.currentTimeMillis() + ms;
        waitFor("a pause", () -> System.currentTimeMillis() >= end);
    }

    /** Starts the app with a device id of its own, so the server's records can be told apart. */
    static String startApp() {
        // A nanoTime-based id differs on each call, so the Activate record found later belongs to
        // this start only.
        String device = "dev" + System.nanoTime();
        AppData.init().set("ANDROID_ID", device);
        waitForConfig();
        // Waiting for activation puts the Activate record on the server before any assertion reads
        // it.
        waitFor("the activation", () -> AppData.init().get("Analy_Activate").equals("1"));
        return device;
    }

    static Dialog loginDialog(ControlActivity activity) {
        activity.findViewById(Res.Id(activity, "btnGMLogin")).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginFromControlActivitySendsRoleDataEventsAndHeartbeat() {
        String device = startApp();
        ControlActivity activity = startControlActivity();
        view(loginDialog(activity), "txtregister").performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        // "a" plus the nanoTime digits starts with a letter and holds only letters and digits, so
        // it passes the name rule; "secret1" has 7 non-space characters, inside the 6 to 32 range.
        String name = "a" + System.nanoTime();
        ((EditText) view(reg, "txtusername")).setText(name);
        ((EditText) view(reg, "txtpassword")).setText("secret1");
        ((EditText) view(reg, "txtpassword1")).setText("secret1");
        ((CheckBox) view(reg, "cbAgree")).setChecked(true);
        view(reg, "btnRegister").performClick();
        waitFor("the login", () -> !AppData.init().get("UserKey").isEmpty());
        String userId = String.valueOf(UsersModel.init().getLoginUserId());
        waitFor("InGame", () -> records("InGame", "UserId", userId).length() > 0);

        JSONArray activate = records("Activate", "DeviceId", device);
        assertEquals(activate.toString(), 1, activate.length());
        // parameters without a value are left out
        assertFalse(activate.toString(), activate.optJSONObject(0).has("ServerId"));
        JSONObject inGame = records("InGame", "UserId", userId).optJSONObject(0);
        String[] expected = {"UserName", name, "ServerId", "1", "RoleId", "40001", "RoleName", "胯下有奇迹",
                "RoleLevel", "51", "VipLv", "8", "Exp", "5000", "Stage", "0", "GameId", "1001",
                "PackageType", "googleplay", "SystemId", "1", "DeviceId", device};
        // expected holds key/value pairs, so the loop steps by two and compares each key's value.
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(inGame.toString(), expected[i + 1], inGame.optString(expected[i]));

        Map<String, String> user = UsersModel.init().getCurrentLogin("");
        assertEquals("胯下有奇迹", user.get("RoleName"));
        assertEquals("51", user.get("RoleLevel"));

        // The assertions below show that this button leads to a purchase, which every tracker
        // logs.
        activity.findViewById(Res.Id(activity, "btnOpenStoreReview")).performClick();
        String fb = logs("AppEventsLogger"), fire = logs("FirebaseAnalytics"), af = logs("AppsFlyerLib"), xm = logs("XMLogManager");
        for (String event : new String[]{"fb_mobile_complete_registration {UserId=" + userId, "Platform_Login {UserId=" + userId,
                "In_Game {RoleId=40001", "fb_mobile_level_achieved {", "logPurchase 0.1 USD"})
            assertTrue(event + " in " + fb, fb.contains(event));
        for (String event : new String[]{"sign_up {method=Platform_Register}", "login {method=Platform_Login}", "earn_virtual_currency {"})
            assertTrue(event + " in " + fire, fire.contains(event));
        for (String event : new String[]{"af_complete_registration", "af_login", "logEvent InGame", "af_level_achieved {af_level=51}", "af_purchase"})
            assertTrue(event + " in " + af, af.contains(event));
        assertTrue(xm, xm.contains("actentryid=reg") && xm.contains("actentryid=pay"));

        // the heartbeat, at a short interval, until it is stopped
        AppConfig.init().set("AnalyHeartbeatTimeInterval", "200");
        // Stopping first replaces the heartbeat the login started, so the 200 interval takes
        // effect.
        AnalyUtil.init(null).StopHeartbeat();
        long start = System.currentTimeMillis();
        AnalyUtil.init(null).StartHeartbeat();
        waitFor("three heartbeats", () -> records("Heartbeat", "UserId", userId).length() >= 3);
        // With a 200 interval, this bound holds only if the first beat also waits an interval, so
        // three beats land near 200, 400 and 600 ms.
        assertTrue(System.currentTimeMillis() - start >= 550);
        assertEquals("51", records("Heartbeat", "UserId", userId).optJSONObject(0).optString("RoleLevel"));
        AnalyUtil.init(null).StopHeartbeat();
        // The 300 ms pause lets a beat already under way reach the server before counting. 800 ms
        // later, four intervals on, the count must not have grown.
        pause(300);
        int beats = records("Heartbeat", "UserId", userId).length();
        pause(800);
        assertEquals(beats, records("Heartbeat", "UserId", userId).length());
    }

    @Test
    public void knownUserSwitchedOffTrackersAndHeartbeatIntervalZero() throws Exception {
        startApp();
        String name = "k" + System.nanoTime();
        // The user is created straight through the server's Register endpoint, so the SDK sees a
        // known account and sends no registration event.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost/api/User/Register").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(("UserName=" + name + "&Password=secret1").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, conn.getResponseCode());
        // With these top-up switches at 0 and XuYanZeAppTypeId cleared, the purchase below must
        // log nothing under Facebook, Firebase or XMLogManager.
        AppConfig.init().set("OpenFBTopupEventsRecord", "0");
        AppConfig.init().set("OpenFirebaseTopupEventsRecord", "0");
        AppConfig.init().set("XuYanZeAppTypeId", "");

        ControlActivity activity = startControlActivity();
        Dialog login = loginDialog(activity);
        ((EditText) view(login, "txtusername")).setText(name);
        ((EditText) view(login, "txtpassword")).setText("secret1");
        view(login, "btnUserLogin").performClick();
        waitFor("the login", () -> !AppData.init().get("UserKey").isEmpty());
        String userId = String.valueOf(UsersModel.init().getLoginUserId());
        waitFor("InGame", () -> records("InGame", "UserId", userId).length() > 0);
        // a known user logs in without a registration event
        assertTrue(logs("AppEventsLogger").contains("Platform_Login {UserId=" + userId));
        assertFalse(logs("AppEventsLogger").contains("registration"));
        assertFalse(logs("FirebaseAnalytics").contains("sign_up"));

        // purchase: only AppsFlyer is always on
        ShadowLog.clear();
        activity.findViewById(Res.Id(activity, "btnOpenStoreReview")).performClick();
        assertTrue(logs("AppsFlyerLib").contains("af_purchase"));
        assertEquals("", logs("AppEventsLogger") + logs("FirebaseAnalytics") + logs("XMLogManager"));

        // interval 0: no heartbeat; a later start with an interval runs
        AppConfig.init().set("AnalyHeartbeatTimeInterval", "0");
        AnalyUtil.init(null).StopHeartbeat();
        // A start while the interval is 0 sends nothing, and the later start below still runs
        // without a stop in between.
        AnalyUtil.init(null).StartHeartbeat();
        pause(800);
        assertEquals(0, records("Heartbeat", "UserId", userId).length());
        AppConfig.init().set("AnalyHeartbeatTimeInterval", "200");
        AnalyUtil.init(null).StartHeartbeat();
        waitFor("a heartbeat", () -> records("Heartbeat", "UserId", userId).length() > 0);
    }
}
