/*
 * Puts a full-screen custom view, typically video, on top of the LorveraWebView, forwards load
 * progress to a LorveraActivity, and supplies a spinner while video loads. setLorveraWebView must
 * run before any custom view is shown, because showing and hiding add and remove that view on the
 * WebView. customView, customViewCallback and the cached layout params carry state from
 * onShowCustomView to onHideCustomView, and subclasses reuse these protected fields.
 */
package com.lorvera.android.webview.chromeClient;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.activity.LorveraActivity;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.webview.LorveraWebView;

public class LorveraWebChromeClient extends WebChromeClient {

    protected LorveraConstant.LorveraBannerCampaignType bannerCampaignType;
    protected LorveraBean lorveraBean = null;
    protected LorveraWebView webView;
    protected Activity rootActivity;
    /**
     * Built on the first FrameLayout show and reused afterwards, so later shows keep the first
     * measured height even if the WebView has since resized.
     */
    protected FrameLayout.LayoutParams videoViewLayoutParams;
    /**
     * Non-null exactly while a custom view is held; isInCustomView reads it.
     */
    protected View customView = null;
    protected CustomViewCallback customViewCallback;
    private ProgressBar mVideoProgressView;

    public LorveraWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType) {
        this.rootActivity = activity;
        this.bannerCampaignType = bannerCampaignType;
    }

    public LorveraWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraBean lorveraBean) {
        // Delegates first, so lorveraBean is the only extra state this constructor sets.
        this(activity, bannerCampaignType);
        this.lorveraBean = lorveraBean;
    }

    public void setLorveraWebView(LorveraWebView webView) {
        this.webView = webView;
    }

    public boolean isInCustomView() {
        return (customView != null);
    }

    public void setRootActivity(Activity activity){
        this.rootActivity = activity;
    }

    /**
     * Calls the framework method first, then refuses a second view while one is held by telling
     * its callback it is already hidden.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        // Only FrameLayout views get the black background, touch blocking and attachment; other
        // views are stored but stay detached.
        if (customView instanceof FrameLayout) {

            // the full-screen view swallows all touches
            customView.setBackgroundColor(Color.BLACK);
            customView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Full width, WebView height plus 2, centred; e.g. a 600 px WebView gives a 602 px
            // box.
            if (videoViewLayoutParams == null)
                videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webView.getHeight() + 2, Gravity.CENTER);

            // The activity hides its own elements before the view is attached over the page.
            if (rootActivity instanceof LorveraActivity) {
                ((LorveraActivity) rootActivity).startHideElementsByCustomView();
            }
            webView.addView(customView, videoViewLayoutParams);
        }
    }

    /**
     * Reverses onShowCustomView: the activity restores its elements, the view is hidden and
     * detached, the field is cleared, and only then is the saved callback told, so isInCustomView
     * is false when the page resumes.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        if (rootActivity instanceof LorveraActivity) {
            ((LorveraActivity) rootActivity).endHideElementsByCustomView();
        }
        customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        webView.removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    /**
     * Built lazily once as an indeterminate spinner and reused; returns null while no spinner
     * exists and rootActivity is null.
     */
    @Override
    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null && rootActivity != null) {
            mVideoProgressView = new ProgressBar(rootActivity);
            mVideoProgressView.setIndeterminate(true);
            mVideoProgressView.setVisibility(View.VISIBLE);
        }
        return mVideoProgressView;
    }

    /**
     * The framework method is not called, so progress goes only to the activity.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Non-Lorvera activities receive no progress updates.
        if (rootActivity instanceof LorveraActivity) {
            ((LorveraActivity) rootActivity).setCustomProgress(newProgress);
        }
    }


}
