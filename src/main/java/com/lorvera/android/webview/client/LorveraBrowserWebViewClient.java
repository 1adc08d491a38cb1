/*
 * Navigation rules for the in-app browser WebView: Lorvera API URLs and ordinary links load in
 * place, while URLs the base class marks for a new intent are handed to openNewWebViewIntent.
 * Unlike the banner and popup clients it keeps no touch or hit-test state.
 */
package com.lorvera.android.webview.client;

import android.app.Activity;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;

public class LorveraBrowserWebViewClient extends LorveraWebViewClient {


    public LorveraBrowserWebViewClient(Activity context, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBannerControllerListener listener, LorveraBean lorveraBean) {
        super(context, campaignType, listener, lorveraBean);
    }

    public LorveraBrowserWebViewClient(Activity context, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBrowserWebViewClientCallback callback) {
        super(context, campaignType);
    }

    /**
     * Returns true only in the new-intent case, cancelling the load in this WebView; false lets
     * the WebView load the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isLorveraApi = isLorveraApi(url);
        boolean isLoadInNewIntent = isLoadInNewIntent(url);

        if (isLorveraApi) {
            LorveraLogController.debug("[LorveraBrowserWebViewClient] isLorveraApi = true, loadUrl: " + url);
            return false;
        } else if (isLoadInNewIntent) {
            LorveraLogController.debug("[LorveraBrowserWebViewClient] isLoadInNewIntent = true, openNewWebViewIntent(), url = " + url);
            openNewWebViewIntent(url);
            return true;
        } else {
            return false;
        }
    }

    public interface LorveraBrowserWebViewClientCallback {

    }
}
