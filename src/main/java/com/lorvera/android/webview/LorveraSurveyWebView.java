package com.lorvera.android.webview;

import android.content.Context;

/**
 * Stand-in for the SDK's missing survey web view.
 */
public class LorveraSurveyWebView extends LorveraWebView {

    public LorveraSurveyWebView(Context context) {
        super(context);
    }
}
