/*
 * Holds the SDK's shared settings: mutable debug and test switches, enums for campaign, status,
 * banner type and fade direction, network timeouts and endpoints, URL pattern lists, dialog
 * labels, image asset keys, location codes and preference names. Nothing here computes; other
 * classes read these static fields directly. LorveraUtil, for example, uses the timeouts, the
 * tracking URL, the image keys and the preference names. The fields that are not final can be
 * changed by any caller at runtime.
 */
package com.lorvera.android;

/**
 * Lorvera general constant
 */
public class LorveraConstant {
	/**
	 * Not final, so any caller can change it at runtime; it starts as false.
	 */
	public static boolean VIDEO_AD_TEST = false;
	public static int VIDEO_AD_TEST_ITEM = 0;
	/**
	 * A compile-time constant, so classes that read it get the value inlined when they are
	 * compiled.
	 */
	public static final String SDK_VERSION = "3.0.2";
	public static enum LorveraBannerCampaignType {
		LORVERA_CAMPAIGN_TYPE_IMAGE,
		LORVERA_CAMPAIGN_TYPE_HTML,
		LORVERA_CAMPAIGN_TYPE_VIDEO,
		LORVERA_CAMPAIGN_TYPE_SURVEY};
	public static enum LorveraBannerStatus { LORVERA_STATUS_INIT,LORVERA_STATUS_LOADING,LORVERA_STATUS_LOADED };
	public static enum LorveraBannerType { 
		LORVERA_BANNER_TYPE_BANNER,
		LORVERA_BANNER_TYPE_POPUP,
		LORVERA_BANNER_TYPE_SURVEY
	};
	public static enum LorveraBannerFadeOutDirection{
		LORVERA_BANNER_FADE_OUT_TO_TOP,
		LORVERA_BANNER_FADE_OUT_TO_BOTTOM
	};
	public static boolean DEBUGGING = false;
	//*** Banner Configuration begin ***//
	public static boolean showSurveyWhenFirstLaunch = false;
	public static final String lorveraApiURL = "/hmapi/api/";
	/**
	 * Built at class load from a host and lorveraApiURL, and has no scheme prefix.
	 */
	public static final String lorveraSurveyResponseURL  = "ad.hot-mob.com" + lorveraApiURL + "survey_res.do";
	public static final int LORVERA_LOCAL_HTTP_PORT = 12088;
	/**
	 * Both timeouts are in milliseconds, 30 * 1000 = 30 seconds, as HttpURLConnection's
	 * setConnectTimeout and setReadTimeout expect; getUrlToInputStream applies them.
	 */
	public static final int LORVERA_BANNER_CONNECTION_TIMEOUT = 30 * 1000;
	public static final int LORVERA_BANNER_READ_TIMEOUT = 30 * 1000;
	/**
	 * Each array below holds plain string patterns, URL prefixes or suffixes by their names; final
	 * fixes only the array reference, not its elements.
	 */
	public static final String[] directLoadList = {"http://","https://"};
	public static final String[] newIntentLoadList = {".mp4",".3gp"};
	public static final String[] androidHandleList = {"tel:","sms:","market:"};
	public static final String[] externalURLprefixList = {"http://external://","http://external//"};
	public static final String[] externalURLSuffixList = {"#.mp4"};
	public static final String[] internalURLprefixList = {"http://internal://","http://internal//"};
	public static final String LORVERA_ADCODE_KEY = "lorvera_adcode_key";
	public static final String LORVERA_DEVICE_ID_KEY = "LorveraDeviceID";

	/**
	 * LorveraUtil.track appends the a, k, c and i query parameters to this base.
	 */
	public static final String lorveraTrackingURL = "http://track.hot-mob.com/onAction";

	public static final String LORVERA_DIALOG_POSITIVE_BUTTON_LABEL = "Confirm";
	public static final String LORVERA_DIALOG_NEGATIVE_BUTTON_LABEL = "Cancel";
	public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_SMS = 
			"Confirm to open SMS Box?";
	public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_DIAL = 
			"Confirm to open Dial Box?";
	public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_MARKET = 
			"Confirm to open Play Store?";

