/*
 * A started, unbound Android service that plays audio with one MediaPlayer, takes commands by
 * broadcast and reports back by broadcast. commandReceiver turns play, pause, ask, finish, seek
 * and stop intents into calls to startPlayer, pausePlayer and resumePlayer, which move playerState
 * among INIT, PREPARING, PLAYING and PAUSED. Each change made through changePlayerState broadcasts
 * ACTION_REPLY and refreshes the ongoing notification. The network and phone listeners pause
 * playback and save the earlier state, so playback can restart when the connection returns or the
 * call ends. audioUrl may list several comma-separated parts, which initMediaPlayer loads one at a
 * time, and only onStartCommand creates the MediaPlayer that the commands act on.
 */
package com.caldato.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.caldato.android.JSONParser.ChannelJSONParser;
import com.caldato.android.JSONParser.ChannelJSONParser.OnJSONCompletedListener;
import com.caldato.android.JSONParser.ChannelJSONParser.OnJSONFailedListener;
import com.caldato.android.R;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.dataModel.ChannelData;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class PlayerService extends Service implements OnPreparedListener, OnErrorListener, OnAudioFocusChangeListener, OnBufferingUpdateListener, OnCompletionListener, OnInfoListener 
{	
	/**
	 * Posts and cancels the single player notification under NOTIFICATION_ID.
	 */
	NotificationManager notiManager;
	
	/**
	 * PLAY, PAUSE, ASK, FINISH, SEEK and STOP are the commands registered in onCreate; REPLY,
	 * ERROR and UPDATE are broadcast outward by this service.
	 */
	public static final String ACTION_PLAY = "com.caldato.android.service.playerservice.action.PLAY";
	public static final String ACTION_PAUSE = "com.caldato.android.service.playerservice.action.PAUSE";
	public static final String ACTION_STOP = "com.caldato.android.service.playerservice.action.STOP";
	public static final String ACTION_ASK = "com.caldato.android.service.playerservice.action.ASK";
	public static final String ACTION_FINISH = "com.caldato.android.service.playerservice.action.FINISH";
	public static final String ACTION_REPLY = "com.caldato.android.service.playerservice.action.REPLY";
	public static final String ACTION_ERROR = "com.caldato.android.service.playerservice.action.ERROR";
	public static final String ACTION_UPDATE = "com.caldato.android.service.playerservice.action.UPDATE";
	public static final String ACTION_SEEK = "com.caldato.android.service.playerservice.action.SEEK";
	
	
	/**
	 * Values held in playerState; INIT means no source is loaded, and the value is sent as the
	 * "playerState" extra of every REPLY.
	 */
	public static final int PLAYER_STATE_INIT = 10;
	public static final int PLAYER_STATE_PREPARING = 11;
	public static final int PLAYER_STATE_PLAYING = 12;
	public static final int PLAYER_STATE_PAUSED = 13;
	
	public static final int NOTIFICATION_ID = 1333;
	
	RemoteViews mRemoteViews;
	
	MediaPlayer mMediaPlayer = null;
	int playerState;
	/**
	 * State saved when playback was broken off, so the listeners only restart playback that was
	 * actually playing before.
	 */
	int playerStateBeforeNetworkLost;
	int playerStateBeforePhoneCall;
	boolean networkLost;
	boolean phoneCalling;
	/**
	 * A pause asked for while preparing, applied in onPrepared right after start; pendingPlay
	 * makes onPrepared load pendingPlayingInfo and makes reports show that item.
	 */
	private boolean pendingPause;
	private boolean pendingPlay;
	private PlayingInfo pendingPlayingInfo;
	/**
	 * Both are reset for each new source; duration is filled in onPrepared in milliseconds and
	 * sent in every UPDATE broadcast.
	 */
	private int bufferingPercent = 0;
	private int duration = 0;
	private Handler handler = new Handler();
	/**
	 * Parts from splitting audioUrl; play_index is one past the part last loaded, and -1 means the
	 * next load takes its index from the PlayingInfo.
	 */
	private  String[] play_list;
	private  int play_index = -1;
	
	PlayingInfo currentPlayingInfo;
	/**
	 * Kept so the previous analytics resend can be removed before a new one is scheduled, and
	 * again in onDestroy.
	 */
	private Runnable gaTagRunnable;
	
	/**
	 * Calls setupProgressUpdater, which posts this runnable again, giving a 500 ms progress loop.
	 */
	private final Runnable updateProgressRunnable = new Runnable() {  
		@Override
		public void run() {
			
		  setupProgressUpdater();
		}
	};

	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getExtras()!=null) 
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context.
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
				// On reconnect, startPlayer reloads the saved part index from its start; this
				// happens only if playback was paused by the network loss while playing and no
				// call is active.
				if (ni!=null && ni.isConnected()) 
				{
					if (playerState==PlayerService.PLAYER_STATE_PAUSED 
						&& networkLost && playerStateBeforeNetworkLost==PlayerService.PLAYER_STATE_PLAYING
						&& !phoneCalling) 
					{
						startPlayer(currentPlayingInfo);
					}
				}	
				else 
				{
					// Only a full loss of connectivity counts; networkLost then stays true until
					// initMediaPlayer clears it.
					Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
					if (noConnectivity) 
					{
						networkLost = true;
						playerStateBeforeNetworkLost = playerState;
						if (playerState==PlayerService.PLAYER_STATE_PLAYING) 
						{
							pausePlayer();
						}
					}
				}
			}
		}
    };
    
    /**
     * Calls are ignored in INIT. Ringing and off-hook save the state only on the first call event:
     * playing, then RINGING (saves PLAYING, pauses), then OFFHOOK (keeps PLAYING), then IDLE
     * resumes.
     */
    PhoneStateListener phoneStateListener = 
    	new PhoneStateListener() 
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber) 
			{
				if (playerState!=PLAYER_STATE_INIT) 
				{
					if (state == TelephonyManager.CALL_STATE_RINGING) 
					{ 
						if (!phoneCalling) 
						{
							playerStateBeforePhoneCall = playerState;
						}
						pausePlayer();
						phoneCalling = true;
					}
					else if (state == TelephonyManager.CALL_STATE_IDLE) 
					{ 
						if (phoneCalling
							&& playerStateBeforePhoneCall==PLAYER_STATE_PLAYING
							&& !networkLost) 
						{
							// resumePlayer rather than startPlayer, so the paused position is
							// kept.
							resumePlayer();
						}
						phoneCalling = false;
					}
					else if (state == TelephonyManager.CALL_STATE_OFFHOOK) 
					{
						if (!phoneCalling) 
						{
							playerStateBeforePhoneCall = playerState;
						}
						pausePlayer();
						phoneCalling = true;
					}
				}
 
				super.onCallStateChanged(state, incomingNumber);
			}
		};
     
 
	/**
	 * Returning null means no client can bind; all contact goes through broadcasts.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_PAUSE);
		filter.addAction(ACTION_ASK);	
		filter.addAction(ACTION_FINISH);
		filter.addAction(ACTION_SEEK);
		filter.addAction(ACTION_STOP);
		// The receiver is registered with a permission, so only senders holding the package's
		// PLAYER permission reach it; onDestroy unregisters it.
		registerReceiver(commandReceiver,filter,getPackageName()+".permission.PLAYER",null);
		notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		TelephonyManager mgr = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		if (mgr!=null) 
		{
			mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		}
		this.registerReceiver(networkStateReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * All four states reload through initMediaPlayer. Setting play_index to -1 first makes the
	 * part come from infoToStart.playindex rather than from the list that was playing.
	 */
	private void startPlayer(PlayingInfo infoToStart) 
	{
		play_index = -1  ; 
		switch(playerState) 
		{
		case PLAYER_STATE_INIT:
			initMediaPlayer(infoToStart);
			break;
		case PLAYER_STATE_PREPARING:
			initMediaPlayer(infoToStart);
			break;
		case PLAYER_STATE_PLAYING:
			initMediaPlayer(infoToStart);
			break;
		case PLAYER_STATE_PAUSED:
			initMediaPlayer(infoToStart);
			break;
		}
	}
	
	
	
	
	
	/**
	 * While preparing, clearing pendingPause lets onPrepared leave playback running; from PAUSED,
	 * start() continues from the paused position.
	 */
	private void resumePlayer() 
	{
		switch(playerState) 
		{
		case PLAYER_STATE_INIT:
			break;
		case PLAYER_STATE_PREPARING:
			pendingPause = false;
			reportCurrentState();
			break;
		case PLAYER_STATE_PLAYING:
			break;
		case PLAYER_STATE_PAUSED:
			mMediaPlayer.start();
			changePlayerState(PLAYER_STATE_PLAYING);
			break;
		}		
	}
	
	/**
	 * While preparing, the pause is only recorded and applied once onPrepared has started the
	 * player.
	 */
	private void pausePlayer() 
	{	
		switch(playerState) 
		{
		case PLAYER_STATE_INIT:
			break;
		case PLAYER_STATE_PREPARING:
			pendingPause = true;
			reportCurrentState();
			break;
		case PLAYER_STATE_PLAYING:
			mMediaPlayer.pause();
			changePlayerState(PLAYER_STATE_PAUSED);
			break;
		case PLAYER_STATE_PAUSED:
			break;
		}
	}
	
	
	private  void initMediaPlayer(PlayingInfo playingInfo) 
	{
		// reset() puts the player back in its idle state from any state, which setDataSource
		// needs; mMediaPlayer must already exist.
		mMediaPlayer.reset();
		networkLost = false;
		pendingPlay = false;
		pendingPause = false;
		bufferingPercent = 0;
		duration = 0;
		currentPlayingInfo = playingInfo;
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try 
		{
			// audioUrl holds a comma separated list of parts
			play_list = currentPlayingInfo.audioUrl.split(","); 
			
			
			String audioUrl ; 
			// Example: audioUrl "a,b,c" with playindex 1 loads b, stores 1 and leaves play_index
			// at 2. The next completion loads c (index 3), and the one after that wraps to a. An
			// out-of-range playindex throws and goes to the catch.
			if(play_index == -1){
				play_index = currentPlayingInfo.playindex ;
				audioUrl =  play_list[play_index];
			}else{
				
				if(play_index > play_list.length -1){
					play_index = 0 ;
				}
				audioUrl = play_list[play_index];
			} 
			 
			mMediaPlayer.setDataSource(audioUrl);
			currentPlayingInfo.playindex =  play_index ;
			
			play_index ++ ; 
		}
		catch (Exception e) 
		{
			// A failure here is sent through onError, which broadcasts ACTION_ERROR and returns to
			// INIT; the return skips prepareAsync.
			e.printStackTrace();
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, 
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// prepareAsync returns at once and onPrepared fires later, so the state is PREPARING in
		// between.
		mMediaPlayer.prepareAsync();
		changePlayerState(PLAYER_STATE_PREPARING);
		setupProgressUpdater();
	}

	private void setupProgressUpdater() 
	{
		// Removing first keeps a single progress loop, even though each initMediaPlayer calls this
		// method again.
		handler.removeCallbacks(updateProgressRunnable);
		
        Intent returnIntent = new Intent();
        returnIntent.setAction(ACTION_UPDATE);
        returnIntent.putExtra("Duration",duration);
        if (mMediaPlayer==null) 
        {
        	returnIntent.putExtra("CurrentPosition",0);
        }
        else 
        {
        	returnIntent.putExtra("CurrentPosition",mMediaPlayer.getCurrentPosition());
        }
        returnIntent.putExtra("Buffer",bufferingPercent);
        returnIntent.putExtra("Part", getPartString());
        this.sendBroadcast(returnIntent);	
        
        // The loop ends only once onDestroy has set mMediaPlayer to null; a post already queued by
        // then still runs once and sends position 0.
        if (mMediaPlayer != null) 
        {
			handler.postDelayed(updateProgressRunnable, 500);
		}
	}	
	
	/**
	 * Volume stays muted while start and any pending pause are handled, and is raised only after
	 * the duration is read. A pending pause makes the state go PLAYING, then PAUSED, with two
	 * REPLY broadcasts.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		mp.setVolume(0, 0);
		mp.start();		
		changePlayerState(PLAYER_STATE_PLAYING);
		if (pendingPlay) 
		{
			pendingPlay = false;
			startPlayer(pendingPlayingInfo);	
		}
		else if (pendingPause) 
		{
			pendingPause = false;
			pausePlayer();
		}
		
		duration = mp.getDuration();
		mp.setVolume(1, 1);
	}
	
	/**
	 * Every state change made through here broadcasts REPLY and refreshes the notification;
	 * onError sets playerState directly and does neither.
	 */
	private void changePlayerState(int toPlayerState) {
		playerState = toPlayerState;
		reportCurrentState();
	}
	
	/**
	 * Defaults are live, part 0 and channel -1. For a live item, loadJSON fetches the programme
	 * name in the background and dataResult fills it in later.
	 */
	private PlayingInfo intentToPlayingInfo(Intent intent) 
	{
		PlayingInfo pi = new PlayingInfo();
		pi.isLive = intent.getBooleanExtra("isLive",true);
		pi.audioUrl = intent.getStringExtra("audioUrl");
		pi.playindex = intent.getIntExtra("playindex", 0); 
		pi.channelID = intent.getIntExtra("channelID",-1);
		pi.channelName = intent.getStringExtra("channelName");
		pi.programmeName = intent.getStringExtra("programmeName");
		if (pi.isLive) 
		{
			loadJSON(pi);
		}
		else 
		{
			pi.programmeName = intent.getStringExtra("programmeName");
			
		}
		return pi;
	}
	
	/**
	 * Uses the same extra keys that intentToPlayingInfo reads, so a REPLY or the notification's
	 * play button can be sent back as ACTION_PLAY.
	 */
	private Intent playingInfoToIntent(PlayingInfo pi) 
	{
		Intent intent = new Intent();
		intent.putExtra("isLive", pi.isLive);
		intent.putExtra("audioUrl", pi.audioUrl);
		intent.putExtra("channelID",pi.channelID);
		intent.putExtra("playindex",pi.playindex);
		intent.putExtra("channelName", pi.channelName);
		intent.putExtra("programmeName", pi.programmeName);
		return intent;
	}
	
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action.equals(ACTION_PLAY)) 
			{
				PlayingInfo pi = intentToPlayingInfo(intent);
				
				if (playerState==PLAYER_STATE_INIT) 
				{
					startPlayer(pi);
				}
				else {
					// The same live flag, part and URL count as the same item. It is resumed
					// rather than reloaded, and returning early skips resending analytics.
					if (currentPlayingInfo.isLive==pi.isLive 
							&& currentPlayingInfo.playindex==pi.playindex
							&& currentPlayingInfo.audioUrl.equals(pi.audioUrl)) 
					{
						resumePlayer();
						return;
					}
					startPlayer(pi);
				}
				submitGATag(pi);
			}
			else if (action.equals(ACTION_PAUSE)) 
			{
				pausePlayer();
			}
			else if (action.equals(ACTION_ASK)) 
			{
				reportCurrentState();
			}
			else if (action.equals(ACTION_FINISH)) 
			{
				// Cancelling the notification, then calling onStartCommand, builds a fresh player
				// in INIT; showNotification returns early for INIT, so the notification stays gone
				// while the service keeps running.
				notiManager.cancel(NOTIFICATION_ID);
				mMediaPlayer.release();
				onStartCommand(null,0,0);
			}
			else if (action.equals(ACTION_SEEK)) 
			{
				int progress = intent.getIntExtra("progress", 0);
				// The position is in milliseconds and defaults to 0.
				mMediaPlayer.seekTo(progress);
			}
			else if (action.equals(ACTION_STOP)) 
			{
				mMediaPlayer.stop();
				// After STOP, a PLAY goes through initMediaPlayer, whose reset() makes the stopped
				// player usable again; the INIT state also makes the phone listener ignore calls.
				changePlayerState(PLAYER_STATE_INIT);
			}
		}		
	};
	
	/**
	 * Sends an app view with screen name "&cd" and language "&ul", then schedules itself again in
	 * 5 minutes with the same item. Removing the earlier runnable keeps a single repeat chain,
	 * which each new play replaces.
	 */
	public void submitGATag(final PlayingInfo pi) 
	{
		EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
        if (pi.isLive) 
		{
        	easyTracker.set("&cd", "DBC Live: Radio "+pi.channelID + " - "+pi.programmeName);
		}
		else 
		{
			easyTracker.set("&cd", "DBC Archive: Radio "+pi.channelID + " - "+pi.programmeName);
		}
		easyTracker.set("&ul",StaticValue.language);
        easyTracker.send(MapBuilder.createAppView().build());
        handler.removeCallbacks(gaTagRunnable);
        gaTagRunnable = new Runnable() 
        {	
			@Override
			public void run() 
			{
				submitGATag(pi);
			}
		};
        handler.postDelayed(gaTagRunnable, 5 * DateUtils.MINUTE_IN_MILLIS);
	}
	
	public void reportCurrentState() 
	{
		Intent returnIntent;
		// In INIT the reply carries only the action and state. PREPARING adds isPendingPause, and
		// the other states carry the current item.
		if (playerState==PLAYER_STATE_INIT) 
        {
        	returnIntent = new Intent();
        }
        else if (playerState==PLAYER_STATE_PREPARING) 
        {
        	if (pendingPlay) 
        	{
        		returnIntent = playingInfoToIntent(pendingPlayingInfo);
        	}
        	else 
        	{
        		returnIntent = playingInfoToIntent(currentPlayingInfo);
        	}
        	
        	if (pendingPause) 
        	{
        		returnIntent.putExtra("isPendingPause", true);
        	}
        	else 
        	{
        		returnIntent.putExtra("isPendingPause", false);
        	}
        }
        else 
        {
        	returnIntent = playingInfoToIntent(currentPlayingInfo);
        }
        returnIntent.setAction(ACTION_REPLY);
		returnIntent.putExtra("playerState",playerState);
        this.sendBroadcast(returnIntent); 

        showNotification();
	}
	
	
	
	/**
	 * Replaces any existing player and clears all saved pause reasons. With START_STICKY the
	 * system may restart the service with a null intent, and the intent is never read here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (mMediaPlayer != null) 
		{
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		changePlayerState(PlayerService.PLAYER_STATE_INIT);
		playerStateBeforeNetworkLost = PlayerService.PLAYER_STATE_INIT;
		playerStateBeforePhoneCall = PlayerService.PLAYER_STATE_INIT;
		networkLost = false;
		phoneCalling = false;
		return START_STICKY;
	}

	@Override
	public void onAudioFocusChange(int arg0) 
	{
		
	}

	/**
	 * The error code is broadcast, the player is reset and the state goes back to INIT. Returning
	 * true marks the error as handled, so MediaPlayer does not call onCompletion as well.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		Intent returnIntent = new Intent();
        returnIntent.setAction(ACTION_ERROR);
        returnIntent.putExtra("what",what);
        returnIntent.putExtra("extra",extra);
        this.sendBroadcast(returnIntent);
		try {
	        mp.reset();
	        playerState = PLAYER_STATE_INIT;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Undoes each registration from onCreate. Setting mMediaPlayer to null also stops the progress
	 * loop.
	 */
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(commandReceiver);
		unregisterReceiver(networkStateReceiver);
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (mgr!=null) 
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		handler.removeCallbacks(gaTagRunnable);
		
		if (mMediaPlayer != null) 
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// While playing with a network, the next part loads; a single-URL live stream wraps to
		// index 0 and reconnects. Otherwise the end is treated as a network loss, so
		// networkStateReceiver can restart playback later.
		if (playerState==PLAYER_STATE_PLAYING && Commons.isNetworkOpened(PlayerService.this)) 
		{
			initMediaPlayer(currentPlayingInfo);
		}
		else 
		{
			networkLost = true;
			playerStateBeforeNetworkLost = playerState;
			pausePlayer();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Archive items only. Example: ".../1.2-ab-c.mp3" cuts to "1.2-ab", then "1.2", then "1-2".
	 * The result is "1-2 Part 1" after part 0 loads, because play_index is already one past it.
	 * The cuts use the last URL of the comma list.
	 */
	private String getPartString() 
	{
		String part = "";
		if (!currentPlayingInfo.isLive && currentPlayingInfo.audioUrl!=null && !currentPlayingInfo.audioUrl.equals("")) 
		{
			String fileStem = currentPlayingInfo.audioUrl.substring(
					currentPlayingInfo.audioUrl.lastIndexOf("/") + 1,
					currentPlayingInfo.audioUrl.lastIndexOf("-"));
			part = fileStem.substring(0, fileStem.indexOf("-")).replace(".", "-") +
					" Part " + play_index  ;
		}
		return part;
	}
	
	
	private void showNotification() 
	{
		// Any state other than the three listed, INIT in practice, posts nothing; the empty
		// branches only let those states through.
		if (playerState==PlayerService.PLAYER_STATE_PLAYING) 
		{
			
		}
		else if (playerState==PlayerService.PLAYER_STATE_PAUSED) 
		{
			
		}
		else if (playerState==PlayerService.PLAYER_STATE_PREPARING) 
		{
			
		}
		else 
		{
			return;
		}
		
		if (mRemoteViews==null) {
			mRemoteViews = new RemoteViews(getPackageName(), R.layout.notificationbar);
		}
		Intent goToAppIntent = new Intent(this, PlayerActivity.class);
		PlayingInfo pi;
        if (pendingPlay) 
        {
        	pi = pendingPlayingInfo;
    	}
    	else 
    	{
    		pi = currentPlayingInfo;
    	}
		String playingStr = pi.channelName;
		String programmeStr = pi.programmeName;
        String statusStr = "";
        if (pi.isLive)
		{
			statusStr = getResources().getString(R.string.now_playing);
		}
		else 
		{
			statusStr = getResources().getString(R.string.archiveing);
			if (programmeStr != null && !programmeStr.equals("")) 
			{
				programmeStr = programmeStr + " (" + getPartString() + ")";
			}
		}
        // With no programme name nothing is posted, for example a live item before loadJSON
        // returns; dataResult then reports again and the notification appears.
        if (programmeStr==null || programmeStr.equals("")) 
        {
			return;
		}
        
		playingStr += " - "+programmeStr;
		
		// Play re-sends the current item as ACTION_PLAY, which commandReceiver sees as the same
		// item and resumes. The three broadcasts share request code 0 but differ by action, so
		// each stays a separate PendingIntent.
		Intent intentPlay = playingInfoToIntent(currentPlayingInfo);
		intentPlay.setAction(PlayerService.ACTION_PLAY);
		PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this.getApplicationContext(), 0,intentPlay,  PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentClose = new Intent(PlayerService.ACTION_FINISH);
		PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this.getApplicationContext(), 0,intentClose,  PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentPause = new Intent(PlayerService.ACTION_PAUSE);
		PendingIntent pendingIntentPause = PendingIntent.getBroadcast(this.getApplicationContext(), 0,intentPause,  PendingIntent.FLAG_UPDATE_CURRENT);

		if (playerState==PlayerService.PLAYER_STATE_PREPARING) 
        {
            if (pendingPause)
            {
                statusStr = getResources().getString(R.string.now_paused);
				mRemoteViews.setImageViewResource(R.id.play, R.drawable.btn_car_play);
                mRemoteViews.setOnClickPendingIntent(R.id.play,pendingIntentPlay);
            }
            else 
            {
                statusStr = getResources().getString(R.string.now_connecting);
				mRemoteViews.setImageViewResource(R.id.play, R.drawable.btn_car_pause);
                mRemoteViews.setOnClickPendingIntent(R.id.play,pendingIntentPause);
            }
        }
        else if (playerState==PlayerService.PLAYER_STATE_PLAYING)
		{
			 mRemoteViews.setImageViewResource(R.id.play, R.drawable.btn_car_pause);
             mRemoteViews.setOnClickPendingIntent(R.id.play,pendingIntentPause);
		}
        else if (playerState==PlayerService.PLAYER_STATE_PAUSED)
		{
	        statusStr = getResources().getString(R.string.now_paused);
			 mRemoteViews.setImageViewResource(R.id.play, R.drawable.btn_car_play);
             mRemoteViews.setOnClickPendingIntent(R.id.play,pendingIntentPlay);
		}

		mRemoteViews.setOnClickPendingIntent(R.id.close,pendingIntentClose);
		// The stop button sends ACTION_PAUSE, the same as pause.
		mRemoteViews.setOnClickPendingIntent(R.id.stop,pendingIntentPause);

		goToAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, goToAppIntent, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.notificationlayout, contentIntent);
		Notification mNotification = new NotificationCompat.Builder(getApplicationContext())
		.setSmallIcon( R.drawable.app_icon_push)
		.setOngoing(true)
		.setWhen(System.currentTimeMillis())
		.setContent(mRemoteViews)							//show in system notification bar
		.setTicker(statusStr+"... "+playingStr).build();	// show in status bar
        
        mRemoteViews.setTextViewText(R.id.trackname, playingStr);
		notiManager.notify(NOTIFICATION_ID, mNotification);
		
	}
	
	/**
	 * Requests the channel by ID from api_domain. Success sets the programme name; a failure is
	 * only logged, and the name from the intent stays.
	 */
	private void loadJSON(final PlayingInfo playingInfo)  
	{
		ChannelJSONParser JSONParser = new ChannelJSONParser();

		JSONParser.setOnJSONCompletedListener(new OnJSONCompletedListener() 
		{	
			@Override
			public void OnJSONCompleted(ChannelData result) 
			{
				dataResult(result,playingInfo);
			}
		});
		JSONParser.setOnJSONFailedListener(new OnJSONFailedListener() 
		{	
			@Override
			public void OnJSONFailed(Runnable retry, Exception ex) 
			{
				Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
			}
		});
		JSONParser.loadJSON(getString(R.string.api_domain)+"/channel?id="+playingInfo.channelID);
	}
	
	private void dataResult(ChannelData result , final PlayingInfo playingInfo) 
	{
		// This changes the PlayingInfo object itself, so if it is now currentPlayingInfo, the
		// following REPLY and notification show the new name.
		playingInfo.programmeName = result.getNow_playing_programme_name();

		reportCurrentState();
	}
	
}
