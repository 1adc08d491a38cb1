/*
 * Builds a single shared popup ad WebView with its page and chrome clients, then starts loading
 * either image popup markup built from the bean or the bean's HTML campaign. All state sits in
 * static fields, so only one popup exists at a time: each createPopupWebView call destroys the
 * previous WebView and replaces the clients, and destroy() releases and nulls all three. The
 * create method sets up the WebView, then the page client, then the chrome client, and only then
 * loads, because each later step checks that the WebView exists. Success is reported from
 * onPageFinished through the maker callback, and only when no load error has been recorded.
 */
package com.lorvera.android.webview.util;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.LorveraUtil;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraPopupWebView;
import com.lorvera.android.webview.chromeClient.LorveraPopupWebChromeClient;
import com.lorvera.android.webview.client.LorveraPopupWebViewClient;

@SuppressWarnings("unused")
public class LorveraPopupWebViewMaker extends LorveraWebViewMaker {

    /**
     * control variable(s)
     */
    public static LorveraPopupWebView lorveraPopupWebView;
    public static LorveraPopupWebViewClient lorveraPopupWebViewClient;
    public static LorveraPopupWebChromeClient lorveraPopupWebChromeClient;

    /**
     * Called from onPageFinished once the popup page loads without a recorded error.
     */
    public interface LorveraPopupWebViewMakerCallback {

        void didLorveraPopupWebViewCreated();

    }

    /**
     * create a Lorvera Popup unit from a LORVERA Banner
     */
    @SuppressWarnings("deprecation")
    public static void createPopupWebView(LorveraBannerController lorveraBannerController,
                                          final Activity hostActivity, final String adCode,
                                          LorveraBean lorveraBean,
                                          int popupBannerWidth, int popupBannerHeight,
                                          final LorveraPopupWebViewMakerCallback lorveraPopupWebViewMakerCallback,
                                          final LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback
                                                  lorveraPopupWebViewClientCallback,
                                          boolean forceLandscapeInOrientationChange){

        LorveraLogController.debug("[LorveraPopupWebViewMaker] Start createPopupWebView from " +
                lorveraBannerController.toString());

        // determine the banner type
        final LorveraConstant.LorveraBannerCampaignType campaignType;
        boolean runtimeWebViewSetting;
        // Same test as the banner maker: null or whitespace-only html means an image campaign,
        // with zoom support and wide viewport turned off.
        if (lorveraBean.html != null && lorveraBean.html.trim().length() != 0){
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML;
            runtimeWebViewSetting = true;
        } else {
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
            runtimeWebViewSetting = false;
        }

        // ----- START creating the Lorvera banner -----
        setupWebView(hostActivity, runtimeWebViewSetting);

        // The client and chrome setups act only if setupWebView has already created the WebView,
        // and the load methods below need both the WebView and the client.
        setupWebViewClient(hostActivity, adCode, campaignType, lorveraBannerController, lorveraBean,
                lorveraPopupWebViewMakerCallback, lorveraPopupWebViewClientCallback);

        setupWebChromeClient(hostActivity, campaignType, lorveraBean);

        // call loadURL() to start creating the Popup
        if (lorveraBean.html != null && lorveraBean.html.trim().length() != 0) {
            loadHTMLCampaign(lorveraBean, lorveraBannerController);
        } else {
            loadImageCampaign(lorveraBean, popupBannerWidth, popupBannerHeight, lorveraBannerController);
        }
    }

    /**
     * Calls destroy on the WebView directly, so a popup must have been created first; clearing all
     * three fields means the next create has no old WebView to destroy.
     */
    public static void destroy() {
        lorveraPopupWebView.destroy();
        lorveraPopupWebView = null;
        lorveraPopupWebViewClient = null;
        lorveraPopupWebChromeClient = null;
    }

    @SuppressWarnings("deprecation")
    private static void setupWebView(Activity hostActivity, boolean runtimeWebViewSetting) {
        // A WebView left from an earlier popup is destroyed before the field is replaced, so
        // repeated creates never leave an old one undestroyed.
        if (lorveraPopupWebView != null){
            lorveraPopupWebView.destroy();
        }

        lorveraPopupWebView = new LorveraPopupWebView(hostActivity){

            @Override
            public boolean onTouchEvent(MotionEvent event){

                // The static client field is read at touch time, so each press is reported to
                // whichever client the latest create installed.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    lorveraPopupWebViewClient.setTouchAction();
                }
                return super.onTouchEvent(event);
            }

        };

