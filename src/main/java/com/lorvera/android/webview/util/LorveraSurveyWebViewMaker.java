/*
 * Builds a single shared survey WebView with its page and chrome clients and loads the survey
 * address taken from the bean. It follows the popup maker's pattern. Static fields hold one survey
 * at a time, and each createSurveyWebView call destroys the previous WebView. Setup runs the
 * WebView first, then the page client, then the chrome client. Success is signaled from
 * onPageFinished only if no load error was recorded. The bean passed in must be a
 * LorveraSurveyBean, since it is cast to one for the client, the chrome client and the loader.
 */
package com.lorvera.android.webview.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.bean.LorveraSurveyBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraSurveyWebView;
import com.lorvera.android.webview.chromeClient.LorveraSurveyWebChromeClient;
import com.lorvera.android.webview.client.LorveraSurveyWebViewClient;

@SuppressWarnings("unused")
public class LorveraSurveyWebViewMaker extends LorveraWebViewMaker {

    /**
     * control variable(s)
     */
    public static LorveraSurveyWebView lorveraSurveyWebView;
    public static LorveraSurveyWebViewClient lorveraSurveyWebViewClient;
    public static LorveraSurveyWebChromeClient lorveraSurveyWebChromeClient;

    /**
     * Called once the survey page finishes loading without a recorded error.
     */
    public interface LorveraSurveyWebViewMakerCallback {

        void didLorveraSurveyWebViewCreated();

    }

    /**
     * create a Lorvera Survey unit from a LORVERA Survey Banner
     */
    public static void createSurveyWebView(LorveraBannerController lorveraBannerController,
                                           final Activity hostActivity, final String adCode,
                                           final String appId,
                                           LorveraBean lorveraBean,
                                           int surveyBannerWidth, int surveyBannerHeight,
                                           final LorveraSurveyWebViewMakerCallback lorveraSurveyWebViewMakerCallback,
                                           final LorveraSurveyWebViewClient.LorveraSurveyWebViewClientCallback
                                                   lorveraSurveyWebViewClientCallback){

        LorveraLogController.debug("[LorveraSurveyWebViewMaker] Start createSurveyWebView from " +
                lorveraBannerController.toString());

        // determine the banner type
        final LorveraConstant.LorveraBannerCampaignType campaignType;
        boolean runtimeWebViewSetting;
        // The campaign type only changes the zoom and wide viewport settings and what the clients
        // receive; loading always goes through loadSurvey.
        if (lorveraBean.html != null && lorveraBean.html.trim().length() != 0){
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML;
            runtimeWebViewSetting = true;
        } else {
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
            runtimeWebViewSetting = false;
        }

        // ----- START creating the Lorvera banner -----
        setupWebView(hostActivity, runtimeWebViewSetting);

        // The cast throws ClassCastException if the bean is not a LorveraSurveyBean, and it runs
        // after setupWebView has already replaced any earlier WebView.
        setupWebViewClient(hostActivity, adCode, appId, campaignType, lorveraBannerController,
                (LorveraSurveyBean) lorveraBean,
                lorveraSurveyWebViewMakerCallback, lorveraSurveyWebViewClientCallback);

        setupWebChromeClient(hostActivity, campaignType, (LorveraSurveyBean) lorveraBean);

        // call loadURL() to start creating the Survey
        loadSurvey((LorveraSurveyBean) lorveraBean, lorveraBannerController);
    }

