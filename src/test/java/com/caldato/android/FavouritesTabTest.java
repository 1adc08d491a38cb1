/*
 * Checks the favourites tab and the comma-separated favourite list stored under the preference key
 * favorite. The first test seeds two ids and opens an entry as an archive page under its own
 * channel. It then deletes entries by long click and confirm until the tab shows No data. The
 * second test calls Commons.AddToFavorite and removeFromFavorite directly and checks the stored
 * string after each call.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.fragment.ProgrammeArchive;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites tab (FavoriteList) and the favourite list kept in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTabTest {
	@Test
	public void favouritesLoadOpenUnderTheirOwnChannelAndDeleteDownToNone() throws Exception {
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(1500);
		SharedPrefsUtil.putValue(activity, "favorite", "00302,00102");
		// channelIndex is set to 0 before the tab opens. Entry 00302 must still open on channel 3
		// with the line_3 image, so the archive follows the entry and not the last selected
		// channel.
		StaticValue.channelIndex = 0;
		ListView list = (ListView) AppRun.tab(activity, 2).getView().findViewById(R.id.listView);
		// Rows appear in stored order, each written as station name, a dash, then programme title.
		assertEquals(Arrays.asList("Station Talk - City Talk", "Station News - Morning Live"), AppRun.rows(list));

		list.getChildAt(0).performClick();
		AppRun.settle(800);
		ProgrammeArchive archive = (ProgrammeArchive) AppRun.shown(activity);
		assertEquals("City Talk", ((TextView) archive.getView().findViewById(R.id.tv_header)).getText().toString());
		assertEquals(3, Commons.getChannelID());
		assertEquals(R.drawable.line_3, shadowOf(((ImageView) archive.getView().findViewById(R.id.iv_line)).getDrawable()).getCreatedFromResId());

		activity.onBackPressed();
		AppRun.settle(800);
		list = (ListView) AppRun.shown(activity).getView().findViewById(R.id.listView);
		// Each pass long-clicks the last row and confirms. The first pass leaves only 00302, and
		// the second leaves an empty string rather than a missing preference.
		for (String left : new String[] {"00302", ""}) {
			list.getChildAt(list.getChildCount() - 1).performLongClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(ask).getMessage().toString().startsWith("Remove \""));
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.settle(300);
			assertEquals(left, SharedPrefsUtil.getValue(activity, "favorite", null));
		}
		// Switching to tab 0 and back to tab 2 rebuilds the list, so the emptied preference shows
		// as the single No data row.
		AppRun.tab(activity, 0);
		list = (ListView) AppRun.tab(activity, 2).getView().findViewById(R.id.listView);
		assertEquals(Arrays.asList("No data"), AppRun.rows(list));
	}

	@Test
	public void favouritesAreFiveDigitIdsOnceEachAndRemovingAnyLeavesNoStrayComma() {
		Context context = RuntimeEnvironment.getApplication();
		// A bare id is stored padded to five digits with leading zeros, so adding 00302 after 302
		// returns false as a duplicate.
		assertTrue(Commons.AddToFavorite(context, "302"));
		assertFalse(Commons.AddToFavorite(context, "00302"));
		assertTrue(Commons.AddToFavorite(context, "102"));
		assertTrue(Commons.AddToFavorite(context, "701"));
		assertEquals("00302,00102,00701", SharedPrefsUtil.getValue(context, "favorite", null));
		// Each step removes one id and gives the expected remainder. Removing the middle, then the
		// last, then the only id never leaves a leading, trailing or doubled comma.
		String[][] steps = {{"102", "00302,00701"}, {"701", "00302"}, {"302", ""}};
		for (String[] step : steps) {
			assertTrue(Commons.removeFromFavorite(context, step[0]));
			assertEquals(step[1], SharedPrefsUtil.getValue(context, "favorite", null));
		}
		// Removing an id that is no longer stored returns false.
		assertFalse(Commons.removeFromFavorite(context, "302"));
	}
}
