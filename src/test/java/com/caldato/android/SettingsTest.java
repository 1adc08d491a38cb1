/*
 * Exercises the settings tab and the member page through clicks, and reads the results from views,
 * fragments, dialogs and started intents. Every test begins with start, which launches
 * MainActivity, lets the looper run and switches to tab 4. click and press then settle 200 ms
 * after each click, so handlers and fragment transactions finish before the next assertion. The
 * activity field holds the current instance and is replaced by each start or restart, so the
 * helpers always act on the latest one.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.element.TutorialDialog;
import com.caldato.android.fragment.DBCSetting;
import com.caldato.android.fragment.MemberPage;
import com.caldato.android.utils.StaticValue;
import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab (DBCSetting) and the member page, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity activity;

	@Test
	public void memberLogsInWithTheServersAnswerIsKeptAcrossAStartAndLogsOut() throws Exception {
		start(null);
		click(R.id.memberzone);
		assertTrue(shown() instanceof MemberPage);
		// The first login uses a wrong password. It must leave the member page up with its error
		// message, and login waits until either outcome appears.
		login("amy@example.com", "radio-amy-2");
		assertEquals("Incorrect login name or password.", text(R.id.tv_message));
		((Checkable) activity.findViewById(R.id.cb_keep)).setChecked(true);
		login("amy@example.com", "radio-amy-1");
		assertTrue(shown() instanceof DBCSetting);
		assertEquals("Welcome, Amy Chan", text(R.id.welcomeMsg));

		start(null);
		assertEquals("Welcome, Amy Chan", text(R.id.welcomeMsg));
		// Clicking the logged-in row logs out: the member zone shows again, and after another
		// start member_id is back to 0.
		click(R.id.member_logined);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.memberzone).getVisibility());
		start(null);
		assertEquals(0, StaticValue.member_id);
		assertEquals(View.GONE, activity.findViewById(R.id.member_logined).getVisibility());
	}

	@Test
	public void infoPagesOpenInWebViewPageAndMemberLinksInTheBrowser() throws Exception {
		start(null);
		int[] rows = {R.id.about_us, R.id.contact_us, R.id.technical_sup, R.id.terms, R.id.privacy};
		String[] pages = {"aboutus About us", "contactus Contact us", "support Technical support", "terms Terms of use", "privacy Privacy policy"};
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			WebView web = (WebView) activity.findViewById(R.id.webview);
			// URL and header are joined with a space so one assertion checks both. For example,
			// the first row must give the info URL ending in aboutus followed by the header About
			// us.
			assertEquals("http://api.station.example/info/" + pages[i], shadowOf(web).getLastLoadedUrl() + " " + text(R.id.tv_header));
			// Back returns to the settings list so the next row can be clicked.
			click(R.id.btn_back);
		}
		click(R.id.memberzone);
		int[] links = {R.id.ib_reg, R.id.tv_forget, R.id.tv_resend};
		String[] paths = {"registration", "forgot-password", "resend-email"};
		for (int i = 0; i < links.length; i++) {
			click(links[i]);
			// Member links leave the app: each click must start an ACTION_VIEW intent on the
			// member page path ending in isMobileView/1.
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://www.broadcaster.example/member/" + paths[i] + "/isMobileView/1", browser.getDataString());
		}
	}

	@Test
	public void chineseRestartsTheAppInChineseAndTheTutorialChoiceIsKept() throws Exception {
		start(null);
		click(R.id.radioOn);
		click(R.id.radioChinese);
		// The recorded dialogs are cleared so that getLatestDialog after the restart can only
		// return a dialog shown by the new instance.
		ShadowDialog.reset();
		restart();
		assertTrue(AppRun.texts(shown().getView()).contains("關於我們"));
		assertTrue(((Checkable) activity.findViewById(R.id.radioChinese)).isChecked());
		assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
	}

	/** Also the warning's Cancel (it used to leave errorDialogShowing set, so the next warning never showed). */
	@Test
	public void m3u8SwitchWarnsRestartsAndTheNextInitAsksForIos() throws Exception {
		// Starts with m3u8 off so the first init gives the mp3 live URL. After the warning is
		// accepted and the app restarts, the init must give the m3u8 playlist URL instead.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("m3u8", "off").commit();
		StaticValue.initData = null;
		start(null);
		AppRun.settleUntil(() -> StaticValue.initData != null, 5000);
		assertEquals("http://stream.station.example/live/ch1.mp3", StaticValue.initData.getChannels()[0].getLive());
		click(R.id.m3u8On);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.m3u8warning), shadowOf(warning).getMessage());
		// Cancel comes first; the next click on m3u8On must then open a new warning, which is
		// pressed positive.
		press(warning, AlertDialog.BUTTON_NEGATIVE);
		click(R.id.m3u8On);
		assertNotSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		restart();
		AppRun.settleUntil(() -> StaticValue.initData != null, 5000);
		assertEquals("http://stream.station.example/hls/ch1/playlist.m3u8", StaticValue.initData.getChannels()[0].getLive());
		assertTrue(((Checkable) activity.findViewById(R.id.m3u8On)).isChecked());
	}

	/**
	 * Without the Facebook app the SDK logs in through its web dialog on m.facebook.com; the test answers as that page would
	 * (the redirect with a token). The result must reach the SDK (it used to be dropped), then the feed dialog opens, and a
	 * second share goes straight to it.
	 */
	@Test
	public void facebookShareLogsInThroughTheSdkAndOpensTheFeedDialog() throws Exception {
		// The share click only records the intent for the Facebook SDK's LoginActivity, so the
		// test builds that activity by hand from the intent. It gives it the app's package as its
		// caller, as a start-for-result would.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		start(null);
		click(R.id.share);
		Intent login = shadowOf(activity).getNextStartedActivity();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
		shadowOf(controller.get()).setCallingPackage(activity.getPackageName());
		controller.setup();
		WebView oauth = webView(ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(oauth).getLastLoadedUrl().startsWith("https://m.facebook.com/v2.2/dialog/oauth?client_id=123456789012345"));
		// The web client is fed the redirect URL carrying the token, as the login page would send
		// it, so LoginActivity sets its result code and intent.
		shadowOf(oauth).getWebViewClient().shouldOverrideUrlLoading(oauth, "fbconnect://success#access_token=T0KEN&expires_in=3600");
		// The login activity was built apart from MainActivity, so its result is handed back by
		// hand. The feed dialog is then expected to open with that token.
		shadowOf(activity).receiveResult(login, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
		AppRun.settle(200);
		String feed = shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadedUrl();
		assertTrue(feed, feed.startsWith("https://m.facebook.com/v2.2/dialog/feed?access_token=T0KEN&app_id=123456789012345"));

		Dialog first = ShadowDialog.getLatestDialog();
		first.dismiss();
		click(R.id.share);
		// With the session from the first share, no login activity starts, and a new WebDialog
		// opens directly.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	/**
	 * intent is null for a cold start; restart passes the intent that the finishing activity
	 * started. Each start ends on tab 4, the tab these tests begin from.
	 */
	private void start(Intent intent) throws Exception {
		AppRun.startStandIn();
		activity = intent == null ? AppRun.launch(MainActivity.class) : AppRun.launch(MainActivity.class, intent);
		AppRun.settle(500);
		activity.goTabFragment(4);
		AppRun.settle(200);
	}

	/** Follows refreahActivity: the app finishes and starts itself again. */
	private void restart() throws Exception {
		// Valid only once the app has finished itself. The activity it started next is relaunched
		// through start, so every setup step runs again.
		assertTrue(activity.isFinishing());
		start(shadowOf(activity).getNextStartedActivity());
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		AppRun.settle(200);
	}

	private static void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		AppRun.settle(200);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void login(String email, String password) throws Exception {
		((EditText) activity.findViewById(R.id.et_email)).setText(email);
		((EditText) activity.findViewById(R.id.et_pw)).setText(password);
		click(R.id.btn_login);
		// Returns once the member page has been replaced or its message is visible, so a failed
		// login and a successful one both end the wait.
		AppRun.settleUntil(() -> !(shown() instanceof MemberPage) || activity.findViewById(R.id.tv_message).getVisibility() == View.VISIBLE, 5000);
	}

	private static WebView webView(Dialog dialog) {
		return webView(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first search for the first WebView in a view tree; returns null when there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		// The loop runs only for ViewGroups. A child that contains a match is searched a second
		// time to return it, so each subtree that matches is walked twice.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (webView(((ViewGroup) view).getChildAt(i)) != null)
				return webView(((ViewGroup) view).getChildAt(i));
		return null;
	}
}
