/*
 * Chrome client for banner web views that adds setters storing the banner view, the banner
 * controller and its listener alongside the base state. Custom-view, progress and video-spinner
 * handling are inherited unchanged from LorveraWebChromeClient, and the only constructor always
 * takes a bean.
 */
package com.lorvera.android.webview.chromeClient;

import android.app.Activity;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.banner.LorveraBannerView;
import com.lorvera.android.bean.LorveraBean;

public class LorveraBannerWebChromeClient extends LorveraWebChromeClient {

    private LorveraBannerView mBannerView;
    private LorveraBannerController mLorveraBannerController;
    private LorveraBannerControllerListener mLorveraBannerControllerListener;

    public LorveraBannerWebChromeClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraBean lorveraBean) {
        super(rootActivity, bannerCampaignType, lorveraBean);
    }

    public void setBannerView(LorveraBannerView bannerView) {
        this.mBannerView = bannerView;
    }

    public void setLorveraBannerController(LorveraBannerController lorveraBannerController) {
        this.mLorveraBannerController = lorveraBannerController;
    }

    public void setmBannerControllerListener(LorveraBannerControllerListener listener) {
        this.mLorveraBannerControllerListener = listener;
    }
}
