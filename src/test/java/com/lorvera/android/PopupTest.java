/*
 * Robolectric tests run the ad SDK's popup, video popup and survey flows through ExampleActivity
 * and the activities it starts, then check AdServer's recorded requests and surveys, view and
 * player states, and the listener calls in activity.told. The helper popup builds the example with
 * a popup ad code and waits for the static page in LorveraPopupWebViewMaker to be set again before
 * loading it. The helper video takes the started video intent, registers media for its URL and
 * creates the surface so the player gets made. The makers' static fields, ShadowMediaPlayer's
 * registrations and AdServer's lists outlive a single test, so tests reset the parts they later
 * check.
 */
package com.lorvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.caldato.android.AppRun;
import com.lorvera.android.LorveraConstant.LorveraBannerType;
import com.lorvera.android.activity.LorveraPopupActivity;
import com.lorvera.android.activity.LorveraSurveyActivity;
import com.lorvera.android.activity.LorveraVideoActivity;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.sdk.R;
import com.lorvera.android.video.LorveraVideoLandscapeControlView;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;
import com.lorvera.android.webview.util.LorveraSurveyWebViewMaker;
import com.lorvera.example.ExampleActivity;
import com.lorvera.example.WebEngine;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.Scripts.class)
public class PopupTest {
	/** The example with a popup controller for the ad code, once the popup's page is preloaded. */
	static ExampleActivity popup(String adCode) throws Exception {
		// Started before the activity is built, because onCreate calls loadAd and requests the
		// banner at once.
		AppRun.startStandIn();
		// Clearing the static page makes the wait below see the page made for this activity, not
		// one left by an earlier test.
		LorveraPopupWebViewMaker.lorveraPopupWebView = null;
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("popupAdCode", adCode)).setup().get();
		// Asserted, so a popup that never loads fails here and not later on a null page.
		assertTrue(AppRun.settleUntil(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null, 10000));
		// The page is loaded now, so the popup activity built afterwards finds it already loaded.
		WebEngine.load(LorveraPopupWebViewMaker.lorveraPopupWebView);
		return activity;
	}

	/** The video popup's activity on the stand-in's video, its surface created and its player prepared. */
	static ActivityController<LorveraVideoActivity> video(ExampleActivity activity, List<MediaPlayer> players) {
		// getNextStartedActivity takes the intent off the queue, so callers must not have read it
		// before calling this.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LorveraVideoActivity.class.getName(), intent.getComponent().getClassName());
		LorveraBean ad = (LorveraBean) intent.getSerializableExtra("lorvera_popup_lorvera_bean_key");
		// MediaInfo(20000, 100) gives the video a 20000 ms duration and a 100 ms preparation delay
		// for this URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(ad.videoUrl)), new ShadowMediaPlayer.MediaInfo(20000, 100));
		// Every player the SDK creates is added in order, so index 0 is the first player and index
		// 1 is the one made after the surface is recreated.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<LorveraVideoActivity> controller = Robolectric.buildActivity(LorveraVideoActivity.class, intent).setup();
		SurfaceView surface = controller.get().findViewById(R.id.video_activity_surface_view);
		// The fake holder does not call its callbacks by itself, so surfaceCreated is sent by hand
		// to let the activity set up its player.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		// 200 ms is longer than the 100 ms preparation delay, so the player has been prepared when
		// this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return controller;
	}

	/** The page that the share analytics' web view was given, loaded as the engine would. */
	static void shareAnalytics(Activity activity) throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// This expects the analytics web view to be the last child added to the content frame.
		WebEngine.load((WebView) content.getChildAt(content.getChildCount() - 1));
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match in child order, or null when none matches.
	 */
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		// The instanceof test runs on each pass, so a leaf that does not match skips the loop and
		// returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void popupLoadsTheAdOfItsScreenSizePreloadsItsPageAndClosesToTheListener() throws Exception {
		// Cleared first, so the check below sees only the requests this test causes.
		AdServer.requests().clear();
		ExampleActivity activity = popup("caldato_popup");
		// Under the xhdpi qualifier the request's k is the ad code with "_2x" appended:
		// caldato_popup becomes caldato_popup_2x.
		assertTrue(AdServer.requests().stream().anyMatch(q -> q.get("k").equals("caldato_popup_2x")));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LorveraPopupActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LorveraPopupActivity> controller = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
		View root = controller.get().getWindow().getDecorView();
		// The popup activity's web view must have been given data that names the 300x250 creative.
		assertTrue(shadowOf(WebEngine.find(root)).getLastLoadData().data.contains("popup-300x250.png"));
		ImageButton close = find(root, ImageButton.class);
		assertNotNull(close.getDrawable()); // the close button image from assets/lorvera/
		close.performClick();
		// Idling lets the finish posted by the close click run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(controller.get().isFinishing());
		// The lifecycle is run through to destroy before the listener calls are compared.
		controller.pause().stop().destroy();
		activity.told.remove("onReceivedAd"); // the example's banner
		// The comparison covers the exact order, so a missing, extra or reordered call fails.
		assertEquals(Arrays.asList("didLoadBanner", "didShowBanner", "didHideBanner"), activity.told);
	}

	@Test
	public void videoPopupPlaysMutedTogglesSoundSharesShowsMoreHasLandscapeControlsAndClosesAfterItsCountdown() throws Exception {
		ExampleActivity activity = popup("caldato_video");
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ActivityController<LorveraVideoActivity> controller = video(activity, players);
		LorveraVideoActivity video = controller.get();
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The player starts at volume 0.
		assertEquals(0f, player.getLeftVolume(), 0);
		// A click on the sound-off button sets the volume to 1, and a click on the sound-on button
		// sets it back to 0.
		video.findViewById(R.id.video_activity_portrait_sound_off_button).performClick();
		assertEquals(1f, player.getLeftVolume(), 0);
		video.findViewById(R.id.video_activity_portrait_sound_on_button).performClick();
		assertEquals(0f, player.getLeftVolume(), 0);

		video.findViewById(R.id.video_activity_portrait_share_button).performClick();
		// The started activity is a chooser, and its EXTRA_INTENT holds the share intent, whose
		// text is the video URL.
		Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://img.adserver.example/creative/video-202.mp4", share.getStringExtra(Intent.EXTRA_TEXT));
		shareAnalytics(video);
		// back from the share, the surface comes again with a new player and the first one is released
		SurfaceView surface = video.findViewById(R.id.video_activity_surface_view);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Destroyed before created for each callback, so the activity releases one player
			// before it makes the next.
			callback.surfaceDestroyed(surface.getHolder());
			callback.surfaceCreated(surface.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// END shows the first player was released once the surface went away.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		// Later checks use the second player, made by the second surfaceCreated.
		player = shadowOf(players.get(1));

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		LorveraVideoLandscapeControlView landscape = find(video.getWindow().getDecorView(), LorveraVideoLandscapeControlView.class);
		View more = video.findViewById(R.id.video_activity_landscape_more_button);
		// In landscape, both the landscape control view and the more button must be shown.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(landscape.getVisibility(), more.getVisibility()));
		landscape.mPauseButton.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		landscape.mPlayButton.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		landscape.mLandscapeSoundOffButton.performClick();
		assertEquals(1f, player.getLeftVolume(), 0);
		more.performClick();
		WebView page = LorveraPopupWebViewMaker.lorveraPopupWebView;
		// The more button makes the popup's preloaded web view load the click URL for creative
		// 202, which has up to 3000 ms to appear.
		assertTrue(AppRun.settleUntil(() -> "http://ad.adserver.example/hmapi/api/click.do?c=202".equals(shadowOf(page).getLastLoadedUrl()), 3000));
		landscape.mCloseFullScreenButton.performClick();
		// The button only sets the requested orientation, so the test itself switches the
		// qualifiers back to portrait below.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, video.getRequestedOrientation());

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		View close = video.findViewById(R.id.video_activity_close_button);
		// The close button starts hidden, and the test allows up to 12000 ms for it to appear.
		assertEquals(View.GONE, close.getVisibility());
		assertTrue(AppRun.settleUntil(() -> close.getVisibility() == View.VISIBLE, 12000));
		close.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(video.isFinishing());
		controller.pause().stop().destroy();
		assertEquals("didHideBanner", activity.told.get(activity.told.size() - 1));
	}

	@Test
	public void videoPopupWhoseVideoCannotLoadSaysSoAndCloses() throws Exception {
		ExampleActivity activity = popup("caldato_video");
		// Registered before video runs, so preparing this URL throws the IOException instead of
		// playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("http://img.adserver.example/creative/video-202.mp4")), new IOException("unreachable"));
		ActivityController<LorveraVideoActivity> controller = video(activity, new ArrayList<MediaPlayer>());
		// The dialog is the most recent AlertDialog the activity showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cannot play the video.", shadowOf(dialog).getMessage());
		// The positive button has to close the activity, checked after idling.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void popupAndSurveyWhoseMakerHoldsNoPageCloseAndGo() throws Exception {
		// as when the screen is made again after the process was gone
		LorveraPopupWebViewMaker.lorveraPopupWebView = null;
		LorveraPopupWebViewMaker.lorveraPopupWebViewClient = null;
		LorveraPopupWebViewMaker.lorveraPopupWebChromeClient = null;
		LorveraSurveyWebViewMaker.lorveraSurveyWebView = null;
		LorveraSurveyWebViewMaker.lorveraSurveyWebViewClient = null;
		LorveraSurveyWebViewMaker.lorveraSurveyWebChromeClient = null;
		// An empty bean gives each activity an intent whose key is present but whose ad fields are
		// unset.
		Intent intent = new Intent().putExtra("lorvera_popup_lorvera_bean_key", new LorveraBean());
		// The same intent goes to both activities, and each must finish when its maker holds no
		// page.
		for (Class<? extends Activity> cls : Arrays.<Class<? extends Activity>>asList(LorveraPopupActivity.class, LorveraSurveyActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The message names the class, so a failure shows which activity stayed open.
			assertTrue(cls.getName(), controller.get().isFinishing());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void surveyComesWithItsPageAndItsSubmittedAnswersReachTheServer() throws Exception {
		AppRun.startStandIn();
		// Marks the first popup as shown, because the test below shows that a first launch asks
		// for no survey.
		RuntimeEnvironment.getApplication().getSharedPreferences("Lorvera", 0).edit().putBoolean("firstPopupShowed", true).commit();
		LorveraSurveyWebViewMaker.lorveraSurveyWebView = null;
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("popupAdCode", "caldato_survey")).setup().get();
		assertTrue(AppRun.settleUntil(() -> LorveraSurveyWebViewMaker.lorveraSurveyWebView != null, 10000));
		WebView page = LorveraSurveyWebViewMaker.lorveraSurveyWebView;
		// The survey page must have been loaded from the survey's URL before the activity opens.
		assertEquals("http://img.adserver.example/survey/survey-301.html", shadowOf(page).getLastLoadedUrl());
		WebEngine.load(page);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LorveraSurveyActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LorveraSurveyActivity> controller = Robolectric.buildActivity(LorveraSurveyActivity.class, intent).setup();
		// the SDK fills the form's hidden fields once it has the device id
		assertTrue(AppRun.settleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("getElementsByName('i')"), 3000));
		// Cleared just before submit, so index 0 below is this submission.
		AdServer.surveys().clear();
		WebEngine.submit(page);
		Map<String, String> answers = AdServer.surveys().get(0);
		// The expected s value is "u" followed by the device id the SDK saved.
		String deviceId = "u" + activity.getSharedPreferences("LorveraDeviceID", 0).getString("lorveraDeviceId", null);
		// The expected host is the first "/" segment of lorveraSurveyResponseURL; for example,
		// "a.example/x/y" gives "a.example".
		assertEquals(Arrays.asList("301", "caldato_survey", deviceId, "3.0.2", "caldato_app", "yes", LorveraConstant.lorveraSurveyResponseURL.split("/")[0]),
				Arrays.asList(answers.get("survey_id"), answers.get("k"), answers.get("s"), answers.get("v"), answers.get("i"), answers.get("q1"), answers.get("host")));
		// Once the server has taken the answers, nothing is left pending.
		assertTrue(activity.getSharedPreferences("LorveraSurvey", 0).getAll().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(controller.get().isFinishing());
		assertEquals("didHideBanner", activity.told.get(activity.told.size() - 1));
	}

	@Test
	public void surveyIsDueWeeklyWithNothingPendingNotOnFirstLaunchAndWithoutOneThePopupShows() throws Exception {
		AppRun.startStandIn();
		Activity activity = Robolectric.setupActivity(Activity.class);
		SharedPreferences general = activity.getSharedPreferences("Lorvera", 0);
		SharedPreferences pending = activity.getSharedPreferences("LorveraSurvey", 0);
		// True on the first call; the call at once after it returns false, so a true result sets
		// the time the weekly check counts from.
		assertTrue(LorveraUtil.shouldLoadNewSurvey(activity));
		assertFalse(LorveraUtil.shouldLoadNewSurvey(activity));
		// 604801 seconds is one week (7 × 86400 = 604800) plus one, so the week has passed.
		general.edit().putLong("lastSurveyTime", System.currentTimeMillis() / 1000 - 604801).commit();
		// A pending answer keeps a new survey from loading even though the week has passed;
		// clearing it makes the check true again.
		pending.edit().putString("q1", "yes").commit();
		assertFalse(LorveraUtil.shouldLoadNewSurvey(activity));
		pending.edit().clear().commit();
		assertTrue(LorveraUtil.shouldLoadNewSurvey(activity));

		// Clearing the general preferences makes the next launch count as the first.
		general.edit().clear().commit();
		AdServer.requests().clear();
		for (int launch = 1; launch <= 2; launch++) {
			// Reset on each launch, so the wait sees that launch's page.
			LorveraPopupWebViewMaker.lorveraPopupWebView = null;
			new LorveraBannerController(LorveraBannerType.LORVERA_BANNER_TYPE_POPUP, activity, "caldato_popup", "caldato_app", "", new LorveraBannerControllerListener(), false);
			assertTrue(AppRun.settleUntil(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null, 5000));
		}
		List<String> paths = new ArrayList<String>();
		for (Map<String, String> request : AdServer.requests())
			paths.add(request.get("path").replace("/hmapi/api/", ""));
		// The first launch asks only for the ad; the second asks for a survey and then the ad.
		assertEquals(Arrays.asList("adx.do", "survey_req.do", "adx.do"), paths);
	}

	@Test
	public void pendingAnswersGoUpOnALaterLoadAtMostHourlyAndAreClearedOnceTheServerTakesThem() throws Exception {
		AppRun.startStandIn();
		Activity activity = Robolectric.setupActivity(Activity.class);
		SharedPreferences pending = activity.getSharedPreferences("LorveraSurvey", 0);
		// These are pending answers for survey 301, waiting for a later load to upload them.
		pending.edit().putString("survey_id", "301").putString("q1", "no").commit();
		AdServer.surveys().clear();
		// Any banner load uploads the pending answers; this test waits until the server has taken
		// them and the store is empty.
		new LorveraBannerController(LorveraBannerType.LORVERA_BANNER_TYPE_BANNER, activity, "caldato_banner", "caldato_app", "", new LorveraBannerControllerListener());
		assertTrue(AppRun.settleUntil(() -> pending.getAll().isEmpty(), 5000));
		Map<String, String> upload = AdServer.surveys().get(0);
		assertEquals(Arrays.asList("301", "no", "ad.survey-host.example"), Arrays.asList(upload.get("survey_id"), upload.get("q1"), upload.get("host")));

		// A new pending answer, followed by a second load within the hour.
		pending.edit().putString("q1", "yes").commit();
		new LorveraBannerController(LorveraBannerType.LORVERA_BANNER_TYPE_BANNER, activity, "caldato_banner", "caldato_app", "", new LorveraBannerControllerListener());
		AppRun.settle(1000);
		// One upload in total, so the second load sent nothing within the hour and the answer
		// stays pending.
		assertEquals(1, AdServer.surveys().size());
		assertEquals("yes", pending.getString("q1", null));
	}
}
