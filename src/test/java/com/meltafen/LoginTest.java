/*
 * Robolectric tests drive the SDK's login screens through ControlActivity's buttons: the GM login
 * dialog, registration, change account, and guest and Facebook logins. Each test waits for the
 * remote config and starts ControlActivity. It then clicks a button, takes the newest dialog from
 * ShadowDialog, fills fields found by resource id name and clicks again. waitFor lets the SDK's
 * background work finish before checks on UsersModel's current login, AppData's UserKey, alert and
 * toast texts, and log lines. The helpers at the end share this pattern. SdkTestBase clears the
 * SDK's static state after each test, so no test depends on another's login.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.meltafen.utils.UsersModel;
import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {

    @Test
    public void registeredAccountLogsIn() {
        // The config must be stored before ControlActivity starts; waitForConfig also idles the
        // looper 300 ms so the start-up's monitor can call OnSuccess.
        waitForConfig();
        ControlActivity activity = startControlActivity();
        // open returns ShadowDialog's latest dialog, so the button click must show the dialog
        // synchronously.
        Dialog login = open(activity, "btnGMLogin");
        back(login);
        // The login screen ignores back, unlike the change-account screen checked at the end of
        // changeAccountPicksASavedAccountAfterDeletingAnother.
        assertTrue("the back key leaves the login screen open", login.isShowing());
        // A nanoTime suffix keeps the name from matching one registered by an earlier test or run.
        String name = "u" + System.nanoTime();
        registerAndLogIn(login, name);

        // getCurrentLogin("") returns the stored record of the logged-in user as a map keyed by
        // column name.
        Map<String, String> user = new UsersModel(activity).getCurrentLogin("");
        assertEquals(name, user.get("UserName"));
        assertEquals("secret1", user.get("Password"));
        // Registered accounts carry RegType 1003, guests 1001 and Facebook accounts 1 (see
        // guestAndFacebookLoginsComplete).
        assertEquals("1003", user.get("RegType"));
        assertFalse(user.get("UserSign").isEmpty());
        assertEquals(user.get("UserKey"), AppData.init().get("UserKey"));
        // The success alert's message is the UserId followed by a fixed suffix.
        assertEquals(user.get("UserId") + "登錄成功", alertMessage());
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The floating button is expected as the last child added to the content frame, visible
        // and labelled SDK.
        View floatButton = content.getChildAt(content.getChildCount() - 1);
        assertTrue(floatButton instanceof Button && floatButton.getVisibility() == View.VISIBLE
                && ((Button) floatButton).getText().toString().equals("SDK"));
    }

    @Test
    public void inputChecksEyeFindPasswordTestAccountAndSwitches() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        Dialog login = open(activity, "btnGMLogin");
        // With the default config both the register link and the guest button show; the end of
        // this test hides them through AppConfig.
        assertEquals(View.VISIBLE, view(login, "txtregister").getVisibility());
        assertEquals(View.VISIBLE, view(login, "btnGuestLogin").getVisibility());

        // A five-character name ("abc12") is refused with the user-name tip; the six-character
        // "abcdef" passes, so the next call fails on its five-character password instead.
        logIn(login, "abc12", "secret1");
        assertEquals(Res.getString(activity, "sdk_tip_UserName"), ShadowToast.getTextOfLatestToast());
        logIn(login, "abcdef", "12345");
        assertEquals(Res.getString(activity, "sdk_tip_Password"), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, input that passes both checks gets the network-error toast; the
        // saved NetworkInfo is put back so later steps reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(login, "abcdef", "123456");
        assertEquals(Res.getString(activity, "sdk_networkError"), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        EditText password = view(login, "txtpassword");
        View eye = view(login, "btnDisplay");
        // The first click shows the password as plain text and switches to the open-eye drawable;
        // the second restores the password type, the closed-eye drawable and the "Show" label.
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(Res.drawable(activity, "sdk_icon_eye_true"), shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(Res.drawable(activity, "sdk_icon_eye_false"), shadowOf(eye.getBackground()).getCreatedFromResId());
        assertEquals("Show", ((Button) eye).getText().toString());

        // The find-password link opens a separate browser dialog whose WebView loads the FindPW
        // page under the user domain.
        view(login, "txtre_password").performClick();
        Dialog browser = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) view(browser, "webView")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/user/FindPW?&TypeId="));
        view(browser, "btnClose").performClick();
        assertFalse(browser.isShowing());
        // Closing the browser leaves the login dialog underneath still open.
        assertTrue(login.isShowing());

        // Logging in with this account is checked only by the next activity started being
        // ControlActivity.
        logIn(login, "gmtest789632145", "789632145");
        assertEquals(ControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // These flags are read when a screen opens, so the change-account dialog opened afterwards
        // hides both the register link and the guest button.
        AppConfig.init().set("OpenRegister", "0");
        AppConfig.init().set("OpenGuest", "0");
        Dialog change = open(activity, "btnChangeAccount");
        assertEquals(View.GONE, view(change, "txtregister").getVisibility());
        assertEquals(View.GONE, view(change, "btnGuestLogin").getVisibility());
    }

    @Test
    public void changeAccountPicksASavedAccountAfterDeletingAnother() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        // Distinct prefixes keep the two names distinct even if the two nanoTime calls return
        // close values.
        String first = "a" + System.nanoTime(), second = "b" + System.nanoTime();
        registerAndLogIn(open(activity, "btnGMLogin"), first);
        // The first account's key and id are kept to prove later that switching back restores that
        // session.
        String firstKey = AppData.init().get("UserKey"), firstId = new UsersModel(activity).getCurrentLogin("").get("UserId");
        registerAndLogIn(open(activity, "btnChangeAccount"), second);

        Dialog change = open(activity, "btnChangeAccount");
        // The change-account dialog opens with the most recently logged-in name already filled in.
        assertEquals(second, ((EditText) view(change, "txtusername")).getText().toString());
        type(change, "txtpassword", "wrong12");
        view(change, "btnUserLogin").performClick();
        // A wrong password brings the refusal alert and keeps the dialog open.
        waitFor("the refusal", () -> "Wrong user name or password".equals(alertMessage()));
        assertTrue(change.isShowing());
        view(change, "btnmoreuser").performClick();
        LinearLayout list = view(ShadowDialog.getLatestDialog(), "layoutUserList");
        // Both registered accounts were saved, one row each.
        assertEquals(2, list.getChildCount());
        // Deleting row 0 leaves only the first account in storage, so row 0 held the newer one;
        // the list is newest first.
        list.getChildAt(0).findViewById(Res.Id(activity, "btnDelete")).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(List.of(first), new UsersModel(activity).getUserList(EnumDT.ENUserType.UserLogin.index, 10)
                .stream().map(user -> user.get("UserName")).collect(Collectors.toList()));
        list.getChildAt(0).findViewById(Res.Id(activity, "txtUserName")).performClick();
        // Picking the remaining row fills its name and saved password asynchronously, hence the
        // wait.
        waitFor("the picked account", () -> first.equals(((EditText) view(change, "txtusername")).getText().toString()));
        assertEquals("secret1", ((EditText) view(change, "txtpassword")).getText().toString());

        view(change, "btnUserLogin").performClick();
        // Success is detected by AppData's UserKey returning to the first account's key.
        waitFor("the login as " + first, () -> firstKey.equals(AppData.init().get("UserKey")));
        assertFalse(change.isShowing());
        // loggedIn checks that ControlActivity's change-account callback logged this UserId.
        assertTrue(loggedIn(firstId));

        Dialog again = open(activity, "btnChangeAccount");
        back(again);
        assertFalse("the back key closes the change-account screen", again.isShowing());
    }

    @Test
    public void guestAndFacebookLoginsComplete() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        String device = "device" + System.nanoTime();
        // Setting ANDROID_ID to a fresh value makes a new guest, whose user name is that id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        Dialog first = open(activity, "btnGMLogin");
        view(first, "btnGuestLogin").performClick();
        waitFor("the guest login", () -> !first.isShowing());
        Map<String, String> guest = new UsersModel(activity).getCurrentLogin("");
        assertEquals(device, guest.get("UserName"));
        assertEquals(device, AppData.init().get("ANDROID_ID"));
        assertEquals("1001", guest.get("RegType"));
        assertEquals(guest.get("UserKey"), AppData.init().get("UserKey"));
        assertEquals(guest.get("UserId") + "登錄成功", alertMessage());
        Dialog again = open(activity, "btnChangeAccount");
        view(again, "btnGuestLogin").performClick();
        waitFor("the guest's second login", () -> !again.isShowing());
        // A second guest login from the same device returns the same UserId, and the
        // Guest_Register event is logged only once.
        assertTrue("the same guest", loggedIn(guest.get("UserId")));
        assertEquals("registered once", 1, ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .filter(log -> log.msg.contains("Guest_Register")).count());

        Dialog login = open(activity, "btnChangeAccount");
        ShadowActivity shadow = shadowOf(activity);
        // The Facebook button starts an activity for result with LoginManager's request code; a
        // cancelled result only shows the cancel toast.
        view(login, "btnFacebookLogin").performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(LoginManager.REQUEST_CODE, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Res.getString(activity, "sdk_FB_CancelLogin"), ShadowToast.getTextOfLatestToast());

        String fbId = "fb" + System.nanoTime();
        view(login, "btnFacebookLogin").performClick();
        // A RESULT_OK answer carrying user id and email extras completes the login; the account
        // name is "tfb_" plus that id.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, fbId).putExtra(LoginManager.EXTRA_EMAIL, fbId + "@example.com"));
        waitFor("the Facebook login", () -> !login.isShowing());
        Map<String, String> fb = new UsersModel(activity).getCurrentLogin("");
        assertEquals("tfb_" + fbId, fb.get("UserName"));
        assertEquals("1", fb.get("RegType"));
        assertEquals(fb.get("UserKey"), AppData.init().get("UserKey"));
        assertTrue(loggedIn(fb.get("UserId")));
    }

    private static Dialog open(ControlActivity activity, String button) {
        activity.findViewById(Res.Id(activity, button)).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    /**
     * Fills both fields and clicks without waiting; callers check a toast at once or wait for the
     * outcome themselves.
     */
    private static void logIn(Dialog login, String name, String password) {
        type(login, "txtusername", name);
        type(login, "txtpassword", password);
        view(login, "btnUserLogin").performClick();
    }

    /** Registers the name with password secret1 from the login screen, which then logs it in. */
    private static void registerAndLogIn(Dialog login, String name) {
        // The register link opens a second dialog over the login dialog; after registering, both
        // must be closed.
        view(login, "txtregister").performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        type(reg, "txtusername", name);
        type(reg, "txtpassword", "secret1");
        type(reg, "txtpassword1", "secret1");
        ((CheckBox) view(reg, "cbAgree")).setChecked(true);
        view(reg, "btnRegister").performClick();
        // Registration finishes asynchronously; the wait ends when UsersModel reports the new name
        // as logged in.
        waitFor("the login of " + name, () -> name.equals(new UsersModel(login.getContext()).getLoginUserName()));
        assertFalse(reg.isShowing());
        assertFalse(login.isShowing());
    }

    private static void back(Dialog dialog) {
        // Pending main-looper work runs first, so the dialog is fully shown before the key
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // A Dialog acts on back at the key-up that follows a tracked key-down, so both events are
        // sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** ControlActivity's change-account callback got the UserId. */
    private static boolean loggedIn(String userId) {
        // Matches "test"-tagged log lines ending in "===" plus the id.
        return ShadowLog.getLogsForTag("test").stream().anyMatch(log -> log.msg.endsWith("===" + userId));
    }

    private static String alertMessage() {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet; String.valueOf turns the CharSequence
        // message into a String.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }
}
