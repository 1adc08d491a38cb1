/*
 * Drives a survey page in a WebView. On the first finished page it starts a device id lookup; when
 * that returns, didDeviceIDReceived fills the form's hidden fields with the survey id, ad code,
 * device id, SDK version and app id. Navigating to a survey-response URL saves its query
 * parameters to preferences before the base routing runs, and when that page finishes the
 * parameters are cleared unless an error on a response URL was seen, then the survey activity
 * closes. setAppId should run before the device id returns, or the app id field receives the text
 * null.
 */
package com.lorvera.android.webview.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.activity.LorveraSurveyActivity;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraDeviceIdGetter;
import com.lorvera.android.tools.LorveraDeviceIdGetterCallback;
import com.lorvera.android.tools.LorveraLogController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LorveraSurveyWebViewClient extends LorveraWebViewClient implements LorveraDeviceIdGetterCallback {
    /**
     * Guards the device id lookup so it starts only on the first finished page.
     */
    private boolean mSurveyloaded = false;
    /**
     * Set by a failing response URL and never cleared, so later submits also keep their saved
     * answers.
     */
    private boolean mSurveySubmitError = false;
    private String appId;

    public LorveraSurveyWebViewClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraBannerControllerListener lorveraBannerControllerListener, LorveraBean lorveraBean) {
        super(rootActivity, campaignType, lorveraBannerControllerListener, lorveraBean);
    }

    public void setSurveyActivity(Activity activity) {
        this.rootActivity = activity;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Each query parameter, decoded as UTF-8, becomes a string preference; a repeated name
        // keeps its last value, e.g. ?a=1&a=2 stores a=2.
        if (isLorveraSurveySubmit(url)) {
            LorveraLogController.debug("[LorveraSurveyWebViewClient] Saving parameters");
            try {
                SharedPreferences.Editor editor = rootActivity.getSharedPreferences(LorveraConstant.LORVERA_SURVEY_PREF_KEY, Context.MODE_PRIVATE).edit();
                List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
                for (NameValuePair parameter : parameters) {
                    editor.putString(parameter.getName(), parameter.getValue());
                }
                editor.commit();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            LorveraLogController.debug("[LorveraSurveyWebViewClient] Finish saving parameters", this);
        }
        // Routing always comes from the base class, whether or not this was a submit.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (!mSurveyloaded) {
            new LorveraDeviceIdGetter(rootActivity, this);
            mSurveyloaded = true;
        }

        // Saved parameters are cleared only when no submit error was recorded; the activity closes
        // in both cases.
        if (isLorveraSurveySubmit(url)) {
            if (!mSurveySubmitError) {
                LorveraLogController.debug("[LorveraSurveyWebViewClient] Success to submit survey result, remove all parameters!");

                rootActivity.getSharedPreferences(LorveraConstant.LORVERA_SURVEY_PREF_KEY, Context.MODE_PRIVATE).edit().clear().commit();
            }
            // Assumes rootActivity is a LorveraSurveyActivity; any other activity throws
            // ClassCastException here.
            LorveraSurveyActivity activity = (LorveraSurveyActivity) rootActivity;
            activity.closeActivity();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only failures on response URLs set the flag; other failing URLs leave it alone.
        if (isLorveraSurveySubmit(failingUrl)) {
            LorveraLogController.debug("[LorveraSurveyWebViewClient] WebView error! ([" + errorCode + "] " + description + ")");
            mSurveySubmitError = true;
        }
    }

    private boolean isLorveraSurveySubmit(String url) {
        return url.indexOf(LorveraConstant.lorveraSurveyResponseURL) > 0;
    }

    // Escapes a value for use inside a double-quoted JavaScript string.
    private static String escapeJs(Object value) {
        // Backslashes are escaped first so the ones added for quotes are not doubled again; e.g.
        // input a"b becomes a\"b, and a null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Called by LorveraDeviceIdGetter; the work is posted to the UI thread because WebView must be
     * used there. Each script sets the value of the first element with that name, so a missing
     * field makes that script throw in the page.
     */
    @Override
    @SuppressLint("NewApi")
    public void didDeviceIDReceived(final LorveraDeviceIdGetter deviceIDGetter) {
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // KitKat and later run five separate evaluateJavascript calls with no result
                // callback; older versions lack that method, so all assignments are joined into
                // one javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String surveyID = "document.getElementsByName('survey_id')[0].value=\"" + escapeJs(lorveraBean.id) + "\"";
                    String adCodeVal = "document.getElementsByName('k')[0].value=\"" + escapeJs(adCode) + "\"";
                    String deviceID = "document.getElementsByName('s')[0].value=\"" + escapeJs(deviceIDGetter.getDeviceId()) + "\"";
                    String verID = "document.getElementsByName('v')[0].value=\"" + LorveraConstant.SDK_VERSION + "\";";
                    String packageID = "document.getElementsByName('i')[0].value=\"" + escapeJs(appId) + "\";";
                    webView.evaluateJavascript(surveyID, null);
                    webView.evaluateJavascript(adCodeVal, null);
                    webView.evaluateJavascript(deviceID, null);
                    webView.evaluateJavascript(verID, null);
                    webView.evaluateJavascript(packageID, null);
                } else {
                    String javascript = "document.getElementsByName('survey_id')[0].value=\"" + escapeJs(lorveraBean.id)
                            + "\";document.getElementsByName('k')[0].value=\"" + escapeJs(adCode)
                            + "\";document.getElementsByName('s')[0].value=\"" + escapeJs(deviceIDGetter.getDeviceId())
                            + "\";document.getElementsByName('v')[0].value=\"" + LorveraConstant.SDK_VERSION
                            + "\";document.getElementsByName('i')[0].value=\"" + escapeJs(appId) + "\";";
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

    /**
     * Delegates to the inherited didHide.
     */
    public void didHideSurvey() {
        didHide();
    }

    /**
     * Interface of LorveraSurveyWebViewClientCallback
     */
    public interface LorveraSurveyWebViewClientCallback extends LorveraWebViewClientCallback {

    }

}
