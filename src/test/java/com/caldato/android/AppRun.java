package com.caldato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.StandIn;

/** The host's part of a run: the stand-in servers behind the JVM proxy setting, the looper, started services, a look at the screen. */
public class AppRun {
	private static HttpServer server;

	/** Starts the stand-ins once per JVM and points the app's hosts at them. */
	public static void startStandIn() throws Exception {
		if (server == null) {
			server = StandIn.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
		}
	}

	/** Launches an activity; a crash on a background thread then fails the run instead of ending the JVM through the app's ExceptionHandler. */
	public static <T extends Activity> T launch(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).create();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crash = e;
			}
		});
		return controller.start().postCreate(null).resume().visible().get();
	}

	private static volatile Throwable crash;

	/** Runs the main looper and the services the app started until background work has settled. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			Thread.sleep(20);
			if (crash != null) {
				Throwable e = crash;
				crash = null;
				throw new AssertionError("crashed", e);
			}
		}
	}

	/** The OS starts the services the app asks for; Robolectric only records them. */
	public static void runStartedServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				Class<android.app.Service> sc = (Class<android.app.Service>) cls;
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
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the activity's window into a PNG (needs GraphicsMode NATIVE). */
	public static void savePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Advances the main looper's clock by that much (postDelayed work runs), then settles. */
	public static void advance(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}
}
