/*
 * Shows a URL in an in-app WebView dialog with JavaScript on, and notifies an optional
 * SDKBrowserCallback when the view closes.
 */
package com.meltafen.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.GMInterface;
import com.meltafen.Res;

/**
 * SDK内置浏览器
 */
public class SDKBrowserView extends SDKBaseView {
    private GMInterface.SDKBrowserCallback _cb;
    private WebView mWebView;

    public SDKBrowserView(Context context, String url) {
        this(context, url, null);
    }

    public SDKBrowserView(Context context, String url, GMInterface.SDKBrowserCallback cb) {
        super(context, "sdk_browserview", true, false);
        super.show();
        this._cb = cb;
        mWebView = _view.findViewById(Res.Id(mContext, "webView"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView rather than being handed to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    public void setWebViewClient(WebViewClient client) {
        mWebView.setWebViewClient(client);
    }

    @Override
    protected void close() {
        super.close();
        if (_cb != null)
            _cb.onClose();
    }
}
