/*
 * Shows the main channel screen: a cover flow of channels fetched from the server, a periodically
 * refreshed image box for the first cover, and a seven-day programme guide for the others.
 * Choosing a cover sets selectedChannelId, which picks the panel, the slide icon, the logo and the
 * id sent in every EPG request. Tapping a cover fetches that channel's data and starts playback,
 * either in an external video viewer or in PlayerActivity. Network callbacks hand their view work
 * to handler, and isChannelLoading lets only one EPG request run at a time. rosRunnable polls
 * every five seconds from onResume until it is removed in onPause, onStop or onDestroy.
 */
package com.caldato.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.caldato.android.JSONParser.ChannelJSONParser;
import com.caldato.android.JSONParser.EPGJSONParser;
import com.caldato.android.JSONParser.GenericJSONParser;
import com.caldato.android.JSONParser.InitJSONParser;
import com.caldato.android.JSONParser.LiveProgrammeJSONParser;
import com.caldato.android.R;
import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.adapter.ChannelCoverFlowAdapter;
import com.caldato.android.adapter.EPGAdapter;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.dataModel.ChannelData;
import com.caldato.android.dataModel.EPGData;
import com.caldato.android.dataModel.InitData;
import com.caldato.android.dataModel.LiveProgrammeData;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.dataModel.RosData;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DBCChannel extends MasterFragment {
	public static final String TAG = "DBCChannel";

	/**
	 * Timestamp of the image now shown in the ros box. It is sent back in each ros request URL,
	 * and a response is decoded only when its non-zero timestamp differs from this one.
	 */
	private int ts = 0;
	/**
	 * One cell per day, with index 0 for today in the Asia/Shanghai zone. The click handlers and
	 * loadEpgBox clear every cell and then select one.
	 */
	private View calcells[] = new View[7];
	/**
	 * Filled by initSlideIcon and indexed by updateSlideIcon, which expects all eight entries to
	 * be set.
	 */
	private ImageView icons[];
	
	private EPGAdapter epgAdapter;
	private ChannelCoverFlowAdapter coverAdapter;
	private RelativeLayout ros_box;
	private LinearLayout epg_box;
	private RelativeLayout loading_box;
	private ListView epglistview;
	/**
	 * Last touch point over the whole cover flow, recorded by its touch listener and read by the
	 * item click listener to pick a quadrant of the first cover.
	 */
	private int touchPositionX;
	private int touchPositionY;
	/**
	 * True from the start of an EPG request until its result or failure has been handled. While it
	 * is set, calendar clicks and new EPG loads do nothing.
	 */
	private boolean isChannelLoading = false;
	/**
	 * Cover position modulo the adapter's image count. 0 is the first cover, which shows the ros
	 * box. Other values are used as the channel id in EPG and channel requests.
	 */
	private int selectedChannelId = 0;

	LiveProgrammeDialog liveDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_channel, container,
				false);
		initUI();
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The status controller comes from the hosting activity, which must be a
		// PlayerServiceActivity, and it is added to the container again on every resume.
		playingstatusContainer = (LinearLayout) fragmentView.findViewById(R.id.playingstatusContainer);
		playingstatusContainer.addView(((PlayerServiceActivity)getActivity()).getPlayingNewStatusController());
		// The pending action is cleared before navigating, so a later resume does not open the
		// news page a second time.
		if (StaticValue.pendingAction.equals("openNews")){
			StaticValue.pendingAction = "";
			go2WebView(getString(R.string.webdomain) + getString(R.string.url_news), "", true);
		}
		// Starts the five-second polling chain. Each run reposts itself until one of the lifecycle
		// methods below removes it.
		handler.post(rosRunnable);
		loadChannelCoverFlow();
		// The icons must be looked up before the cover flow's selection listener calls
		// updateSlideIcon.
		initSlideIcon();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "Main Page");
		easyTracker.set("&ul", StaticValue.language);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	

	@Override
	public void initUI(){
		super.initUI();
		// StaticValue.initData is shared static state, so the init request is made only while it
		// is still null. channelDataResult later reads the channel list from it.
		if(StaticValue.initData == null){
			loadJSON();
		}
		LinearLayout ly_calendar = (LinearLayout) fragmentView.findViewById(R.id.ly_calendar); 
		ros_box = (RelativeLayout) fragmentView.findViewById(R.id.ros_box);
		epg_box = (LinearLayout) fragmentView.findViewById(R.id.epg_box);
		
		// On screens whose short side is at least 360dp, a middle box of 300dp or less is enlarged
		// to three quarters of the short side. For example, a 400dp short side at density 2 gives
		// 300dp, which is set as 600 pixels.
		float shortSide = Math.min(Commons.getSrceenWidthinDP(getActivity()), Commons.getSrceenHeightinDP(getActivity()));
		if (shortSide >= 360){
            RelativeLayout middle_box = (RelativeLayout) fragmentView.findViewById(R.id.middle_box);
            ViewGroup.LayoutParams boxlp = middle_box.getLayoutParams();
            if (boxlp.height / Commons.getSrceenDensity(getActivity()) <= 300){
	            boxlp.height = (int)(Commons.getSrceenDensity(getActivity())*shortSide*3/4);	
            }
		}

		loading_box = (RelativeLayout) fragmentView.findViewById(R.id.loading_box);
		epglistview = (ListView) fragmentView.findViewById(R.id.listView);
		
		ros_box.setVisibility(View.VISIBLE);
		epg_box.setVisibility(View.GONE);
		loading_box.setVisibility(View.GONE);
		
		// The calendar and its dates follow the Asia/Shanghai zone, whatever zone the device uses,
		// so "today" is today in that zone.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		
		// A weight of 0.142 is about one seventh, so the seven cells share the row width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.142f);
		
		for(int i=0;i<7;i++){
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			final View calcell = inflater.inflate(R.layout.cell_calendar,ly_calendar,false);
			calcells[i] = calcell; 
            TextView weekdayText = (TextView) calcell.findViewById(R.id.celltest1);
            TextView dayText = (TextView) calcell.findViewById(R.id.celltest2);
            
            // Weekday names are formatted in US English and upper-cased, for example "MON", so the
            // labels do not depend on the device locale.
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE",new Locale("en","US"));
            weekdayFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            weekdayText.setText(weekdayFormat.format(day.getTime()).toUpperCase());
            
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd",new Locale("en","US"));
            dayFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            dayText.setText(dayFormat.format(day.getTime()));
            		
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",new Locale("en","US"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Each cell's click listener captures its own yyyy-MM-dd string, which becomes the
            // date parameter of its EPG request.
            final String dateString = dateFormat.format(day.getTime());
            
			calcell.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // The selection moves only when a load can start, so the highlighted day stays
	                // the one whose EPG was last requested.
	                if(!isChannelLoading) {
	                	loadEPGJSON(dateString);
	            		for(int j=0;j<7;j++){
	            			calcells[j].setSelected(false);
	            		}
	            		calcell.setSelected(true);
	                }
	            }	
	        });
			ly_calendar.addView(calcell, lp);
            // Today's cell starts selected. The calendar is then moved forward one day for the
            // next cell.
            if (i==0) calcell.setSelected(true);
            day.add(Calendar.DAY_OF_MONTH, 1);
            
		}
        ImageView iv_logo = (ImageView)fragmentView.findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                go2WebView(getString(R.string.webdomain), "", true);
            }
	        });
	}
	
	public void initSlideIcon() {
		int iconCount = 8;
		icons = new ImageView[iconCount];
		icons[0] = (ImageView)fragmentView.findViewById(R.id.icon_slide1);
		icons[1] = (ImageView)fragmentView.findViewById(R.id.icon_slide2);
		icons[2] = (ImageView)fragmentView.findViewById(R.id.icon_slide3);
		icons[3] = (ImageView)fragmentView.findViewById(R.id.icon_slide4);
		icons[4] = (ImageView)fragmentView.findViewById(R.id.icon_slide5);
		icons[5] = (ImageView)fragmentView.findViewById(R.id.icon_slide6);
		icons[6] = (ImageView)fragmentView.findViewById(R.id.icon_slide7);
		icons[7] = (ImageView)fragmentView.findViewById(R.id.icon_slide8);
	}
	
	/**
	 * Selects only the icon whose index equals id. An id outside 0..7 leaves all eight icons
	 * unselected.
	 */
	public void updateSlideIcon(int id) {
		for(int i = 0; i < 8; i++) {
			icons[i].setSelected(i == id);
		}
	}
	
	/**
	 * The selection listener passes selectedChannelId - 1, so cover 1 gives index 0 and the first
	 * cover gives -1.
	 */
	public void updateChannelLogo(int channelIndex) {
		ImageView iv_logo = (ImageView) fragmentView.findViewById(R.id.iv_clogo);
		iv_logo.setImageResource(Commons.getChannelLogo(channelIndex));
	}
	
	/** Load the cover flow data; the cover flow is built when it arrives.
	 */
	public void loadChannelCoverFlow() {
		LiveProgrammeJSONParser JSONParser = new LiveProgrammeJSONParser();
		JSONParser.setOnJSONCompletedListener(new LiveProgrammeJSONParser.OnJSONCompletedListener() {
			public void OnJSONCompleted(final LiveProgrammeData result) {
				coverFlowDataResult(result);
			}
		});

		JSONParser.setOnJSONFailedListener(new LiveProgrammeJSONParser.OnJSONFailedListener() {
			public void OnJSONFailed(Runnable runnable, Exception ex) {
				Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
			}
		});

		JSONParser.loadJSON(getString(R.string.api_domain) + "/coverFlow?v=2");
	}

	/**
	 * Posts through handler so the cover flow is built in the handler's Runnable, not in the
	 * parser callback.
	 */
	private void coverFlowDataResult(final LiveProgrammeData result) {
		handler.post(new Runnable() {
			public void run() {
				initChannelCoverFlow(result);
			}
		});
	}
	
	/**
	 * A channelID of 0 is ignored. Otherwise the loading state is shown after the request starts,
	 * and channelDataResult clears it.
	 */
	private void loadChannelJSONForLiveVideo(final int channelID) {
		if(channelID != 0) {
			ChannelJSONParser JSONParser = new ChannelJSONParser();
			JSONParser.setOnJSONCompletedListener(new ChannelJSONParser.OnJSONCompletedListener() {
				public void OnJSONCompleted(final ChannelData result) {
					channelDataResult(result, channelID);
				}
			});
			
			JSONParser.setOnJSONFailedListener(new ChannelJSONParser.OnJSONFailedListener() {
				public void OnJSONFailed(Runnable runnable, Exception ex) {
					Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
				}
			});
			
			JSONParser.loadJSON(getString(R.string.api_domain) + "/channel?id=" + channelID);
			dataLoading();
		}
	}
	
	private void channelDataResult(final ChannelData result, final int channelid) {
		if(result.getVideostream_enable().equals("1")) {
			handler.post(new Runnable() {
				public void run() {
					FancyCoverFlow channelCoverFlow = (FancyCoverFlow) fragmentView.findViewById(R.id.channelCoverFlow);
					channelCoverFlow.setVisibility(View.GONE);
					dataLoaded();
				}
			});

			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			easyTracker.set("&cd", "Station Live: Video " + channelid + " - " + result.getNow_playing_programme_name());
			easyTracker.set("&ul", StaticValue.language);
			easyTracker.send(MapBuilder.createAppView().build());

			((MainActivity) getActivity()).skipInterstitialAd = true;
			// The player service is told to finish before the external video viewer starts.
			commitServiceCommand(PlayerService.ACTION_FINISH);
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The channel list is indexed by channelid - 1, so channel 3 reads element 2 of
			// initData's channels.
			String live_url = StaticValue.initData.getChannels()[channelid-1].getLive_video(getActivity());
			i.setDataAndType(Uri.parse(live_url), "video/*");
			startActivity(i);
		} else {
			handler.post(new Runnable() {
				public void run() {
					dataLoaded();
				}
			});

			StaticValue.channelIndex = Commons.getChannelIndex(channelid);
			((MainActivity) getActivity()).skipInterstitialAd = true;
			Intent i = new Intent().setClass(getActivity(), PlayerActivity.class);
			i.putExtra("skipInterstitialAd", true);
			// The live PlayingInfo reaches PlayerActivity through StaticValue.playinginfo, not
			// through the intent. getlivePlayingInfo also sets channelIndex again.
			StaticValue.playinginfo = getlivePlayingInfo(channelid);
			getActivity().startActivity(i);
		}
	}
	private void initChannelCoverFlow(final LiveProgrammeData data){
		final FancyCoverFlow channelCoverFlow = (FancyCoverFlow) fragmentView.findViewById(R.id.channelCoverFlow);
		channelCoverFlow.setVisibility(View.VISIBLE);
		// ratio grows by one for every 360dp above 360dp, so a 480dp short side gives 1 + 120/360
		// ≈ 1.33.
		float shortSide = Math.min(Commons.getSrceenWidthinDP(getActivity()), Commons.getSrceenHeightinDP(getActivity()));
        float ratio = 1;
        if (shortSide > 360){
        	ratio = 1 + (shortSide - 360)/360;
        }
        // Below a 600dp short side, covers get a negative spacing of a quarter of 80% of the
        // height left over after 440*ratio dp. For example, a 640dp height with ratio 1 gives
        // (640-440)*0.8 = 160, then 40dp, which is -80 pixels at density 2.
        if (shortSide < 600){
			int remainHeight = (int)((Commons.getSrceenHeightinDP(getActivity()) - 440*ratio)*0.8);
			channelCoverFlow.setSpacing((int)(remainHeight/4*(-1)*Commons.getSrceenDensity(getActivity())));
		}
		
		coverAdapter = new ChannelCoverFlowAdapter(getActivity(), data);
		channelCoverFlow.setAdapter(coverAdapter);
		// The start position is a multiple of the image count near Integer.MAX_VALUE/2, plus
		// selectedChannelId. The listeners take positions modulo the count, so the previous choice
		// stays selected when the cover flow is rebuilt and the user can scroll both ways.
		if (coverAdapter.getImagesCount() > 0)
			channelCoverFlow.setSelection(Math.round((Integer.MAX_VALUE/2)/coverAdapter.getImagesCount())*coverAdapter.getImagesCount() + selectedChannelId);
		// Three one-shot refreshes of the cover adapter, at one, three and ten seconds after it is
		// set.
		handler.postDelayed(coverFlowRunnable, 1000);
		handler.postDelayed(coverFlowRunnable, 3000);
		handler.postDelayed(coverFlowRunnable, 10000);
		
		channelCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int clickedChannelId = position % coverAdapter.getImagesCount();
				if(clickedChannelId == 0) {
					// The first cover is split into quadrants: left half plays channel 1/3, right half shows its EPG image
					float orgWidth = channelCoverFlow.getWidth();
					float orgHeight = channelCoverFlow.getHeight();
					if(touchPositionX > orgWidth / 2) {
						if(touchPositionY < orgHeight / 2) {
			    			go2WebImage("http://www.broadcaster.example/home/tv/epg/tv1.jpg");
						} else {
			    			go2WebImage("http://www.broadcaster.example/home/tv/epg/tv3.jpg");
						}
					} else {
						if(touchPositionY < orgHeight / 2) {
							loadChannelJSONForLiveVideo(1);
						} else {
							loadChannelJSONForLiveVideo(3);
						}
					}
				} else {
					loadChannelJSONForLiveVideo(clickedChannelId);
				}
			}
        });
		
		// Returning false lets the event continue to the cover flow's own scrolling and click
		// handling. The listener only records the coordinates.
		channelCoverFlow.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				touchPositionX = (int) event.getX();
				touchPositionY = (int) event.getY();
				return false;
			}
        });
		
		channelCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selection listener drives the panels. Cover 0 shows the ros box, and every
				// other cover triggers an EPG load for its id.
				selectedChannelId = position % coverAdapter.getImagesCount();
				updateSlideIcon(selectedChannelId);				
				updateChannelLogo(selectedChannelId - 1);
				if(selectedChannelId == 0) {
					loadRosBox();
				} else {
					loadEpgBox();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
	}
	
	public void loadRosBox() {
		ros_box.setVisibility(View.VISIBLE);
		epg_box.setVisibility(View.GONE);
		loading_box.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the calendar to today and requests the EPG without a date. loadEPGJSON drops the
	 * request if another load is still running.
	 */
	public void loadEpgBox(){
		ros_box.setVisibility(View.GONE);
	    epg_box.setVisibility(View.VISIBLE);
		for(int j=0;j<7;j++){
			calcells[j].setSelected(false);
		}
		calcells[0].setSelected(true);
		loadEPGJSON(null);
	}
	
	// load JSON
	private void loadJSON() {
		InitJSONParser JSONParser = new InitJSONParser();
		JSONParser.setOnJSONCompletedListener(new InitJSONParser.OnJSONCompletedListener() {
			public void OnJSONCompleted(final InitData result) {
				dataResult(result);
			}
		});
		JSONParser.setOnJSONFailedListener(new InitJSONParser.OnJSONFailedListener() {
			public void OnJSONFailed(Runnable runnable, Exception ex) {
				Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
				ShowConnectionErrorDialog(runnable);
			}
		});
		// The "m3u8" preference, off by default, decides which device value is sent to the init
		// endpoint.
		if(SharedPrefsUtil.getValue(getActivity() , "m3u8", "off").equals("on")) 
		JSONParser.loadJSON(getString(R.string.api_domain) + "/init?device=ios");
		else {
			JSONParser.loadJSON(getString(R.string.api_domain) + "/init?device=android");	
		}
		dataLoading();
	}
	
	/**
	 * The init data is stored before the post. The version check then compares both values as
	 * floats, so "1.5" against "1.6" shows the update box. A value such as "1.5.2" makes parsing
	 * throw, and the empty catch skips the box.
	 */
	private void dataResult(final InitData result) {
		StaticValue.initData = result;
		handler.post(new Runnable() {
			public void run() {
				dataLoaded();
				try {
					String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName; 
					if(Float.parseFloat(version) < Float.parseFloat(result.getVersion())) {
						VersionMessageBox(result.getVersion());
					}
				} catch (Exception e) {}
			}
		});
	}
	
	protected void VersionMessageBox(String newVer) {
        String msg = String.format(getActivity().getString(R.string.updatedversion), newVer);
        ((MasterFragmentActivity) getActivity()).VersionMessageBox(msg);
    }
	
	/**
	 * Besides building the live PlayingInfo, this sets StaticValue.channelIndex from the channel
	 * id.
	 */
	public PlayingInfo getlivePlayingInfo(int channelID){
		StaticValue.channelIndex = Commons.getChannelIndex(channelID);
		PlayingInfo pi = new PlayingInfo();
		pi.channelID = channelID;
		pi.isLive = true;
		return pi;
	}
	
	public void update_ros_box(Boolean isshow){
		if(isshow){
			ros_box.setVisibility(View.VISIBLE);
			GenericJSONParser<RosData> JSONParser = new GenericJSONParser<RosData>(RosData.class);
			JSONParser.setOnJSONCompletedListener(new GenericJSONParser.OnJSONCompletedListener<RosData>() {
				public void OnJSONCompleted(final RosData result) {
					ros_dataResult(result);
				}
			});
			JSONParser.setOnJSONFailedListener(new GenericJSONParser.OnJSONFailedListener() {
				public void OnJSONFailed(Runnable runnable, Exception ex) {
					Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
				}
			});
			// The URL carries the last accepted timestamp and the current milliseconds modulo 4,
			// which is a value from 0 to 3.
			JSONParser.loadJSON(getResources().getString(R.string.domain) + getResources().getString(R.string.url_ros) + "/channel/0/ts/"+ ts + "/s/" + new Date().getTime()%4 +"/type/android");
		}
		else{
			// INVISIBLE rather than GONE, so the box keeps its place in the layout.
			ros_box.setVisibility(View.INVISIBLE);
		}
	}
	private void ros_dataResult(final RosData result){
		handler.post(new Runnable() {
			public void run() {
				try {
					// The image is replaced only when a response brings a new non-zero timestamp
					// and a non-empty base64 payload. Other responses leave the current image.
					if(result.getTs()!=0 && ts!=result.getTs() && result.getBase64()!=null && !result.getBase64().equals("")){
						ts = result.getTs();
						ImageView ros_img = (ImageView) fragmentView.findViewById(R.id.ros_img);
						ros_img.setImageBitmap(Commons.getImageBitmap(result.getBase64()));
					}
					// The loading overlay is hidden only while the first cover is selected, so a
					// ros response does not hide the overlay of a running EPG load.
					if(selectedChannelId == 0) {
						loading_box.setVisibility(View.GONE);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
			
	}
	
	private void loadEPGJSON(String dateString){
		if(!isChannelLoading) {
			EPGJSONParser JSONParser = new EPGJSONParser();
			JSONParser.setOnJSONCompletedListener(new EPGJSONParser.OnJSONCompletedListener() {
				public void OnJSONCompleted(final EPGData result) {
					// Successful results are handled one second later on handler. isChannelLoading
					// stays set until then.
					handler.postDelayed(new Runnable() {
						public void run() {
							epg_dataResult(result);
						}
					},1000);
				}
			}); 
			// A failure clears the flag and the overlay on handler, then shows the connection
			// error dialog with the parser's runnable.
			JSONParser.setOnJSONFailedListener(new EPGJSONParser.OnJSONFailedListener() {
				public void OnJSONFailed(Runnable runnable, Exception ex) {
					Commons.LogDebug("OnJSONFailedListener", ex.getMessage());
					handler.post(new Runnable() {
						public void run() {
							isChannelLoading = false;
							loading_box.setVisibility(View.GONE);
						}
					});
					ShowConnectionErrorDialog(runnable);
				}
			});
			
			// The flag is set and the overlay posted before the request is started, so a failure's
			// clearing always comes after them. The flag is cleared in epg_dataResult or when the
			// request fails. While it is true, further date or channel loads are ignored.
			isChannelLoading = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading_box.setVisibility(View.VISIBLE);
					epglistview.setAdapter(null);
				}
			});
			// A null dateString omits the date parameter, which is how loadEpgBox asks for the
			// default day.
			if(dateString == null) {
				JSONParser.loadJSON(getString(R.string.api_domain) + "/epg?id=" + selectedChannelId);
			} else {
				JSONParser.loadJSON(getString(R.string.api_domain) + "/epg?id=" + selectedChannelId + "&date=" + dateString);
			}
		}
	}
	
	private void epg_dataResult(final EPGData result){
		// A result that arrives after the user has moved back to the first cover is discarded.
		// Only the flag is cleared.
		if(selectedChannelId == 0) {
			isChannelLoading = false;
			return;
		}
		// A response for a channel other than the one now selected is dropped and today's EPG is
		// fetched again; one for the selected channel with no programmes ends the load with an
		// empty list. The flag is cleared first because loadEPGJSON refuses to run while it is set.
		if(result != null && result.getProgrammes()!=null && result.getChannel_id().equals(selectedChannelId + "")){
			epgAdapter = new EPGAdapter(getActivity(), 0, result);
			epglistview.setAdapter(epgAdapter);
			epglistview.setDividerHeight(2);
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",new Locale("en","US"));
	            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
	            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
	            Calendar start;
	            Calendar end;
	            // Scroll to the programme that is on air now
	            for(int i=0;i<result.getProgrammes().length;i++){
	            	start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		            end = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
	            	// Start and end times are joined to the result's date and parsed in
	            	// Asia/Shanghai. The checks are strict, so a programme that starts exactly now
	            	// is not matched. A slot such as 23:30–00:30 parses with its end before its
	            	// start and never matches.
	            	String start_str = result.getDate() + " " + result.getProgrammes()[i].getStart_Time();
	            	String end_str = result.getDate() + " " + result.getProgrammes()[i].getEnd_Time();
	            	start.setTime(sdf.parse(start_str));
	            	end.setTime(sdf.parse(end_str));
	            	if(now.after(start) && now.before(end)){
    					epglistview.setSelection(i);
    					break;
    				}
            	}            	
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Reached after a ParseException too, so the overlay and the flag are cleared even
			// when the scroll search stops early.
			loading_box.setVisibility(View.GONE);
			isChannelLoading = false;
		} else if (result != null && result.getChannel_id().equals(selectedChannelId + "")) {
			loading_box.setVisibility(View.GONE);
			isChannelLoading = false;
		} else {
			isChannelLoading = false;
			loadEPGJSON(null);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onResume posts rosRunnable again, so each resumed period starts a single new polling
		// chain.
		handler.removeCallbacks(rosRunnable);
	}
	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(rosRunnable);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(rosRunnable);
	}
	
	private Runnable rosRunnable = new Runnable() {
		public void run() {
			// Polls the ros image only while the first cover is selected. Otherwise the ros box is
			// made invisible. The EPG adapter is also redrawn on every tick.
			update_ros_box(selectedChannelId == 0);
			if(epgAdapter != null) {
				epgAdapter.notifyDataSetChanged();
			}
			// Reposting itself is what keeps the five-second cycle going. Removing the callback
			// ends it.
			handler.postDelayed(this, 5000);
		}
	};
	
	private Runnable coverFlowRunnable = new Runnable() {
		public void run() {
			// Posted three times by initChannelCoverFlow. It redraws the cover adapter once it
			// exists.
			if(coverAdapter != null) {
				coverAdapter.notifyDataSetChanged();	
			}
		}
	};
}
