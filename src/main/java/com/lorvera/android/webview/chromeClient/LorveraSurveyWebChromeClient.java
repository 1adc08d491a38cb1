/*
 * Chrome client for survey web views; it adds nothing to LorveraWebChromeClient and only fixes the
 * constructor to take a bean.
 */
package com.lorvera.android.webview.chromeClient;

import android.app.Activity;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.bean.LorveraBean;

public class LorveraSurveyWebChromeClient extends LorveraWebChromeClient {

    public LorveraSurveyWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraBean lorveraBean) {
        super(activity, bannerCampaignType, lorveraBean);
    }
}
