package com.caldato.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.utils.Commons;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM callbacks: a new registration id goes to the app server, and a push "message" is
 * shown as a notification that opens MainActivity with the push's "action" (e.g. "openNews").
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static final String TAG = GCMIntentService.class.getName();

	public GCMIntentService() {
		// Same sender id as MainActivity registers with.
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Runs on the IntentService worker thread, so the blocking server call is fine here.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		((GCMController) getApplicationContext()).register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Commons.LogDebug(TAG, "unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String action = intent.getStringExtra("action");

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// MainActivity reads "action" without a null check, so it is only put when present.
		if (action != null)
			notificationIntent.putExtra("action", action);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notiManager.notify(0, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon_push)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Commons.LogDebug(TAG, "error: " + errorId);
	}
}
