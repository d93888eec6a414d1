/*
 * Robolectric tests of the floating menu after a login from ControlActivity: the button added to
 * the activity's content frame, the rows the menu shows, and where each entry leads. AppConfig
 * switches and URLs decide which rows show and whether an entry starts a browser activity, so the
 * second test changes them before logging in. opened() clicks an entry and returns the URL of the
 * ACTION_VIEW activity it started, or null when none started.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends SdkTestBase {

    /** The floating button: the last view the SDK added to the activity's content frame. */
    static View floatButton(ControlActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the button being added after the layout's own content.
        return content.getChildAt(content.getChildCount() - 1);
    }

    static String opened(ControlActivity activity, Dialog menu, String button) {
        view(menu, button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void floatMenuOpensItsEntries() {
        waitForConfig();
        ControlActivity activity = loggedIn();
        String userKey = AppData.init().get("UserKey");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // One child is the activity's own layout and the other is the float button that the login
        // added.
        assertEquals("OpenFloatMenu 1: the login shows the button", 2, content.getChildCount());
        activity.findViewById(Res.Id(activity, "btnFloat")).performClick();
        // Pressing btnFloat while the button exists adds no second one.
        assertEquals("one button", 2, content.getChildCount());
        View button = floatButton(activity);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // Opening the menu hides the button until the menu is dismissed.
        assertEquals(View.GONE, button.getVisibility());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // the stand-in config: every switch 1 but OpenFloatMenu_FBGroup
        for (String row : new String[]{"layout_Home", "layout_User", "layout_Payment", "layout_CSC"})
            assertEquals(row, View.VISIBLE, view(menu, row).getVisibility());
        assertEquals(View.GONE, view(menu, "layout_FBGroups").getVisibility());

        // The & on both sides makes UserKey match as a whole parameter, not as part of another
        // value.
        String params = "&UserKey=" + userKey + "&";
        String site = opened(activity, menu, "btnWeb");
        assertTrue(site, site.startsWith("http://localhost/site/index.html?&TypeId=") && site.contains(params) && site.contains("&GameId=1001&SystemId=1&"));
        String pay = opened(activity, menu, "btnPayment");
        assertTrue(pay, pay.startsWith("http://localhost/paycenter/index.html?&TypeId=") && pay.contains(params));
        String service = opened(activity, menu, "btnCustomerService");
        assertTrue(service, service.startsWith("http://localhost/service/index.html?&TypeId=") && service.contains(params));

        // User management opens in the SDK's own browser dialog rather than an outside activity,
        // so no activity is started.
        view(menu, "btnUserManage").performClick();
        Dialog browser = ShadowDialog.getLatestDialog();
        String user = shadowOf((WebView) view(browser, "webView")).getLastLoadedUrl();
        assertTrue(user, user.startsWith("http://localhost/user/Main?&TypeId=") && user.contains(params));
        assertNull(shadowOf(activity).getNextStartedActivity());

        menu.cancel(); // a touch outside or the back key
        // Dialog.cancel runs its listener through the main looper, so the looper is idled before
        // checking that the button is back.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void switchesAndUrlsDecideTheEntries() {
        waitForConfig();
        AppConfig config = AppConfig.init();
        config.set("OpenFloatMenu", "0");
        config.set("OpenFloatMenu_User", "2"); // only 1 shows a row
        config.set("OpenFloatMenu_FBGroup", "1");
        config.set("OpenFloatMenu_WebURL", "");
        config.set("PayURL", "");
        config.set("OpenFloatMenu_CustomerServiceURL", "https://www.facebook.com/meltafen");
        ControlActivity activity = loggedIn();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With OpenFloatMenu at 0 the login adds no button, yet btnFloat still adds one.
        assertEquals("no button after the login", 1, content.getChildCount());
        activity.findViewById(Res.Id(activity, "btnFloat")).performClick();
        assertEquals(2, content.getChildCount());
        floatButton(activity).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, view(menu, "layout_User").getVisibility());
        assertEquals(View.VISIBLE, view(menu, "layout_FBGroups").getVisibility());

        // An empty URL starts nothing.
        assertNull("empty site URL", opened(activity, menu, "btnWeb"));
        assertNull("empty PayURL", opened(activity, menu, "btnPayment"));
        // The customer service URL is used exactly as set, without the user parameters the other
        // entries add.
        assertEquals("https://www.facebook.com/meltafen", opened(activity, menu, "btnCustomerService"));
        assertEquals("http://localhost/fbgroup/index.html", opened(activity, menu, "btnFacebookGroups"));
        // No entry opened a dialog, so the menu is still the latest one.
        assertEquals(menu, ShadowDialog.getLatestDialog());
    }
}
