package com.lorvera.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;

import com.lorvera.android.LorveraConstant.LorveraBannerCampaignType;
import com.lorvera.android.LorveraConstant.LorveraBannerFadeOutDirection;
import com.lorvera.android.LorveraConstant.LorveraBannerStatus;
import com.lorvera.android.LorveraConstant.LorveraBannerType;
import com.lorvera.android.activity.LorveraActivity;
import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.activity.LorveraSurveyActivity;
import com.lorvera.android.activity.LorveraVideoActivity;
import com.lorvera.android.banner.LorveraBannerView;
import com.lorvera.android.banner.LorveraView;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.bean.LorveraBeanMaker;
import com.lorvera.android.bean.LorveraSurveyBeanMaker;
import com.lorvera.android.tools.LorveraDeviceIdGetter;
import com.lorvera.android.tools.LorveraDeviceIdGetterCallback;
import com.lorvera.android.tools.LorveraInformationGetter;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.client.LorveraBannerWebViewClient;
import com.lorvera.android.webview.client.LorveraPopupWebViewClient;
import com.lorvera.android.webview.client.LorveraSurveyWebViewClient;
import com.lorvera.android.webview.util.LorveraBannerWebViewMaker;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;
import com.lorvera.android.webview.util.LorveraSurveyWebViewMaker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This controller loads one ad slot (banner, popup or survey) for an activity. It receives the
 * result of every asynchronous step as a callback and forwards events to
 * lorveraBannerControllerListener.
 */
public class LorveraBannerController implements LorveraDeviceIdGetterCallback, LorveraPopupWebViewMaker.LorveraPopupWebViewMakerCallback, LorveraBannerWebViewMaker.LorveraBannerWebViewMakerCallback, LorveraSurveyWebViewMaker.LorveraSurveyWebViewMakerCallback, LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback, LorveraSurveyWebViewClient.LorveraSurveyWebViewClientCallback, LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback {
	/* Lorvera Ad instances, use to getting ad from server and create view */
	private LorveraBeanMaker mLorveraBeanMaker;
	private LorveraBannerWebViewMaker mBannerWebViewMaker;
	private LorveraBean mLorveraBean;

	private Activity mRootActivity;
	private LorveraBannerCampaignType mBannerCampaignType;

	/* Lorvera Ad attributes */
	public LorveraView lorveraView;
	public String appIdString;
	public String adCode;
	public LorveraBannerType bannerType;
	public String mLocationCode = "";
	public String mLandingUrl = "";
	public LorveraBannerStatus bannerStatus;

	/* Width and Height */
	private double mDisplayWidth;
	private double mDisplayHeight;

	/* Flags */
	private boolean isPopupActivityActive = false; // true if popup activity is available on screen
	/**
	 * This flag is set once a popup or survey activity has been started and is never cleared here.
	 */
	private boolean isPopupActivityShown = false; // true for one popup window only
	private boolean isSubmittingSurveyResult = false; // true if after submit result, until response finished.
	private boolean mPopupForceLandscape;
	private boolean isDestroy = false;

	/* Listener */
	public LorveraBannerControllerListener lorveraBannerControllerListener;

	/* Banner Fade-out, Auto-reload Params */
	private int mBannerFadeoutDelayMillSeconds = -1;
	private int mBannerFadeoutDurationMillSeconds = -1;
	private int mBannerAutoReloadDelay = -1;
	private Timer mAutoReloadTimer;
	private TimerTask mAutoReloadTimerTask;
	private boolean mBannerStartedAutoReload = false;
	/**
	 * A delay must be strictly above this value for auto-reload to run.
	 */
	private static final int MINIMUM_AUTO_RELOAD_DELAY = 0;
	private LorveraBannerFadeOutDirection mBannerFadeOutDirection;

	/* User Prompt */
	private String mUserPromptMessageForGooglePlayString;
	private String mUserPromptMessageForDial;
	private String mUserPromptMessageForSMS;
	private String mUserPromptCancel;
	private String mUserPromptConfirm;

