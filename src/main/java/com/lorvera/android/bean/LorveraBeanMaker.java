package com.lorvera.android.bean;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.LorveraUtil;
import com.lorvera.android.tools.LorveraLogController;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * LorveraBeanMaker.java
 * @description Web service controller
 */
public class LorveraBeanMaker {
	/**
	 * Activity that makeBean uses to open the request stream; subclasses read it too.
	 */
	protected Activity mActivity;

	/**
	 * constructor.
	 * @param mRootActivity
	 *            Parent activity
	 */
	public LorveraBeanMaker(Activity mRootActivity) {
		mActivity = mRootActivity;
	}

	/**
	 * Get ad content and parse response stream to bean object.
	 * @param weburl
	 *            web service url to request
	 *            
	 * @return bean object
	 */
	protected LorveraBean makeBean(final String weburl) {
		// The stream may be null, and parse then returns null instead of a bean.
		InputStream is = LorveraUtil.getUrlToInputStream(mActivity, weburl);
		return new LorveraBeanParse().parse(is);
	}

	/**
	 * Get bean object for later use
	 * @param context
	 *            Activity instance
	 * @param adCode
	 *            ad code
	 * @param screenWidth
	 *            ad width
	 * @param location
	 *            ad location
	 * @param deviceId
	 *            device identify id.
	 * @param appId
	 *            application id
	 * @param isLimitAdTrackingEnabled
	 *            the advertising id's limit-ad-tracking setting, sent as oo=0 when set and oo=1
	 *            otherwise
	 *            
	 * @return bean object
	 */
	public LorveraBean getLorveraBean(Activity context, String adCode,
			int screenWidth, String location, String deviceId, String appId,
			boolean isLimitAdTrackingEnabled) {
		// Fixed endpoint; the query string built below is appended to it.
		String weburl = "http://ad.adserver.example/hmapi/api/adx.do";

		// Getting variables
		String appVer = "";
		// If the package lookup fails, app_ver is sent as an empty value.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVer = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LorveraLogController.error("[LorveraBeanMaker] Error:", e);
		}
		String appBundle = context.getPackageName();
		String sdkVer = "";
		String device = "";
		String os = "";
		// A value left empty by an encoding failure is still sent, as a blank parameter.
		try {
			sdkVer = URLEncoder.encode(LorveraConstant.SDK_VERSION, "utf-8");
			device = URLEncoder.encode(Build.MODEL, "utf-8");
			os = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LorveraLogController.error("[LorveraBeanMaker] Error:", e);
		}
		// Seconds, not milliseconds, so the "_" parameter changes at most once a second.
		long timestamp = System.currentTimeMillis() / 1000;

		// Combine request url
		weburl = weburl + "?k=" + Uri.encode(adCode) + "&w=" + screenWidth + "&location="
				+ Uri.encode(location) + "&s=" + Uri.encode(deviceId) + "&i=" + Uri.encode(appId) + "&sdk="
				+ "android" + "&ver=" + sdkVer + "&device=" + device
				+ "&ostype=2" + "&os=" + os + "&app_ver=" + Uri.encode(appVer) + "&app_id="
				+ appBundle + "&scr_w=" + LorveraUtil.getScreenWidth(context)
				+ "&scr_h=" + LorveraUtil.getScreenHeight(context) + "&oo="
				+ (isLimitAdTrackingEnabled ? "0" : "1") + "&_=" + timestamp;

		// When called on LorveraSurveyBeanMaker this goes to its override and the survey parser.
		return makeBean(weburl);
	}
}
