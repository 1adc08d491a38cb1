/*
 * Follows the links of Lorvera ad pages: the in-app browser's navigation, share and full-screen
 * video; how the banner and popup web view clients route tel, sms, market, marked and video URLs;
 * the video player's controls; and the share analytics and video tracks. Robolectric records a
 * started activity without running it, so each step builds the next activity from the recorded
 * intent. Callbacks of ExampleActivity land in its told list, share analytics in
 * LorveraHTTPServer.lastEvent and video tracks in AdServer.tracks. Each is compared with the maps
 * that query builds.
 */
package com.lorvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.caldato.android.AppRun;
import com.lorvera.android.LorveraConstant.LorveraBannerCampaignType;
import com.lorvera.android.activity.LorveraBrowserActivity;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.activity.LorveraVideoActivity;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.sdk.R;
import com.lorvera.android.tools.LorveraGATracker;
import com.lorvera.android.tools.LorveraHTTPServer;
import com.lorvera.android.video.LorveraVideoLandscapeControlView;
import com.lorvera.android.video.LorveraVideoPlayer;
import com.lorvera.android.webview.client.LorveraBannerWebViewClient;
import com.lorvera.android.webview.client.LorveraPopupWebViewClient;
import com.lorvera.android.webview.client.LorveraWebViewClient;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;
import com.lorvera.example.ExampleActivity;
import com.lorvera.example.WebEngine;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.Scripts.class)
public class LinkTest {
	@Test
	public void inAppBrowserOpensTheTappedLinkGoesBackAndForwardSharesShowsFullScreenVideoAndClosesToTheListener() throws Exception {
		ExampleActivity activity = PopupTest.popup("caldato_popup");
		// The popup activity is built from the intent that PopupTest.popup left recorded, before
		// its static web view is tapped.
		Robolectric.buildActivity(LorveraPopupActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		WebEngine.tap(LorveraPopupWebViewMaker.lorveraPopupWebView);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LorveraBrowserActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LorveraBrowserActivity> controller = Robolectric.buildActivity(LorveraBrowserActivity.class, intent).setup();
		LorveraBrowserActivity browser = controller.get();
		// The browser's first content child holds the page and its private back, next, share and
		// close layouts, which are read by reflection.
		View chrome = ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = WebEngine.find(chrome);
		assertEquals("http://img.adserver.example/landing/201.html", shadowOf(page).getLastLoadedUrl());
		WebEngine.load(page);
		// A second page gives back and next some history: back must return to 201, then next to
		// 202.
		WebEngine.navigate(page, "http://img.adserver.example/landing/202.html");
		ReflectionHelpers.<View>getField(chrome, "backLayout").performClick();
		assertEquals("http://img.adserver.example/landing/201.html", page.getUrl());
		ReflectionHelpers.<View>getField(chrome, "nextLayout").performClick();
		assertEquals("http://img.adserver.example/landing/202.html", page.getUrl());

		ReflectionHelpers.<View>getField(chrome, "shareLayout").performClick();
		// The share click starts a chooser; the share intent it wraps is its EXTRA_INTENT and
		// carries the current page URL.
		Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://img.adserver.example/landing/202.html", share.getStringExtra(Intent.EXTRA_TEXT));
		// The event must use the popup's ad code as both category and label.
		PopupTest.shareAnalytics(browser);
		assertEquals(query("category", "caldato_popup", "action", "sharing", "label", "caldato_popup"), LorveraHTTPServer.lastEvent);

		// the page's video goes full screen
		FrameLayout video = new FrameLayout(browser);
		final List<String> hidden = new ArrayList<String>();
		// The hide callback records into hidden, so the test can count how often the page asks to
		// leave full screen.
		shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> hidden.add("hidden"));
		assertEquals(page, video.getParent());
		assertTrue(hidden.isEmpty());
		// Back while the video is full screen detaches it from the page and calls its hide
		// callback once.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(null, video.getParent());
		assertEquals(Arrays.asList("hidden"), hidden);

		ReflectionHelpers.<View>getField(chrome, "closeLayout").performClick();
		// The close is followed by 500 ms of looper time before the finish is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(browser.isFinishing());
		// The last told entry is checked after destroy, so the lifecycle runs to its end first.
		controller.pause().stop().destroy();
		assertEquals("didCloseInAppBrowser", activity.told.get(activity.told.size() - 1));
	}

