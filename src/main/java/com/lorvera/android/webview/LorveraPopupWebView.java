package com.lorvera.android.webview;

import android.content.Context;

/**
 * Stand-in for the SDK's missing popup web view.
 */
public class LorveraPopupWebView extends LorveraWebView {

    public LorveraPopupWebView(Context context) {
        super(context);
    }
}
