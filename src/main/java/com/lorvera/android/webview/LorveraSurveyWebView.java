package com.lorvera.android.webview;

import android.content.Context;

/**
 * The SDK's survey web view.
 */
public class LorveraSurveyWebView extends LorveraWebView {

    /**
     * Built in code only: with no (Context, AttributeSet) constructor, layouts cannot inflate it.
     */
    public LorveraSurveyWebView(Context context) {
        super(context);
    }
}
