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
	 * @param controller The LorveraBannerController object
	 */
	public void didLoadBanner(LorveraBannerController controller) {

	}
	/**
	 * Callback method when LorveraBannerController is being shown.
	 *
	 * @param controller The LorveraBannerController object
	 */
	public void didShowBanner(LorveraBannerController controller) {

	}
	/**
	 * Callback method when LorveraBannerController is being hidden.
	 *
	 * @param controller The LorveraBannerController object
	 */
	public void didHideBanner(LorveraBannerController controller) {

	}
	/**
	 * Callback method when LorveraBannerController is failed to load.
	 *
	 * @param controller The LorveraBannerController object
	 */
	public void didLoadFailed(LorveraBannerController controller) {

	}
	/**
	 * Callback method when LorveraBannerController is being clicked
	 * by user.
	 *
	 * @param controller The LorveraBannerController object
	 * @param url The final url of the campaign
	 */
	public void didClick(LorveraBannerController controller, String url) {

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
	 * @param controller The LorveraBannerController object.
	 */
	public void openNoAdCallback(LorveraBannerController controller) {

	}
	/**
	 * Callback method telling the Controller that
	 * the internal browser is opened.
	 *
	 * @param controller The LorveraBannerController object.
	 * @param url The url that the browser opens.
	 */
	public void didShowInAppBrowser(LorveraBannerController controller, String url) {

	}
	/**
	 * Callback method telling the Controller that
	 * the internal browser is closed.
	 *
	 * @param controller The LorveraBannerController object.
	 * @param adCode The ad code.
	 */
	public void didCloseInAppBrowser(LorveraBannerController controller, String adCode) {

	}
}
