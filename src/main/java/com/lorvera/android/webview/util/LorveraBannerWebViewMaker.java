/*
 * Builds one banner ad WebView together with its page client, its chrome client and the
 * LorveraBannerView that hosts it, then hands the finished view to a creation callback. The
 * constructor classifies the bean as an HTML or image campaign and then runs four setup steps in a
 * fixed order. setupWebView creates and configures the WebView. setupWebViewClient and
 * setupWebChromeClient attach clients to it, each doing nothing if the WebView is null. setupView
 * wraps everything in the banner view. The WebView is left invisible, no page is loaded here, and
 * all state lives in instance fields, so each maker instance owns one banner.
 */
package com.lorvera.android.webview.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.banner.LorveraBannerView;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraBannerWebView;
import com.lorvera.android.webview.chromeClient.LorveraBannerWebChromeClient;
import com.lorvera.android.webview.client.LorveraBannerWebViewClient;

import java.util.Random;

@SuppressWarnings("unused")
public class LorveraBannerWebViewMaker extends LorveraWebViewMaker {

    /**
     * CONSTANT values
     */
    private static final String LORVERA_IS_VIEW_SCROLLABLE = "isLorveraViewScrollable";

    /**
     * control variable(s)
     */
    private LorveraBannerWebView lorveraBannerWebView;
    /**
     * Created in setupWebViewClient and read by the WebView's onTouchEvent override, which calls
     * setTouchAction on every ACTION_DOWN.
     */
    private LorveraBannerWebViewClient lorveraBannerWebViewClient;
    private LorveraBannerWebChromeClient lorveraBannerWebChromeClient;
    private LorveraBannerView lorveraBannerView;
    /**
     * Width is the full screen width in pixels and height starts at 1 pixel; the same object is
     * given to the banner view and used when adding the WebView as its child.
     */
    private LinearLayout.LayoutParams mWebViewLayoutParams;

    /**
     * Receives the finished banner view at the end of construction, after the WebView, both
     * clients and the layout params are attached.
     */
    public interface LorveraBannerWebViewMakerCallback {

        void didLorveraBannerViewCreated(LorveraBannerView lorveraBannerView);

    }

    /**
     * All building happens in the constructor; setupView must run last because it reads the
     * WebView and both clients created by the earlier steps.
     */
    @SuppressWarnings("deprecation")
    public LorveraBannerWebViewMaker(LorveraBannerController lorveraBannerController,
                                    final Activity hostActivity, final String adCode, LorveraBean lorveraBean, int adContainerWidth,
                                    final LorveraBannerWebViewMakerCallback lorveraBannerWebViewMakerCallback,
                                    final LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback
                                            lorveraBannerWebViewClientCallback){
        LorveraLogController.debug("[LorveraBannerWebViewMaker] Start createBannerWebView from " +
                lorveraBannerController.toString());

        // determine the banner type
        final LorveraConstant.LorveraBannerCampaignType campaignType;
        boolean runtimeWebViewSetting;
        // A bean whose html is null, empty or only whitespace counts as an image campaign; for
        // example html "  " trims to length 0, giving IMAGE with zoom support and wide viewport
        // off.
        if (lorveraBean.html != null && lorveraBean.html.trim().length() != 0){
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML;
            runtimeWebViewSetting = true;
        } else {
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
            runtimeWebViewSetting = false;
        }

        // ----- START creating the Lorvera banner -----
        setupWebView(hostActivity, runtimeWebViewSetting);

        // Needs the WebView from setupWebView; the controller's listener and the client callback
        // are handed to the new client.
        setupWebViewClient(hostActivity, adCode, campaignType, lorveraBannerController, lorveraBean,
                lorveraBannerWebViewClientCallback);

        setupWebChromeClient(hostActivity, campaignType, lorveraBean);

        setupView(hostActivity, lorveraBean, adContainerWidth, lorveraBannerWebViewMakerCallback);
    }

