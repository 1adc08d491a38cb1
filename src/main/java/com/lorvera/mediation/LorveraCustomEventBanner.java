/*
 * Bridges the Lorvera banner SDK to the mediation custom-event banner interface. requestBannerAd
 * parses the server params into a map, builds a listener that maps Lorvera callbacks onto the
 * mediation listener, and detaches any layout left by an earlier load. It then creates the
 * controller with the ad code and app id. On load, the Lorvera view is wrapped in a new
 * LinearLayout, which is stored in customLinearLayout and passed to the mediation listener.
 * destroy releases the controller and drops that layout.
 */
package com.lorvera.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a Lorvera banner controller to the mediation custom-event banner interface, forwarding
 * load, click, dismiss and no-ad events.
 */
public class LorveraCustomEventBanner implements CustomEventBanner{
	
	private String TAG = "Lorvera Google Mediation";
	private LorveraBannerController lorveraBannerController;
	private LorveraBannerControllerListener lorveraBannerControllerListener;
	private String lorveraAdCode;
	/**
	 * Last layout delivered on load; it is detached before a new request and cleared in destroy.
	 */
	private LinearLayout customLinearLayout;
	private float bannerWidth;
	/**
	 * Static, so one switch gates the verbose logging of every instance.
	 */
	public static boolean debug=false;

	@Override
	public void destroy() {
		if (lorveraBannerController!=null){
			// The controller reference is kept after destroy; only the layout reference is
			// cleared.
			lorveraBannerController.destroy();
		}
		customLinearLayout = null;
	}

	@Override
	public void requestBannerAd(
			final CustomEventBannerListener customEventBannerListener,
			final Activity activity, 
			String label, String params, 
			AdSize adSize,
			MediationAdRequest mediationAdRequest, 
			Object customEventExtras) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    // In landscape the width is halved, otherwise the full width is used. For example,
	    // 1920x1080 gives 1920/2 = 960 (integer division before storing as float), and 1080x1920
	    // gives 1080. Here the value is only logged.
	    bannerWidth = displaymetrics.widthPixels>displaymetrics.heightPixels?(displaymetrics.widthPixels/2):displaymetrics.widthPixels;

		
		if(debug)Log.v(TAG, "LorveraCustomEventBanner called");
		// params come as key=value pairs joined by '&'
		Map<String, String> content = new HashMap<String, String>();
		String[] infoStringArray = params.split("&");	
		for(String pair:infoStringArray){
			// Each pair must contain '=', or index 1 is out of range and the call throws. Only the
			// text between the first and second '=' becomes the value, and a repeated key keeps
			// its last value. For example, "adCode=abc&appId=42" yields adCode "abc" and appId
			// "42".
			content.put(pair.split("=")[0], pair.split("=")[1]);
		}
		lorveraAdCode=content.get("adCode");
		// The layout is final so the anonymous listener can capture it, and each request gets its
		// own.
		final LinearLayout bannerLayout = new LinearLayout(activity);
		

		if(debug)Log.v(TAG, "width = "+bannerWidth);	

		lorveraBannerControllerListener = new LorveraBannerControllerListener() {
			
			@Override
			public void didLoadBanner(LorveraBannerController controller) {
				super.didLoadBanner(controller);
				if(debug)Log.v(TAG, "didLoadBanner");
				// The Lorvera view is wrapped in a fresh layout per request, and that layout is
				// what the mediation listener receives.
				bannerLayout.addView(controller.lorveraView);
				if(debug)Log.v(TAG, "banner added!");
				customLinearLayout = bannerLayout;
				customEventBannerListener.onReceivedAd(bannerLayout);
				if(debug)Log.v(TAG, "onReceivedAd called!");
			}
			
			@Override
			public void didShowBanner(LorveraBannerController controller) {
				super.didShowBanner(controller);
				if(debug)Log.v(TAG, "didShowBanner");
			}
			
			@Override
			public void didHideBanner(LorveraBannerController controller) {
				super.didHideBanner(controller);
				if(debug)Log.v(TAG, "didHideBanner");
				// Hiding the banner is reported to mediation as a dismissed screen.
				customEventBannerListener.onDismissScreen();
			}
			
			@Override
			public void didLoadFailed(LorveraBannerController controller) {
				// A failed load is reported like no ad, so the mediation goes on to its next network.
				super.didLoadFailed(controller);
				if(debug)Log.v(TAG, "didLoadFailed");
				customEventBannerListener.onFailedToReceiveAd();
			}

			@Override
			public void didClick(LorveraBannerController controller, String url) {
				super.didClick(controller, url);
				if(debug)Log.v(TAG, "didClick");
				// A click is reported as presenting a full screen.
				customEventBannerListener.onPresentScreen();
			}
			
			@Override
			public void openNoAdCallback(LorveraBannerController controller) {
				super.openNoAdCallback(controller);
				if(debug)Log.v(TAG, "openNoAdCallback");
				// No ad is reported the same way as a failed load.
				customEventBannerListener.onFailedToReceiveAd();
			}

			@Override
			public void openInAppCallback(String url) {
				super.openInAppCallback(url);
				if(debug)Log.v(TAG, "openInAppCallback");

			}

			@Override
			public void didShowInAppBrowser(LorveraBannerController controller, String url) {
				super.didShowInAppBrowser(controller, url);
				if(debug)Log.v(TAG, "didShowInAppBrowser");

			}

			@Override
			public void didCloseInAppBrowser(LorveraBannerController controller, String adCode) {
				super.didCloseInAppBrowser(controller, adCode);
				if(debug)Log.v(TAG, "didCloseInAppBrowser");
			}
		};
		
		
		// Detaches the banner layout left by this banner's previous load, since a view that still
		// has a parent cannot be added to another container.
		if(customLinearLayout!=null){
			ViewGroup parent = (ViewGroup) customLinearLayout.getParent();
			if(parent!=null){
				parent.removeView(customLinearLayout);
			}
		}							
        
		// The controller is created last, so the listener and the detached state are ready before
		// it is built. The app id comes from the parsed params and may be null if the key was
		// absent.
		lorveraBannerController = new LorveraBannerController(LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER, activity, lorveraAdCode, content.get("appId"), "", lorveraBannerControllerListener);
		
		if(debug)Log.v(TAG, "LorveraBannerController created with adcode: "+lorveraAdCode+".");
	}

}
