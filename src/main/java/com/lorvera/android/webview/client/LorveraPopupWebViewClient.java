/*
 * Navigation rules for a popup WebView, close to the banner client but without a shown flag: a
 * tapped link either reloads inside the popup or is handed to the in-app browser, which then
 * finishes the popup activity. rootActivity comes from the constructor or setPopupActivity and
 * must be the activity to finish. The callback, listener and didHide all come from
 * LorveraWebViewClient.
 */
package com.lorvera.android.webview.client;

import android.app.Activity;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;

public class LorveraPopupWebViewClient extends LorveraWebViewClient {

    public LorveraPopupWebViewClient(Activity activity, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBannerControllerListener listener, LorveraBean lorveraBean) {
        super(activity, campaignType, listener, lorveraBean);
    }

    public void setPopupActivity(Activity activity) {
        this.rootActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs under the bean's html prefix load in the popup itself, skipping all other routing.
        if (lorveraBean.html != null && url.startsWith(lorveraBean.html)) {
            isTouchAction = false;
            return false;
        }

        WebView.HitTestResult result = view.getHitTestResult();
        LorveraLogController.debug("[LorveraPopupWebViewClient] shouldOverrideUrlLoading( url = [" + url + "] )");
        LorveraLogController.error("[LorveraPopupWebViewClient] getOriginalUrl: " + view.getOriginalUrl());

        boolean isLorveraApi = isLorveraApi(url);
        boolean isLoadInNewIntent = isLoadInNewIntent(url);

        // API URLs notify the callback of a click yet still load; isTouchAction is left as it was.
        if (isLorveraApi) {
            LorveraLogController.debug("[LorveraPopupWebViewClient] isLorveraApi = true, loadUrl: " + url);
            if (webViewClientCallback != null)
                webViewClientCallback.webViewDidClick();
            return false;
        } else if (isLoadInNewIntent) {
            LorveraLogController.debug("[LorveraPopupWebViewClient] isLoadInNewIntent = true, openNewWebViewIntent(), url = " + url);
            openNewWebViewIntent(url);
            isTouchAction = false;
            return true;
        } else if ((result != null && result.getExtra() != null) || isTouchAction) {
            // Touch without a link extra: the URL is loaded explicitly here and the original
            // request cancelled.
            if ((result == null || result.getExtra() == null) && isTouchAction) {
                LorveraLogController.debug("[LorveraPopupWebViewClient] isLoadInNewIntent = [false] --> loadUrl( " + url + " )");
                view.loadUrl(url);
                isTouchAction = false;
                return true;
            } else if (webViewClientCallback != null) {
                LorveraLogController.debug("[LorveraPopupWebViewClient] mPopupWebViewClientCallback exist. Open in-app browser. url = " + url);
                webViewClientCallback.createLorveraBrowserActivity(url);
                rootActivity.finish();
                isTouchAction = false;
                return true;
            } else {
                isTouchAction = false;
                return true;
            }
        } else {
            isTouchAction = false;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LorveraLogController.debug("[LorveraPopupWebViewClient] onPageFinished(), url = " + url, this);

        super.onPageFinished(view, url);
    }

    /**
     * Exposes the inherited listener field to the popup's owner.
     */
    public LorveraBannerControllerListener getLorveraBannerControllerListener() {
        return this.lorveraBannerControllerListener;
    }

    public void didHidePopup() {
        didHide();
    }

    public interface LorveraPopupWebViewClientCallback extends LorveraWebViewClientCallback {

    }
}
