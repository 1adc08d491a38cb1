package com.lorvera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class LorveraDeviceIdGetter {
	// Lorvera device id variables
	private String mDeviceId;
	private boolean mDeviceIdStatus;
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

	public boolean getDeviceIdStatus() {
		return mDeviceIdStatus;
	}

	private void genDeviceId(final Context c) {
		final LorveraDeviceIdGetter getter = this;
		mAdIdThread = (new Thread(new Runnable() {
			public void run() {
				getGoogleAdId(c, getter);
			}
		}));
		mAdIdThread.start();
	}

	private void updateDeviceId(String deviceId, boolean deviceIdStatus) {
		String deviceIdPrefix = null;
		String deviceIdStr = deviceId;
		String status = statusUnknown;

		try {
			// --- Determine which type of deviceId would be used --- //
			if (deviceIdStr == null) {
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
			mDeviceIdStatus = deviceIdStatus;
		} else if (status.equals(statusUnknown)) {
			mDeviceId = deviceIdPrefix + deviceIdStr;
			mDeviceIdStatus = deviceIdStatus;
		}

		LorveraLogController.debug("[LorveraDeviceIdGetter] getDeviceId(): "
				+ "deviceId[" + mDeviceId + "]" + ", " + "status[" + status
				+ "]");

		// ---- Store the unprefixed device id in SharedPreferences when it changed ---- //
		SharedPreferences deviceIdPref = context.getSharedPreferences(
				"LorveraDeviceID", 0);
		String storedDeviceId = deviceIdPref.getString("lorveraDeviceId", "");
		boolean storedDeviceIdStatus = deviceIdPref.getBoolean(
				"lorveraDeviceIdStatus", true);

		if (!storedDeviceId.equals(deviceIdStr)
				|| storedDeviceIdStatus != mDeviceIdStatus) {
			SharedPreferences.Editor editor = deviceIdPref.edit();
			editor.putString("lorveraDeviceId", deviceIdStr);
			editor.putBoolean("lorveraDeviceIdStatus", mDeviceIdStatus);
			editor.commit();
		}

		// ---- Callback setter ---- //
		if (mDeviceIDGetterCallback != null) {
			mDeviceIDGetterCallback.didDeviceIDReceived(this);
		}
	}

	// ----------------------------------------------------------------------------

	/*
	 * Get google ad id
	 */
	private void getGoogleAdId(Context c, final LorveraDeviceIdGetter deviceIDGetter) {
		final LorveraDeviceIdGetter mDeviceIDGetter = deviceIDGetter;
		AdvertisingIdClient.Info adInfo_local = null;

		try {
			adInfo_local = AdvertisingIdClient.getAdvertisingIdInfo(c);
		} catch (IOException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IOException error: ", e);
		} catch (GooglePlayServicesNotAvailableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesNotAvailableException error: ", e);
		} catch (IllegalStateException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IllegalStateException error: ", e);
		} catch (GooglePlayServicesRepairableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesRepairableException error: ", e);
		}

		final AdvertisingIdClient.Info fAdInfo = adInfo_local;
		((Activity) c).runOnUiThread(new Runnable() {
			public void run() {
				try {
					mAdIdThread.join();

					if (fAdInfo == null) {
						mDeviceIDGetter.updateDeviceId(null, false);
					} else {
						mDeviceIDGetter.updateDeviceId(fAdInfo.getId(),
								fAdInfo.isLimitAdTrackingEnabled());
					}
				} catch (InterruptedException e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] InterruptedException error: ", e);
					mDeviceIDGetter.updateDeviceId(null, false);
				} catch (Exception e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] error: ", e);
					mDeviceIDGetter.updateDeviceId(null, false);
				}
			}
		});
	}
}
