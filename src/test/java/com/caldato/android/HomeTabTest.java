/*
 * Tests the home tab: the init data load with seven channels, and the update prompt shown by
 * default but not when the installed version name is 2.5. It also covers an image that reappears
 * on a later poll, the cover flow with its programme icon and live video marker, the EPG list with
 * its date strip, and live video started by an ACTION_VIEW intent. The second test also checks a
 * recycled cover view and makes an EPG load fail by setting the HTTP proxy port to 1, then cancels
 * the error and loads another date. Both tests launch through start.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.fragment.DBCChannel;
import com.caldato.android.utils.StaticValue;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home tab (DBCChannel) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	/**
	 * Set by start and read by onAir, so start must run first in each test.
	 */
	private MainActivity activity;

	private void start() throws Exception {
		AppRun.startStandIn();
		// initData is static and is cleared here so a value left by another test cannot satisfy
		// the channel count check.
		StaticValue.initData = null;
		activity = AppRun.launch(MainActivity.class);
		AppRun.settle(2500);
	}

	@Test
	public void homeLoadsInitPromptsUpdateShowsCoversEpgRosAndOffersLiveVideo() throws Exception {
		start();
		assertEquals(7, StaticValue.initData.getChannels().length);
		assertEquals("Version 2.5 is available. Update now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ImageView ros = (ImageView) activity.findViewById(R.id.ros_img);
		assertNotNull(ros.getDrawable());
		// Clearing the image lets the test see whether a later fetch puts it back.
		ros.setImageDrawable(null);
		// as if the box held an older image: the next poll, 5 s on, brings the current one
		Field ts = DBCChannel.class.getDeclaredField("ts");
		ts.setAccessible(true);
		ts.setInt(AppRun.shown(activity), 0);
		AppRun.settle(300);
		assertNull(ros.getDrawable());
		AppRun.advance(5000);
		assertNotNull(ros.getDrawable());

		FancyCoverFlow covers = (FancyCoverFlow) activity.findViewById(R.id.channelCoverFlow);
		int home = covers.getSelectedItemPosition();
		// home + 1 is the cover right of the one first selected, and its icon and live video
		// marker are read after the 1000 ms advance. home + 3 is built fresh from the adapter and
		// has its live video marker GONE.
		covers.setSelection(home + 1);
		AppRun.settle(500);
		AppRun.advance(1000);
		View cover = covers.getSelectedView();
		assertNotNull(((ImageView) cover.findViewById(R.id.programme_icon)).getDrawable());
		assertEquals(View.VISIBLE, cover.findViewById(R.id.ly_livevideo).getVisibility());
		assertEquals(View.GONE, covers.getAdapter().getView(home + 3, null, covers).findViewById(R.id.ly_livevideo).getVisibility());
		// Today's list has one row on air. After the second calendar entry is clicked none is on
		// air, though the list still has rows.
		assertEquals(1, onAir().size());

		((ViewGroup) activity.findViewById(R.id.ly_calendar)).getChildAt(1).performClick();
		AppRun.settle(500);
		AppRun.advance(1000);
		assertEquals(0, onAir().size());
		assertFalse(AppRun.rows((ListView) activity.findViewById(R.id.listView)).isEmpty());

		covers.performItemClick(cover, home + 1, home + 1);
		AppRun.settle(1000);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertTrue(video.getDataString().startsWith("http://stream.station.example/video/ch1/"));
	}

	@Test
	public void sameVersionNoPromptRecycledCoverKeepsAudioAndCancelledEpgRetryLeavesNoLoad() throws Exception {
		// With the installed versionName at 2.5, the same as the offered version, no dialog is
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.caldato.android").versionName = "2.5";
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		FancyCoverFlow covers = (FancyCoverFlow) activity.findViewById(R.id.channelCoverFlow);
		int home = covers.getSelectedItemPosition();
		Adapter adapter = covers.getAdapter();
		// The view built for home is passed as the view to recycle for home + 1, and the reused
		// view must still show audioimage.
		View recycled = adapter.getView(home + 1, adapter.getView(home, null, covers), covers);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.audioimage).getVisibility());

		covers.setSelection(home + 2);
		AppRun.settle(500);
		AppRun.advance(1000);
		// Port 1 makes the load for calendar entry 2 fail, and the saved value is put back in
		// finally.
		String port = System.getProperty("http.proxyPort");
		ViewGroup calendar = (ViewGroup) activity.findViewById(R.id.ly_calendar);
		try {
			System.setProperty("http.proxyPort", "1");
			calendar.getChildAt(2).performClick();
			AppRun.settle(1000);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_dataFail), shadowOf(error).getMessage());
		// Cancelling the error dialog must hide loading_box. Entry 3 then loads normally and is
		// marked selected.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle(300);
		assertEquals(View.GONE, activity.findViewById(R.id.loading_box).getVisibility());
		calendar.getChildAt(3).performClick();
		AppRun.settle(500);
		AppRun.advance(1000);
		assertFalse(AppRun.rows((ListView) activity.findViewById(R.id.listView)).isEmpty());
		assertTrue(calendar.getChildAt(3).isSelected());
	}

	/** The names of the EPG list's rows marked on air. */
	private List<String> onAir() {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Each position is built fresh by the adapter, and a row's name is the second of its
		// texts.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.icon_onair).getVisibility() == View.VISIBLE)
				names.add(AppRun.texts(row).get(1));
		}
		return names;
	}
}
