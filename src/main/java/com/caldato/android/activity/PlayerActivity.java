/*
 * Drives the audio player screen as a remote control for a playback service, which it reaches by
 * broadcast intents and service commands, and it updates its views from the progress intents and
 * play/pause/preparing signals the service sends back. For an on-demand programme it starts
 * playback at once and enables seeking, skipping and favourites. For a live channel it first
 * fetches the channel JSON to learn the current programme, then sends a live play command and
 * polls a ROS image every five seconds while the activity is resumed. The current PlayingInfo is
 * shared with the rest of the app through StaticValue.playinginfo.
 */
package com.caldato.android.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.caldato.android.JSONParser.ChannelJSONParser;
import com.caldato.android.JSONParser.ChannelJSONParser.OnJSONCompletedListener;
import com.caldato.android.JSONParser.ChannelJSONParser.OnJSONFailedListener;
import com.caldato.android.JSONParser.GenericJSONParser;
import com.caldato.android.R;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.dataModel.ChannelData;
import com.caldato.android.dataModel.InitData;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.dataModel.RosData;
import com.caldato.android.element.LoaderImageView;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Date;

/**
 * Relies on partString, handler and skipInterstitialAd, and on dataLoading/dataLoaded and the
 * commit*Command helpers, all inherited from PlayerServiceActivity.
 */
public class PlayerActivity extends PlayerServiceActivity {

	private SeekBar seekBar;
	private TextView mtime_current ;
	private TextView mtime_total ;
	private PlayingInfo pi;
	/**
	 * True while the user's finger is on the progress bar. It keeps service progress updates from
	 * moving the thumb and lets onProgressChanged send seeks during the drag.
	 */
	private boolean isMoveingSeekBar = false;
	private boolean isMoveingSoundBar = false;
	/**
	 * Volume saved when muting so the sound button can restore it. It stays 0 until the first
	 * mute, so unmuting from an already silent stream restores 0.
	 */
	private int soundProgress;
	private ImageView btn_pause;
	private ImageView btn_play;
	private boolean nofavorite = false;
	/**
	 * Starts true, so the live-video tab only toasts until channel JSON reports videostream_enable
	 * equal to "1".
	 */
	private boolean nolivevideo = true;

	private Handler temp_handler = new Handler();

	/**
	 * Timestamp of the last ROS image shown. It is sent in every ROS request and compared with
	 * each reply so an unchanged image is not decoded again.
	 */
	private int ts = 0;
	/**
	 * Handlers created with the no-argument constructor bind to the looper of the thread that
	 * builds the activity, so posted work runs on that thread.
	 */
	private Handler ros_handler = new Handler();
	private Runnable rosRunnable = new Runnable()
	{
		@Override
		public void run() {
			// poll the live ROS image every 5 seconds
			update_ros_box(true);
			// Re-posting itself makes the poll repeat. Only removeCallbacks in onPause, onStop or
			// onDestroy ends the loop.
			ros_handler.postDelayed(this, 5000);

		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_player);
		skipInterstitialAd = getIntent().getBooleanExtra("skipInterstitialAd", false);
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling restarts on every resume and stops on pause. The first run is posted right away,
		// not after the 5000 ms delay.
		if(pi.isLive) {
			ros_handler.post(rosRunnable);

		}


	}




	public void initUI() {
	    pi = Commons.intentToPlayingInfo(getIntent());
	    // An intent whose PlayingInfo has channelID -1 reuses the last stored info. Any other
	    // intent replaces the shared StaticValue.playinginfo.
	    if(StaticValue.playinginfo!=null && pi.channelID==-1) {
	    	pi = StaticValue.playinginfo;
	    }else{
	    	StaticValue.playinginfo = pi;

	    }

		// Banner ad
		LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.bannerContainer);

