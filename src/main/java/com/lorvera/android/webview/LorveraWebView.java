package com.lorvera.android.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's base web view; the SDK only calls WebView API on it.
 */
public class LorveraWebView extends WebView {

    /**
     * Subclasses pass only the Context, so WebView's default attributes and style apply.
     */
    public LorveraWebView(Context context) {
        super(context);
    }
}