    @SuppressLint("NewApi")
	private void setupView(Activity hostActivity, LorveraBean lorveraBean, int adContainerWidth, final LorveraBannerWebViewMakerCallback
                                   lorveraBannerWebViewMakerCallback){

        lorveraBannerView = new LorveraBannerView(hostActivity, lorveraBean, adContainerWidth);
        // Before Jelly Bean MR1 page script could reach every public method of a bridged object
        // through reflection, so the bridge is only added where @JavascriptInterface limits it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The bridged object is the banner view itself, reachable from page script under the
            // name interface, which the javascript: fallback below relies on.
            lorveraBannerWebView.addJavascriptInterface(lorveraBannerView, "interface");
        }
        // Runs before the WebView's own touch handling and always returns false, so the WebView
        // still receives every event.
        lorveraBannerWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // check if HTML is scrollable or not.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // evaluateJavascript returns JSON-encoded results, so typeof on a
                            // boolean global arrives as the quoted string "boolean" and an
                            // undefined one as "undefined"; only the boolean case triggers the
                            // second evaluation.
                            lorveraBannerWebView.evaluateJavascript("typeof " + LORVERA_IS_VIEW_SCROLLABLE,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            LorveraLogController.debug(
                                                    "[LorveraBannerWebViewController] (" +
                                                            lorveraBannerWebView.toString() + ") type: " + value);
                                            if (value.equals("\"boolean\"")) {
                                                lorveraBannerWebView.evaluateJavascript(LORVERA_IS_VIEW_SCROLLABLE,
                                                        new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String value) {
                                                                // The second result is the bare JSON literal true or
                                                                // false, which parseBoolean maps directly; any other
                                                                // text becomes false.
                                                                lorveraBannerView.appIsScrollable(Boolean.parseBoolean(value));
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        } else {
                            // Below KitKat there is no evaluateJavascript, so a javascript: URL
                            // runs the same check inside the page and passes the value back
                            // through the interface bridge, which setupView adds only on API 17
                            // and up.
                            lorveraBannerWebView.loadUrl("javascript: " +
                                    "typeof " + LORVERA_IS_VIEW_SCROLLABLE + " === \"boolean\" ? " +
                                    "interface.appIsScrollable(" + LORVERA_IS_VIEW_SCROLLABLE + ") : void(0)");
                        }

                        // make sure that the WebView was focused.
                        if (!v.isFocused()) {
                            // Focus is requested only when the view lacks it, so repeated presses
                            // do not issue new focus requests.
                            v.requestFocus();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // let the parent intercept touch events again
                        lorveraBannerWebView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        final DisplayMetrics dm = hostActivity.getResources().getDisplayMetrics();

        // On a screen 1080 pixels wide the WebView starts at 1080 x 1 pixels, placed at the bottom
        // of its parent.
        mWebViewLayoutParams = new LinearLayout.LayoutParams(dm.widthPixels,1);
        mWebViewLayoutParams.gravity = Gravity.BOTTOM;

        // The banner view receives the WebView, both clients and the layout params before the
        // WebView is added as its child.
        lorveraBannerView.setWebView(lorveraBannerWebView);
        lorveraBannerView.setWebViewClient(lorveraBannerWebViewClient);
        lorveraBannerView.setWebChromeClient(lorveraBannerWebChromeClient);
        lorveraBannerView.setBannerLayoutParams(mWebViewLayoutParams);
        lorveraBannerView.addView(lorveraBannerWebView, mWebViewLayoutParams);

        // The callback is optional; when it is null the banner view is still built, but nothing is
        // notified.
        if (lorveraBannerWebViewMakerCallback != null) {
            lorveraBannerWebViewMakerCallback.didLorveraBannerViewCreated(lorveraBannerView);
        }
    }

    /**
     * Creates a fresh WebView, first destroying any previous one held by this maker; on the
     * constructor path the field is still null, so nothing is destroyed there.
     */
    @SuppressWarnings("deprecation")
    private void setupWebView(Activity hostActivity, boolean runtimeWebViewSetting) {
        if (lorveraBannerWebView != null){
            lorveraBannerWebView.destroy();
        }

        lorveraBannerWebView = new LorveraBannerWebView(hostActivity){

            @Override
            public boolean onTouchEvent(MotionEvent event){

                // lorveraBannerWebViewClient is assigned only after this WebView is built, so the
                // override depends on setupWebViewClient having run before the first touch
                // arrives.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    lorveraBannerWebViewClient.setTouchAction();
                }
                return super.onTouchEvent(event);
            }

        };

        // Plugin state is set only on API 9 through 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                lorveraBannerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
        }
        // JavaScript must be enabled for the scrollable check and the interface bridge added in
        // setupView.
        lorveraBannerWebView.getSettings().setJavaScriptEnabled(true);
        lorveraBannerWebView.getSettings().setSupportZoom(runtimeWebViewSetting); //If true, the WebView can use a mechanism to zoom the window.
        lorveraBannerWebView.getSettings().setBuiltInZoomControls(false);
        lorveraBannerWebView.getSettings().setUseWideViewPort(runtimeWebViewSetting); //If true the WebView supports the html meta tag
        lorveraBannerWebView.setVerticalScrollBarEnabled(false);
        lorveraBannerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE: Don't use the cache
        lorveraBannerWebView.setHorizontalScrollBarEnabled(false);
        lorveraBannerWebView.setVerticalScrollbarOverlay(true);
        lorveraBannerWebView.setHorizontalScrollbarOverlay(true);
        lorveraBannerWebView.setFocusable(true);
        lorveraBannerWebView.setFocusableInTouchMode(true);

        // DOM storage lets page script use localStorage and sessionStorage.
        lorveraBannerWebView.getSettings().setDomStorageEnabled(true);

        // Each WebView built here gets a new pseudo-random int as its view id.
        lorveraBannerWebView.setId(new Random().nextInt());

        // Starts invisible; nothing in this class makes it visible.
        lorveraBannerWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when the WebView is missing, which leaves the client field null.
     */
    private void setupWebViewClient(Activity hostActivity, String adCode,
                                    LorveraConstant.LorveraBannerCampaignType lorveraBannerCampaignType,
                                    LorveraBannerController lorveraBannerController, LorveraBean lorveraBean,
                                    final LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback
                                            lorveraBannerWebViewClientCallback){
        if (lorveraBannerWebView != null) {
            lorveraBannerWebViewClient = new LorveraBannerWebViewClient(hostActivity, lorveraBannerCampaignType,
                    lorveraBannerController.lorveraBannerControllerListener, lorveraBean){

                // The override only logs before delegating; all other page-finished handling stays
                // in LorveraBannerWebViewClient.
                @Override
                public void onPageFinished(WebView view, String url) {
                    LorveraLogController.debug("[LorveraBannerWebViewMaker] onPageFinished( url = [" + url + "] )");

                    super.onPageFinished(view, url);
                }
            };
            // The WebView, ad code and callback are set before the client is installed, so the
            // client is fully configured when the first page event fires.
            lorveraBannerWebViewClient.setWebView(lorveraBannerWebView);
            lorveraBannerWebViewClient.setAdCode(adCode);
            lorveraBannerWebViewClient.setCallback(lorveraBannerWebViewClientCallback);

            lorveraBannerWebView.setWebViewClient(lorveraBannerWebViewClient);
        }
    }

    /**
     * Uses the same guard as setupWebViewClient; the chrome client and the WebView are linked in
     * both directions.
     */
    private void setupWebChromeClient(Activity hostActivity,
                                      LorveraConstant.LorveraBannerCampaignType lorveraBannerCampaignType, LorveraBean lorveraBean) {
        if (lorveraBannerWebView != null) {
            lorveraBannerWebChromeClient = new LorveraBannerWebChromeClient(hostActivity,
                    lorveraBannerCampaignType, lorveraBean);
            lorveraBannerWebChromeClient.setLorveraWebView(lorveraBannerWebView);
            lorveraBannerWebView.setWebChromeClient(lorveraBannerWebChromeClient);
        }
    }

}
