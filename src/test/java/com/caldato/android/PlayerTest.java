/*
 * Tests the playback notification and the player screen's volume and like controls. The
 * notification's contentView is inflated into a FrameLayout so its buttons can be clicked. Play
 * toggles pause with matching ticker text, a tap on the layout reopens PlayerActivity on the same
 * player, and close ends playback and removes the notification. The volume bar is dragged with
 * touch events, and the like button adds and then removes the current programme in the favourites
 * tab.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.service.PlayerService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Test
	public void theNotificationShowsWhatPlaysItsControlsReachTheServiceAndItsTapReopensThePlayer() throws Exception {
		MainActivity main = AppRun.home();
		PlayerActivity player = playChannel(main, 4);
		ShadowMediaPlayer playing = AppRun.player();
		String shown = ((TextView) player.findViewById(R.id.covertext_live)).getText().toString();
		// The ticker is a status word, three dots and a space, then the cover text, while the
		// inflated bar shows the cover text alone.
		assertEquals("Now playing... " + shown, notification().tickerText);
		assertEquals(Arrays.asList(shown), AppRun.texts(bar(main)));

		// Each bar(main) call inflates the current notification again, so clicks after a state
		// change land on up-to-date views.
		click(bar(main), R.id.play);
		assertEquals(ShadowMediaPlayer.State.PAUSED, playing.getState());
		assertEquals("Paused... " + shown, notification().tickerText);
		click(bar(main), R.id.play);
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());

		click(bar(main), R.id.notificationlayout);
		PlayerActivity reopened = AppRun.next(main);
		AppRun.settle(500);
		assertEquals(shown, ((TextView) reopened.findViewById(R.id.covertext_live)).getText().toString());
		// Reopening from the notification must show no dialog and keep the same shadow player
		// started, so the screen attaches to the running playback.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(playing, AppRun.player());
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());

		// Close removes the notification, so notification() returns null.
		click(bar(main), R.id.close);
		assertNull(notification());
		assertEquals(ShadowMediaPlayer.State.END, playing.getState());
	}

	@Test
	public void volumeDragsAndMutesWithoutSeekingAndTheLikeButtonAddsAndRemovesTheFavourite() throws Exception {
		MainActivity main = AppRun.home();
		PlayerActivity player = playChannel(main, 4);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar sound = (SeekBar) player.findViewById(R.id.seekBarSound);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Pressing at 0.9 of the bar, idling 1000 ms and releasing raises the music stream volume
		// to the bar's progress. No SEEK broadcast may have been sent along the way.
		AppRun.touch(sound, MotionEvent.ACTION_DOWN, 0.9f);
		AppRun.idleFor(1000);
		AppRun.touch(sound, MotionEvent.ACTION_UP, 0.9f);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(volume > before);
		assertEquals(volume, sound.getProgress());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertNotEquals("com.caldato.android.service.playerservice.action.SEEK", sent.getAction());
		// btn_sound toggles mute: the first click sets volume and progress to zero, and the second
		// restores the volume from before.
		player.findViewById(R.id.btn_sound).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, sound.getProgress());
		player.findViewById(R.id.btn_sound).performClick();
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// substring(14) drops the cover text's channel prefix, leaving the programme title the
		// favourites tab should list.
		String programme = ((TextView) player.findViewById(R.id.covertext_live)).getText().toString().substring(14);
		player.findViewById(R.id.iv_btn_like).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(player.getString(R.string.msg_addToFavorite)));
		assertTrue(favourites(main).contains(programme));
		player.findViewById(R.id.iv_btn_like).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(player.getString(R.string.msg_removeFromFavorite)));
		assertFalse(favourites(main).contains(programme));
	}

	private static String favourites(MainActivity main) throws Exception {
		// Going to tab 0 and then tab 2 rebuilds the favourites list before the container's texts
		// are joined into one string.
		main.goTabFragment(0);
		main.goTabFragment(2);
		AppRun.settle(500);
		return AppRun.texts(main.findViewById(R.id.fragmentContainer)).toString();
	}

	private static View bar(Context context) {
		return notification().contentView.apply(context, new FrameLayout(context));
	}

	private static void click(View bar, int id) throws Exception {
		bar.findViewById(id).performClick();
		AppRun.settle(200);
	}

	/**
	 * Clicks the cover that many positions right of the selected one, takes the started
	 * PlayerActivity, and idles 1000 ms so playback has begun.
	 */
	private static PlayerActivity playChannel(MainActivity main, int channel) throws Exception {
		AdapterView<?> flow = (AdapterView<?>) main.findViewById(R.id.channelCoverFlow);
		flow.performItemClick(null, flow.getSelectedItemPosition() + channel, 0);
		AppRun.settle(500);
		PlayerActivity player = AppRun.next(main);
		AppRun.settle(500);
		AppRun.idleFor(1000);
		return player;
	}

	/**
	 * Gives null when no notification is posted under PlayerService.NOTIFICATION_ID.
	 */
	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
	}
}
