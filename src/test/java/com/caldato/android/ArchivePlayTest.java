/*
 * Two Robolectric tests check archive playback by reading the newest media player's data source
 * and state after each step. The first goes to the archive tab, opens channel 4's second
 * programme, and taps a part as a guest. It logs in, taps the part again and drives
 * PlayerActivity's seek, stop and play controls until the next part starts. The second hands
 * MainActivity a part list directly and lets the clock run past an hour-long part. Each step
 * settles the looper and services, then idles the clock past the one-second connect time before
 * asserting.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.fragment.ProgrammeArchive;
import com.caldato.android.utils.StaticValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ArchivePlayTest {
	/**
	 * The tests append the part number, and assertPlays appends ".mp3"; an archive URL under this
	 * prefix lasts an hour in AppRun's media info.
	 */
	private static final String PARTS = "http://stream.station.example/archive/402/2024.05.01-0800-";

	@Test
	public void aMemberPlaysAPartChosenInTheArchiveSeeksStopsAndGoesOnToTheNextPart() throws Exception {
		// StaticValue is static for the whole JVM, and CarModeTest ends with carmodeFlag set, so
		// it is cleared before the app starts.
		StaticValue.carmodeFlag = false;
		MainActivity main = AppRun.home();
		main.goTabFragment(1);
		AppRun.settle(300);
		main.findViewById(R.id.channel4_ly).performClick();
		AppRun.settle(800);
		((ListView) main.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.archivelist_layout).performClick();
		AppRun.settle(800);
		// Group 0's header is row 0, so row 2 is the second part; the assertion after the login
		// confirms "Part 2".
		ExpandableListView archive = expand(main);
		// As a guest this tap leads to the member page, where the login fields below are shown.
		archive.getChildAt(2).performClick();
		AppRun.settle(300);
		// a guest logs in without "keep" and taps the part again
		((EditText) main.findViewById(R.id.et_email)).setText("amy@example.com");
		((EditText) main.findViewById(R.id.et_pw)).setText("radio-amy-1");
		main.findViewById(R.id.btn_login).performClick();
		// The login goes over HTTP on a background thread, so the test waits up to 5 s for the
		// archive fragment to return.
		AppRun.settleUntil(() -> AppRun.shown(main) instanceof ProgrammeArchive, 5000);
		AppRun.settle(800);
		// The archive was shown again, so the list view is looked up and expanded anew.
		archive = expand(main);
		// The group date is built into the stream URL with its dashes turned to dots; for example,
		// 2024-05-01 becomes 2024.05.01, matching the form of PARTS.
		String date = text(archive.getChildAt(0), R.id.programme_date);
		assertEquals("0800-Part 2", text(archive.getChildAt(2), R.id.programme_file));
		archive.getChildAt(2).performClick();
		AppRun.settle(300);
		PlayerActivity player = AppRun.next(main);
		AppRun.settle(300);
		// One second of clock covers the player's connect time, so the part is STARTED.
		AppRun.idleFor(1000);
		String parts = "http://stream.station.example/archive/402/" + date.replace('-', '.') + "-0800-";
		assertPlays(parts + 2);
		assertEquals(date + " Part 2", text(player, R.id.tv_header));
		// The total matches the 3600000 ms that AppRun gives an archive part.
		assertEquals("01:00:00", text(player, R.id.mtime_total));

		player.findViewById(R.id.iv_btn_forward).performClick();
		AppRun.settle(200);
		AppRun.idleFor(500);
		// Half a second of clock after the forward step still shows 00:20.
		assertEquals("00:20", text(player, R.id.mtime_current));
		player.findViewById(R.id.iv_btn_backward).performClick();
		AppRun.settle(200);
		AppRun.idleFor(500);
		assertEquals("00:00", text(player, R.id.mtime_current));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
		// 0.5 puts the finger in the middle of the padded track, so progress should be near 1800
		// of 3600 s; the delta of 60 absorbs rounding.
		AppRun.touch(seekBar, MotionEvent.ACTION_DOWN, 0.5f);
		AppRun.touch(seekBar, MotionEvent.ACTION_UP, 0.5f);
		AppRun.settle(200);
		AppRun.idleFor(500);
		assertEquals(1800, seekBar.getProgress() / 1000, 60);
		// Half an hour may show as 29:xx or 30:xx, depending on which side of 1800 s the seek
		// landed.
		assertTrue(text(player, R.id.mtime_current).startsWith("29:") || text(player, R.id.mtime_current).startsWith("30:"));

		player.findViewById(R.id.iv_btn_stop).performClick();
		AppRun.settle(200);
		// Stop leaves the player PAUSED and rewound to 0, not stopped, so play can start it again.
		assertEquals(ShadowMediaPlayer.State.PAUSED, AppRun.player().getState());
		assertEquals(0, AppRun.player().getCurrentPositionRaw());
		player.findViewById(R.id.iv_btn_play).performClick();
		AppRun.settle(200);
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());

		// Seeking to the very end ends part 2; 2.5 s of clock covers the completion and the next
		// part's one-second connect.
		AppRun.touch(seekBar, MotionEvent.ACTION_DOWN, 1f);
		AppRun.touch(seekBar, MotionEvent.ACTION_UP, 1f);
		AppRun.settle(200);
		AppRun.idleFor(2500);
		assertPlays(parts + 3);
		assertEquals(date + " Part 3", text(player, R.id.tv_header));

		// the login still holds once the player has opened: a second part tapped plays
		archive.getChildAt(1).performClick();
		AppRun.settle(300);
		// Once logged in, the tap starts PlayerActivity instead of showing the member page.
		assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Expanding lays out the part rows under the first date; the settle lets the list draw them
	 * before rows are read by index.
	 */
	private static ExpandableListView expand(MainActivity main) throws Exception {
		ExpandableListView archive = (ExpandableListView) main.findViewById(R.id.listView);
		archive.expandGroup(0);
		AppRun.settle(300);
		return archive;
	}

	@Test
	public void partsAreNamedByDateAndNumberAndTheLastGoesOnToTheFirst() throws Exception {
		MainActivity main = AppRun.home();
		// The part list ends with a trailing comma; the assertions expect part 3 to play first.
		main.commitPlayCommand(3, PARTS + "1.mp3," + PARTS + "2.mp3," + PARTS + "3.mp3,", "Daytime Hits", 2);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		assertPlays(PARTS + 3);
		// The bottom status shows the title, then the date with dashes and the part number; trim
		// drops the padding around it.
		assertEquals("Daytime Hits (2024-05-01 Part 3)", text(main, R.id.playingstatus_text_bottom).trim());
		// An hour plays part 3 to its end, and one more second connects the next; after the last
		// part, part 1 follows.
		AppRun.idleFor(3600000 + 1000);
		assertPlays(PARTS + 1);
		assertEquals("Daytime Hits (2024-05-01 Part 1)", text(main, R.id.playingstatus_text_bottom).trim());
	}

	/**
	 * Callers must first idle past the connect time, or the state is not yet STARTED.
	 */
	private static void assertPlays(String part) {
		assertEquals(DataSource.toDataSource(part + ".mp3"), AppRun.player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());
	}

	/**
	 * Reads from the decor view, so ids anywhere in the activity's window are found.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * A missing id gives a NullPointerException and a non-TextView gives a ClassCastException,
	 * which fails the test.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
