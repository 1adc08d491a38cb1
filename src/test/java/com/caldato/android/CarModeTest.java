/*
 * Two tests drive the car mode screen that MainActivity's car mode button opens. They step
 * channels, play, stop and go live, and check each time the logo drawable's resource and the
 * newest player's stream URL. The start channel is set through StaticValue.channelIndex before
 * home() is called. The first test also sends the player service a finish command, leaves car mode
 * and comes back through the like button. The second checks that the channel steps wrap at both
 * ends.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.fragment.CarMode;
import com.caldato.android.fragment.DBCChannel;
import com.caldato.android.fragment.FavoriteList;
import com.caldato.android.utils.StaticValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
	@Test
	public void carModePlaysStopsStepsChannelsGoesLiveLikesAndLeaves() throws Exception {
		// channelIndex counts from 0, so 3 shows logo 4 and plays channel 4's stream.
		StaticValue.channelIndex = 3;
		MainActivity main = carMode();
		assertEquals(R.drawable.carmode_logo4, logo(main));
		click(main, R.id.iv_car_play);
		assertPlays(4);
		assertTrue(text(main).startsWith("Now playing  DBC 4 Music - "));
		click(main, R.id.iv_car_stop);
		assertEquals(ShadowMediaPlayer.State.PAUSED, AppRun.player().getState());
		assertTrue(text(main).startsWith("Paused  DBC 4 Music - "));

		// Forward steps the shown channel from 4 to 5, but only play starts it; two backward steps
		// from 5 then reach 3.
		click(main, R.id.iv_btn_forward);
		assertEquals(R.drawable.carmode_logo5, logo(main));
		click(main, R.id.iv_car_play);
		assertPlays(5);
		click(main, R.id.iv_btn_backward);
		click(main, R.id.iv_btn_backward);
		assertEquals(R.drawable.carmode_logo3, logo(main));
		click(main, R.id.iv_btn_car_live);
		assertPlays(3);

		// The finish command, sent through the app's service path, leaves the status reading
		// Paused for the current channel.
		main.commitServiceCommand("com.caldato.android.service.playerservice.action.FINISH");
		AppRun.settle(200);
		assertTrue(text(main).startsWith("Paused  DBC 3 Talk - "));

		click(main, R.id.btn_leave);
		// Leaving clears the static car mode flag and puts the channel fragment back.
		assertFalse(StaticValue.carmodeFlag);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DBCChannel);
		click(main, R.id.btn_carmode);
		// Like switches to tab 2 with the favourites list but keeps carmodeFlag set.
		click(main, R.id.iv_btn_car_like);
		assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FavoriteList);
		assertTrue(StaticValue.carmodeFlag);
	}

	@Test
	public void channelsWrapFromSevenToOneAndBack() throws Exception {
		// Index 6 is channel 7, the last; forward wraps it to 1 and backward from 1 wraps back to
		// 7.
		StaticValue.channelIndex = 6;
		MainActivity main = carMode();
		click(main, R.id.iv_btn_forward);
		assertEquals(R.drawable.carmode_logo1, logo(main));
		click(main, R.id.iv_car_play);
		assertPlays(1);
		click(main, R.id.iv_btn_backward);
		assertEquals(R.drawable.carmode_logo7, logo(main));
		click(main, R.id.iv_btn_car_live);
		assertPlays(7);
	}

	private static MainActivity carMode() throws Exception {
		MainActivity main = AppRun.home();
		click(main, R.id.btn_carmode);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CarMode);
		return main;
	}

	private static void click(MainActivity main, int id) throws Exception {
		main.findViewById(id).performClick();
		AppRun.settle(200);
	}

	private static void assertPlays(int channel) throws Exception {
		// One second of clock covers the connect time, so the player is STARTED when checked.
		AppRun.idleFor(1000);
		assertEquals(DataSource.toDataSource("http://stream.station.example/hls/ch" + channel + "/playlist.m3u8"), AppRun.player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());
	}

	private static int logo(MainActivity main) {
		// The shadow drawable records which resource it came from, so the logo is compared by
		// resource id.
		return shadowOf(((ImageView) main.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId();
	}

	private static String text(MainActivity main) {
		return ((TextView) main.findViewById(R.id.text_play)).getText().toString();
	}
}
