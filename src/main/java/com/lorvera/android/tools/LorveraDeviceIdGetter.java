/*
 * Fetches the advertising id on a background thread and hands the result to the UI thread, where
 * it becomes the device id together with the limit-ad-tracking flag. Each constructor and the
 * public updateDeviceId start one lookup; when it ends, the private updateDeviceId picks the id,
 * writes it to SharedPreferences if it changed, and calls the optional callback. The Context
 * passed in must be an Activity, because the result is posted through its runOnUiThread. Until the
 * first lookup ends, getDeviceId returns null and isLimitAdTrackingEnabled false.
 */
package com.lorvera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lorvera.android.LorveraConstant;

import java.io.IOException;

public class LorveraDeviceIdGetter {
	// Lorvera device id variables
	private String mDeviceId;
	/** The advertising id's limit-ad-tracking setting; false when the id could not be had. */
	private boolean mLimitAdTrackingEnabled;
	private Context context;
	private Thread mAdIdThread;

	// Constants
	private String prefixUnknown = "u";
	private String statusUnknown = "UNKNOWN";
	private String statusGoogleAdId = "GOOGLE_AD_ID";

	// Callback function
	private LorveraDeviceIdGetterCallback mDeviceIDGetterCallback;

	/*---------------------
		Constructors
	 ---------------------*/
	public LorveraDeviceIdGetter(Context c) {
		// ---- Set context ---- //
		context = c;

		// ---- Start generating device id ---- //
		genDeviceId(c);
	}

	/**
	 * The callback is set before the lookup starts so that the finished result can reach it.
	 */
	public LorveraDeviceIdGetter(Context c, LorveraDeviceIdGetterCallback callback) {
		// ---- Set context ---- //
		context = c;

		// ---- Set callback ---- //
		mDeviceIDGetterCallback = callback;

		// ---- Start generating device id ---- //
		genDeviceId(c);
	}

	/*---------------------
		Methods      
	 ---------------------*/
	public void updateDeviceId(Context c) {
		genDeviceId(c);
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public boolean isLimitAdTrackingEnabled() {
		return mLimitAdTrackingEnabled;
	}

	/**
	 * Each call makes a new thread, since the blocking advertising id query must not run on the
	 * main thread.
	 */
	private void genDeviceId(final Context c) {
		mAdIdThread = new Thread(new Runnable() {
			public void run() {
				getGoogleAdId(c, LorveraDeviceIdGetter.this);
			}
		});
		mAdIdThread.start();
	}

	private void updateDeviceId(String deviceId, boolean limitAdTrackingEnabled) {
		String deviceIdPrefix = null;
		String deviceIdStr = deviceId;
		String status = statusUnknown;

		try {
			// --- Determine which type of deviceId would be used --- //
			if (deviceIdStr == null) {
				// Without an advertising id the current time in milliseconds is used, then
				// prefixed with u, e.g. 123456 becomes u123456, so this id is new with each call.
				deviceIdStr = System.currentTimeMillis() + "";
				deviceIdPrefix = prefixUnknown;
				status = statusUnknown;
			} else {
				status = statusGoogleAdId;
			}
		} catch (Exception e) {
			// --- Determine which type of deviceId would be used --- //
			deviceIdStr = System.currentTimeMillis() + "";
			deviceIdPrefix = prefixUnknown;
			status = statusUnknown;
		}

		// --- Setup deviceId --- //
		if (status.equals(statusGoogleAdId)) {
			mDeviceId = deviceIdStr;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		} else if (status.equals(statusUnknown)) {
			mDeviceId = deviceIdPrefix + deviceIdStr;
			// In this case the flag is whatever the caller passed, and getGoogleAdId passes false
			// on each path without an id.
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		LorveraLogController.debug("[LorveraDeviceIdGetter] getDeviceId(): "
				+ "deviceId[" + mDeviceId + "]" + ", " + "status[" + status
				+ "]");

		// ---- Store the unprefixed device id in SharedPreferences when it changed ---- //
		SharedPreferences deviceIdPref = context.getSharedPreferences(
				LorveraConstant.LORVERA_DEVICE_ID_KEY, Context.MODE_PRIVATE);
		// The stored id is the unprefixed one, so a fallback stores only the digits; a missing
		// stored status reads as true.
		String storedDeviceId = deviceIdPref.getString("lorveraDeviceId", "");
		boolean storedLimitAdTrackingEnabled = deviceIdPref.getBoolean(
				"lorveraDeviceIdStatus", true);

		// Writes only when the id or the flag differs from what is stored; a time-based id is new
		// with each millisecond, so repeated fallbacks keep rewriting it.
		if (!storedDeviceId.equals(deviceIdStr)
				|| storedLimitAdTrackingEnabled != mLimitAdTrackingEnabled) {
			SharedPreferences.Editor editor = deviceIdPref.edit();
			editor.putString("lorveraDeviceId", deviceIdStr);
			editor.putBoolean("lorveraDeviceIdStatus", mLimitAdTrackingEnabled);
			// commit writes synchronously on the calling thread, which here is the UI thread.
			editor.commit();
		}

		// ---- Callback setter ---- //
		if (mDeviceIDGetterCallback != null) {
			// Runs on the UI thread after the fields and preferences are updated, so the callback
			// can read getDeviceId at once.
			mDeviceIDGetterCallback.didDeviceIDReceived(this);
		}
	}

	// ----------------------------------------------------------------------------

	/*
	 * Get google ad id
	 */
	private void getGoogleAdId(Context c, final LorveraDeviceIdGetter deviceIDGetter) {
		AdvertisingIdClient.Info adInfo = null;

		try {
			// Each listed failure is logged and leaves adInfo null, which leads to the time-based
			// id below.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
		} catch (IOException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IOException error: ", e);
		} catch (GooglePlayServicesNotAvailableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesNotAvailableException error: ", e);
		} catch (IllegalStateException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IllegalStateException error: ", e);
		} catch (GooglePlayServicesRepairableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesRepairableException error: ", e);
		}

		final AdvertisingIdClient.Info finalAdInfo = adInfo;
		((Activity) c).runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Waits for the lookup thread to end before updating; an interrupt or any
					// other exception here also falls back to the time-based id.
					mAdIdThread.join();

					if (finalAdInfo == null) {
						deviceIDGetter.updateDeviceId(null, false);
					} else {
						deviceIDGetter.updateDeviceId(finalAdInfo.getId(),
								finalAdInfo.isLimitAdTrackingEnabled());
					}
				} catch (InterruptedException e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] InterruptedException error: ", e);
					deviceIDGetter.updateDeviceId(null, false);
				} catch (Exception e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] error: ", e);
					deviceIDGetter.updateDeviceId(null, false);
				}
			}
		});
	}
}
