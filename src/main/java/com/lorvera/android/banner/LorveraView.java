/*
 * Base LinearLayout for a web-view ad container. It holds the activity, the web view, its two
 * clients, and the banner controller with its listener as protected fields, filled by its
 * constructor and setters. loadContent and initViews are empty hooks; LorveraBannerView overrides
 * loadContent.
 */
package com.lorvera.android.banner;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.webview.LorveraWebView;
import com.lorvera.android.webview.chromeClient.LorveraWebChromeClient;
import com.lorvera.android.webview.client.LorveraWebViewClient;

public class LorveraView extends LinearLayout {
	protected LorveraWebView webView;
	protected LorveraWebViewClient webViewClient;
	/**
	 * Set once by the constructor; subclasses post UI work and read resources through it.
	 */
	protected Activity rootActivity;

	protected LorveraWebChromeClient webChromeClient;

	protected LorveraBannerControllerListener lorveraBannerControllerListener;

	protected LorveraBannerController lorveraBannerController;

	public LorveraView(Activity rootActivity) {
		super(rootActivity);
		this.rootActivity = rootActivity;
	}

	/**
	 * The web view is dereferenced at once, so it must not be null.
	 */
	public void setWebView(LorveraWebView webView) {
		this.webView = webView;
		this.webView.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setWebViewClient(LorveraWebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}

	public void setWebChromeClient (LorveraWebChromeClient webChromeClient) {
		this.webChromeClient = webChromeClient;
	}

	public void setLorveraBannerController (LorveraBannerController lorveraBannerController) {
		this.lorveraBannerController = lorveraBannerController;
	}

	public void setLorveraBannerControllerListener (LorveraBannerControllerListener lorveraBannerControllerListener) {
		this.lorveraBannerControllerListener = lorveraBannerControllerListener;
	}

	/**
	 * Delegates to the client, so setWebViewClient must run first.
	 */
	public void setPromptMessage(String googlePlayMsg, String dialMsg, String smsMsg, String cancelBtnMsg, String confirmBtnMsg) {
		webViewClient.setPromptMessage(googlePlayMsg, dialMsg, smsMsg, cancelBtnMsg, confirmBtnMsg);
	}

	/**
	 * Empty here; LorveraBannerView overrides it to load its campaign.
	 */
	public void loadContent() {

	}

	public void initViews() {

	}
}
