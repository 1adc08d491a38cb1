/*
 * Shows a car-radio screen for the player service. initUI takes a PlayingInfo from the hosting
 * activity's intent and wires the buttons. The channel arrows cycle that info through channels 1
 * to 7 and swap the logo. The play, pause and live buttons send commands to the service. While the
 * fragment is resumed, a receiver turns the service's REPLY and FINISH broadcasts into the
 * play/pause button state and the status text. onResume registers the receiver before asking the
 * service for its state, so the first reply is not missed.
 */
package com.caldato.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.element.PlayingStatus;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * <h1>CarMode</h1> is a fragment used it just like a car radio
 *
 */
public class CarMode extends MasterFragment{
	/* 
	 * playerState and playingInfo hold the last state reported by the player service.
	 */
	protected PlayingStatus playingStatus;
	/**
	 * Last state code from a REPLY broadcast, defaulting to PlayerService.PLAYER_STATE_PAUSED when
	 * the extra is absent; only the preparing, playing and paused states are acted on.
	 */
	protected int playerState;
	protected PlayingInfo playingInfo;
	
	/**
	 * Copy of the playback info carried by the activity's launching intent. The channel arrows and
	 * the play button read and change it, while playingInfo follows the service.
	 */
	private PlayingInfo pi;
	/**
	 * Only one of these two is visible at a time; each receive*Signal method shows one and hides
	 * the other.
	 */
	private ImageView btn_play,btn_pause;
	private TextView text_play;
	/**
	 * The onCreateView method is called to have the fragment instantiate its user interface view.<br>
	 * See Method<br>
	 * android.support.v4.app.Fragment.onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */		
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		fragmentView = inflater.inflate(R.layout.fragment_carmode, container, false);
		initUI();
		return fragmentView;
	}

	
	@Override
	public void onStart(){
		super.onStart();
		
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "Car Mode");
		easyTracker.set("&ul", StaticValue.language);
		easyTracker.send(MapBuilder.createAppView().build());

	}

	@Override
	public void onResume(){
		// Registration must come before ACTION_ASK so the service's reply to the question reaches
		// this receiver and sets the buttons and text at once.
		registerReceiver(receiver);
		commitServiceCommand(PlayerService.ACTION_ASK);
		super.onResume();
	}
	
	@Override
	public void onPause(){
		// Paired with the registration in onResume, so broadcasts stop updating views while the
		// fragment is not in the foreground.
		unregisterReceiver(receiver);
		super.onPause();
	}
	/**
	 * The initUI method is used to initialize the user interface of fragmentView.<br>
	 * *called from the onCreateView method of fragment
	 */	
	@Override
	public void initUI(){
		super.initUI();
		// The status view belongs to the activity, not this layout; it is kept here only so a
		// FINISH broadcast can hide it.
		playingStatus = ((PlayerServiceActivity) getActivity()).getPlayingStatusController();

		pi = Commons.intentToPlayingInfo(getActivity().getIntent());
		RelativeLayout btn_leave = (RelativeLayout) fragmentView.findViewById(R.id.btn_leave);
		btn_leave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Clears the shared car-mode flag, which the like button sets, before returning to
				// the previous fragment.
				StaticValue.carmodeFlag = false;
				gotoPreviousFragment();
			}
		});

		
		btn_play = (ImageView) fragmentView.findViewById(R.id.iv_car_play);
		btn_pause = (ImageView) fragmentView.findViewById(R.id.iv_car_stop);
		
		
		text_play = (TextView) fragmentView.findViewById(R.id.text_play);
		
		final ImageView btn_backward = (ImageView) fragmentView.findViewById(R.id.iv_btn_backward);
		final ImageView btn_forward = (ImageView) fragmentView.findViewById(R.id.iv_btn_forward);
		
		ImageView btn_car_live = (ImageView) fragmentView.findViewById(R.id.iv_btn_car_live);
		ImageView btn_car_like = (ImageView) fragmentView.findViewById(R.id.iv_btn_car_like);
		
    	btn_play.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){

    			// A live item restarts the live stream. An archive item replays its own URL and
    			// play index on channel index channelID - 1; for example, channelID 3 gives index
    			// 2.
    			if(pi.isLive == true)
    				commitPlayCommand();
    			else
    				commitPlayCommand(pi.channelID -1, pi.audioUrl, pi.programmeName, pi.playindex);
    		}
    	});

    	btn_pause.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){
    			commitServiceCommand(PlayerService.ACTION_PAUSE);
    		}
    	});
    	
    	btn_backward.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){
    			// step to the previous channel, wrapping from 1 to 7
    			if (pi.channelID > 1){
    				// Only channelID is range-checked, and channelIndex moves in step with it.
    				// From channelID 4 with index 3, one press gives 3 and 2; from channelID 1, it
    				// gives 7 and 6.
    				pi.channelID = pi.channelID - 1;
    				StaticValue.channelIndex -- ;
    			}else {
    				pi.channelID = 7;
    				StaticValue.channelIndex = 6;
    			}
    			ImageView logo = (ImageView) fragmentView.findViewById(R.id.logo);
    			// The logo is looked up by name, carmode_logo1 to carmode_logo7, so a drawable
    			// must exist for each channel number the arrows can reach.
    			logo.setImageResource(getResources().getIdentifier("carmode_logo"+pi.channelID, "drawable", getActivity().getPackageName()));
    		}
    	});
    	
    	btn_forward.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){
    			// step to the next channel, wrapping from 7 to 1
    			if (pi.channelID < 7){
    				// Mirror of the backward case: channelID 7 wraps to 1 and channelIndex to 0;
    				// otherwise both go up by one.
    				pi.channelID = pi.channelID + 1;
    				StaticValue.channelIndex ++ ;
    			}else {
    				pi.channelID = 1;
    				StaticValue.channelIndex = 0;
    			}
    			ImageView logo = (ImageView) fragmentView.findViewById(R.id.logo);
    			logo.setImageResource(getResources().getIdentifier("carmode_logo"+pi.channelID, "drawable", getActivity().getPackageName()));
    		}
    	});

    	btn_car_live.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){	
    			commitPlayCommand();

    		}
    	});    	
    	btn_car_like.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View view){	
        		// Sets the shared car-mode flag before switching to tab 2; the leave button clears
        		// the same flag.
        		StaticValue.carmodeFlag = true;
				goTabFragment(2);
    		}
    	});    	
    	// A live item takes its channel number from Commons. An archive item starts playing as
    	// soon as the view is built, using the index Commons maps from its channel number.
    	if (pi.isLive){
    		pi.channelID = Commons.getChannelID();
		}else{
			commitPlayCommand(Commons.getChannelIndex(pi.channelID), pi.audioUrl, pi.programmeName, pi.playindex);
		}
    	ImageView logo = (ImageView) fragmentView.findViewById(R.id.logo);
		logo.setImageResource(getResources().getIdentifier("carmode_logo"+pi.channelID, "drawable", getActivity().getPackageName()));
	}
	
	/**
	 * Handles only REPLY and FINISH; any other action falls through both branches and is ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PlayerService.ACTION_REPLY)) {
				playerState = intent.getIntExtra("playerState", PlayerService.PLAYER_STATE_PAUSED);
				playingInfo = Commons.intentToPlayingInfo(intent);
	
				switch (playerState) {
					case PlayerService.PLAYER_STATE_PLAYING:
						receivePlayingSignal();
						break;
					case PlayerService.PLAYER_STATE_PREPARING:
						// The pending-pause flag defaults to false, so a preparing reply without
						// it shows the connecting state.
						boolean isPendingPause = intent.getBooleanExtra("isPendingPause", false);
						receivePreparingSignal(isPendingPause);
						break;
					case PlayerService.PLAYER_STATE_PAUSED:
						receivePausedSignal();
						break;
					default:
						break;
				}
			}else if (action.equals(PlayerService.ACTION_FINISH)) {
				// FINISH carries no playback info, so the paused text is built from the
				// playingInfo of the last REPLY before the status view is hidden.
				receivePausedSignal();
				playingStatus.setVisibility(View.GONE);
			}
		}
	};
	
	public void receivePausedSignal(){
		btn_pause.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
		// The text reads the paused string, two spaces, then channel - programme, for example
		// "<now_paused>  Channel 2 - News".
		text_play.setText(getResources().getString(R.string.now_paused) + "  " + playingInfo.channelName + " - " + playingInfo.programmeName);
	}

	public void receivePlayingSignal(){
		btn_pause.setVisibility(View.VISIBLE);
		btn_play.setVisibility(View.GONE);
		
		// Live playback drops the " - programme" part when the name is null or empty; archive
		// playback always shows both, under the archive string.
		if (playingInfo.isLive == true){
			if (playingInfo.programmeName != null && !playingInfo.programmeName.equals("")){
				text_play.setText(getResources().getString(R.string.now_playing) + "  " + playingInfo.channelName + " - " + playingInfo.programmeName);
			}else{
				text_play.setText(getResources().getString(R.string.now_playing) + "  " + playingInfo.channelName);
			}
		}else{
			text_play.setText(getResources().getString(R.string.archiveing) + "  " + playingInfo.channelName+ " - " + playingInfo.programmeName);
		}
	}

	public void receivePreparingSignal(boolean isPendingPause){
		// A pending pause means the service will pause once preparing ends, so the paused layout
		// and text are shown at once.
		if(!isPendingPause){
			btn_pause.setVisibility(View.VISIBLE);
			btn_play.setVisibility(View.GONE);

			if (playingInfo.programmeName != null && !playingInfo.programmeName.equals("")){
				text_play.setText(getResources().getString(R.string.now_connecting) + "  " + playingInfo.channelName+ " - " + playingInfo.programmeName);
			}else{
				text_play.setText(getResources().getString(R.string.now_connecting) + "  " + playingInfo.channelName);
			}
		}else{

			btn_pause.setVisibility(View.GONE);
			btn_play.setVisibility(View.VISIBLE);
			text_play.setText(getResources().getString(R.string.now_paused) + "  " + playingInfo.channelName+ " - " + playingInfo.programmeName);

		}
	}

}
