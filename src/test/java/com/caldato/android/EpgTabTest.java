/*
 * Drives the EPG tab, reached as tab 3 of the main activity, through two scenarios. The first
 * switches across the seven channel buttons and the date spinner, counts the on-air marker, opens
 * a programme page and its link in a web view, and checks the list adapter's date after going
 * back. The second checks that a programme page and an archive page both come back after the
 * activity is recreated. The two helpers find a restored fragment by class and count rows whose
 * playing icon is visible.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.fragment.DBCProgramme;
import com.caldato.android.fragment.ProgrammeArchive;
import com.caldato.android.fragment.WebViewPage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The EPG tab (DBCEPG); the on-air row shows on today's date only. */
@RunWith(RobolectricTestRunner.class)
public class EpgTabTest {
	@Test
	public void channelsAndDatesLoadTheirScheduleAndAProgrammeOpensItsPageAndLink() throws Exception {
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(1500);
		View epg = AppRun.tab(activity, 3).getView();
		ListView list = (ListView) epg.findViewById(R.id.listView);
		Spinner dates = (Spinner) epg.findViewById(R.id.spinner);
		// The spinner holds eight dates and starts at position 1, not 0, and position 1 is where
		// the on-air check below finds exactly one playing row.
		assertEquals(8, dates.getCount());
		assertEquals(1, dates.getSelectedItemPosition());

		List<String> before = AppRun.rows(list);
		// Channels run from 1 to 7. Each button id and title string is looked up by building its
		// resource name, so renaming any btn_channelN or title_channelN resource fails here.
		for (int n = 1; n <= 7; n++) {
			epg.findViewById(activity.getResources().getIdentifier("btn_channel" + n, "id", activity.getPackageName())).performClick();
			AppRun.settle(800);
			String title = activity.getString(activity.getResources().getIdentifier("title_channel" + n, "string", activity.getPackageName()));
			assertEquals(title, ((TextView) epg.findViewById(R.id.channel_name)).getText().toString());
			assertFalse(AppRun.rows(list).isEmpty());
			// Channel 1 is skipped because before holds the rows shown before any click, which may
			// already be that channel's. From channel 2 on, each schedule must differ from the
			// previous one.
			if (n > 1)
				assertNotEquals(before, AppRun.rows(list));
			before = AppRun.rows(list);
		}

		epg.findViewById(R.id.btn_channel3).performClick();
		AppRun.settle(800);
		// Channel 3's schedule is three eight-hour rows, each written as title, a bar, then start
		// and end time.
		assertEquals(Arrays.asList("Late Talk | 00:00 - 08:00", "City Talk | 08:00 - 16:00", "Open Line | 16:00 - 24:00"), AppRun.rows(list));
		assertEquals(1, playing(list));
		// Moving the spinner from position 1 to position 2 keeps three rows but drops the playing
		// marker to zero.
		dates.setSelection(2);
		AppRun.settle(800);
		assertEquals(3, AppRun.rows(list).size());
		assertEquals(0, playing(list));

		// Child 1 is the middle row. Its page must show its title, blurb, a name line and its slot
		// text, and its link button loads that programme's page in the web view.
		list.getChildAt(1).performClick();
		AppRun.settle(800);
		DBCProgramme page = (DBCProgramme) AppRun.shown(activity);
		List<String> texts = AppRun.texts(page.getView());
		assertEquals(true, texts.containsAll(Arrays.asList("City Talk", "Guests on the issues of the day.", "Ben Siu", "Daily 08:00-16:00")));
		page.getView().findViewById(R.id.btn_link).performClick();
		AppRun.settle(500);
		WebViewPage web = (WebViewPage) AppRun.shown(activity);
		assertEquals("http://www.broadcaster.example/programme/302", shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());

		// Two back presses leave the web view and then the programme page, so the EPG view and
		// list are looked up again rather than reusing the old references.
		activity.onBackPressed();
		activity.onBackPressed();
		AppRun.settle(800);
		epg = AppRun.shown(activity).getView();
		list = (ListView) epg.findViewById(R.id.listView);
		// The adapter's private dateString field is read by reflection and must still equal the
		// spinner's selected item.
		assertEquals(((Spinner) epg.findViewById(R.id.spinner)).getSelectedItem(), ReflectionHelpers.getField(list.getAdapter(), "dateString"));
	}

	@Test
	public void aProgrammePageAndItsArchiveComeBackWhenTheSystemRecreatesTheActivity() throws Exception {
		// Records the texts of channel 3's middle programme page, recreates the activity, and
		// expects the restored DBCProgramme view to show the same texts.
		MainActivity activity = AppRun.home();
		View epg = AppRun.tab(activity, 3).getView();
		epg.findViewById(R.id.btn_channel3).performClick();
		AppRun.settle(800);
		((ListView) epg.findViewById(R.id.listView)).getChildAt(1).performClick();
		AppRun.settle(800);
		List<String> page = AppRun.texts(AppRun.shown(activity).getView());
		activity = AppRun.recreateHome();
		AppRun.settle(800);
		assertEquals(page, AppRun.texts(restored(activity, DBCProgramme.class)));

		// Tab 1's channel3_ly entry leads to a list whose row 1 opens an archive page headed City
		// Talk, which must also survive recreation.
		AppRun.tab(activity, 1).getView().findViewById(R.id.channel3_ly).performClick();
		AppRun.settle(800);
		((ListView) AppRun.shown(activity).getView().findViewById(R.id.listView)).getChildAt(1).performClick();
		AppRun.settle(800);
		activity = AppRun.recreateHome();
		AppRun.settle(800);
		assertEquals("City Talk", ((TextView) restored(activity, ProgrammeArchive.class).findViewById(R.id.tv_header)).getText().toString());
	}

	/**
	 * Returns the view of the first fragment of the given class in the support fragment manager,
	 * failing the test instead of returning null when there is none.
	 */
	private static View restored(MainActivity activity, Class<?> cls) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (cls.isInstance(fragment))
				return fragment.getView();
		throw new AssertionError(cls + " not restored");
	}

	/**
	 * Builds a fresh view for every adapter position with nothing to recycle, so rows off screen
	 * are counted too.
	 */
	private static int playing(ListView list) {
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.icon_playing).getVisibility() == View.VISIBLE)
				count++;
		return count;
	}
}
