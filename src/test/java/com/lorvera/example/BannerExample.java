/*
 * Two Robolectric runs render the example with native graphics and save each screen as a PNG.
 * banner waits for the first listener call and loads the banner's web view if the layout holds
 * one. popup preloads the popup page, then opens the popup activity from the intent the example
 * started. Neither run asserts anything, because the results of settleUntil are ignored, so each
 * run prints and saves whatever state it reached.
 */
package com.lorvera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.caldato.android.AppRun;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example (README) on the stand-in: prints what the listeners were told and saves the screen with the banner
 * to target/banner-example.png and the popup to target/popup-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.Scripts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerExample {
	@Test
	public void banner() throws Exception {
		// Loaded before any activity is built, so its views draw with native graphics.
		AppRun.loadNativeGraphics();
		AppRun.startStandIn();
		final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		AppRun.settleUntil(() -> !activity.told.isEmpty(), 10000);
		WebView page = WebEngine.find(activity.layout);
		// Null when the layout holds no web view, for example when no banner view was received.
		if (page != null)
			WebEngine.load(page);
		AppRun.settle(300);
		System.out.println("the listeners were told: " + activity.told);
		AppRun.savePng(activity, "target/banner-example.png");
		System.out.println("screen saved to target/banner-example.png");
	}

	@Test
	public void popup() throws Exception {
		AppRun.loadNativeGraphics();
		AppRun.startStandIn();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("popupAdCode", "caldato_popup")).setup().get();
		AppRun.settleUntil(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null, 10000);
		WebEngine.load(LorveraPopupWebViewMaker.lorveraPopupWebView);
		// getNextStartedActivity takes the popup intent that loadAd started.
		LorveraPopupActivity popup = Robolectric.buildActivity(LorveraPopupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Idles 300 ms so posted work is drawn before the screen is saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		System.out.println("the listeners were told: " + activity.told);
		AppRun.savePng(popup, "target/popup-example.png");
		System.out.println("popup saved to target/popup-example.png");
	}
}
