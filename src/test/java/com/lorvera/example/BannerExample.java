package com.lorvera.example;

import android.webkit.WebView;

import com.caldato.android.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Runs the example (README) on the stand-in: prints what the banner's listener was told and saves target/banner-example.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerExample {
	@Test
	public void banner() throws Exception {
		AppRun.startStandIn();
		final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		AppRun.settleUntil(() -> !activity.told.isEmpty(), 10000);
		WebView page = WebEngine.find(activity.layout);
		if (page != null)
			WebEngine.load(page);
		AppRun.settle(300);
		System.out.println("the listener was told: " + activity.told);
		AppRun.savePng(activity, "target/banner-example.png");
		System.out.println("screen saved to target/banner-example.png");
	}
}
