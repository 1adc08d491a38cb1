/*
 * Base activity that drives a separately running player service through broadcasts limited to this
 * app's package. It sends play, seek, pause and ask commands as broadcasts. A receiver handles the
 * reply, update, finish and error broadcasts that come back and drives one shared PlayingStatus
 * view. onCreate registers that receiver and then starts or probes the service, and onDestroy
 * unregisters it. Each reply overwrites playerState and playingInfo, which the receive*Signal
 * methods read to set the view's icon, texts and icon click action. An interstitial ad is
 * requested on resume, and the request is skipped on the resume after one has been shown.
 */
package com.caldato.android.basic;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.caldato.android.R;
import com.caldato.android.dataModel.InitData;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.element.PlayingStatus;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PlayerServiceActivity extends MasterFragmentActivity {

	// ----------------------------------------------------
	// -- Public -- Variables
	// ----------------------------------------------------
	public boolean skipInterstitialAd = false;

	// ----------------------------------------------------
	// -- Protected -- Variables
	// ----------------------------------------------------
	protected int playerState;
	/**
	 * Null until the first ACTION_REPLY; the receive*Signal methods read its fields directly, so
	 * they rely on a reply having set it first.
	 */
	protected PlayingInfo playingInfo;
	protected PlayingStatus playingStatus;
	/**
	 * Last "Part" value from an update broadcast; it starts empty so the equals checks in the
	 * receive*Signal methods have a value to compare, and empty means no part suffix.
	 */
	protected String partString = "";

	// ----------------------------------------------------
	// -- Private -- Variables
	boolean seeingIfServiceDead;
	/**
	 * Created anew each time initCrazyAd loads an ad; displayInterstitial relies on initCrazyAd
	 * having run first.
	 */
	private InterstitialAd interstitial;

	// ----------------------------------------------------
	// -- Methods
	// ----------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup intent listener
		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayerService.ACTION_REPLY);
		filter.addAction(PlayerService.ACTION_UPDATE);
		filter.addAction(PlayerService.ACTION_FINISH);
		filter.addAction(PlayerService.ACTION_ERROR);
		// Created hidden, so nothing shows until a reply moves the player into a state that makes
		// the view visible.
		playingStatus = new PlayingStatus(PlayerServiceActivity.this);
		playingStatus.setVisibility(View.INVISIBLE);
		// On API 33 and later a runtime-registered receiver must declare whether it is exported;
		// the not-exported form only takes broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// Runs after the receiver is registered, so the reply to the ACTION_ASK probe in
		// startPlayerService is not missed.
		startPlayerService();
	}

	@Override
	public void onResume() {
		super.onResume();
		initCrazyAd();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public int getPlayerState() {
		return this.playerState;
	}

	/**
	 * skipInterstitialAd alternates requests: first resume loads an ad, shows it on load and sets
	 * the flag; the next resume only clears the flag; the one after loads again. If an ad never
	 * loads, the flag stays false and every resume makes a new request.
	 */
	protected void initCrazyAd() {
		if (skipInterstitialAd == true) {
			skipInterstitialAd = false;
		} else {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("/00000000/AD_UNIT_ID");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The ad is shown as soon as it finishes loading, not at a chosen moment.
					displayInterstitial();
					skipInterstitialAd = true;
				}
			});
		}
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * setPackage keeps the broadcast inside this app, so only the app's own receivers, such as the
	 * service's, get the command.
	 */
	public void commitServiceCommand(String command) {
		Intent intent = new Intent();
		intent.setAction(command);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * The seek position travels as the "progress" extra; its unit is whatever the service reads it
	 * as.
	 */
	public void commitSeekCommand(int progress) {
		Intent intent = new Intent();
		intent.setAction(PlayerService.ACTION_SEEK);
		intent.setPackage(getPackageName());
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}
	
	public void commitPlayCommand() {
		commitPlayCommand(StaticValue.channelIndex);
	}

	/**
	 * Live play: index selects both the channel entry and the string resource "title_channel" +
	 * (index + 1), so index 0 uses title_channel1. Nothing is sent when index is negative or
	 * initData is not loaded. StaticValue.channelIndex is saved so later icon clicks replay the
	 * same channel.
	 */
	public void commitPlayCommand(int index) {
		if (index >= 0 && StaticValue.initData != null) {
			String channelName = getString(getResources().getIdentifier("title_channel" + (index + 1),
					"string", getPackageName()));
			StaticValue.channelIndex = index;
			InitData.Channels[] channels = StaticValue.initData.getChannels();
			Intent intent = new Intent();
			intent.setAction(PlayerService.ACTION_PLAY);
			intent.setPackage(getPackageName());
			intent.putExtra("isLive", true);
			intent.putExtra("audioUrl", channels[index].getLive());
			intent.putExtra("channelID", channels[index].getId());
			intent.putExtra("channelName", channelName);
			sendBroadcast(intent);
		}
	}

	/**
	 * Archive play: the audio URL comes from path instead of the channel's live URL, isLive is
	 * false, and programmeName and playindex go along as extras.
	 */
	public void commitPlayCommand(int index, String path, String programmeName, int playindex) {
		if (index >= 0 && StaticValue.initData != null) {
			String channelName = getString(getResources().getIdentifier("title_channel" + (index + 1),
					"string", getPackageName()));
			StaticValue.channelIndex = index;
			InitData.Channels[] channels = StaticValue.initData.getChannels();
			Intent intent = new Intent();
			intent.setAction(PlayerService.ACTION_PLAY);
			intent.setPackage(getPackageName());
			intent.putExtra("isLive", false);
			intent.putExtra("audioUrl", path);
			intent.putExtra("channelID", channels[index].getId());
			intent.putExtra("channelName", channelName);
			intent.putExtra("programmeName", programmeName);
			intent.putExtra("playindex", playindex);
			sendBroadcast(intent);
		}
	}

	/**
	 * If the service is not in the running list it is started. Otherwise it is asked for its state
	 * and seeingIfServiceDead is set. Any broadcast reaching the receiver clears the flag. If the
	 * flag is still set after 2000 ms, startService is called again. The flag is cleared either
	 * way.
	 */
	protected void startPlayerService() {
		if (!isMyServiceRunning()) {
			Intent intent = new Intent(this, PlayerService.class);
			startService(intent);
		} else {
			seeingIfServiceDead = true;
			commitServiceCommand(PlayerService.ACTION_ASK);

			// restart the service if it does not reply in time
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (seeingIfServiceDead) {
						Intent intent = new Intent(PlayerServiceActivity.this, PlayerService.class);
						startService(intent);
					}
					seeingIfServiceDead = false;
				}
			}, 2000);
		}
	}

	/**
	 * Compares each running service's class name with PlayerService's; the first match returns
	 * true.
	 */
	protected boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(PlayerService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A part suffix only applies to non-live playback with a non-empty programme name. The text is
	 * rewritten only when Part differs from the stored value and is non-empty; for example Part
	 * "2" gives "Name (2)". An empty Part is stored without changing the text.
	 */
	protected void mediaUpdateReceiver(Intent progressIntent) {
		if (playingInfo != null && !playingInfo.isLive && playingInfo.programmeName != null
				&& !playingInfo.programmeName.equals("")) {
			String Part = progressIntent.getStringExtra("Part");
			if (!partString.equals(Part)) {
				partString = Part;
				if (!partString.equals("")) {
					playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName + " (" + partString
							+ ")");
				}
			}
		}
	}

	// ----------------------------------------------------
	// -- Public -- Methods
	// ----------------------------------------------------
	public PlayingStatus getPlayingStatusController() {

		// Both getters return the same PlayingStatus instance with a different layout argument.
		// The ask command makes the service reply, and that reply fills in the view.
		playingStatus.changeLayout(this, 0);
		this.commitServiceCommand(PlayerService.ACTION_ASK);
		return playingStatus;
	}

	public PlayingStatus getPlayingNewStatusController() {
		playingStatus.changeLayout(this, 1);
		this.commitServiceCommand(PlayerService.ACTION_ASK);
		return playingStatus;
	}

	/**
	 * Paused state: the pause icon and paused text are shown, and an icon click calls
	 * commitPlayCommand(StaticValue.channelIndex), which sends a live play command.
	 */
	public void receivePausedSignal() {
		playingStatus.setVisibility(View.VISIBLE);
		playingStatus.setIconResource(Commons.getPauseIcon());
		playingStatus.setTopText(getResources().getString(R.string.now_paused));
		playingStatus.setChannelId(playingInfo.channelID);
		// Bottom text: the programme name plus "(part)" when not live and partString is non-empty;
		// otherwise the programme name alone; the channel name when there is no programme name.
		if (playingInfo.programmeName != null && !playingInfo.programmeName.equals("")) {
			if (!partString.equals("") && !playingInfo.isLive) {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName + " ("
						+ partString + ")");
			} else {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName);
			}
		} else {
			playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.channelName);
		}
		playingStatus.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitPlayCommand(StaticValue.channelIndex);
			}
		});
	}

	/**
	 * Playing state: the top text shows the live or the archive string depending on isLive, and an
	 * icon click sends ACTION_PAUSE.
	 */
	public void receivePlayingSignal() {
		playingStatus.setVisibility(View.VISIBLE);
		playingStatus.setIconResource(Commons.getPlayingIcon());
		if (playingInfo.isLive) {
			playingStatus.setTopText(getResources().getString(R.string.now_playing));
		} else {
			playingStatus.setTopText(getResources().getString(R.string.archiveing));
		}
		playingStatus.setChannelId(playingInfo.channelID);
		if (playingInfo.programmeName != null && !playingInfo.programmeName.equals("")) {
			if (!partString.equals("") && !playingInfo.isLive) {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName + " ("
						+ partString + ")");
			} else {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName);
			}
		} else {
			playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.channelName);
		}
		playingStatus.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				commitServiceCommand(PlayerService.ACTION_PAUSE);
			}
		});
	}

	/**
	 * Preparing state: with isPendingPause the view shows the pause icon and "paused..." text and
	 * a click plays. Otherwise it shows the playing icon and "connecting..." text and a click
	 * pauses.
	 */
	public void receivePreparingSignal(boolean isPendingPause) {
		playingStatus.setVisibility(View.VISIBLE);
		playingStatus.setChannelId(playingInfo.channelID);
		if (playingInfo.programmeName != null && !playingInfo.programmeName.equals("")) {
			if (!partString.equals("") && !playingInfo.isLive) {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName + " ("
						+ partString + ")");
			} else {
				playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.programmeName);
			}
		} else {
			playingStatus.setBottomText(PlayerServiceActivity.this, playingInfo.channelName);
		}
		if (isPendingPause) {
			playingStatus.setIconResource(Commons.getPauseIcon());
			playingStatus.setTopText(getResources().getString(R.string.now_paused) + "...");
			playingStatus.setOnIconClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					commitPlayCommand(StaticValue.channelIndex);
				}
			});
		} else {
			playingStatus.setIconResource(Commons.getPlayingIcon());
			playingStatus.setTopText(getResources().getString(R.string.now_connecting) + "...");
			playingStatus.setOnIconClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					commitServiceCommand(PlayerService.ACTION_PAUSE);
				}
			});
		}
	}

	// ----------------------------------------------------
	// -- Broadcast Listeners -- Variable
	// ----------------------------------------------------
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast from the service counts as a sign of life for the 2000 ms probe in
			// startPlayerService.
			seeingIfServiceDead = false;
			String action = intent.getAction();
			if (action.equals(PlayerService.ACTION_REPLY)) {
				// A missing playerState is handled as paused.
				playerState = intent.getIntExtra("playerState", PlayerService.PLAYER_STATE_PAUSED);
				// playingInfo is rebuilt from the reply's extras on every reply.
				playingInfo = Commons.intentToPlayingInfo(intent);
				// Other states (PLAYER_STATE_INIT) update playerState and playingInfo but leave the
				// status view unchanged.
				switch (playerState) {
				case PlayerService.PLAYER_STATE_PREPARING:
					boolean isPendingPause = intent.getBooleanExtra("isPendingPause", false);
					receivePreparingSignal(isPendingPause);
					break;
				case PlayerService.PLAYER_STATE_PLAYING:
					receivePlayingSignal();
					break;
				case PlayerService.PLAYER_STATE_PAUSED:
					receivePausedSignal();
					break;
				}
			} else if (action.equals(PlayerService.ACTION_UPDATE)) {
				if (playingInfo != null) {
					mediaUpdateReceiver(intent);
				}
			} else if (action.equals(PlayerService.ACTION_FINISH)) {
				// receivePausedSignal updates the texts before the view is hidden with GONE, and
				// it runs only when a reply has already set playingInfo.
				if (playingInfo != null) {
					receivePausedSignal();
				}
				playingStatus.setVisibility(View.GONE);
			} else if (action.equals(PlayerService.ACTION_ERROR)) {
				if (playingInfo != null) {
					receivePausedSignal();
				}
				playingStatus.setVisibility(View.GONE);
				// Unsupported media stores "off" under the "m3u8" preference, clears initData and
				// calls refreahActivity. An I/O error shows the dialog with an empty message. Any
				// other error shows "what,extra", so what 1 and extra 7 gives "1,7".
				if (intent.getIntExtra("extra", 0) == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
					SharedPrefsUtil.putValue(PlayerServiceActivity.this, "m3u8", "off");
					StaticValue.initData = null;
					refreahActivity();
				} else if (intent.getIntExtra("extra", 0) == MediaPlayer.MEDIA_ERROR_IO) {
					ShowConnectionErrorDialog("");
				} else {
					ShowConnectionErrorDialog(intent.getIntExtra("what", 0) + ","
							+ intent.getIntExtra("extra", 0));
				}
			}
		}
	};
}