	@Test
	public void adPageLinksAskFirstGoToTheSystemBrowserOrTheHostAndPlayVideosInThePlayer() throws Exception {
		ExampleActivity activity = PopupTest.popup("caldato_popup");
		Activity popup = Robolectric.buildActivity(LorveraPopupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView page = LorveraPopupWebViewMaker.lorveraPopupWebView;
		// A tel link asks first. The positive button starts an intent whose data is tel: followed
		// by the number, without the slashes.
		WebEngine.navigate(page, "tel://0123456789");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm to open Dial Box?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("tel:0123456789"), shadowOf(popup).getNextStartedActivity().getData());
		// A link with the external marker goes to the system browser on the URL after the marker,
		// with no prompt.
		WebEngine.navigate(page, "http://external://http://img.adserver.example/landing/201.html");
		assertEquals(Uri.parse("http://img.adserver.example/landing/201.html"), shadowOf(popup).getNextStartedActivity().getData());
		// An internal link reaches the host: ExampleActivity's callback gets the path offers/7.
		WebEngine.navigate(page, "http://internal://offers/7");
		AppRun.settle(50);
		assertTrue(activity.told.contains("openInAppCallback offers/7"));

		// A video URL finishes the popup and starts LorveraVideoPlayer, with the URL in its
		// videoURL extra.
		WebEngine.navigate(page, "http://img.adserver.example/creative/video-202.mp4");
		assertTrue(popup.isFinishing());
		Intent intent = shadowOf(popup).getNextStartedActivity();
		assertEquals(LorveraVideoPlayer.class.getName(), intent.getComponent().getClassName());
		// The data source gets a 20000 ms duration and a 100 ms preparation delay, so seeking and
		// completion can be checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(popup, Uri.parse(intent.getStringExtra("videoURL"))), new ShadowMediaPlayer.MediaInfo(20000, 100));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created is recorded and given a 640x360 video size when it is made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// the stand-in's video is 640x360
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
			players.add(player);
		});
		ActivityController<LorveraVideoPlayer> controller = Robolectric.buildActivity(LorveraVideoPlayer.class, intent).setup();
		LorveraVideoPlayer player = controller.get();
		SurfaceView surface = player.findViewById(R.id.video_activity_surface_view);
		// The fake surface reports creation only when told, so each callback is called to let the
		// player start on a surface.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowMediaPlayer media = shadowOf(players.get(0));
		LorveraVideoLandscapeControlView controls = player.findViewById(R.id.video_player_control_view);
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		controls.mPauseButton.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
		controls.mPlayButton.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		SeekBar.OnSeekBarChangeListener seek = shadowOf(controls.mSeekBar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(controls.mSeekBar);
		// The expected position of 10000 ms is half of 20000, so progress 50 must be read as half
		// the bar.
		controls.mSeekBar.setProgress(50);
		seek.onStopTrackingTouch(controls.mSeekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10000, players.get(0).getCurrentPosition(), 100);
		controls.mLandscapeSoundOnButton.performClick();
		assertEquals(0f, media.getLeftVolume(), 0);
		controls.mLandscapeSoundOffButton.performClick();
		assertEquals(1f, media.getLeftVolume(), 0);
		// 11 s after seeking to 10 s passes the 20 s end. Playback completes and the replay button
		// shows, and replay restarts at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, controls.mReplayButton.getVisibility());
		controls.mReplayButton.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		assertEquals(0, players.get(0).getCurrentPosition(), 100);
		// In landscape the surface must be as wide as the screen.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(LorveraUtil.getScreenWidth(player), surface.getLayoutParams().width);
		controls.mLandscapeCloseButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void videoTracksReachTheStandInAndItsShareAnalyticsTheSdksLocalServer() throws Exception {
		ExampleActivity activity = PopupTest.popup("caldato_video");
		// Cleared after the popup is set up so that only this video's tracks are counted.
		AdServer.tracks().clear();
		LorveraHTTPServer.lastEvent = null;
		ActivityController<LorveraVideoActivity> controller = PopupTest.video(activity, new ArrayList<MediaPlayer>());
		controller.get().findViewById(R.id.video_activity_portrait_share_button).performClick();
		PopupTest.shareAnalytics(controller.get());
		assertTrue(AppRun.settleUntil(() -> AdServer.tracks().size() >= 3, 3000));
		String deviceId = activity.getSharedPreferences("LorveraDeviceID", 0).getString("lorveraDeviceId", null);
		// Each of init, play and share must arrive as its own track, with a, k, c and i as given.
		for (String action : Arrays.asList("init", "play", "share"))
			assertTrue(AdServer.tracks().toString(), AdServer.tracks().contains(query("a", action, "k", "caldato_video", "c", "202", "i", deviceId)));
		assertEquals(query("category", "caldato_video", "action", "sharing", "label", "caldato_video"), LorveraHTTPServer.lastEvent);
		// the tracks leave other connections following redirects
		assertTrue(HttpURLConnection.getFollowRedirects());
		controller.pause().stop().destroy();
	}

	@Test
	public void aShareAnalyticsEventThatFailsToLoadIsDroppedAndTheNextOneSent() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The tracker loads events in a WebView that it adds to the activity's content; two events
		// are queued before either finishes.
		LorveraGATracker.getInstance().setActivity(activity);
		LorveraGATracker.getInstance().addTrack("first", "sharing", "first");
		LorveraGATracker.getInstance().addTrack("second", "sharing", "second");
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView page = (WebView) content.getChildAt(0);
		// a failed load: the error, then the finished page
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// After the first event fails, only one view stays in content, and the next event sent
		// must be the second one.
		assertEquals(1, content.getChildCount());
		PopupTest.shareAnalytics(activity);
		assertEquals(query("category", "second", "action", "sharing", "label", "second"), LorveraHTTPServer.lastEvent);
	}

	@Test
	public void linkRulesServerPromptFirstNoPromptWhenBlankHostPromptOtherwiseAndMarkedOrVideoLinks() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		WebView view = new WebView(activity);
		LorveraBean ad = new LorveraBean();
		ad.content = "Text us?";
		ad.confirm = "Yes";
		ad.cancel = "No";
		// With server prompt text, the sms link is held for confirmation using the ad's own
		// message and labels, and the client returns true.
		assertTrue(client(activity, ad).shouldOverrideUrlLoading(view, "sms://555"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Text us?", "Yes", "No"), Arrays.asList(shadowOf(dialog).getMessage(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText(), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
		// an app without meta-data: blank server labels take the built-in ones
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		// With no meta-data, blank and null labels fall back to Confirm and Cancel.
		ad.confirm = " ";
		ad.cancel = null;
		client(activity, ad).shouldOverrideUrlLoading(view, "sms://555");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Text us?", "Confirm", "Cancel"), Arrays.asList(shadowOf(dialog).getMessage(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText(), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
		// Empty content drops the prompt, so the sms intent starts at once with sms:555.
		ad.content = "";
		client(activity, ad).shouldOverrideUrlLoading(view, "sms://555");
		assertEquals(Uri.parse("sms:555"), shadowOf(activity).getNextStartedActivity().getData());
		ad.content = null;
		LorveraBannerWebViewClient client = client(activity, ad);
		// Without server content, setPromptMessage supplies the message text, and the market link
		// must show Open the store?.
		client.setPromptMessage("Open the store?", "Call us?", "Text us?", null, null);
		client.shouldOverrideUrlLoading(view, "market://details?id=x");
		assertEquals("Open the store?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A #.mp4 suffix marks a link as video; the intent's data is the URL without that suffix.
		client.shouldOverrideUrlLoading(view, "http://img.adserver.example/creative/video-202.mp4#.mp4");
		assertEquals(Uri.parse("http://img.adserver.example/creative/video-202.mp4"), shadowOf(activity).getNextStartedActivity().getData());
		// A .3gp link goes to the player, with the URL in the videoURL extra.
		client.shouldOverrideUrlLoading(view, "http://img.adserver.example/creative/video-202.3gp");
		assertEquals("http://img.adserver.example/creative/video-202.3gp", shadowOf(activity).getNextStartedActivity().getStringExtra("videoURL"));
		// An ordinary http link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://ad.adserver.example/hmapi/api/click.do?c=101"));

		// a touch that leads to a script's navigation, with no link under it, loads the page in place
		client.setBannerShown(true);
		// The same rule is checked on both a banner client and a popup client.
		for (LorveraWebViewClient touched : Arrays.asList(client, new LorveraPopupWebViewClient(activity, LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE, null, ad))) {
			WebView page = new WebView(activity);
			touched.setTouchAction();
			assertTrue(touched.shouldOverrideUrlLoading(page, "http://img.adserver.example/landing/202.html"));
			assertEquals("http://img.adserver.example/landing/202.html", shadowOf(page).getLastLoadedUrl());
		}
	}

	/**
	 * A fresh client for an image campaign on each call, so each check starts without state left
	 * by the previous one.
	 */
	private static LorveraBannerWebViewClient client(Activity activity, LorveraBean ad) {
		return new LorveraBannerWebViewClient(activity, LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE, null, ad);
	}

	/**
	 * Turns alternating key and value arguments into a map: query("a", "init", "k", "x") gives
	 * {a=init, k=x}. With an odd count, pairs[i + 1] goes past the end of the array.
	 */
	private static Map<String, String> query(String... pairs) {
		Map<String, String> query = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			query.put(pairs[i], pairs[i + 1]);
		return query;
	}
}
