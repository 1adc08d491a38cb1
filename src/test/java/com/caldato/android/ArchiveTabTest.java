/*
 * One test walks the archive tab from channel to programmes, dates and parts, checking the
 * adapters and row texts at each level. It ends by showing that a guest's tap on a part opens the
 * member page, and that a programme without archive lists "No data".
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.adapter.ExpandableListAdapter;
import com.caldato.android.adapter.NoDataExpandableListAdapter;
import com.caldato.android.fragment.ArchiveList;
import com.caldato.android.fragment.MemberPage;
import com.caldato.android.fragment.ProgrammeArchive;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The archive tab: channel, programme list, dates and parts, and the member page for a guest. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTabTest {
	@Test
	public void channelOpensItsProgrammesWhoseDatesAndPartsAskAGuestToLogIn() throws Exception {
		// Launch, unlike AppRun.home, leaves PlayerService out of the running-service list.
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(1500);
		AppRun.tab(activity, 1).getView().findViewById(R.id.channel3_ly).performClick();
		AppRun.settle(800);
		ArchiveList archives = (ArchiveList) AppRun.shown(activity);
		assertEquals(activity.getString(R.string.title_channel3), ((TextView) archives.getView().findViewById(R.id.tv_header)).getText().toString());
		ListView list = (ListView) archives.getView().findViewById(R.id.listView);
		// Each row joins the shown programme name and description with " | ", in the order the
		// server lists them.
		assertEquals(Arrays.asList("Late Talk | Listeners call in through the night.", "City Talk | Guests on the issues of the day.", "Open Line | Your views, live."), AppRun.rows(list));

		list.getChildAt(1).performClick();
		AppRun.settle(800);
		ExpandableListView dates = (ExpandableListView) AppRun.shown(activity).getView().findViewById(R.id.listView);
		// A programme with archived dates gets ExpandableListAdapter; here there are 5 dates.
		assertTrue(dates.getExpandableListAdapter() instanceof ExpandableListAdapter);
		assertEquals(5, dates.getExpandableListAdapter().getGroupCount());
		dates.expandGroup(0);
		AppRun.settle(300);
		assertEquals(8, dates.getExpandableListAdapter().getChildrenCount(0));
		// Row 0 is the expanded group's header, so row 1 is the first part.
		View part = dates.getChildAt(1);
		assertTrue(((TextView) part.findViewById(R.id.programme_file)).getText().toString().endsWith("Part 1"));
		part.performClick();
		AppRun.settle(500);
		assertTrue(AppRun.shown(activity) instanceof MemberPage);

		// The first back press leaves the member page and the second leaves the dates, returning
		// to the programme list.
		activity.onBackPressed();
		activity.onBackPressed();
		AppRun.settle(800);
		list = (ListView) AppRun.shown(activity).getView().findViewById(R.id.listView);
		list.getChildAt(2).performClick();
		AppRun.settle(800);
		ProgrammeArchive none = (ProgrammeArchive) AppRun.shown(activity);
		dates = (ExpandableListView) none.getView().findViewById(R.id.listView);
		// A programme with no archive gets NoDataExpandableListAdapter, whose single row reads "No
		// data".
		assertTrue(dates.getExpandableListAdapter() instanceof NoDataExpandableListAdapter);
		assertEquals("Open Line", ((TextView) none.getView().findViewById(R.id.tv_header)).getText().toString());
		assertEquals(Arrays.asList("No data"), AppRun.rows(dates));
	}
}