    /**
     * Unlike the banner and popup makers, this WebView has no onTouchEvent override, so nothing
     * here reports touches to the survey client.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
    private static void setupWebView(Activity hostActivity, boolean runtimeWebViewSetting) {
        // A survey WebView left from an earlier call is destroyed before the field is replaced.
        if (lorveraSurveyWebView != null){
            lorveraSurveyWebView.destroy();
        }

        lorveraSurveyWebView = new LorveraSurveyWebView(hostActivity);

        // Plugin state is set only on API 9 through 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                lorveraSurveyWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
        }
        lorveraSurveyWebView.getSettings().setJavaScriptEnabled(true);
        lorveraSurveyWebView.getSettings().setSupportZoom(runtimeWebViewSetting); //If true, the WebView can use a mechanism to zoom the window.
        lorveraSurveyWebView.getSettings().setBuiltInZoomControls(false);
        lorveraSurveyWebView.getSettings().setUseWideViewPort(runtimeWebViewSetting); //If true the WebView supports the html meta tag
        lorveraSurveyWebView.setVerticalScrollBarEnabled(false);
        lorveraSurveyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE: Don't use the cache
        lorveraSurveyWebView.setHorizontalScrollBarEnabled(false);
        lorveraSurveyWebView.setVerticalScrollbarOverlay(true);
        lorveraSurveyWebView.setHorizontalScrollbarOverlay(true);
        lorveraSurveyWebView.setFocusable(true);
        lorveraSurveyWebView.setFocusableInTouchMode(true);

        lorveraSurveyWebView.getSettings().setDomStorageEnabled(true);
    }

    @SuppressWarnings("ConstantConditions")
    private static void setupWebViewClient(Activity hostActivity, String adCode, String appId,
                                           LorveraConstant.LorveraBannerCampaignType campaignType,
                                           LorveraBannerController lorveraBannerController,
                                           LorveraSurveyBean lorveraSurveyBean,
                                           final LorveraSurveyWebViewMakerCallback lorveraSurveyWebViewMakerCallback,
                                           final LorveraSurveyWebViewClient.LorveraSurveyWebViewClientCallback
                                                   lorveraSurveyWebViewClientCallback){

        if (lorveraSurveyWebView != null) {
            lorveraSurveyWebViewClient = new LorveraSurveyWebViewClient(hostActivity, campaignType,
                    lorveraBannerController.lorveraBannerControllerListener, lorveraSurveyBean){

                // Set by onReceivedError and never reset, so once an error is seen this client
                // stops signaling success; the next create call starts with a new client.
                private boolean error = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    LorveraLogController.debug("[LorveraSurveyWebViewMaker] onPageFinished( url = [" + url + "] )");
                    // On success it fires the callback and marks the popup activity active on the
                    // controller, the same flag the popup maker sets.
                    if (lorveraSurveyWebViewMakerCallback != null && !error) {
                        LorveraLogController.debug("[LorveraSurveyWebViewMaker] " +
                                "lorveraPopupWebViewMakerCallback.onLorveraPopupLoadPageFinished from " +
                                lorveraBannerController.toString());
                        lorveraSurveyWebViewMakerCallback.didLorveraSurveyWebViewCreated();
                        lorveraBannerController.setPopupActivityActive(true);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    error = true;
                }
            };
            // Unlike the popup client, this one also receives the app id; every setter runs before
            // the client is installed on the WebView.
            lorveraSurveyWebViewClient.setAppId(appId);
            lorveraSurveyWebViewClient.setWebView(lorveraSurveyWebView);
            lorveraSurveyWebViewClient.setAdCode(adCode);
            lorveraSurveyWebViewClient.setLorveraBannerController(lorveraBannerController);
            lorveraSurveyWebViewClient.setCallback(lorveraSurveyWebViewClientCallback);

            lorveraSurveyWebView.setWebViewClient(lorveraSurveyWebViewClient);
        }
    }

    private static void setupWebChromeClient(Activity hostActivity,
                                             LorveraConstant.LorveraBannerCampaignType campaignType,
                                             LorveraSurveyBean lorveraSurveyBean) {
        if (lorveraSurveyWebView != null) {
            lorveraSurveyWebChromeClient = new LorveraSurveyWebChromeClient(hostActivity,
                    campaignType, lorveraSurveyBean);
            lorveraSurveyWebChromeClient.setLorveraWebView(lorveraSurveyWebView);
            lorveraSurveyWebView.setWebChromeClient(lorveraSurveyWebChromeClient);
        }
    }

    /**
     * Loads the bean's html field as a URL, and does nothing if either the WebView or its client
     * is missing.
     */
    private static void loadSurvey(LorveraSurveyBean lorveraSurveyBean,
                                   LorveraBannerController lorveraBannerController){
        LorveraLogController.debug("[LorveraSurveyWebViewMaker] loadHTMLCampaign from " +
                lorveraBannerController.toString());

        if (lorveraSurveyWebView != null && lorveraSurveyWebViewClient != null) {
            lorveraSurveyWebView.loadUrl(lorveraSurveyBean.html);
        }
    }
}
