package com.caldato.android.utils;

import com.caldato.android.dataModel.InitData;
import com.caldato.android.dataModel.PlayingInfo;

public class StaticValue {
	/**
	 * <p>
	 * Show debugging message or not
	 * </p>
	 * <p>
	 * Set to <b>True</b> to show.
	 * </p>
	 * <p>
	 * Set to <b>False</b> in release version.
	 * </p>
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * <p>Current version name</p>
	 */
	public static String versionName = "0.0";

	/**
	 * <p>Connection timeout in milliseconds</p>
	 */
	public static final int timeoutConnection = 20000;

	/**
	 * <p>Socket timeout in milliseconds</p>
	 */
	public static final int timeoutSocket = 20000;

	/**
	 * Has no unit or documentation; its meaning depends on where callers use it.
	 */
	public static final int portfolioLimit = 20;
	
	/**
	 * <p>Height of the status bar</p>
	 */
	public static int statusBarHeight = 0;

	/**
	 * For Google AdMob Banner
	 */
	public static final String AD_UNIT_BANNER = "/00000000/App_Android_Mobile_BottomBanner";

	/**
	 * For Google AdMob Popup Banner
	 */
	public static final String AD_UNIT_POPUP = "/00000000/App_Android_Mobile_Popup";

	/**
	 * If this is true, the resume action will be held until the first time
	 * resume event is passed.
	 */
	public static boolean noResumeAction = false;

	/**
	 * This action will be held until the first time resume event is passed.
	 * An empty string means no action.
	 */
	public static String pendingAction = "";

	/**
	 * For Google Push Notification
	 */
	public static final String GOOGLE_SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * <p>
	 * Language ISO Code for the client, e.g. "en_US" : English
	 * </p>
	 */
	public static String language;

	/**
	 * <p>
	 * The ID of Member, set to 0 if the Member is not login.
	 * </p>
	 */
	public static int member_id = 0;

	/**
	 * Holds no value until it is assigned elsewhere.
	 */
	public static String member_name;

	public static boolean backStackRunning = false;

	/**
	 * Stays null until init data is loaded; getChannelID and getChannelIndex return -1 while it is
	 * null.
	 */
	public static InitData initData = null;
	public static PlayingInfo playinginfo = null;

	/**
	 * The channel that is playing now. <li>0 : Channel 1 <li>1 : Channel 2 <li>
	 * 2: Channel 3 <li>3 : Channel 4 <li>4 : Channel 5 <li>5 : Channel 6 <li>6
	 * : Channel 7
	 */
	public static int channelIndex = 0;

	/**
	 * True if it is Car mode. The default value is false.
	 */
	public static boolean carmodeFlag = false;
}