        // Plugin state is set only on API 9 through 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                lorveraPopupWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
        }
        lorveraPopupWebView.getSettings().setJavaScriptEnabled(true);
        lorveraPopupWebView.getSettings().setSupportZoom(runtimeWebViewSetting); //If true, the WebView can use a mechanism to zoom the window.
        lorveraPopupWebView.getSettings().setBuiltInZoomControls(false);
        lorveraPopupWebView.getSettings().setUseWideViewPort(runtimeWebViewSetting); //If true the WebView supports the html meta tag
        lorveraPopupWebView.setVerticalScrollBarEnabled(false);
        lorveraPopupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE: Don't use the cache
        lorveraPopupWebView.setHorizontalScrollBarEnabled(false);
        lorveraPopupWebView.setVerticalScrollbarOverlay(true);
        lorveraPopupWebView.setHorizontalScrollbarOverlay(true);
        lorveraPopupWebView.setFocusable(true);
        lorveraPopupWebView.setFocusableInTouchMode(true);

        // These settings match the banner maker's, except that no id is assigned and visibility is
        // left unchanged.
        lorveraPopupWebView.getSettings().setDomStorageEnabled(true);
    }

    @SuppressWarnings("ConstantConditions")
    private static void setupWebViewClient(Activity hostActivity, String adCode,
                                           LorveraConstant.LorveraBannerCampaignType campaignType,
                                           LorveraBannerController lorveraBannerController, LorveraBean lorveraBean,
                                           final LorveraPopupWebViewMakerCallback lorveraPopupWebViewMakerCallback,
                                           final LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback
                                                   lorveraPopupWebViewClientCallback){

        if (lorveraPopupWebView != null) {
            lorveraPopupWebViewClient = new LorveraPopupWebViewClient(hostActivity, campaignType,
                    lorveraBannerController.lorveraBannerControllerListener, lorveraBean){

                // Set by onReceivedError and never reset, so after any error this client stops
                // reporting finished pages; a new create call builds a new client with the flag
                // false.
                private boolean error = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    LorveraLogController.debug("[LorveraPopupWebViewMaker] onPageFinished( url = [" + url + "] )");
                    // On success the callback fires and the controller marks the popup activity
                    // active; both are skipped together when the callback is null or an error was
                    // recorded.
                    if (lorveraPopupWebViewMakerCallback != null && !error) {
                        LorveraLogController.debug("[LorveraPopupWebViewMaker] " +
                                "lorveraPopupWebViewMakerCallback.onLorveraPopupLoadPageFinished from " +
                                lorveraBannerController.toString());
                        lorveraPopupWebViewMakerCallback.didLorveraPopupWebViewCreated();
                        lorveraBannerController.setPopupActivityActive(true);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Recording the error here suppresses the success branch in every later
                    // onPageFinished of this client.
                    error = true;
                }
            };
            // The ad code, controller and client callback are all set before the client is
            // installed on the WebView.
            lorveraPopupWebViewClient.setWebView(lorveraPopupWebView);
            lorveraPopupWebViewClient.setAdCode(adCode);
            lorveraPopupWebViewClient.setLorveraBannerController(lorveraBannerController);
            lorveraPopupWebViewClient.setCallback(lorveraPopupWebViewClientCallback);

            lorveraPopupWebView.setWebViewClient(lorveraPopupWebViewClient);
        }
    }

    private static void setupWebChromeClient(Activity hostActivity,
                                             LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBean lorveraBean) {
        if (lorveraPopupWebView != null) {
            lorveraPopupWebChromeClient = new LorveraPopupWebChromeClient(hostActivity,
                    campaignType, lorveraBean);
            lorveraPopupWebChromeClient.setLorveraWebView(lorveraPopupWebView);
            lorveraPopupWebView.setWebChromeClient(lorveraPopupWebChromeClient);
        }
    }

    /**
     * For example, a 300 x 250 popup passes those sizes along with the bean's image and link to
     * makePopup, and the returned markup is loaded straight into the WebView.
     */
    private static void loadImageCampaign(LorveraBean lorveraBean,
                                          int popupBannerWidth, int popupBannerHeight, LorveraBannerController lorveraBannerController){
        LorveraLogController.debug("[LorveraPopupWebViewMaker] loadImageCampaign from " +
                lorveraBannerController.toString());

        if (lorveraPopupWebViewClient != null && lorveraPopupWebView != null) {
            String html = LorveraUtil.makePopup(lorveraBean.img, lorveraBean.url,
                    popupBannerWidth, popupBannerHeight);
            // From API 14 loadData is used; older versions load the same markup through
            // loadDataWithBaseURL with a null base URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lorveraPopupWebView.loadData(html,"text/html","utf-8");
            } else {
                lorveraPopupWebView.loadDataWithBaseURL(null, html,"text/html", "utf-8", null);
            }
        }
    }

    private static void loadHTMLCampaign(LorveraBean lorveraBean,
                                         LorveraBannerController lorveraBannerController){
        LorveraLogController.debug("[LorveraPopupWebViewMaker] loadHTMLCampaign from " +
                lorveraBannerController.toString());

        if (lorveraPopupWebView != null && lorveraPopupWebViewClient != null) {
            // The html field is what gets passed to loadUrl, so it is treated as an address to
            // navigate to rather than as inline markup.
            lorveraPopupWebView.loadUrl(lorveraBean.html);
        }
    }
}
