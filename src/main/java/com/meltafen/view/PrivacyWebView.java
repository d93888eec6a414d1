/*
 * Shows the SDK privacy layout, loads the configured privacy URL in its WebView, and on the agree
 * button calls Agree and then closes itself.
 */
package com.meltafen.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.AppConfig;
import com.meltafen.GMInterface;
import com.meltafen.Res;

/**
 * 隐私政策页面：同意后回调 Agree 并关闭
 */
public class PrivacyWebView extends SDKBaseView {
    public PrivacyWebView(Context context, GMInterface.PrivacyCallback cb) {
        super(context, "sdk_privacyview", false, false);
        super.show();
        WebView webView = _view.findViewById(Res.Id(mContext, "webView"));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.init().getPrivacyURL());
        setOnClick("btnAgree", view -> {
            // Agree runs before close, so the callback fires while the view is still open.
            cb.Agree();
            close();
        });
    }
}
