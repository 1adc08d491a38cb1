/*
 * Chrome client for popup web views; everything but the custom-view check is inherited from
 * LorveraWebChromeClient.
 */
package com.lorvera.android.webview.chromeClient;

import android.app.Activity;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.bean.LorveraBean;

public class LorveraPopupWebChromeClient extends LorveraWebChromeClient {

    public LorveraPopupWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraBean lorveraBean) {
        super(activity, bannerCampaignType, lorveraBean);
    }

    /**
     * Always false, overriding the base check, so callers never treat the popup as full-screen
     * even while a custom view is held.
     */
    public boolean isInCustomView() {
        return false;
    }

    public void setPopupActivity(LorveraPopupActivity lorveraPopupActivity) {
    }
}