	/* resource file name constant */
	public static final String LORVERA_IMAGE_FOOTER_BACKGROUND = "lorvera_image_footer_background";
	/**
	 * Each image key is mapped in LorveraUtil.key2FileName to a density-prefixed PNG under
	 * lorvera/, such as 480_ for density 1.5.
	 */
	public static final String LORVERA_IMAGE_FOOTER_ICON = "lorvera_image_footer_icon";
	public static final String LORVERA_IMAGE_CLOSE_BUTTON = "lorvera_image_close_button";
	public static final String LORVERA_IMAGE_FOOTER_CLOSE_BUTTON = "lorvera_image_footer_close_button";
	public static final String LORVERA_IMAGE_FOOTER_BACK_BUTTON = "lorvera_image_footer_back_button";
	public static final String LORVERA_IMAGE_FOOTER_NEXT_BUTTON = "lorvera_image_footer_next_button";
	public static final String LORVERA_IMAGE_FOOTER_SHARE_BUTTON = "lorvera_image_footer_share_button";

	/**
	 * key2FileName has no branch for this key, so getAssetBitmap returns null for it.
	 */
	public static final String LORVERA_POPUP_LANDSCAPE = "lorvera_popup_landscape";

	/* location code constant */
	public static final String LORVERA_LOCATION_CODE_UNDEFINED = "";
	/**
	 * Each location code is a lowercase district name ending in _district.
	 */
	public static final String LORVERA_LOCATION_CODE_CENTRAL_WESTERN = "central_western_district";
	public static final String LORVERA_LOCATION_CODE_EASTERN = "eastern_district";
	public static final String LORVERA_LOCATION_CODE_ISLANDS = "islands_district";
	public static final String LORVERA_LOCATION_CODE_KOWLOON_CITY = "kowloon_city_district";
	public static final String LORVERA_LOCATION_CODE_KWAI_TSING = "kwai_tsing_district";
	public static final String LORVERA_LOCATION_CODE_KWUN_TONG = "kwun_tong_district";
	public static final String LORVERA_LOCATION_CODE_NORTH = "north_district";
	public static final String LORVERA_LOCATION_CODE_SAI_KUNG = "sai_kung_district";
	public static final String LORVERA_LOCATION_CODE_SHAM_SHUI_PO = "sham_shui_po_district";
	public static final String LORVERA_LOCATION_CODE_SHA_TIN = "sha_tin_district";
	public static final String LORVERA_LOCATION_CODE_SOUTHERN = "southern_district";
	public static final String LORVERA_LOCATION_CODE_TAI_PO = "tai_po_district";
	public static final String LORVERA_LOCATION_CODE_TSUEN_WAN = "tsuen_wan_district";
	public static final String LORVERA_LOCATION_CODE_TUEN_MUN = "tuen_mun_district";
	public static final String LORVERA_LOCATION_CODE_WAN_CHAI = "wan_chai_district";
	public static final String LORVERA_LOCATION_CODE_WONG_TAI_SIN = "wong_tai_sin_district";
	public static final String LORVERA_LOCATION_CODE_YAU_TSIM_MONG = "yau_tsim_mong_district";
	public static final String LORVERA_LOCATION_CODE_YUEN_LONG = "yuen_long_district";

	// intent constants
	public static final String LORVERA_URL = "lorvera_url_intent_key";

	// Preference key
	public static final String LORVERA_GENERAL_PREF_KEY = "Lorvera";
	/**
	 * shouldLoadNewSurvey treats any entry in the survey file as a survey not yet submitted. It
	 * keeps lastSurveyTime in the general file.
	 */
	public static final String LORVERA_SURVEY_PREF_KEY = "LorveraSurvey";
	public static final String LORVERA_SUBMIT_SURVEY_PREF_KEY = "LorveraSurveySubmit";
}
