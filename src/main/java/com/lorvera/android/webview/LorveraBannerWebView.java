package com.lorvera.android.webview;

import android.content.Context;

/**
 * Stand-in for the SDK's missing banner web view.
 */
public class LorveraBannerWebView extends LorveraWebView {

    public LorveraBannerWebView(Context context) {
        super(context);
    }
}
