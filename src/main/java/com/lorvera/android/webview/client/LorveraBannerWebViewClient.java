/*
 * Routes navigation and load events for a banner WebView. shouldOverrideUrlLoading sorts each URL
 * into the bean's own content, Lorvera API calls, URLs for a new intent and ordinary links, using
 * bannerShown, the hit-test result and the inherited isTouchAction flag; once the banner is shown,
 * a tapped link can open the in-app browser through the callback. The clicked and error flags set
 * there and in onReceivedError stop onPageFinished from reporting a finished banner. setBannerView
 * must be called before the first page finishes or fails, since both paths use the banner view.
 */
package com.lorvera.android.webview.client;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.banner.LorveraBannerView;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;

public class LorveraBannerWebViewClient extends LorveraWebViewClient {
    public LorveraBannerWebViewClientCallback bannerWebViewClientCallback;
    private LorveraBannerView mBannerView;
    /**
     * Set once a link is handed to the in-app browser and never cleared here, so later page
     * finishes are not reported.
     */
    private boolean clicked = false;
    /**
     * Set only when an error arrives while a callback is registered.
     */
    private boolean error = false;
    /**
     * Until this is true, ordinary links skip the routing branches and load in place.
     */
    private boolean bannerShown = false;

    public LorveraBannerWebViewClient(Activity context, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBannerControllerListener listener, LorveraBean lorveraBean) {
        super(context, campaignType, listener, lorveraBean);
    }

    public void setBannerView(LorveraBannerView bannerView) {
        this.mBannerView = bannerView;
    }

    public void setBannerShown(boolean shown) {
        bannerShown = shown;
    }

    /**
     * Branches are tested in order and the first match wins; every branch except the Lorvera API
     * one clears isTouchAction, so a touch drives at most one navigation.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs under the bean's html prefix load in the banner itself, skipping all other routing.
        if (lorveraBean.html != null && url.startsWith(lorveraBean.html)) {
            isTouchAction = false;
            return false;
        }

        WebView.HitTestResult result = view.getHitTestResult();
        LorveraLogController.debug("[LorveraBannerWebViewClient] shouldOverrideUrlLoading( url = [" + url + "] )");

        boolean isLorveraApi = isLorveraApi(url);
        boolean isLoadInNewIntent = isLoadInNewIntent(url);

        if (isLorveraApi) {
            LorveraLogController.debug("[LorveraBannerWebViewClient] isLorveraApi = true, loadUrl: " + url);
            if (bannerWebViewClientCallback != null)
                bannerWebViewClientCallback.webViewDidClick();
            return false;
        } else if (isLoadInNewIntent) {
            LorveraLogController.debug("[LorveraBannerWebViewClient] isLoadInNewIntent = true, openNewWebViewIntent(), url = " + url);
            openNewWebViewIntent(url);
            isTouchAction = false;
            return true;
        } else if (bannerShown && (result == null || result.getExtra() == null) && !isTouchAction) {
            isTouchAction = false;
            return false;
        } else if (bannerShown && (result == null || result.getExtra() == null) && isTouchAction) {
            LorveraLogController.debug("[LorveraBannerWebViewClient] isLoadInNewIntent = [false] --> loadUrl( " + url + " )");
            view.loadUrl(url);
            isTouchAction = false;
            return true;
        } else if (bannerWebViewClientCallback != null && bannerShown) {
            LorveraLogController.debug("[LorveraBannerWebViewClient] mBannerWebViewClientCallback exist. Open in-app browser. url = " + url);
            bannerWebViewClientCallback.createLorveraBrowserActivity(url);
            clicked = true;
            isTouchAction = false;
            return true;
        } else {
            isTouchAction = false;
        }

        return false;
    }

    public void setCallback(LorveraBannerWebViewClientCallback callback) {
        this.bannerWebViewClientCallback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LorveraLogController.debug("[LorveraBannerWebViewClient] onPageFinished(), url = " + url);
        super.onPageFinished(view, url);

        // The page is made non-clickable and non-focusable after every load.
        webView.setClickable(false);
        webView.setFocusable(false);

        if (bannerWebViewClientCallback != null && !clicked && !error) {
            bannerWebViewClientCallback.bannerWebViewDidPageFinished();
        }

        // Runs even after a click or error, so the banner height follows whatever content loaded.
        mBannerView.resizeHeight();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // With no callback the error is neither flagged nor hidden, and the banner stays visible.
        if (bannerWebViewClientCallback != null) {
            error = true;
            bannerWebViewClientCallback.webViewLoadFailed();
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Interface of LorveraBannerWebViewClientCallback
     */
    public interface LorveraBannerWebViewClientCallback extends LorveraWebViewClientCallback {
        void bannerWebViewDidPageFinished();

    }
}
