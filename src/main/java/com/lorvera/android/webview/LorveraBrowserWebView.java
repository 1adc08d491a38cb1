package com.lorvera.android.webview;

import android.content.Context;

/**
 * The SDK's in-app browser web view.
 */
public class LorveraBrowserWebView extends LorveraWebView {

    /**
     * Built in code only: with no (Context, AttributeSet) constructor, layouts cannot inflate it.
     */
    public LorveraBrowserWebView(Context context) {
        super(context);
    }
}
