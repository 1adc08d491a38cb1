/*
 * Tests the Lorvera banner path: ExampleActivity mediation, LorveraBannerController's load, show,
 * fade-out and reload cycle, the banner web view and its client, the XML parser and the ad request
 * URL. example launches ExampleActivity with a server parameter and waits until its told list
 * records a callback. AdServer.requests records each ad request as a map of query parameters,
 * which the tests read or count. WebEngine finds the WebView inside a view and fires its load, tap
 * and script-answer events for it.
 */
package com.lorvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.caldato.android.AppRun;
import com.lorvera.android.LorveraConstant.LorveraBannerCampaignType;
import com.lorvera.android.LorveraConstant.LorveraBannerFadeOutDirection;
import com.lorvera.android.LorveraConstant.LorveraBannerType;
import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.banner.LorveraBannerView;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.bean.LorveraBeanMaker;
import com.lorvera.android.bean.LorveraBeanParse;
import com.lorvera.android.webview.LorveraBannerWebView;
import com.lorvera.android.webview.chromeClient.LorveraBannerWebChromeClient;
import com.lorvera.android.webview.client.LorveraBannerWebViewClient;
import com.lorvera.example.ExampleActivity;
import com.lorvera.example.WebEngine;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.Scripts.class)
public class BannerTest {
	/**
	 * Waits up to 10 s; if settleUntil returns false, the test fails instead of going on with an
	 * activity that has had no callback yet.
	 */
	static ExampleActivity example(String serverParameter) throws Exception {
		AppRun.startStandIn();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("serverParameter", serverParameter)).setup().get();
		assertTrue(AppRun.settleUntil(() -> !activity.told.isEmpty(), 10000));
		return activity;
	}

	@Test
	public void mediationShowsTheStandInsBannerAndAnAdCodeWithoutAdFails() throws Exception {
		// Cleared first so that get(0) is this test's request.
		AdServer.requests().clear();
		ExampleActivity activity = example(ExampleActivity.BANNER);
		assertEquals(Arrays.asList("onReceivedAd"), activity.told);
		Map<String, String> request = AdServer.requests().get(0);
		// no Google Play services: "u" and the time, kept without the "u"
		assertEquals("u" + activity.getSharedPreferences("LorveraDeviceID", 0).getString("lorveraDeviceId", null), request.get("s"));
		// k carries the ad code and i the app id, the same parameters the ad request URL test
		// checks.
		assertEquals(Arrays.asList("caldato_banner", "caldato_app", Build.MODEL, "1"), Arrays.asList(request.get("k"), request.get("i"), request.get("device"), request.get("oo")));
		WebView page = WebEngine.find(activity.layout);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("<img src=\"http://img.adserver.example/creative/banner-320x50.png\""));
		// The page shows only after WebEngine reports it loaded; it must then be laid out at
		// 320x50.
		WebEngine.load(page);
		AppRun.settle(100);
		assertTrue(page.isShown());
		assertEquals(320, page.getWidth());
		assertEquals(50, page.getHeight());

		// A second example, with an ad code that gets no ad, must report only onFailedToReceiveAd.
		assertEquals(Arrays.asList("onFailedToReceiveAd"), example("adCode=caldato_none&appId=caldato_app").told);
		// the other placement's request leaves this one's banner where it is
		assertEquals(1, activity.layout.getChildCount());
	}

	@Test
	public void aBannerPageThatFailsToLoadTellsTheMediation() throws Exception {
		ExampleActivity activity = example("adCode=caldato_html&appId=caldato_app");
		WebView page = WebEngine.find(activity.layout);
		// A host-lookup error on a banner already received must add a failure after the earlier
		// success.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", shadowOf(page).getLastLoadedUrl());
		assertEquals(Arrays.asList("onReceivedAd", "onFailedToReceiveAd"), activity.told);
	}

	@Test
	public void controllerLoadsShowsFadesOutReloadsAndShowsNoMoreOnceDestroyed() throws Exception {
		AppRun.startStandIn();
		Activity activity = Robolectric.setupActivity(Activity.class);
		final LinearLayout layout = new LinearLayout(activity);
		activity.setContentView(layout);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		// Empty location and a 320x50 size. didLoadBanner adds the view to the layout itself, so
		// the layout's child count shows what the reloads leave behind.
		LorveraBannerController controller = new LorveraBannerController(LorveraBannerType.LORVERA_BANNER_TYPE_BANNER, activity, "caldato_banner", "caldato_app", "", 320, 50, new LorveraBannerControllerListener() {
			public void didLoadBanner(LorveraBannerController controller) {
				heard.add("load");
				layout.addView(controller.lorveraView);
			}

			public void didShowBanner(LorveraBannerController controller) {
				heard.add("show");
			}

			public void didHideBanner(LorveraBannerController controller) {
				heard.add("hide");
			}
		}, false, false);
		// Short fade-out timing and a 2 s reload keep both rounds within the settle timeouts.
		controller.setLorveraBannerFadeoutDelay(400, 100);
		controller.setLorveraBannerFadeOutDirection(LorveraBannerFadeOutDirection.LORVERA_BANNER_FADE_OUT_TO_BOTTOM);
		controller.setLorveraBannerAutoReload(2000);
		controller.loadAd();
		try {
			for (int round = 1; round <= 2; round++) {
				final int loads = round;
				// Each round adds load, show and hide, so round n's load sits at index 3n-3: index
				// 0 in round 1, index 3 in round 2.
				assertTrue(AppRun.settleUntil(() -> heard.lastIndexOf("load") == 3 * loads - 3, 5000));
				View banner = controller.lorveraView;
				WebView page = WebEngine.find(banner);
				WebEngine.load(page);
				assertEquals(Gravity.TOP, ((LinearLayout.LayoutParams) page.getLayoutParams()).gravity);
				// Waits for this round's show and hide: 3 entries after round 1, 6 after round 2.
				// The banner must then be GONE.
				assertTrue(AppRun.settleUntil(() -> heard.size() == 3 * loads, 3000));
				assertEquals(View.GONE, banner.getVisibility());
			}
			assertEquals(Arrays.asList("load", "show", "hide", "load", "show", "hide"), heard);
			// Only one banner view remains in the layout after two loads.
			assertEquals(1, layout.getChildCount());
			controller.destroy();
			// a reload already on its way may still ask; none follows it
			AppRun.settle(500);
			// The count taken after the grace period must not grow over the next 3 s, which is
			// longer than the 2 s reload interval.
			int requests = AdServer.requests().size();
			AppRun.settle(3000);
			assertEquals(requests, AdServer.requests().size());
			assertEquals(6, heard.size());
		} finally {
			// Auto reload is stopped in finally so that a failed assertion does not leave it
			// running.
			controller.stopLorveraBannerAutoReload();
		}
	}

	@Test
	public void aTapOnTheBannerClicksAndOpensItsLinkInTheInAppBrowser() throws Exception {
		ExampleActivity activity = example(ExampleActivity.BANNER);
		WebView page = WebEngine.find(activity.layout);
		WebEngine.load(page);
		// The tap must report onPresentScreen and start LorveraBrowserActivity, which opens the
		// ad's landing page.
		WebEngine.tap(page);
		assertEquals(Arrays.asList("onReceivedAd", "onPresentScreen"), activity.told);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LorveraBrowserActivity.class.getName(), intent.getComponent().getClassName());
		LorveraBrowserActivity browser = Robolectric.buildActivity(LorveraBrowserActivity.class, intent).setup().get();
		assertEquals("http://img.adserver.example/landing/101.html", shadowOf(WebEngine.find(browser.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void anHtmlAdShowsItsPageAtThePagesSize() throws Exception {
		ExampleActivity activity = example("adCode=caldato_html&appId=caldato_app");
		final WebView page = WebEngine.find(activity.layout);
		assertEquals("http://img.adserver.example/creative/html-102.html", shadowOf(page).getLastLoadedUrl());
		WebEngine.load(page);
		// The script answer is given again on each check until the page is shown at height 50.
		assertTrue(AppRun.settleUntil(() -> {
			WebEngine.answer(page);
			return page.isShown() && page.getHeight() == 50;
		}, 3000));
	}

	@Test
	public void aBannerViewBuiltWithItsWebViewMeasuresItsPageUntilDestroyed() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		LorveraBean ad = new LorveraBean();
		final LorveraBannerWebView page = new LorveraBannerWebView(activity);
		// The view is assembled by hand: the client gets the page through setWebView and is also
		// set as its WebViewClient. Both then go into the banner together with a chrome client of
		// the same campaign type.
		LorveraBannerWebViewClient client = new LorveraBannerWebViewClient(activity, LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML, null, ad);
		client.setWebView(page);
		page.setWebViewClient(client);
		final LorveraBannerView banner = new LorveraBannerView(activity, ad, 320, null, null, page, client, new LorveraBannerWebChromeClient(activity, LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML, ad));
		activity.setContentView(banner);
		assertEquals(page, banner.getChildAt(0));
		// a page with no size yet: measuring is tried again until the banner is destroyed
		page.loadData("<html><body></body></html>", "text/html", "utf-8");
		WebEngine.load(page);
		assertTrue(AppRun.settleUntil(() -> {
			WebEngine.answer(page);
			// dynamicHeightTryCount is private and is read by reflection; a value above 0 shows at
			// least one retry was counted.
			return ReflectionHelpers.<Integer>getField(banner, "dynamicHeightTryCount") > 0;
		}, 3000));
		// After destoryBanner, the looper runs on for a second so that any retry still queued runs
		// after the destroy.
		banner.destoryBanner();
		AppRun.settle(1000);
	}

	@Test
	public void adXmlFillsTheBeanABlankConfigDropsThePromptAndNoAnswerIsNoAd() throws Exception {
		// The expected list follows the bean fields in order: an empty html element gives an empty
		// string, and an absent video gives null.
		LorveraBean ad = parse("<ad><id>7</id><img>i.png</img><html></html><url>u?c=3</url><content>Call?</content><confirm>Yes</confirm><cancel>No</cancel></ad>");
		assertEquals(Arrays.asList("7", "i.png", "", null, "u?c=3", "Call?", "Yes", "No"), Arrays.asList(ad.id, ad.img, ad.html, ad.videoUrl, ad.url, ad.content, ad.confirm, ad.cancel));
		// A config element holding only blank text turns content into an empty string and confirm
		// and cancel into null.
		LorveraBean quiet = parse("<ad><id>7</id><config> </config><content>Call?</content><confirm>Yes</confirm><cancel>No</cancel></ad>");
		assertEquals(Arrays.asList("", null, null), Arrays.asList(quiet.content, quiet.confirm, quiet.cancel));
		// An empty video element gives an empty string, not null. Markup inside content is dropped
		// and only its text is kept.
		assertEquals("", parse("<ad><id>7</id><video/></ad>").videoUrl);
		assertEquals("Call now?", parse("<ad><id>7</id><content>Call <b>now</b>?</content></ad>").content);
		// A null stream yields a null bean.
		assertNull(new LorveraBeanParse().parse(null));
	}

	@Test
	public void anAdPageWithoutALinkStillShowsItsImage() {
		// A null link and zero sizes must still produce the image markup for both the banner and
		// the popup.
		assertTrue(LorveraUtil.makeBanner("http://img.adserver.example/creative/banner-320x50.png", null, 0, 0).contains("<img src="));
		assertTrue(LorveraUtil.makePopup("http://img.adserver.example/creative/popup.png", null, 0, 0).contains("id=\"hotmobimg\""));
	}

	@Test
	public void adRequestAsksByAdCodeAppIdAndDeviceAndSendsItsLimitAdTrackingSetting() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final List<String> urls = new ArrayList<String>();
		// makeBean is overridden to record its URL and return null, so the test sees each URL that
		// getLorveraBean builds.
		LorveraBeanMaker maker = new LorveraBeanMaker(activity) {
			@Override
			protected LorveraBean makeBean(String url) {
				urls.add(url);
				return null;
			}
		};
		// The two calls differ in location and in the last flag: true must give oo=0 and false
		// oo=1.
		maker.getLorveraBean(activity, "code", 320, "north_district", "id1", "app", true);
		maker.getLorveraBean(activity, "code", 320, "", "id1", "app", false);
		assertTrue(urls.get(0), urls.get(0).startsWith("http://ad.adserver.example/hmapi/api/adx.do?k=code&w=320&location=north_district&s=id1&i=app&sdk=android&ver=3.0.2&device="));
		assertTrue(urls.get(0).contains("&app_id=com.caldato.android&scr_w=320&scr_h=470&oo=0&_="));
		assertTrue(urls.get(1).contains("&oo=1&_="));
	}

	/**
	 * Parses an XML string from its UTF-8 bytes.
	 */
	private static LorveraBean parse(String xml) throws Exception {
		return new LorveraBeanParse().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
