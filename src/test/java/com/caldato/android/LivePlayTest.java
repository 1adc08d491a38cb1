/*
 * Tests live audio. Clicking a cover opens PlayerActivity, which shows Connecting..., then plays
 * an HLS stream and shows the programme in the cover text and the status strip. Playback pauses
 * and resumes from the player buttons or the strip icon, and the live menu dialog on tab 1
 * switches channel. The second test starts channel 1 from the play icon of its EPG row and hands
 * off to a video ACTION_VIEW intent, which ends the audio player. A channel without live video
 * shows a toast instead. assertPlays checks the shadow player's source and state, and text reads a
 * TextView.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {
	@Test
	public void aChannelPlaysLiveFromCoverFlowLiveDialogAndStripWithPauseAndPlay() throws Exception {
		MainActivity main = AppRun.home();
		AdapterView<?> flow = (AdapterView<?>) main.findViewById(R.id.channelCoverFlow);
		// The offset of 4 from the selected cover picks the channel whose stream and cover-text
		// prefix are checked below.
		flow.performItemClick(null, flow.getSelectedItemPosition() + 4, 0);
		AppRun.settle(500);
		PlayerActivity player = AppRun.next(main);
		AppRun.settle(500);
		// Connecting... shows before the 1000 ms idle, and only after it does the player reach
		// STARTED.
		assertEquals("Connecting...", text(main, R.id.playingstatus_text_top));
		AppRun.idleFor(1000);
		assertPlays("http://stream.station.example/hls/ch4/playlist.m3u8");
		String shown = text(player, R.id.covertext_live);
		assertTrue(shown, shown.startsWith("DBC 4 Music - "));
		assertEquals("Now playing", text(main, R.id.playingstatus_text_top));
		// substring(14) drops the 14-character channel prefix checked just above, so the strip's
		// bottom line holds only the programme part of the cover text.
		assertEquals(shown.substring(14), text(main, R.id.playingstatus_text_bottom).trim());
		assertNotNull(((ImageView) player.findViewById(R.id.coverimage_live)).getDrawable());

		// Stop pauses the player rather than ending it, so play resumes the same instance. The
		// strip icon toggles the same two states.
		player.findViewById(R.id.iv_btn_stop).performClick();
		AppRun.settle(200);
		assertEquals(ShadowMediaPlayer.State.PAUSED, AppRun.player().getState());
		assertEquals("Paused", text(main, R.id.playingstatus_text_top));
		player.findViewById(R.id.iv_btn_play).performClick();
		AppRun.settle(200);
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());
		main.findViewById(R.id.playingstatus_icon).performClick();
		AppRun.settle(200);
		assertEquals("Paused", text(main, R.id.playingstatus_text_top));
		main.findViewById(R.id.playingstatus_icon).performClick();
		AppRun.settle(200);
		assertEquals("Now playing", text(main, R.id.playingstatus_text_top));

		main.goTabFragment(1);
		AppRun.settle(300);
		main.findViewById(R.id.iv_live_menu).performClick();
		AppRun.settle(500);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		// Item 4 of the dialog list, counted from 0, switches to channel 5's stream, which again
		// starts only after the idle.
		list.performItemClick(null, 4, 0);
		AppRun.settle(300);
		AppRun.idleFor(1000);
		assertPlays("http://stream.station.example/hls/ch5/playlist.m3u8");
		assertTrue(text(main, R.id.playingstatus_text_bottom).startsWith("DBC 5 Classics - "));
	}

	@Test
	public void thePlayerOpensLiveVideoWhereTheChannelHasItAndSaysThereIsNoneOtherwise() throws Exception {
		MainActivity main = AppRun.home();
		AdapterView<?> flow = (AdapterView<?>) main.findViewById(R.id.channelCoverFlow);
		int home = flow.getSelectedItemPosition();
		flow.setSelection(home + 1);
		AppRun.settle(500);
		AppRun.idleFor(1000);
		ListView epg = (ListView) main.findViewById(R.id.listView);
		// Every row whose play icon is visible is clicked, and the player that opens must be
		// playing channel 1.
		for (int i = 0; i < epg.getChildCount(); i++)
			if (epg.getChildAt(i).findViewById(R.id.icon_play).getVisibility() == View.VISIBLE)
				epg.getChildAt(i).performClick();
		AppRun.settle(300);
		PlayerActivity player = AppRun.next(main);
		AppRun.settle(500);
		AppRun.idleFor(1000);
		assertPlays("http://stream.station.example/hls/ch1/playlist.m3u8");
		ShadowMediaPlayer playing = AppRun.player();
		player.findViewById(R.id.live_video_ly).performClick();
		AppRun.settle(200);
		Intent video = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals("http://stream.station.example/video/ch1/high.m3u8", video.getDataString());
		assertEquals(ShadowMediaPlayer.State.END, playing.getState());

		// The cover at home + 3 has no live video, so the same button only shows the nolivevideo
		// toast.
		flow.performItemClick(null, home + 3, 0);
		AppRun.settle(500);
		player = AppRun.next(main);
		AppRun.settle(500);
		player.findViewById(R.id.live_video_ly).performClick();
		assertEquals(player.getString(R.string.nolivevideo), ShadowToast.getTextOfLatestToast());
	}

	private static void assertPlays(String url) {
		// The URL is wrapped with DataSource.toDataSource so it compares equal to what the shadow
		// player recorded.
		assertEquals(DataSource.toDataSource(url), AppRun.player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
