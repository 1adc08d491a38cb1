package com.lorvera.android.webview;

import android.content.Context;

/**
 * The SDK's popup web view.
 */
public class LorveraPopupWebView extends LorveraWebView {

    /**
     * Built in code only: with no (Context, AttributeSet) constructor, layouts cannot inflate it.
     */
    public LorveraPopupWebView(Context context) {
        super(context);
    }
}
