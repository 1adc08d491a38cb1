package com.lorvera.android.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the SDK's missing base web view; the SDK only calls WebView API on it.
 */
public class LorveraWebView extends WebView {

    public LorveraWebView(Context context) {
        super(context);
    }
}
