// Stand-in for the GCM client's GCMRegistrar: keeps the registration id and the registered-on-server flag in the
// app's SharedPreferences; register() makes a local id and hands it to the app's GCMIntentService. Talks to no server.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Checks only the API level; the real client also throws when the Google Services Framework
	 * package is missing.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + packageName + ".permission.C2D_MESSAGE");
		}
		throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest of " + packageName);
	}

	/**
	 * Unlike the real client, which asks Google's servers, this makes a random "local-" id and
	 * starts the app's GCMIntentService with it directly; sender ids are ignored.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID());
		context.startService(intent);
	}

	/** Releases what the client holds for the context; this stand-in registers no receiver, so there is none. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
