/*
 * Robolectric tests of account binding for guests. A guest logs in from ControlActivity with a
 * fresh device id, then binds a platform, Google or Facebook account, and the tests check the
 * stored Users row and what the bind callback received. The callback passed to SDKApp.bindAccount
 * adds one comma-joined entry to got per call, and bind holds the latest BindView dialog. Sign-in
 * screens are answered through Robolectric's started-activity results, with request code 221 for
 * Google and LoginManager.REQUEST_CODE for Facebook. A second guest using an already bound
 * identity ends up as the first guest's user.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.meltafen.utils.UsersModel;
import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BindTest extends SdkTestBase {
    private ControlActivity activity;
    /** What the bind callback received: UserId, UserSign, type, ChannelPlatformUId. */
    private final List<String> got = new ArrayList<>();
    private Dialog bind;

    /** A new guest (a device id of its own) logs in from ControlActivity; its Users row. */
    private Map<String, String> guestLogin() {
        // The previous UserKey lets the wait below tell when the new guest's login has replaced
        // it.
        String before = AppData.init().get("UserKey");
        AppData.init().set("ANDROID_ID", "dev" + System.nanoTime());
        click("btnGMLogin");
        view(ShadowDialog.getLatestDialog(), "btnGuestLogin").performClick();
        waitFor("the guest login", () -> !AppData.init().get("UserKey").equals(before));
        return row(AppData.init().get("UserKey"));
    }

    private Map<String, String> row(String userKey) {
        // Passes a condition on UserKey to getCurrentLogin, so the row of that key is returned.
        return new UsersModel(activity).getCurrentLogin("UserKey = '" + userKey + "'");
    }

    private void click(String button) {
        activity.findViewById(Res.Id(activity, button)).performClick();
    }

    private String string(String name) {
        return Res.getString(activity, name);
    }

    private void fill(Dialog form, String name, String password, String password1) {
        ((EditText) view(form, "txtusername")).setText(name);
        ((EditText) view(form, "txtpassword")).setText(password);
        ((EditText) view(form, "txtpassword1")).setText(password1);
        // btnBindAccount submits the form, so each call runs the form checks again on these
        // values.
        view(form, "btnBindAccount").performClick();
    }

    @Test
    public void guestBindsPlatformAccountFromControlActivity() {
        waitForConfig();
        activity = startControlActivity();
        Map<String, String> guest = guestLogin();
        click("btnBindAccount");
        bind = ShadowDialog.getLatestDialog();
        view(bind, "btnPlatformLogin").performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        String name = "b" + System.nanoTime();

        // cbAgree is still unticked, so this first submit stops at the privacy tip before any
        // field is checked.
        fill(form, name, "secret1", "secret1");
        assertEquals(string("sdk_pleaseagreeprivacy"), ShadowToast.getTextOfLatestToast());
        view(form, "txtAgree").performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.init().getPrivacyURL(), shadowOf((WebView) view(privacy, "webView")).getLastLoadedUrl());
        // btnAgree ticks cbAgree on the form and closes the privacy dialog.
        view(privacy, "btnAgree").performClick();
        assertTrue(((CheckBox) view(form, "cbAgree")).isChecked());
        assertFalse(privacy.isShowing());
        // A leading "1" breaks the rule that a name starts with a letter.
        fill(form, "1" + name, "secret1", "secret1");
        assertEquals(string("sdk_tip_UserName"), ShadowToast.getTextOfLatestToast());
        // "short" has 5 characters, one under the minimum of 6.
        fill(form, name, "short", "short");
        assertEquals(string("sdk_tip_Password"), ShadowToast.getTextOfLatestToast());
        // Name and password pass here, and only the confirmation check fails.
        fill(form, name, "secret1", "secret2");
        assertEquals(string("sdk_tip_PasswordVerify"), ShadowToast.getTextOfLatestToast());

        fill(form, name, "secret1", "secret1");
        // A successful bind closes the form. The row then carries the chosen name and RegType 1003
        // but keeps the guest's UserId and UserSign.
        waitFor("the bind", () -> !form.isShowing());
        Map<String, String> user = row(guest.get("UserKey"));
        assertEquals(name, user.get("UserName"));
        assertEquals("1003", user.get("RegType"));
        assertEquals(guest.get("UserId"), user.get("UserId"));
        assertEquals(guest.get("UserSign"), user.get("UserSign"));
        assertFalse(bind.isShowing());

        // ControlActivity's Google sign-in goes to no closed BindView: the bound row stays as it is
        click("btnGoogleLogin");
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(221, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID, "gp" + System.nanoTime()));
        // A fixed two-second wait gives any stray bind time to happen before the row is checked.
        long end = System.currentTimeMillis() + 2000;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        assertEquals(name, row(guest.get("UserKey")).get("UserName"));

        // another guest can't take a bound name: the server's refusal is shown and the form stays;
        // a free name binds it and the callback gets its UserId and UserSign
        Map<String, String> guest2 = guestLogin();
        // Platform login opens a form, not a sign-in screen, so signIn returns false and the form
        // becomes the latest dialog.
        assertFalse(signIn("btnPlatformLogin", 0, 0, null));
        Dialog form2 = ShadowDialog.getLatestDialog();
        ((CheckBox) view(form2, "cbAgree")).setChecked(true);
        fill(form2, name, "secret1", "secret1");
        // The refusal arrives as an alert whose message contains the server's text.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already bound"));
        assertTrue(form2.isShowing());
        fill(form2, name + "x", "secret1", "secret1");
        waitFor("the callback", () -> got.size() == 1);
        // A platform bind passes no ChannelPlatformUId, so the last field prints as null; 1003
        // matches the RegType of the bound row above.
        assertEquals(guest2.get("UserId") + "," + guest2.get("UserSign") + ",1003,null", got.get(0));
        assertFalse(form2.isShowing() || bind.isShowing());
    }

    /**
     * Opens BindView by SDKApp.bindAccount and clicks the button; a sign-in screen it starts
     * answers with the given result. False when no screen was started.
     */
    private boolean signIn(String button, int requestCode, int resultCode, Intent answer) {
        SDKApp.bindAccount(activity, (uid, sign, type, ext) ->
                got.add(uid + "," + sign + "," + type + "," + ext.get("ChannelPlatformUId")));
        bind = ShadowDialog.getLatestDialog();
        view(bind, button).performClick();
        // This is the sign-in screen, if the button started one for a result.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null)
            return false;
        assertEquals(requestCode, screen.requestCode);
        // receiveResult delivers the answer to the activity's result handling as the platform
        // would.
        shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
        return true;
    }

    private String bindOrLogin(String button, int requestCode, Intent answer) {
        // The size before the call marks where the new entry will land, so earlier entries are not
        // mistaken for it.
        int calls = got.size();
        signIn(button, requestCode, Activity.RESULT_OK, answer);
        waitFor("the callback", () -> got.size() > calls);
        assertFalse(bind.isShowing());
        return got.get(calls);
    }

    @Test
    public void googleBindsNewIdentityAndLogsInBoundOne() {
        waitForConfig();
        activity = startControlActivity();
        click("btnGoogleLogin");
        // While no account is cached, ControlActivity's Google button starts the sign-in screen
        // with request code 221.
        assertEquals(221, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Map<String, String> guest = guestLogin();
        String id = "gp" + System.nanoTime();

        // A cancelled Google sign-in shows an alert with the cancel message.
        signIn("btnGoogleLogin", 221, Activity.RESULT_CANCELED, null);
        assertEquals("Sign in with google cancel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Intent answer = new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@gmail.com");
        // The callback gets the guest's own UserId and UserSign, type 2 for Google, and the Google
        // id as ChannelPlatformUId.
        assertEquals(guest.get("UserId") + "," + guest.get("UserSign") + ",2," + id,
                bindOrLogin("btnGoogleLogin", 221, answer));
        Map<String, String> user = row(guest.get("UserKey"));
        assertEquals(id + "," + id + "@gmail.com,player_" + id + ",2",
                user.get("GPId") + "," + user.get("GPEmail") + "," + user.get("GPPlayerId") + "," + user.get("RegType"));

        // the account is cached now: ControlActivity's button only logs it
        click("btnGoogleLogin");
        // With the account cached, no sign-in screen starts, and BindView only logs the account's
        // email.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("BindView").stream().anyMatch(l -> l.msg.endsWith("Email: " + id + "@gmail.com")));

        // another guest signing in with the bound identity logs in as its user
        guestLogin();
        // With the identity cached no screen starts, so signIn returns false, yet the callback
        // still fires with the first guest's user.
        assertFalse(signIn("btnGoogleLogin", 221, 0, null));
        waitFor("the login", () -> got.size() == 2);
        assertTrue(got.get(1), got.get(1).startsWith(guest.get("UserId") + "," + guest.get("UserSign") + ",2,"));
        // The current UserKey switches to the first guest's, which shows this was a login rather
        // than a new bind.
        assertEquals(guest.get("UserKey"), AppData.init().get("UserKey"));
    }

    @Test
    public void facebookBindsNewIdentityAndLogsInBoundOne() {
        waitForConfig();
        activity = startControlActivity();
        Map<String, String> guest = guestLogin();
        String id = "fb" + System.nanoTime();

        // A cancelled Facebook sign-in shows a toast rather than an alert.
        signIn("btnFacebookLogin", LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(string("sdk_FB_CancelLogin"), ShadowToast.getTextOfLatestToast());
        Intent answer = new Intent().putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_EMAIL, id + "@fb.com");
        // Type 1 marks Facebook, with the Facebook user id as ChannelPlatformUId.
        assertEquals(guest.get("UserId") + "," + guest.get("UserSign") + ",1," + id,
                bindOrLogin("btnFacebookLogin", LoginManager.REQUEST_CODE, answer));
        Map<String, String> user = row(guest.get("UserKey"));
        assertEquals(id + "," + id + "@fb.com,tfb_" + id + ",1",
                user.get("FBId") + "," + user.get("FBEmail") + "," + user.get("FBTokenforbusiness") + "," + user.get("RegType"));

        guestLogin();
        // The same answer given to a second guest logs in as the first guest's user instead of
        // binding again.
        String login = bindOrLogin("btnFacebookLogin", LoginManager.REQUEST_CODE, answer);
        assertTrue(login, login.startsWith(guest.get("UserId") + "," + guest.get("UserSign") + ",1,"));
        assertEquals(guest.get("UserKey"), AppData.init().get("UserKey"));
    }
}
