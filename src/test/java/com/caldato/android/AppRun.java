package com.caldato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.StaticValue;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** The host's part of a run: the stand-in servers behind the JVM proxy setting, the looper, started services, a look at the screen. */
public class AppRun {
	/**
	 * Kept for the whole JVM, so every test after the first reuses the same server and port.
	 */
	private static HttpServer server;

	/** Starts the stand-ins once per JVM and points the app's hosts at them; the app starts as a new process, with no member logged in. */
	public static void startStandIn() throws Exception {
		if (server == null) {
			server = StandIn.start(0);
			// The proxy properties are JVM-wide, so every HttpURLConnection the app or a test
			// opens goes to this server, whatever host it names.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
		}
		// Runs on every call, not only the first, so each run starts with no member logged in.
		StaticValue.member_id = 0;
		streams();
	}

	/** The device's media players of this test, newest last. */
	private static final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * The device's media player knows the stand-in's streams (http://stream.station.example): a live stream plays on for a day,
	 * an archive part file (archive/<id>/<date>-<time>-<n>.mp3) lasts an hour. Each takes a second to connect.
	 */
	private static void streams() {
		// Players from an earlier run are dropped, so player() sees only this run's.
		players.clear();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The URL sits in a private DataSource field and is read by its name.
				String url = ReflectionHelpers.getField(source, "dataSource");
				if (!url.startsWith("http://stream.station.example/"))
					return null;
				// Archive parts last 3600000 ms (one hour) and other streams 86400000 ms (one
				// day); each takes 1000 ms to connect.
				return new ShadowMediaPlayer.MediaInfo(url.startsWith("http://stream.station.example/archive/") ? 3600000 : 86400000, 1000);
			}
		});
	}

	/** Launches an activity; a crash on a background thread then fails the run instead of ending the JVM through the app's ExceptionHandler. */
	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, null);
	}

	/**
	 * Written by background threads and read by the test thread, hence volatile; only the handler
	 * that guarded installs sets it.
	 */
	private static volatile Throwable crash;

	/** Runs the main looper and the services the app started until background work has settled. */
	public static void settle(long millis) throws InterruptedException {
		// Always runs for the full time and does not return early once work is done.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			// Real sleep lets the app's background threads run; idling the looper alone does not
			// move them.
			Thread.sleep(20);
			if (crash != null) {
				Throwable e = crash;
				// Cleared before throwing, so the next settle does not report the same crash
				// again.
				crash = null;
				throw new AssertionError("crashed", e);
			}
		}
	}

	/** The OS starts the services the app asks for; Robolectric only records them. */
	public static void runStartedServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Drains the queue, so a service started while another one runs is also run in this loop.
		while ((intent = app.getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				Class<android.app.Service> sc = (Class<android.app.Service>) cls;
				// Each intent builds a new service instance (flags 0, start id 1), and it is never
				// destroyed.
				Robolectric.buildService(sc, intent).create().startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts of the shown TextViews under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// GONE and INVISIBLE views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Loads the native graphics runtime and its buffer classes on this thread, before the app's threads draw or decode (GraphicsMode NATIVE). */
	public static void loadNativeGraphics() {
		// One ARGB_8888 pixel is 4 bytes, exactly the buffer's size.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
	}

	/** Draws the activity's window into a PNG (needs GraphicsMode NATIVE). */
	public static void savePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, as before the first layout; the floor of 1
		// gives a 1x1 image then.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Launches an activity with the intent it is started with (a restart, a notification's intent), as launch does. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return guarded(Robolectric.buildActivity(cls, intent));
	}

	/** The newest of the device's media players. */
	public static ShadowMediaPlayer player() {
		// Throws IndexOutOfBoundsException when no player has been created in this run.
		return players.get(players.size() - 1);
	}

	private static ActivityController<MainActivity> home;

	/**
	 * The start in a fresh process (the init data is loaded anew) with its services settled; the OS then lists PlayerService as
	 * running, so later activities ask it instead of starting another.
	 */
	public static MainActivity home() throws Exception {
		startStandIn();
		// Cleared so MainActivity loads the init data again, as a new process would.
		StaticValue.initData = null;
		home = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = guarded(home);
		settle(1500);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(activity, PlayerService.class);
		// Registered only after the first settle, so it applies to later activities and not to
		// this start.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		return activity;
	}

	/** Closes the app that home() started. */
	public static void closeHome() {
		// home() must have run first; otherwise home is null.
		home.pause().stop().destroy();
	}

	/** The system recreates the app that home() started, as after a configuration change, from its saved state. */
	public static MainActivity recreateHome() {
		return home.recreate().get();
	}

	/** Builds the activity that an activity started (Robolectric only records it), guarded like launch. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		// Takes the recorded intent off the queue; with none recorded it is null and the next line
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return guarded(Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent));
	}

	private static <T extends Activity> T guarded(ActivityController<T> controller) {
		// create comes first because the app installs its own default handler there, and the
		// handler below must replace it.
		controller.create();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crash = e;
			}
		});
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Takes the servers down for the app (its proxy setting then names a port where nothing listens) or brings them back. */
	public static void serverDown(boolean down) throws Exception {
		// startStandIn also sets member_id to 0 and clears the player list.
		startStandIn();
		int port = server.getAddress().getPort();
		if (down) {
			// Port 0 asks for a free port; closing the socket at once leaves nothing listening
			// there, so the app's connections are refused.
			java.net.ServerSocket free = new java.net.ServerSocket(0);
			port = free.getLocalPort();
			free.close();
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Settles until the condition holds or the time is up; returns the condition. */
	public static boolean settleUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call() && System.currentTimeMillis() < end)
			settle(20);
		// Checked once more after the time runs out; the caller must assert on the result.
		return done.call();
	}

	/** Lets the main looper's clock run on (connecting, the player's updates, part ends). */
	public static void idleFor(long millis) {
		// Moves only the looper's clock: no real time passes, no started service runs and no crash
		// is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger on a seek bar: down, move or up at that fraction of its length. */
	public static void touch(SeekBar bar, int action, float at) {
		// x is measured across the track inside the padding: width 200 with padding 10 on each
		// side at 0.5 gives 10 + 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
	}

	/** Advances the main looper's clock by that much (postDelayed work runs), then settles. */
	public static void advance(long millis) throws InterruptedException {
		idleFor(millis);
		settle(500);
	}

	/** Selects a tab of MainActivity's TabHost as a tap does and returns the fragment it shows once settled. */
	public static Fragment tab(FragmentActivity activity, int index) throws InterruptedException {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		settle(1000);
		return shown(activity);
	}

	/** The fragment now shown in the activity's fragmentContainer. */
	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The shown texts of each row that a list's adapter makes, joined by " | ". */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}
}
