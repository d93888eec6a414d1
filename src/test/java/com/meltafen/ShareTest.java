/*
 * Tests the share page, opened by ControlActivity's GMShare button and by SDKApp.taskInShareView.
 * They call the WebView's WebViewClient callbacks directly to simulate page loads. A load without
 * errors logs the share success line. With taskInShareView, a load whose main frame failed reports
 * false, and one where only a sub-resource failed reports true.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends SdkTestBase {

    static WebView sharePage() {
        return view(ShadowDialog.getLatestDialog(), "webView");
    }

    /**
     * A dynamic proxy answers isForMainFrame with the given flag and null for every other method,
     * enough to tell a main-frame error from a sub-resource one.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void shareButtonOpensTheSharePage() {
        waitForConfig();
        ControlActivity activity = loggedIn();
        activity.findViewById(Res.Id(activity, "GMShare")).performClick();
        WebView page = sharePage();
        String url = shadowOf(page).getLastLoadedUrl();
        // The share URL sits under the user domain, carries the session's UserKey between "&"
        // separators and ends with the configured event id share_1.
        assertTrue(url, url.startsWith("http://localhost/user/Share?&TypeId=") && url.endsWith("&EventId=share_1")
                && url.contains("&UserKey=" + AppData.init().get("UserKey") + "&"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        // A start and finish with no error in between should log the success line under the GMLog
        // tag.
        client.onPageFinished(page, url);
        assertTrue(ShadowLog.getLogsForTag("GMLog").stream().anyMatch(log -> log.msg.equals("分享成功")));
    }

    @Test
    public void failedLoadIsReported() {
        waitForConfig();
        List<Boolean> results = new ArrayList<>();
        SDKApp.taskInShareView(startControlActivity(), results::add);
        WebView page = sharePage();
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = shadowOf(page).getLastLoadedUrl();
        client.onPageStarted(page, url, null);
        // A main-frame error followed by finishing must report false.
        client.onReceivedError(page, request(true), null);
        client.onPageFinished(page, url);
        // a reload where only a sub-resource fails
        client.onPageStarted(page, url, null);
        // Each onPageStarted starts a fresh load, so this sub-resource-only failure reports true;
        // the list records the two outcomes in order.
        client.onReceivedError(page, request(false), null);
        client.onPageFinished(page, url);
        assertEquals(List.of(false, true), results);
    }
}