	/**
	 * Lorvera Instance
	 * @param bannerType
	 * @param rootActivity
	 * @param adCode
	 * @param appIdString
	 * @param locationCode
	 * @param widthDPI a value specific how much width the banner should take
	 * @param heightDPI a value specific how much height the banner should take
	 * @param listener
	 * @param isForceLandscape true if popup should force show only in landscape position
	 * @param loadImmediately, true will load ad as new instance created, otherwise will wait for explicitly call loadAd();
	 */
	public LorveraBannerController(LorveraBannerType bannerType, Activity rootActivity, String adCode, String appIdString, String locationCode, float widthDPI, float heightDPI, LorveraBannerControllerListener listener,
								boolean isForceLandscape, boolean loadImmediately) {
		this.bannerType = bannerType;
		this.mRootActivity = rootActivity;
		this.adCode = adCode;
		this.bannerStatus = LorveraBannerStatus.LORVERA_STATUS_INIT;
		this.lorveraBannerControllerListener = listener;
		this.appIdString = appIdString;
		this.mLocationCode = locationCode;
		this.mDisplayWidth = widthDPI;
		this.mDisplayHeight = heightDPI;
		this.mPopupForceLandscape = isForceLandscape;
		this.mBannerFadeOutDirection = LorveraBannerFadeOutDirection.LORVERA_BANNER_FADE_OUT_TO_TOP;
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {
			// For popups, the ad code is replaced by the one LorveraInformationGetter picks for the
			// landscape setting.
			this.adCode = LorveraInformationGetter.getPopupAdCode(rootActivity, isForceLandscape, adCode);
		}
		if (loadImmediately) {
			loadAd();
		}
	}

	/**
	 * set lorvera debugging mode
	 * @param isDebugging
	 * if is set true, debug information will be displayed on logcat.
	 */
	public static void setDebuggingMode(boolean isDebugging) {
		LorveraConstant.DEBUGGING = isDebugging;
	}

	/**
	 * Lorvera Instance
	 * @param type
	 * @param activity
	 * @param adCode
	 * @param appId
	 * @param ccode location code
	 * @param listener
	 */
	public LorveraBannerController(LorveraBannerType type, Activity activity, String adCode,  String appId, String ccode, LorveraBannerControllerListener listener) {
		// Defaults: banner size is the full screen size, landscape is not forced, and the ad loads
		// immediately.
		this(type, activity, adCode, appId, ccode, LorveraUtil.getScreenWidth(activity), LorveraUtil.getScreenHeight(activity), listener, false, true);
	}

	/**
	 * Lorvera Instance
	 * @param type
	 * @param activity
	 * @param adCode
	 * @param appId
	 * @param ccode location code
	 * @param listener
	 * @param isForceLandscape true if popup should force show only in landscape position
	 */
	public LorveraBannerController(LorveraBannerType type, Activity activity, String adCode,  String appId, String ccode, LorveraBannerControllerListener listener, boolean isForceLandscape) {
		// Same as the shortest constructor, with the landscape choice passed through.
		this(type, activity, adCode, appId, ccode, LorveraUtil.getScreenWidth(activity), LorveraUtil.getScreenHeight(activity), listener, isForceLandscape, true);
	}

	/**
	 * Lorvera Instance
	 * @param type
	 * @param activity
	 * @param adCode
	 * @param appId
	 * @param ccode location code
	 * @param widthDPI a value specific how much width the banner should take
	 * @param heightDPI a value specific how much height the banner should take
	 * @param listener
	 */
	public LorveraBannerController(LorveraBannerType type, Activity activity, String adCode,  String appId, String ccode, float widthDPI, float heightDPI, LorveraBannerControllerListener listener) {
		// Same as the full constructor, with landscape not forced and immediate loading.
		this(type, activity, adCode, appId, ccode, widthDPI, heightDPI, listener, false, true);
	}

	/**
	 * Lorvera Instance
	 * @param type
	 * @param activity
	 * @param adCode
	 * @param appId
	 * @param ccode location code
	 * @param widthDPI a value specific how much width the banner should take
	 * @param heightDPI a value specific how much height the banner should take
	 * @param listener
	 * @param isForceLandscape true if popup should force show only in landscape position
	 */
	public LorveraBannerController(LorveraBannerType type, Activity activity, String adCode,  String appId, String ccode, float widthDPI, float heightDPI, LorveraBannerControllerListener listener, boolean isForceLandscape) {
		// Same as the full constructor, with immediate loading.
		this(type, activity, adCode, appId, ccode, widthDPI, heightDPI, listener, isForceLandscape, true);
	}

