/*
 * Tests PlayerService through MainActivity. Losing and regaining the network pauses and restarts a
 * live stream, and media errors bring up dialogs. An unsupported stream switches the m3u8
 * preference off and restarts the activity onto an mp3 URL. Closing the app ends playback and the
 * notification, phone calls pause and resume only what was playing, and an archive part replays
 * after the network returns. play starts channel 3 via commitPlayCommand and checks it started;
 * call sets a call state and checks the player state.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	@Test
	public void aLostNetworkPausesAPlayerErrorShowsTheDialogAndAnUnsupportedStreamTurnsM3u8OffAndRestarts() throws Exception {
		MainActivity main = play();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Clearing the active network and broadcasting CONNECTIVITY_ACTION with
		// EXTRA_NO_CONNECTIVITY true pauses playback. Restoring the saved NetworkInfo and
		// broadcasting false restarts it after the idle.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppRun.settle(200);
		assertEquals(ShadowMediaPlayer.State.PAUSED, AppRun.player().getState());
		assertEquals("Paused", ((TextView) main.findViewById(R.id.playingstatus_text_top)).getText().toString());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		AppRun.settle(200);
		AppRun.idleFor(1000);
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());

		// An IO error shows msg_dataFail. Cancelling it and playing again puts a fresh player in
		// place for the next error.
		AppRun.player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		AppRun.settle(200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_dataFail), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		main.commitPlayCommand(3);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		AppRun.player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
		AppRun.settle(200);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// msg_playerFail is followed by the what and extra codes joined by a comma:
		// MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_TIMED_OUT is -110.
		assertEquals(main.getString(R.string.msg_playerFail) + "1,-110", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		main.commitPlayCommand(3);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		// MEDIA_ERROR_UNSUPPORTED stores m3u8 as off and finishes the activity. The relaunched
		// activity then plays the same channel from an .mp3 URL instead of a playlist.
		AppRun.player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		AppRun.settle(200);
		assertEquals("off", SharedPrefsUtil.getValue(main, "m3u8", ""));
		assertTrue(main.isFinishing());
		MainActivity restarted = AppRun.next(main);
		AppRun.settle(1000);
		restarted.commitPlayCommand(3);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		assertEquals(DataSource.toDataSource("http://stream.station.example/live/ch4.mp3"), AppRun.player().getDataSource());
	}

	@Test
	public void closingTheAppStopsPlaybackAndTheNotification() throws Exception {
		MainActivity main = play();
		ShadowMediaPlayer playing = AppRun.player();
		// The shadow player kept from before must reach END, and no notification may remain under
		// PlayerService.NOTIFICATION_ID.
		AppRun.closeHome();
		AppRun.settle(200);
		assertEquals(ShadowMediaPlayer.State.END, playing.getState());
		assertNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION_ID));
	}

	@Test
	public void aCallPausesAndItsEndResumesOnlyWhatWasPlaying() throws Exception {
		MainActivity main = play();
		TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both pause, and idle resumes because playback was running when the
		// call began. After the explicit PAUSE command, an off-hook and idle pair must leave it
		// paused.
		call(telephony, TelephonyManager.CALL_STATE_RINGING, ShadowMediaPlayer.State.PAUSED);
		call(telephony, TelephonyManager.CALL_STATE_OFFHOOK, ShadowMediaPlayer.State.PAUSED);
		call(telephony, TelephonyManager.CALL_STATE_IDLE, ShadowMediaPlayer.State.STARTED);
		main.commitServiceCommand("com.caldato.android.service.playerservice.action.PAUSE");
		AppRun.settle(200);
		call(telephony, TelephonyManager.CALL_STATE_OFFHOOK, ShadowMediaPlayer.State.PAUSED);
		call(telephony, TelephonyManager.CALL_STATE_IDLE, ShadowMediaPlayer.State.PAUSED);
	}

	@Test
	public void anArchivePartReplaysAfterTheNetworkReturnsAStoppedPlayerPlaysAgainAndARefusedStreamShowsTheError() throws Exception {
		MainActivity main = AppRun.home();
		// Two comma-separated part URLs are passed, and the final argument 0 starts the first
		// part.
		String parts = "http://stream.station.example/archive/402/2024.05.01-0800-1.mp3,http://stream.station.example/archive/402/2024.05.01-0800-2.mp3";
		main.commitPlayCommand(3, parts, "Morning", 0);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppRun.settle(200);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		AppRun.settle(200);
		AppRun.idleFor(1000);
		// After the network returns, the first part of the split list is loaded again and started.
		assertEquals(DataSource.toDataSource(parts.split(",")[0]), AppRun.player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());

		// After ACTION_STOP, the same play command must start a player again.
		main.commitServiceCommand(PlayerService.ACTION_STOP);
		AppRun.settle(200);
		main.commitPlayCommand(3, parts, "Morning", 0);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());

		// This single URL is expected to fail at once: the msg_playerFail dialog with codes 1,0 is
		// there after 200 ms, with no idle.
		main.commitPlayCommand(3, "http://www.broadcaster.example/archive/402.mp3", "Morning", 0);
		AppRun.settle(200);
		assertEquals(main.getString(R.string.msg_playerFail) + "1,0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static MainActivity play() throws Exception {
		MainActivity main = AppRun.home();
		main.commitPlayCommand(3);
		AppRun.settle(200);
		AppRun.idleFor(1000);
		assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.player().getState());
		return main;
	}

	/**
	 * Sets the call state on the shadow TelephonyManager, lets 100 ms pass, then compares the
	 * player state.
	 */
	private static void call(TelephonyManager telephony, int state, ShadowMediaPlayer.State expected) throws Exception {
		shadowOf(telephony).setCallState(state);
		AppRun.settle(100);
		assertEquals(expected, AppRun.player().getState());
	}
}
