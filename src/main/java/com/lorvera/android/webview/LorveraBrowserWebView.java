package com.lorvera.android.webview;

import android.content.Context;

/**
 * Stand-in for the SDK's missing in-app browser web view.
 */
public class LorveraBrowserWebView extends LorveraWebView {

    public LorveraBrowserWebView(Context context) {
        super(context);
    }
}