	/**
	 * To fetch ads from server, is called automatically on creation when loadImmediately is true
	 */
	public void loadAd() {
		// On the very first launch, a popup skips both survey submission and the survey check and
		// goes straight to a normal ad. isAppFirstLaunch() returns true only once per install, and
		// only when showSurveyWhenFirstLaunch is off. Only a popup asks, so a banner does not use
		// it up.
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && isAppFirstLaunch()) {
			getLorveraBean();
		} else {
			// Stored survey answers are sent before any new ad is requested. The call returns at
			// once and the upload runs in the background.
			submitSurveyResult();
			// Only popups can be turned into surveys. LorveraUtil decides whether a new survey is
			// due.
			if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && LorveraUtil.shouldLoadNewSurvey(mRootActivity)) {
				getLorveraSurveyBean();
			} else {
				getLorveraBean();
			}
		}
	}

	/**
	 * set auto-reload period of the banner
	 * @param autoReloadDelay in milliseconds
	 */
	public void setLorveraBannerAutoReload(int autoReloadDelay) {
		mBannerAutoReloadDelay = autoReloadDelay;
		stopAutoReload();
		// Any running timer is stopped first so the new delay takes effect. A delay of 0 or below
		// leaves auto-reload stopped.
		if (lorveraView != null && autoReloadDelay > MINIMUM_AUTO_RELOAD_DELAY && !mBannerStartedAutoReload) {
			startAutoReload();
		}
	}

	/**
	 * stop banner auto reload function
	 */
	public void stopLorveraBannerAutoReload() {
		// A delay of 0 is not above MINIMUM_AUTO_RELOAD_DELAY, so this only stops the timer.
		setLorveraBannerAutoReload(0);
	}

	/**
	 * remove the current banner from its parent and start getting new ad from server
	 */
	public void reloadLorveraBanner() {
		// Only an inline banner that already exists can be reloaded. Popups and surveys are
		// ignored here.
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_BANNER && lorveraView != null) {
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup vg = (ViewGroup) lorveraView.getParent();
					if (vg != null) {
						vg.removeView(lorveraView);
					}
				}
			});
			reload();
		}
	}

	/**
	 * set delay and duration of the banner fade-out.
	 * Fade-out is applied only if both values are greater than 0.
	 * @param delayMills
	 * @param durationMills
	 */
	public void setLorveraBannerFadeoutDelay(int delayMills, int durationMills) {
		mBannerFadeoutDelayMillSeconds = delayMills;
		mBannerFadeoutDurationMillSeconds = durationMills;
	}

	/**
	 * set what direction the banner should finish when fading out
	 * @param direction
	 */
	public void setLorveraBannerFadeOutDirection(LorveraBannerFadeOutDirection direction) {
		mBannerFadeOutDirection = direction;
	}

	/**
	 * set the listener that receives all events and callbacks
	 * @param listener
	 */
	public void setLorveraBannerControllerListener(LorveraBannerControllerListener listener) {
		LorveraBannerController.this.lorveraBannerControllerListener = listener;
	}

	/**
	 * This method is called to show there is popup window active on screen right now.
	 * Set isActive as false when popup is closed.
	 * @param isActive
	 */
	public void setPopupActivityActive(boolean isActive) {
		isPopupActivityActive = isActive;
	}

	/**
	 * Setup localized prompt message
	 * @param promptMessageForGooglePlayString
	 * @param promptMessageForDial
	 * @param promptMessageForSMS
	 * @param cancel
	 * @param confirm
	 */
	public void setPromptMessage(String promptMessageForGooglePlayString, String promptMessageForDial, String promptMessageForSMS, String cancel, String confirm) {
		mUserPromptMessageForGooglePlayString = promptMessageForGooglePlayString;
		mUserPromptMessageForDial = promptMessageForDial;
		mUserPromptMessageForSMS = promptMessageForSMS;
		mUserPromptCancel = cancel;
		mUserPromptConfirm = confirm;
		// Messages set before any view exists are also applied when a popup view is created, in
		// didLorveraPopupWebViewCreated.
		setUserPromptMessage();
	}

	/**
	 * Mark the controller as destroyed, so that newly created views are no longer shown, and stop
	 * its auto-reload.
	 */
	public void destroy() {
		// This sets the flag checked by the view-created callbacks and stops the reload timer.
		// Requests already in flight still run.
		isDestroy = true;
		stopAutoReload();
	}


	/* ==================== Private Auxiliary Methods ======================================================================= */
	private boolean isAppFirstLaunch() {
		boolean isFirstLaunch = false;
		if (!LorveraConstant.showSurveyWhenFirstLaunch) {
			SharedPreferences storage = mRootActivity.getSharedPreferences(LorveraConstant.LORVERA_GENERAL_PREF_KEY, Context.MODE_PRIVATE);
			boolean firstPopupShowed = storage.getBoolean("firstPopupShowed", false);
			if (!firstPopupShowed) {
				// The flag is persisted on the first read. Later calls, including from other
				// controllers, see true and report no first launch.
				storage.edit().putBoolean("firstPopupShowed", true).commit();
			}
			if (!firstPopupShowed) {
				isFirstLaunch = true;
			}
		}
		return isFirstLaunch;
	}

	/**
	 * Try to submit all survey data stored in {@link SharedPreferences} with unique key: "LorveraSurvey".
	 * <br>The submission is done at most once per hour.
	 * If the server response is a failure, the result is left unchanged and not removed.
	 * When rootActivity call this method again, it will try to submit the result and check again.
	 */
	private void submitSurveyResult() {
		if (!isSubmittingSurveyResult) {
			// The flag blocks re-entry. Every path below must reset it, or survey submission stops
			// for the life of this controller.
			isSubmittingSurveyResult = true;
			SharedPreferences surveySubmitPreferences = mRootActivity.getSharedPreferences(LorveraConstant.LORVERA_SUBMIT_SURVEY_PREF_KEY, Context.MODE_PRIVATE);
			long lastSubmitTime = surveySubmitPreferences.getLong("lastSubmitTime", -1L);
			long currentTime = System.currentTimeMillis() / 1000;
			// The stored time is in seconds, so this allows one submission per 3600 seconds. The
			// default of -1 makes the very first call always pass (for example, currentTime 1000
			// gives 1000 - (-1) = 1001, and any real clock value is far larger).
			if (currentTime - lastSubmitTime > 1L * 60L * 60L) {
				final SharedPreferences.Editor editor = surveySubmitPreferences.edit();
				// The timestamp is written before the request is sent, so a failed or unanswered
				// submission still waits a full hour before the next try.
				editor.putLong("lastSubmitTime", currentTime);
				editor.commit();
				LorveraLogController.debug("[LorveraBannerController] start submitSurveyResult()");
				final SharedPreferences preferences = mRootActivity.getSharedPreferences(LorveraConstant.LORVERA_SURVEY_PREF_KEY, Context.MODE_PRIVATE);
				Map<String, ?> map = preferences.getAll();
				int size = map.size();
				int index = 0;

				if (!map.isEmpty()) {
					LorveraLogController.debug("[LorveraBannerController] data found, start connection!");
					String urlString = "http://ad.survey-host.example/hmapi/api/survey_res.do?";
					Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, ?> next = iterator.next();
						String key = next.getKey();
						String value = "";
						if (next.getValue() != null) {
							value = next.getValue().toString();
						}
						urlString += Uri.encode(key) + "=" + Uri.encode(value);
						// An ampersand goes between pairs but not after the last one. For example,
						// two stored entries give "a=1&b=2"; one entry gives "a=1".
						if (++index != size) {
							urlString += "&";
						}
					}

					final String finalSurveyUrl = urlString;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL newUrl = new URL(finalSurveyUrl);
								HttpURLConnection con = (HttpURLConnection) newUrl.openConnection();
								con.setInstanceFollowRedirects(false);
								con.setConnectTimeout(1000 * 10); // 10 seconds
								if (con.getResponseCode() >= 200 && con.getResponseCode() < 300) {
									mRootActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											LorveraLogController.debug("[LorveraBannerController] Success to send result, remove object!");
											// Stored answers are cleared only on a 2xx response.
											// On any other status or exception they stay in
											// storage and are sent again on a later call, once the
											// hour has passed.
											preferences.edit().clear().commit();
										}
									});
								} else {
									mRootActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											LorveraLogController.debug("[LorveraBannerController] Failure to send result.......");
										}
									});
								}
								con.disconnect();
							} catch (final MalformedURLException e) {
								mRootActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LorveraLogController.error("[LorveraBannerController] MalformedURLException: ", e);
									}
								});
							} catch (final IOException e) {
								mRootActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LorveraLogController.error("[LorveraBannerController] IOException: ", e);
									}
								});
							} finally {
								mRootActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LorveraLogController.debug("[LorveraBannerController] end submitSurveyResult()");
										isSubmittingSurveyResult = false;
									}
								});
							}
						}
					}).start();
					// The return keeps isSubmittingSurveyResult true. The background thread resets
					// it in its finally block, posted to the UI thread, so a second call made
					// while the request is in flight does nothing.
					return;
				}
				LorveraLogController.debug("[LorveraBannerController] No data stored in shared preferences, submitSurveyResult() end.");
				isSubmittingSurveyResult = false;
			} else {
				// this case will be happened when rootAcitivity call this method multiple times in a short-time.
				// If the time is 1 hour & not over, then we don't need to send it again.
				isSubmittingSurveyResult = false;
			}
		}
	}

	private void setUserPromptMessage() {
		// The messages go to whichever view or static web view client matches the current type. If
		// none exists yet, nothing is set.
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_BANNER && lorveraView != null) {
			lorveraView.setPromptMessage(mUserPromptMessageForGooglePlayString, mUserPromptMessageForDial, mUserPromptMessageForSMS, mUserPromptCancel, mUserPromptConfirm);
		} else if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && LorveraPopupWebViewMaker.lorveraPopupWebViewClient != null) {
			LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setPromptMessage(mUserPromptMessageForGooglePlayString, mUserPromptMessageForDial, mUserPromptMessageForSMS, mUserPromptCancel, mUserPromptConfirm);
		} else if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_SURVEY && LorveraSurveyWebViewMaker.lorveraSurveyWebViewClient != null) {
			LorveraSurveyWebViewMaker.lorveraSurveyWebViewClient.setPromptMessage(mUserPromptMessageForGooglePlayString, mUserPromptMessageForDial, mUserPromptMessageForSMS, mUserPromptCancel, mUserPromptConfirm);
		}
	}

	private boolean isShow(LorveraBean lorveraBean) {
		boolean flag = false;
		if (lorveraBean != null) {
			String strId = lorveraBean.id;
			// A missing id or an id of "0" (surrounding spaces ignored) means there is no ad to
			// show.
			if (strId != null && !strId.trim().equals("0")) {
				flag = true;
			}
		}
		return flag;
	}

	private void getLorveraSurveyBean() {
		LorveraLogController.debug("[LorveraBannerController] getLorveraSurveyBeanFromServer() lorveraBean = [" + mLorveraBean + "]");
		// A fetch starts only when no bean is held. reload() clears the bean so that a new ad is
		// requested.
		if (mLorveraBean == null) {
			bannerStatus = LorveraBannerStatus.LORVERA_STATUS_LOADING;
			// The controller temporarily becomes a survey controller, so that didDeviceIDReceived
			// takes the survey branch. It reverts to popup when no survey is available.
			bannerType = LorveraBannerType.LORVERA_BANNER_TYPE_SURVEY;
			try {
				new LorveraDeviceIdGetter(mRootActivity, LorveraBannerController.this);
				mLorveraBeanMaker = new LorveraSurveyBeanMaker(mRootActivity);
			} catch (Exception e) {
				LorveraLogController.error("[LorveraBannerController] getLorveraSurveyBeanFromServer()", e);
			}
		}
	}

	private void getLorveraBean() {
		LorveraLogController.debug("[LorveraBannerController] getLorveraBeanFromServer() lorveraBean = [" + mLorveraBean + "]");
		// Creating the device id getter starts the request. The bean maker is assigned right after
		// it, and didDeviceIDReceived later uses that maker to load the ad.
		if (mLorveraBean == null) {
			bannerStatus = LorveraBannerStatus.LORVERA_STATUS_LOADING;
			try {
				new LorveraDeviceIdGetter(mRootActivity, LorveraBannerController.this);
				mLorveraBeanMaker = new LorveraBeanMaker(mRootActivity);
			} catch (Exception e) {
				LorveraLogController.error("[LorveraBannerController] getLorveraBeanFromServer()", e);
				stopAutoReload();
			}
		}
	}

	private void setupCampaign() {
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
			if (mLorveraBean != null) {
				mBannerWebViewMaker = new LorveraBannerWebViewMaker(LorveraBannerController.this, mRootActivity, adCode, mLorveraBean, (int) mDisplayWidth, LorveraBannerController.this, LorveraBannerController.this);
			} else {
				// No bean is held yet, so the fetch is retried on the UI thread instead of
				// building a view.
				mRootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getLorveraBean();
					}
				});
			}
		} else if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {
			// The popup and survey makers are static and report back through the callback methods
			// below.
			LorveraPopupWebViewMaker.createPopupWebView(LorveraBannerController.this, mRootActivity, adCode, mLorveraBean, (int) mDisplayWidth, (int) mDisplayHeight, LorveraBannerController.this, LorveraBannerController.this, mPopupForceLandscape);
		} else if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_SURVEY) {
			LorveraSurveyWebViewMaker.createSurveyWebView(LorveraBannerController.this, mRootActivity, adCode, appIdString, mLorveraBean, (int) mDisplayWidth, (int) mDisplayHeight, LorveraBannerController.this, LorveraBannerController.this);
		}
	}

	private void startAutoReload() {
		if (mAutoReloadTimer == null) {
			mAutoReloadTimer = new Timer("mAutoReloadTimer");
		}
		if (mAutoReloadTimerTask == null) {
			mAutoReloadTimerTask = new TimerTask() {
				@Override
				public void run() {
					reloadLorveraBanner();
				}
			};
			// The first run comes one delay after scheduling, then once every delay. For example,
			// 30000 ms reloads at 30 s, 60 s, and so on. The task runs on the timer's own thread,
			// so reloadLorveraBanner() posts its view work to the UI thread.
			mAutoReloadTimer.scheduleAtFixedRate(mAutoReloadTimerTask, mBannerAutoReloadDelay, mBannerAutoReloadDelay);
		}
		mBannerStartedAutoReload = true;
	}

	private void stopAutoReload() {
		if (mAutoReloadTimerTask != null) {
			mAutoReloadTimerTask.cancel();
			mAutoReloadTimerTask = null;
		}
		if (mAutoReloadTimer != null) {
			mAutoReloadTimer.cancel();
			mAutoReloadTimer = null;
		}
		mBannerStartedAutoReload = false;
	}

	private void reload() {
		// Clearing the bean is what allows getLorveraBean() to fetch again.
		mLorveraBean = null;
		if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getLorveraBean();
				}
			});

		}
	}


	/* ==================== Lorvera Protocols ======================================================================= */
	// =========================== LorveraDeviceIdGetterCallback ======================================================================= //
	@Override
	public void didDeviceIDReceived(final LorveraDeviceIdGetter deviceIDGetter) {
		// The ad request runs off the UI thread. Every view or listener update below is posted
		// back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean showBanner;
					if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_SURVEY) {
						// The cast is valid only because getLorveraSurveyBean() is the only code
						// here that assigns a LorveraSurveyBeanMaker, and it is the same call that
						// sets the survey type.
						mLorveraBean = ((LorveraSurveyBeanMaker)mLorveraBeanMaker).getLorveraSurveyBean(mRootActivity, LorveraBannerController.this.adCode, LorveraUtil.getScreenWidth(mRootActivity), LorveraBannerController.this.mLocationCode, deviceIDGetter.getDeviceId(), LorveraBannerController.this.appIdString, deviceIDGetter.isLimitAdTrackingEnabled());
						boolean showSurvey = isShow(mLorveraBean);
						LorveraLogController.debug("[LorveraBannerController] getLorveraSurveyBeanFromServer() showSurvey = [" + showSurvey + "], activity = [" + mRootActivity + "]");
						if (showSurvey && mRootActivity != null) {
							LorveraLogController.info("[LorveraBannerController] requestAd: adCode = [" + LorveraBannerController.this.adCode + "], ID = [" + mLorveraBean.id + "], activity.isFinishing() = " + mRootActivity.isFinishing());
							if (!mRootActivity.isFinishing()) {
								mRootActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mBannerCampaignType = LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_SURVEY;
										setupCampaign();
									}
								});
							}
						} else {
							mRootActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mLorveraBean = null;
									bannerStatus = LorveraBannerStatus.LORVERA_STATUS_INIT;
									// With no survey to show, the controller falls back to an
									// ordinary popup ad. mLorveraBean is cleared first, because
									// getLorveraBean() only fetches when it is null.
									bannerType = LorveraBannerType.LORVERA_BANNER_TYPE_POPUP;
									getLorveraBean();
								}
							});
						}
					} else {
						mLorveraBean = mLorveraBeanMaker.getLorveraBean(mRootActivity, LorveraBannerController.this.adCode, LorveraUtil.getScreenWidth(mRootActivity), LorveraBannerController.this.mLocationCode, deviceIDGetter.getDeviceId(), LorveraBannerController.this.appIdString, deviceIDGetter.isLimitAdTrackingEnabled());
						showBanner = isShow(mLorveraBean);
						LorveraLogController.debug("[LorveraBannerController] getLorveraBeanFromServer() showBanner = [" + showBanner + "], activity = [" + mRootActivity + "]");
						if (showBanner && mRootActivity != null) {
							LorveraLogController.info("[LorveraBannerController] requestAd: adCode = [" + LorveraBannerController.this.adCode + "], ID = [" + mLorveraBean.id + "], activity.isFinishing() = " + mRootActivity.isFinishing());
							if (!mRootActivity.isFinishing()) {
								mRootActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupCampaign();
									}
								});
							}
						} else {
							mRootActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bannerStatus = LorveraBannerStatus.LORVERA_STATUS_LOADED;
									// When there is no ad, the banner reference is dropped so
									// later calls such as reloadLorveraBanner() do nothing until a
									// new banner is created.
									if (bannerType == LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
										lorveraView = null;
									}
									if (lorveraBannerControllerListener != null) {
										LorveraLogController.debug("[LorveraBannerController] Banner: lorveraNoAdCallback.openNoAdCallback()..." + adCode);
										lorveraBannerControllerListener.openNoAdCallback(LorveraBannerController.this);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					LorveraLogController.error("[LorveraBannerController] didDeviceIDReceived()", e);
				}
			}
		}).start();
	}

	// =========================== LorveraSurveyWebViewMakerCallback ======================================================================= //
	@Override
	public void didLorveraSurveyWebViewCreated() {
		if (!isDestroy) {
			// A popup or survey is launched at most once per controller, and never while another
			// popup activity is marked active.
			if (!isPopupActivityActive && !isPopupActivityShown) {
				if (LorveraBannerController.this.lorveraBannerControllerListener != null) {
					LorveraLogController.debug("[LorveraBannerController] " + "didLoadBanner, type: Survey");
					LorveraBannerController.this.lorveraBannerControllerListener.didLoadBanner(LorveraBannerController.this);
				}
				// The static survey client is told which controller owns it before the activity
				// starts.
				LorveraSurveyWebViewMaker.lorveraSurveyWebViewClient.setLorveraBannerController(LorveraBannerController.this);
				Intent intent = new Intent(mRootActivity, LorveraSurveyActivity.class);
				intent.putExtra(LorveraActivity.LORVERA_POPUP_STARTING_MODE_KEY, LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME);
				intent.putExtra(LorveraActivity.LORVERA_POPUP_DYNAMIC_AD_CODE_KEY, adCode);
				intent.putExtra(LorveraActivity.LORVERA_POPUP_LORVERA_BEAN_KEY, mLorveraBean);
				mRootActivity.startActivity(intent);
				isPopupActivityShown = true;
				if (LorveraBannerController.this.lorveraBannerControllerListener != null) {
					LorveraLogController.debug("[LorveraBannerController] " + "didShowBanner, type: Survey");
					LorveraBannerController.this.lorveraBannerControllerListener.didShowBanner(LorveraBannerController.this);
				}
			}
		}
	}

	// =========================== LorveraPopupWebViewMakerCallback ======================================================================= //
	@Override
	public void didLorveraPopupWebViewCreated() {
		if (!isDestroy) {
			if (!isPopupActivityActive && !isPopupActivityShown) {
				// The campaign type is taken from the popup client so that a later in-app browser
				// can receive it.
				mBannerCampaignType = LorveraPopupWebViewMaker.lorveraPopupWebViewClient.getCampaignType();
				LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setPromptMessage(mUserPromptMessageForGooglePlayString, mUserPromptMessageForDial, mUserPromptMessageForSMS, mUserPromptCancel, mUserPromptConfirm);

				if (LorveraBannerController.this.lorveraBannerControllerListener != null) {
					LorveraLogController.debug("[LorveraBannerController] " + "didLoadBanner, type = PopUp");
					LorveraBannerController.this.lorveraBannerControllerListener.didLoadBanner(LorveraBannerController.this);
				}
				LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setLorveraBannerController(LorveraBannerController.this);
				Intent intent;
				// A popup bean that has a video URL opens the video activity; any other popup bean
				// opens the plain popup activity. Both receive the same extras.
				if (mLorveraBean.videoUrl != null) {
					intent = new Intent(mRootActivity, LorveraVideoActivity.class);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_STARTING_MODE_KEY, LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_DYNAMIC_AD_CODE_KEY, adCode);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_LORVERA_BEAN_KEY, mLorveraBean);
					intent.putExtra(LorveraConstant.LORVERA_POPUP_LANDSCAPE, mPopupForceLandscape);
					mRootActivity.startActivity(intent);
				} else {
					intent = new Intent(mRootActivity, LorveraPopupActivity.class);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_STARTING_MODE_KEY, LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_DYNAMIC_AD_CODE_KEY, adCode);
					intent.putExtra(LorveraActivity.LORVERA_POPUP_LORVERA_BEAN_KEY, mLorveraBean);
					intent.putExtra(LorveraConstant.LORVERA_POPUP_LANDSCAPE, mPopupForceLandscape);
					mRootActivity.startActivity(intent);
				}
				isPopupActivityShown = true;
				if (LorveraBannerController.this.lorveraBannerControllerListener != null) {
					LorveraLogController.debug("[LorveraBannerController] " + "didShowBanner, type = PopUp");
					LorveraBannerController.this.lorveraBannerControllerListener.didShowBanner(LorveraBannerController.this);
				}
			}
		}
	}

	// =========================== LorveraBannerWebViewMakerCallback ======================================================================= //
	@Override
	public void didLorveraBannerViewCreated(LorveraBannerView lorveraBannerView) {
		if (!isDestroy) {
			// The previous banner is detached before the new one replaces it, so a container does
			// not end up holding two banners.
			if (lorveraView != null) {
				ViewGroup vg = (ViewGroup) lorveraView.getParent();
				if (vg != null) {
					vg.removeView(lorveraView);
				}
			}
			lorveraBannerView.setLorveraBannerControllerListener(lorveraBannerControllerListener);
			lorveraBannerView.setBannerFadeOutDirection(mBannerFadeOutDirection);

			mBannerCampaignType = lorveraBannerView.bannerCampaignType;
			lorveraView = lorveraBannerView;
			lorveraView.setLorveraBannerController(this);

			if (lorveraBannerControllerListener != null) {
				LorveraLogController.debug("[LorveraBannerController] " + "didLoadBanner, type = Banner");
				lorveraBannerControllerListener.didLoadBanner(LorveraBannerController.this);
			}
			lorveraView.loadContent();

			// Fade-out is applied only when both delay and duration are positive. The defaults of
			// -1 leave it off.
			if (mBannerFadeoutDelayMillSeconds > 0 && mBannerFadeoutDurationMillSeconds > 0) {
				((LorveraBannerView) lorveraView).setFadeOutDelay(mBannerFadeoutDelayMillSeconds, mBannerFadeoutDurationMillSeconds);
			}
			// Auto-reload starts with the first banner when a delay was set before any view
			// existed.
			if (mBannerAutoReloadDelay > MINIMUM_AUTO_RELOAD_DELAY && !mBannerStartedAutoReload) {
				startAutoReload();
			}
		}
	}

	// =========================== LorveraBannerWebViewClientCallback ======================================================================= //
	@Override
	public void createLorveraBrowserActivity(String url) {
		// The browser activity receives the controller through static setters, not intent extras,
		// because the controller cannot be put into an intent.
		LorveraBrowserActivity.setLorveraBannerController(this);
		LorveraBrowserActivity.setLorveraBannerControllerListener(lorveraBannerControllerListener);

		LorveraLogController.debug("[LorveraBannerController] " + "Start Create Lorvera Browser. URL = " + url);
		Intent intent = new Intent(mRootActivity, LorveraBrowserActivity.class);
		intent.putExtra(LorveraBrowserActivity.LORVERA_BANNER_TYPE_KEY, bannerType);
		intent.putExtra(LorveraBrowserActivity.LORVERA_CAMPAIGN_TYPE_KEY, mBannerCampaignType);
		intent.putExtra(LorveraActivity.LORVERA_POPUP_DYNAMIC_AD_CODE_KEY, adCode);
		intent.putExtra(LorveraConstant.LORVERA_POPUP_LANDSCAPE, mPopupForceLandscape);
		intent.putExtra(LorveraBrowserActivity.LORVERA_BROWSER_LOAD_URL, url);
		mRootActivity.startActivity(intent);

		if (lorveraBannerControllerListener != null) {
			LorveraLogController.debug("[LorveraBannerController] " + "didStartInAppBrowser");
			lorveraBannerControllerListener.didShowInAppBrowser(LorveraBannerController.this, url);
		}
	}

	@Override
	public void webViewLoadFailed() {
		if (lorveraBannerControllerListener != null) {
			LorveraLogController.debug("[LorveraBannerController] " + "didLoadFailed");
			lorveraBannerControllerListener.didLoadFailed(LorveraBannerController.this);
		}
	}

	@Override
	public void webViewDidClick() {
		if (lorveraBannerControllerListener != null) {
			LorveraLogController.debug("[LorveraBannerController] " + "didClick");
			// The click target reported to the listener is the URL of the current bean.
			lorveraBannerControllerListener.didClick(LorveraBannerController.this, mLorveraBean.url);
		}
	}

	/**
	 * This runs when the banner page has finished loading. The view is marked shown before
	 * listeners are told, and is resized afterwards.
	 */
	@Override
	public void bannerWebViewDidPageFinished() {
		((LorveraBannerView) lorveraView).setBannerShown(true);

		if (lorveraBannerControllerListener != null) {
			LorveraLogController.debug("[LorveraBannerController] " + "didShowBanner, type = Banner");
			lorveraBannerControllerListener.didShowBanner(LorveraBannerController.this);
		}
		((LorveraBannerView) lorveraView).resizeBanner();
	}
}
