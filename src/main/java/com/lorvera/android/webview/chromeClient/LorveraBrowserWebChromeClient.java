/*
 * Chrome client for the in-app browser that sends page progress and full-screen video hooks to
 * LorveraBrowserActivity when that is the root activity. It repeats the base custom-view handling
 * but calls the browser activity's own start/endHideElementsByCustomView. The shared customView
 * and customViewCallback fields carry state from onShowCustomView to onHideCustomView, so a hide
 * only acts after a show.
 */
package com.lorvera.android.webview.chromeClient;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.activity.LorveraActivity;
import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.bean.LorveraBean;

public class LorveraBrowserWebChromeClient extends LorveraWebChromeClient {

    public LorveraBrowserWebChromeClient(LorveraActivity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType) {
        super(rootActivity, bannerCampaignType);
    }

    public LorveraBrowserWebChromeClient(LorveraActivity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraBean lorveraBean) {
        super(rootActivity, bannerCampaignType, lorveraBean);
    }

    /**
     * Browser activities get the raw 0–100 progress directly; any other root activity falls back
     * to the base class handling.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (rootActivity instanceof LorveraBrowserActivity) {
            ((LorveraBrowserActivity) rootActivity).setCustomProgress(newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * No-op unless a custom view is held; the field is cleared before the callback fires, so
     * isInCustomView is already false while the WebView reacts.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        if (rootActivity instanceof LorveraBrowserActivity) {
            ((LorveraBrowserActivity) rootActivity).endHideElementsByCustomView();
        }
        customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        webView.removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    /**
     * Unlike the base class this does not call WebChromeClient.onShowCustomView first. A second
     * view offered while one is held is refused at once by reporting it hidden.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        // Views that are not a FrameLayout are kept as the current custom view but never attached,
        // so isInCustomView still reports true for them.
        if (customView instanceof FrameLayout) {

            // the full-screen view swallows all touches
            customView.setBackgroundColor(Color.BLACK);
            customView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // The height is measured once, on the first show, and reused; e.g. a 600 px tall
            // WebView gives a 602 px box.
            if (videoViewLayoutParams == null)
                videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webView.getHeight() + 2, Gravity.CENTER);

            if (rootActivity instanceof LorveraBrowserActivity) {
                ((LorveraBrowserActivity) rootActivity).startHideElementsByCustomView();
            }
            webView.addView(customView, videoViewLayoutParams);
        }

    }

}