        if (bannerContainer != null) {

			PublisherAdView adView = new PublisherAdView(this);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSizes(AdSize.SMART_BANNER);
			bannerContainer.addView(adView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
			adView.loadAd(publisherAdRequestBuilder.build());
		}
	    
	    
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		mtime_current = (TextView) findViewById(R.id.mtime_current);
		mtime_total = (TextView) findViewById(R.id.mtime_total);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isMoveingSeekBar = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isMoveingSeekBar = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				 
				 // setProgress calls from mediaUpdateReceiver arrive with fromUser false and
				 // outside a drag, so they do not feed back into seek commands.
				 if (fromUser || isMoveingSeekBar) {
					 // The seek target is kept 1000 units short of the end. With max 300000 and
					 // the thumb at 300000, the seek goes to 299000.
					 int max = seekBar.getMax() -1000;
					 commitSeekCommand(Math.min(max, progress));
	                	
				 }
				
			}
		});
		ImageView btn_back = (ImageView)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});

		btn_play = (ImageView)findViewById(R.id.iv_btn_play);
		btn_pause= (ImageView)findViewById(R.id.iv_btn_pause);
		ImageView btn_backward = (ImageView)findViewById(R.id.iv_btn_backward);
		ImageView btn_forward = (ImageView)findViewById(R.id.iv_btn_forward);
		ImageView btn_stop = (ImageView)findViewById(R.id.iv_btn_stop);
		final LinearLayout tab_ly = (LinearLayout)findViewById(R.id.tab_ly);



		// The live-video tab exists only for live playback on channel indexes 0 to 2. Otherwise
		// its container is hidden.
		if(StaticValue.channelIndex<=2 && pi.isLive) {
			final LinearLayout live_video_ly = (LinearLayout) findViewById(R.id.live_video_ly);
			live_video_ly.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (nolivevideo) {
						Toast.makeText(PlayerActivity.this, getString(R.string.nolivevideo), Toast.LENGTH_LONG).show();
					} else {
						// Playback is finished before the external video opens, and the
						// interstitial ad is skipped for this hand-off.
						commitServiceCommand(PlayerService.ACTION_FINISH);
						skipInterstitialAd = true;
						Intent i = new Intent(Intent.ACTION_VIEW);
						String live_url = StaticValue.initData.getChannels()[StaticValue.channelIndex].getLive_video(PlayerActivity.this);
						i.setDataAndType(Uri.parse(live_url), "video/*");
						startActivity(i);
					}
				}
			});
		}else{
			tab_ly.setVisibility(View.GONE);
		}
		btn_play.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Live mode re-sends the overridden live play command. Otherwise the programme is
				// replayed from pi.
				if(pi.isLive) {
					commitPlayCommand();
				}else		
					commitPlayCommand(pi.channelID-1,pi.audioUrl,pi.programmeName,pi.playindex);
				
			}});
		
		btn_stop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stop is a seek to 0 followed by a pause, so the next play starts from the
				// beginning.
				commitSeekCommand(0);
				commitServiceCommand(PlayerService.ACTION_PAUSE);
			}});


		if(pi.isLive) {
			// The live channel ID comes from Commons, not from the intent, and loadJSON builds its
			// request URL from it.
			pi.channelID= Commons.getChannelID();

			// In live mode the skip and pause buttons only get their pressed images and no click
			// listeners, so they do nothing.
			btn_backward.setImageResource(R.drawable.btn_backward_press);
			btn_forward.setImageResource(R.drawable.btn_forward_press);
			btn_pause.setImageResource(R.drawable.btn_pause_press);
			dataLoading();
			loadJSON();
			findViewById(R.id.ros_box).setVisibility(View.GONE);
			findViewById(R.id.ros_box_live).setVisibility(View.VISIBLE);

		}else{
			btn_forward.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Skips ahead 20 * 1000 progress units, capped at the bar's max. With progress
					// 290000 and max 300000, it seeks to 300000.
					int newprogress = seekBar.getProgress() + 20 * 1000;
					newprogress = newprogress > seekBar.getMax() ? seekBar
							.getMax() : newprogress;
					commitSeekCommand(newprogress);
					
				}});


			btn_backward.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					int newprogress = seekBar.getProgress() - 20 * 1000;
					// Skipping back clamps at 0. With progress 5000 it seeks to 0, not to -15000.
					newprogress = newprogress < 0 ? 0 : newprogress;
					commitSeekCommand(newprogress);
					
				}});


			btn_pause.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					commitServiceCommand(PlayerService.ACTION_PAUSE);
				}});


			// On-demand playback starts as soon as the screen is built, and the favourite button
			// and cover are filled from the intent's PlayingInfo.
			commitPlayCommand(Commons.getChannelIndex(pi.channelID),pi.audioUrl,pi.programmeName,pi.playindex);
			initFavoriteButton();
			TextView covertext = (TextView) findViewById(R.id.covertext);
			LoaderImageView coverimage = (LoaderImageView) findViewById(R.id.coverimage);
			covertext.setText(getString(Commons.getChannelName()) 
					+ " - " + pi.programmeName);
			coverimage.setImageURL(pi.programmeImage);

		}





		ImageView coverbar = (ImageView) findViewById(R.id.coverbar);
		coverbar.setImageResource(Commons.getChannelPlayerBar());
		ImageView coverbar_live = (ImageView) findViewById(R.id.coverbar_live);
		coverbar_live.setImageResource(Commons.getChannelPlayerBar());

		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		final SeekBar seekBarSound = (SeekBar) findViewById(R.id.seekBarSound);
		final ImageView btn_sound_real = (ImageView) findViewById(R.id.btn_sound_real);
		final LinearLayout  btn_sound = (LinearLayout) findViewById(R.id.btn_sound);

		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The volume bar's range is the music stream's own step count, so its progress maps
		// directly to a stream volume index.
		seekBarSound.setMax(maxVolume);
		seekBarSound.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		seekBarSound.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isMoveingSoundBar = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isMoveingSoundBar = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// The mute button's own setProgress calls do not reach setStreamVolume again here,
				// because fromUser is false and no drag is in progress.
				if (fromUser || isMoveingSoundBar) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, AudioManager.FLAG_SHOW_UI);
					if (progress > 0) {
						btn_sound_real.setImageResource(R.drawable.btn_nonmute);

					} else {
						btn_sound_real.setImageResource(R.drawable.btn_mute);
					}
				}
			}
		});
		btn_sound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-zero volume counts as "unmuted". The first branch saves it and sets 0,
				// and the second restores the saved value.
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
					soundProgress = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);// remember volume before muting
					seekBarSound.setProgress(0);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							AudioManager.FLAG_SHOW_UI);// mute
					btn_sound_real.setImageResource(R.drawable.btn_mute);
				} else {
					seekBarSound.setProgress(soundProgress);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							soundProgress, AudioManager.FLAG_SHOW_UI);
					btn_sound_real.setImageResource(R.drawable.btn_nonmute);

				}
			}
		});
	}

	@Override
	protected void mediaUpdateReceiver(Intent progressIntent) {
		int Duration = progressIntent.getIntExtra("Duration",0);
		int CurrentPosition = progressIntent.getIntExtra("CurrentPosition",0);
		int Buffer = progressIntent.getIntExtra("Buffer",0);
		String Part = progressIntent.getStringExtra("Part");
		
		// The header is rewritten only when the service reports a different part name.
		if (!partString.equals(Part)) {
			partString = Part;
			updateTitle();
		}

			mtime_current.setText(Commons.getTimeString(CurrentPosition));
			mtime_total.setText(Commons.getTimeString(Duration));
			seekBar.setMax(Duration);
			// Left alone while the user drags it, so updates make no seek commands of their own.
			if (!isMoveingSeekBar)
				seekBar.setProgress(CurrentPosition);
			// Buffer is treated as a percentage of Duration. With Duration 200000 and Buffer 25,
			// the secondary progress is 50000.
			seekBar.setSecondaryProgress(Duration * Buffer / 100);

		
		Commons.LogDebug("mediaUpdateReceiver", "");
		
	}
	private void updateTitle() {
		// Live playback keeps its own header, so part names apply only to on-demand programmes.
		if (!pi.isLive) {
			TextView tv_header = (TextView) findViewById(R.id.tv_header);
			tv_header.setText(partString);
		}
		
	}
	private void initFavoriteButton() {

		final ImageView btn_like = (ImageView)findViewById(R.id.iv_btn_like);
		// Favourites are keyed by the programme ID as a string. The icon reflects the stored state
		// when the button is set up.
		if(Commons.checkExistinFavorite(this,""+pi.programmeId)){
			btn_like.setImageResource(R.drawable.btn_like);
		}else{
			btn_like.setImageResource(R.drawable.btn_nonlike);
		}
		btn_like.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// nofavorite comes from the live channel JSON and blocks both adding and removing.
				if(nofavorite){
					Toast.makeText(getApplicationContext(), getString(R.string.nofavorite ), Toast.LENGTH_LONG).show();
				}else{
					TextView covertext = (TextView)findViewById(R.id.covertext);
					if(Commons.checkExistinFavorite(PlayerActivity.this,""+pi.programmeId)){
						// The icon and toast change only when the store reports success, so the
						// button stays in step with the stored list.
						if (Commons.removeFromFavorite(PlayerActivity.this,""+pi.programmeId)){
							Toast.makeText(getApplicationContext(), covertext.getText() + " " + getString(R.string.msg_removeFromFavorite), Toast.LENGTH_LONG).show();
							btn_like.setImageResource(R.drawable.btn_nonlike);
						}
					}else{
						if(Commons.AddToFavorite(PlayerActivity.this,""+pi.programmeId)){
							Toast.makeText(getApplicationContext(), covertext.getText() + " " + getString(R.string.msg_addToFavorite), Toast.LENGTH_LONG).show();
							btn_like.setImageResource(R.drawable.btn_like);
						}
					}
				}
			}
		});

	}
	private void loadJSON() {
		ChannelJSONParser JSONParser = new ChannelJSONParser();
		JSONParser.setOnJSONCompletedListener(new OnJSONCompletedListener(){

			@Override
			public void OnJSONCompleted(final ChannelData result) {
				dataResult(result);
			}});
		JSONParser.setOnJSONFailedListener(new OnJSONFailedListener(){

			@Override
			public void OnJSONFailed(Runnable resend, Exception ex) {
				Commons.LogDebug("OnJSONFailedListener",ex.getMessage());
				// On failure the loading state still ends, but nothing is played, and pi keeps the
				// values it had before.
				dataLoaded();
			}});
		// The request is keyed by the channel ID assigned in initUI's live branch.
		JSONParser.loadJSON(getString(R.string.api_domain)+"/channel?id="+pi.channelID);
	}

	private void dataResult(final ChannelData result) {
			pi.programmeName = result.getNow_playing_programme_name();
			// Integer.parseInt throws NumberFormatException if the now-playing ID is not a decimal
			// integer, and then nothing after it runs.
			pi.programmeId = Integer.parseInt(result.getNow_playing_programme_id());
			nofavorite = result.getNoFavorite();
			nolivevideo = !result.getVideostream_enable().equals("1");

			// The view updates, the live play command and dataLoaded all go through the inherited
			// handler, so they run on that handler's thread after pi has been updated.
			handler.post(new Runnable(){
	
				@Override
				public void run() {
					TextView covertext = (TextView) findViewById(R.id.covertext);
					LoaderImageView coverimage = (LoaderImageView) findViewById(R.id.coverimage);
					covertext.setText(getString(Commons.getChannelName()) 
					+ " - " + result.getNow_playing_programme_name());

					TextView covertext_live = (TextView) findViewById(R.id.covertext_live);
					covertext_live.setText(getString(Commons.getChannelName())
							+ " - " + result.getNow_playing_programme_name());

					coverimage.setImageURL(result.getFeatured_programme_image());
					commitPlayCommand();
					initFavoriteButton();
					dataLoaded();
	
				}});
	}
	@Override
	public void commitPlayCommand() {
		int index = StaticValue.channelIndex;
		// The channel title resource is found by name. Index 0 looks up title_channel1, and a
		// missing name makes getIdentifier return 0, which getString rejects with
		// Resources.NotFoundException.
		String channelName = getString
				(getResources().getIdentifier("title_channel"+(index+1), "string", getPackageName()));
		InitData.Channels[] channels = StaticValue.initData.getChannels();
		Intent intent = new Intent();
		intent.setAction(PlayerService.ACTION_PLAY);
		intent.putExtra("isLive", true);
		intent.putExtra("audioUrl", channels[index].getLive());
		intent.putExtra("channelID", channels[index].getId());
		intent.putExtra("channelName", channelName);
		intent.putExtra("programmeName", pi.programmeName);
		// Live play goes out as a broadcast carrying the channel's live URL and ID from
		// StaticValue.initData, plus the programme name set by dataResult.
		sendBroadcast(intent);
	}
	@Override
	public void onBackPressed(){
		finish();
	}
	@Override
	public void receivePausedSignal() {
		super.receivePausedSignal();
		btn_pause.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
	}
	@Override
	public void receivePlayingSignal() {
		super.receivePlayingSignal();
		btn_pause.setVisibility(View.VISIBLE);
		btn_play.setVisibility(View.GONE);
	}
	@Override
	public void receivePreparingSignal(boolean isPendingPause) {
		super.receivePreparingSignal(isPendingPause);
		// A preparing stream shows the pause button unless a pause is already pending, in which
		// case play is shown.
		if (!isPendingPause) {
			btn_pause.setVisibility(View.VISIBLE);
			btn_play.setVisibility(View.GONE);
		} else {
			btn_pause.setVisibility(View.GONE);
			btn_play.setVisibility(View.VISIBLE);
		}
	}

	// 更新ROS圖
	public void update_ros_box(Boolean isshow){
		// Passing false skips the request entirely.
		if(isshow) {
			GenericJSONParser<RosData> JSONParser = new GenericJSONParser<RosData>(RosData.class);
			JSONParser.setOnJSONCompletedListener(new GenericJSONParser.OnJSONCompletedListener<RosData>() {

				@Override
				public void OnJSONCompleted(final RosData result) {
					ros_dataResult(result);
				}
			});
			JSONParser.setOnJSONFailedListener(new GenericJSONParser.OnJSONFailedListener() {

				@Override
				public void OnJSONFailed(Runnable resend, Exception ex) {
					Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
				}
			});

			// s is the current epoch milliseconds modulo 4, so it is always 0 to 3.
			int s = (int)(new Date().getTime() % 4);
			JSONParser.loadJSON(getResources().getString(R.string.domain) +
					getResources().getString(R.string.url_ros) +
					"/channel/" + pi.channelID + "/ts/" + ts + "/s/" + s + "/type/android");
		}
	}

	// 更新ROS圖
	private void ros_dataResult(final RosData result){
		temp_handler.post(new Runnable(){
			@Override
			public void run() {
				try {
					// A new image is decoded only when the reply's timestamp differs from the last
					// one and its Base64 text is non-empty. Any decoding error is caught and
					// printed, so the poll keeps running.
					if(ts != result.getTs() && !result.getBase64().equals("")) {
						ts = result.getTs();
						LoaderImageView ros_img = (LoaderImageView) findViewById(R.id.coverimage_live);
						ros_img.setImageBitmap(Commons.getImageBitmap(result.getBase64()));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if(pi.isLive) {
			// Removing callbacks here, in onStop and in onDestroy is harmless when nothing is
			// queued, so each stage can call it without checking.
			ros_handler.removeCallbacks(rosRunnable);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(pi.isLive) {
			ros_handler.removeCallbacks(rosRunnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(pi.isLive) {
			ros_handler.removeCallbacks(rosRunnable);
		}
	}


}
