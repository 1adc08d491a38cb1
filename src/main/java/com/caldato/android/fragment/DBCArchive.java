/*
 * Lists seven archive channels and shows a live-programme picker. Tapping a channel row stores its
 * index in the shared StaticValue.channelIndex, then replaces this fragment with an ArchiveList.
 * The live menu opens a LiveProgrammeDialog and marks the current channel as selected only while
 * the player service is playing or preparing. Choosing an item sends a play command for that
 * position. onResume puts the activity's shared playing-status view into this layout's container.
 */
package com.caldato.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldato.android.R;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * <h1>DBCArchive</h1> is a fragment extends MasterFragment
 * <h2>Arch</h2> shows the archive channels of DBC
 *
 */
public class DBCArchive extends MasterFragment{
	/**
	 * Built once in initUI and reused on every tap of the live menu.
	 */
	LiveProgrammeDialog liveDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
	/**
	 * The onCreateView method is called to have the fragment instantiate its user interface view.<br>
	 * See Method<br>
	 * android.support.v4.app.Fragment.onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */		
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

		fragmentView = inflater.inflate(R.layout.fragment_archive, container, false);

		initUI();
		return fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "Archive");
		easyTracker.set("&ul", StaticValue.language);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume(){
		super.onResume();
		// The status controller is owned by the activity and shared between fragments; each resume
		// adds it into this layout's container.
		playingstatusContainer = (LinearLayout)fragmentView.findViewById(R.id.playingstatusContainer);
		playingstatusContainer.addView(((PlayerServiceActivity) getActivity()).getPlayingStatusController());
	}
	
	/**
	 * The initUI method is used to initialize the user interface of fragmentView.<br>
	 * *called from the onCreateView method of fragment
	 */	
	@Override
	public void initUI(){
		super.initUI();
		// Each of the seven rows maps to a zero-based channel index: row 1 to 0, up to row 7 to 6.
		LinearLayout channel1_ly = (LinearLayout)fragmentView.findViewById(R.id.channel1_ly);
		LinearLayout channel2_ly = (LinearLayout)fragmentView.findViewById(R.id.channel2_ly);
		LinearLayout channel3_ly = (LinearLayout)fragmentView.findViewById(R.id.channel3_ly);
		LinearLayout channel4_ly = (LinearLayout)fragmentView.findViewById(R.id.channel4_ly);
		LinearLayout channel5_ly = (LinearLayout)fragmentView.findViewById(R.id.channel5_ly);
		LinearLayout channel6_ly = (LinearLayout)fragmentView.findViewById(R.id.channel6_ly);
		LinearLayout channel7_ly = (LinearLayout)fragmentView.findViewById(R.id.channel7_ly);
		channel1_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				// The index must be stored before changeFragment, because it is passed to the next
				// screen only through the shared static field.
				StaticValue.channelIndex = 0;
				changeFragment(new ArchiveList());
			}
		});

		channel2_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 1;
				changeFragment(new ArchiveList());
			}
		});

		channel3_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 2;
				changeFragment(new ArchiveList());
			}
		});

		channel4_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 3;
				changeFragment(new ArchiveList());
			}
		});
		
		channel5_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 4;
				changeFragment(new ArchiveList());
			}
		});

		channel6_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 5;
				changeFragment(new ArchiveList());
			}
		});

		channel7_ly.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v){	    	
				StaticValue.channelIndex = 6;
				changeFragment(new ArchiveList());
			}
		});
		
		liveDialog = new LiveProgrammeDialog(getActivity());
		liveDialog.setOnDialogItemClickListener(new LiveProgrammeDialog.OnDialogItemClickListener(){
			@Override
			public void onDialogItemClicked(int position){
				// The clicked list position is used directly as the channel index to play, and the
				// same position is then marked as selected.
				commitPlayCommand(position);
				liveDialog.setAdapterSelectedId(position);
			}
		});
		ImageView live_menu = (ImageView) fragmentView.findViewById(R.id.iv_live_menu);
		live_menu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Asks the activity for the player state each time the menu opens, so the
				// highlight reflects the state at that moment.
				int state = ((PlayerServiceActivity) getActivity()).getPlayerState();
				// Refreshes the programme list before the selection is set and the dialog is
				// shown.
				liveDialog.updateLiveProgrammeList();
				// The current channel is highlighted only while playing or preparing; for example,
				// index 2 while playing marks the third item.
				if (state == PlayerService.PLAYER_STATE_PLAYING || state == PlayerService.PLAYER_STATE_PREPARING){
					liveDialog.setAdapterSelectedId(StaticValue.channelIndex);
				}else{
					// Any other state, such as paused, passes -1 instead of a channel index.
					liveDialog.setAdapterSelectedId(-1);
				}
				liveDialog.show();
			}
		});
	}
}
