package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TabHost;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.element.TutorialDialog;
import com.caldato.android.fragment.DBCChannel;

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
		assertEquals(1, tutorials());
		activity.finish();

		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppRun.settle(500);
		assertEquals(0, tutorials());
	}

	private static int tutorials() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof TutorialDialog)
				count++;
		return count;
	}
}
