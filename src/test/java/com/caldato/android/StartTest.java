/*
 * Checks the first screen of MainActivity: the TabHost holds five tabs, the container shows
 * DBCChannel, and the tutorial appears on the first start only. The second test switches tabs with
 * goTabFragment and checks the fragment type in the container. It also checks that going back to
 * tab 0 brings back the same home fragment object.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.element.TutorialDialog;
import com.caldato.android.fragment.DBCChannel;
import com.caldato.android.fragment.DBCEPG;
import com.caldato.android.fragment.FavoriteList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsFiveTabsTheHomeFragmentAndTheTutorialOnce() throws Exception {
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(1500);
		assertFalse(activity.isFinishing());
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DBCChannel);
		assertEquals(1, tutorials().size());
		Dialog tutorial = tutorials().get(0);
		// The tutorial has three pages. A click on its content view moves it on each time, and
		// after the third click it closes.
		for (int page = 0; page < 3; page++) {
			assertTrue(tutorial.isShowing());
			((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0).performClick();
		}
		assertFalse(tutorial.isShowing());
		activity.finish();

		// Clearing the recorded dialogs makes the count on the second start reflect only that
		// start, where no tutorial may appear.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppRun.settle(500);
		assertEquals(0, tutorials().size());
	}

	@Test
	public void tabsSwapTheirFragmentsInTheContainer() throws Exception {
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(500);
		Object home = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		activity.goTabFragment(3);
		AppRun.settle(500);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DBCEPG);
		activity.goTabFragment(2);
		AppRun.settle(500);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FavoriteList);
		activity.goTabFragment(0);
		AppRun.settle(500);
		// Identity, not type: the home fragment must be the very object from before, not a rebuilt
		// one.
		assertTrue(home == activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
	}

	/**
	 * Keeps only the TutorialDialog instances among the dialogs Robolectric has recorded since the
	 * last reset.
	 */
	private static List<Dialog> tutorials() {
		List<Dialog> tutorials = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof TutorialDialog)
				tutorials.add(dialog);
		return tutorials;
	}
}
