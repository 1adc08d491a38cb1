package com.lorvera.android;

/**
 *
 * Lorvera banner controller event listener.
 *
 * This class defines the callbacks of LorveraBannerController.
 * User should extend the listener inside your code, so you can
 * process your code on LorveraBannerController events.
 * All methods do nothing by default.
 *
 * @see LorveraBannerController
 */
public class LorveraBannerControllerListener {
	/**
	 * Callback method when LorveraBannerController has loaded complete.
	 *
	 * @param hbc The LorveraBannerController object
	 */
	public void didLoadBanner(LorveraBannerController hbc) {

	}
	/**
	 * Callback method when LorveraBannerController is being shown.
	 *
	 * @param hbc The LorveraBannerController object
	 */
	public void didShowBanner(LorveraBannerController hbc) {

	}
	/**
	 * Callback method when LorveraBannerController is being hidden.
	 *
	 * @param hbc The LorveraBannerController object
	 */
	public void didHideBanner(LorveraBannerController hbc) {

	}
	/**
	 * Callback method when LorveraBannerController is failed to load.
	 *
	 * @param hbc The LorveraBannerController object
	 */
	public void didLoadFailed(LorveraBannerController hbc) {

	}
	/**
	 * Callback method when LorveraBannerController is being clicked
	 * by user.
	 *
	 * @param hbc The LorveraBannerController object
	 * @param url The final url of the campaign
	 */
	public void didClick(LorveraBannerController hbc, String url) {

	}
	/**
	 * Callback method for opening a url in app.
	 *
	 * @param url The final url of the campaign
	 */
	public void openInAppCallback(String url) {

	}
	/**
	 * Callback method when the requested ad has no campaign available.
	 *
	 * @param hbc The LorveraBannerController object.
	 */
	public void openNoAdCallback(LorveraBannerController hbc) {

	}
	/**
	 * Callback method telling the Controller that
	 * the internal browser is opened.
	 *
	 * @param hbc The LorveraBannerController object.
	 * @param adCode The ad code.
	 */
	public void didShowInAppBrowser(LorveraBannerController hbc, String adCode) {

	}
	/**
	 * Callback method telling the Controller that
	 * the internal browser is closed.
	 *
	 * @param hbc The LorveraBannerController object.
	 * @param adCode The ad code.
	 */
	public void didCloseInAppBrowser(LorveraBannerController hbc, String adCode) {

	}
}
