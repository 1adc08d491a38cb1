/*
 * Drives MainActivity under Robolectric to check GCM registration and push handling. startAndStop
 * launches the activity, lets the looper run until a condition holds or its time runs out,
 * finishes the activity and returns the registration id that GCMRegistrar holds for the app. The
 * tests compare that id with the list BroadcasterApi records. A broadcast of the C2DM RECEIVE
 * action then has to show a notification, and its content intent is replayed into a fresh
 * MainActivity.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.fragment.WebViewPage;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BroadcasterApi;

/** The device's GCM id reaches the server once; a push with action "openNews" opens the news. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The condition for startAndStop: waiting ends as soon as GCMRegistrar marks the id as sent to
	 * the server.
	 */
	private final Callable<Boolean> onServer = () -> GCMRegistrar.isRegisteredOnServer(app);

	@Test
	public void aFirstStartSendsTheNewIdOnceAndAPushWithOpenNewsOpensTheNews() throws Exception {
		String id = startAndStop(onServer);
		assertFalse(id.isEmpty());
		assertEquals(1, Collections.frequency(BroadcasterApi.registeredIds(), id));
		// This second start waits on nothing, so it runs the full 1500 ms. Getting the same id
		// back, with still only one entry in registeredIds, shows the id was not sent again.
		assertEquals(id, startAndStop(() -> false));
		assertEquals(1, Collections.frequency(BroadcasterApi.registeredIds(), id));

		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		app.sendBroadcast(push.putExtra("message", "New weekend schedule").putExtra("action", "openNews"));
		AppRun.settleUntil(() -> shadowOf(notifications).size() > 0, 5000);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New weekend schedule", shadowOf(notification).getContentText());
		// The notification's saved intent is used as the launch intent, as a tap on the
		// notification would do.
		final MainActivity activity = AppRun.launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		AppRun.settleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof WebViewPage, 5000);
		assertEquals("http://www.broadcaster.example/news/list", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void anIdThatFailedToReachTheServerIsSentAtTheNextStart() throws Exception {
		// serverDown is switched back in finally, so a failed assertion cannot leave the server
		// down for the rest of this test or for later ones.
		AppRun.serverDown(true);
		String id;
		try {
			id = startAndStop(() -> false);
		} finally {
			AppRun.serverDown(false);
		}
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(id, startAndStop(onServer));
		assertEquals(1, Collections.frequency(BroadcasterApi.registeredIds(), id));
	}

	/** A start of the app until the condition holds (or a while), then its end; gives the device's GCM id. */
	private String startAndStop(Callable<Boolean> until) throws Exception {
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settleUntil(until, 1500);
		activity.finish();
		return GCMRegistrar.getRegistrationId(app);
	}
}
