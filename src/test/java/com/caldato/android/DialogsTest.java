/*
 * Three tests cover dialogs opened from MainActivity. The menu dialog's items load the news and
 * finance pages into the web view, and the top bar opens car mode. The live programme dialog is
 * checked against the server's now-playing list, and the news dialog against its links and share
 * chooser. Expected data is read from the same server through the proxy setting the app uses. Each
 * test begins with start, which sets the activity field that click and shown read.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.element.MenuDialog;
import com.caldato.android.element.NewsDialog;
import com.caldato.android.fragment.CarMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The menu dialog and car mode from the top bar, the live programme dialog, the news dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private MainActivity activity;

	@Test
	public void menuOpensNewsAndFinancePagesAndTheTopBarOpensCarMode() throws Exception {
		start();
		// pages and items run in parallel: menu item i loads page i.
		String[] pages = {"http://www.broadcaster.example/news/list", "http://www.broadcaster.example/finance"};
		int[] items = {R.id.iv_news, R.id.iv_mm};
		for (int i = 0; i < items.length; i++) {
			click(R.id.btn_menu);
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu instanceof MenuDialog && menu.isShowing());
			menu.findViewById(items[i]).performClick();
			AppRun.settle(200);
			// Picking an item dismisses the menu.
			assertFalse(menu.isShowing());
			WebView page = (WebView) activity.findViewById(R.id.webview);
			assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
			// the web engine's part: the page finishes, and the loading image goes
			shadowOf(page).getWebViewClient().onPageFinished(page, pages[i]);
			assertEquals(View.GONE, activity.findViewById(R.id.webview_loading).getVisibility());
			// Goes back from the web page so the next round opens the menu from the same screen.
			activity.gotoPreviousFragment();
			AppRun.settle(200);
		}
		click(R.id.btn_carmode);
		assertTrue(shown() instanceof CarMode);
	}

	@Test
	public void liveProgrammeDialogListsWhatEachChannelPlaysNow() throws Exception {
		start();
		// Tab 1 holds the live menu button.
		activity.goTabFragment(1);
		AppRun.settle(200);
		click(R.id.iv_live_menu);
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		// The dialog fills its list after a background request, so the test waits up to 5 s for
		// the adapter.
		AppRun.settleUntil(() -> list.getAdapter() != null, 5000);
		List<String> expected = new ArrayList<String>();
		// Expected names come from the server's now-playing channels, in its order.
		for (JsonNode channel : get("/nowPlaying").get("channels"))
			expected.add(channel.get("now_playing_programme_name").asText());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.programme_name)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LiveProgrammeDialog);
		// Seven rows, one for each channel.
		assertEquals(7, rows.size());
		assertEquals(expected, rows);
	}

	/** Nothing in the app opens NewsDialog (push "openNews" and the menu open the news web page): it is opened here as its callers would. */
	@Test
	public void newsDialogListsTheNewsOpensALinkAndSharesThroughTheChooser() throws Exception {
		start();
		NewsDialog news = new NewsDialog(activity);
		// The list request is made before the dialog is shown, as the callers would do it.
		news.updateNewsList();
		news.show();
		final ListView list = (ListView) news.findViewById(R.id.dialog_list);
		AppRun.settleUntil(() -> list.getAdapter() != null, 5000);
		JsonNode data = get("/news");
		assertEquals(data.get("news").size(), list.getAdapter().getCount());
		// Row 1, not 0, is read so a wrong index would show up.
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals(data.get("news").get(1).asText(), ((TextView) row.findViewById(R.id.news)).getText().toString());
		row.findViewById(R.id.list_layout).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link sits at the same index in the "link" array as the headline in "news".
		assertEquals(data.get("link").get(1).asText(), link.getDataString());
		row.findViewById(R.id.iv_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is carried inside the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text ends with the headline, a newline, then the link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(data.get("news").get(1).asText() + "\n" + data.get("link").get(1).asText()));
	}

	private void start() throws Exception {
		AppRun.startStandIn();
		activity = AppRun.launch(MainActivity.class);
		AppRun.settle(500);
	}

	/** What the stand-in answers the app, read by the test itself (through the same proxy setting). */
	private static JsonNode get(String path) throws Exception {
		// The request goes through the http.proxyHost and http.proxyPort that AppRun set, so it
		// reaches the same server the app does.
		return new ObjectMapper().readTree(new URL("http://api.station.example" + path).openStream());
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		AppRun.settle(200);
	}
}
