package com.lorvera.android.webview;

import android.content.Context;

/**
 * The SDK's banner web view.
 */
public class LorveraBannerWebView extends LorveraWebView {

    /**
     * Built in code only: with no (Context, AttributeSet) constructor, layouts cannot inflate it.
     */
    public LorveraBannerWebView(Context context) {
        super(context);
    }
}
