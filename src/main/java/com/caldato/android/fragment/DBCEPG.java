/*
 * Shows a day-by-day programme guide for one of seven channels. The channel is picked with a row
 * of buttons, the day with a date spinner, and the list scrolls to the programme on air now.
 * initUI wires the buttons and the live menu, then loadJSON asks for the guide of channelId. The
 * parsed result returns through dataResult on the handler, which fills the header, builds the
 * spinner once and replaces the list. Button clicks change channelId and spinner picks change the
 * selected date, and both call loadJSON again, so each request reads the current channel and date
 * when it is sent.
 */
package com.caldato.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldato.android.JSONParser.EPGJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.ProgrammeAdapter;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.dataModel.EPGData;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DBCEPG extends MasterFragment {

	/**
	 * Rebuilt on every initLiveDialog call, including each accepted response, so the live menu
	 * opens whichever instance was created last.
	 */
	LiveProgrammeDialog liveDialog;
	/**
	 * Channel number from 1 to 7, sent as the id query parameter and compared with each response's
	 * channel id. It is kept across view recreation because initUI does not reset it.
	 */
	int channelId = 1;
	/**
	 * Set true before the spinner gets its listener, so the selection callback fired by the
	 * initial setSelection is ignored once.
	 */
	boolean initTriggers = true;
	/**
	 * While true, the next accepted response builds the spinner's date list. Once cleared, later
	 * channel changes reuse the same date entries.
	 */
	boolean initSpinner = true;
	/**
	 * Null until the first accepted response; loadJSON reads null as "send no date parameter".
	 */
	Spinner spinner = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_epg, container, false);

		// initUI looks up views inside fragmentView, so the inflate must come first.
		initUI();
		return fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends a screen view named EPG with the current language each time the fragment starts.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "EPG");
		easyTracker.set("&ul", StaticValue.language); // Language
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity's playing status controller is added to this container on each resume.
		playingstatusContainer = (LinearLayout) fragmentView.findViewById(R.id.playingstatusContainer);
		playingstatusContainer.addView(((PlayerServiceActivity) getActivity()).getPlayingStatusController());
	}

	/**
	 * Clears the spinner state on every view creation, so a new view builds a fresh spinner and
	 * its first request carries no date.
	 */
	public void initUI() {
		super.initUI();

		initLiveDialog();
		initButton();

		initSpinner = true;
		initTriggers = true;
		spinner = null;

		loadJSON();
	}

	/**
	 * Each call makes a new parser, so several requests can be in flight at once; dataResult drops
	 * replies for a channel no longer selected. On failure, the parser's retry runnable is handed
	 * to the connection error dialog.
	 */
	private void loadJSON() {
		EPGJSONParser JSONParser = new EPGJSONParser();
		JSONParser.setOnJSONCompletedListener(new EPGJSONParser.OnJSONCompletedListener() {
			@Override
			public void OnJSONCompleted(EPGData result) {
				dataResult(result);
			}

		});
		JSONParser.setOnJSONFailedListener(new EPGJSONParser.OnJSONFailedListener() {
			@Override
			public void OnJSONFailed(Runnable runnable, Exception e) {
				Commons.LogDebug("OnJSONFailedListener", e.getMessage());

				ShowConnectionErrorDialog(runnable);
			}
		});

		// Before the first response of this view the spinner is null, so no date is sent. After
		// that, the selected spinner text is sent as the date.
		if (spinner == null)
			JSONParser.loadJSON(getString(R.string.api_domain) + "/epg?id=" + channelId);
		else
			JSONParser.loadJSON(getString(R.string.api_domain) + "/epg?id=" + channelId + "&date=" + spinner.getSelectedItem());
		// Enters the loading state after the request starts; dataResult leaves it.
		dataLoading();
	}

	/**
	 * Posts all view work to handler instead of touching views inside the parser callback.
	 */
	private void dataResult(final EPGData result) {
		handler.post(new Runnable() {
			public void run() {
				// A response for a channel other than the one now selected is dropped; the
				// selected channel's own request brings its list.
				if (!result.getChannel_id().equals(channelId + ""))
					return;
				// Recreates the live dialog and rebinds the live menu on each accepted response.
				initLiveDialog();
				// Ends the loading state before the views are filled, and again after the list is
				// set, so it is already cleared if a step below throws.
				dataLoaded();
				TextView channel = (TextView) fragmentView.findViewById(R.id.channel);
				TextView channel_name = (TextView) fragmentView.findViewById(R.id.channel_name);

				// Channel number and name come from Commons lookups keyed by the channel's index,
				// not from the response.
				channel.setText(Commons.getChannelNo(Commons.getChannelIndex(channelId)));
				channel_name.setText(Commons.getChannelName(Commons.getChannelIndex(channelId)));

				spinner = (Spinner) fragmentView.findViewById(R.id.spinner);

				if (initSpinner) {
					// The dates from this first response become the spinner entries. The selected
					// entry's text is later sent back unchanged as the date parameter.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, result.getEpgDate());
					adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Preselects the second date entry, which needs at least two dates in the
					// response.
					spinner.setSelection(1);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
							// The first callback comes from the initial setSelection, not the user
							if (initTriggers) {
								initTriggers = false;
							} else {
								// A user pick reloads the current channel for the newly selected
								// date.
								startLoadingAd();
								loadJSON();
							}
						}

						@Override
						public void onNothingSelected(AdapterView arg0) {
						}
					});
					initSpinner = false;
				}

				ListView listview = (ListView) fragmentView.findViewById(R.id.listView);

				// Replaces the list with a new adapter on each response, passing the current
				// channel and the response date.
				ProgrammeAdapter adapter = new ProgrammeAdapter(getActivity(), R.layout.fragment_programme, result.getProgrammes(), channelId, result.getDate());
				listview.setAdapter(adapter);
				listview.setDividerHeight(0);

				// Finds the programme on air now. It joins the response date with each start and
				// end time as yyyy-MM-dd HH:mm, all in Asia/Shanghai time, and scrolls to the
				// first match. At 08:45, a row from 08:30 to 09:00 matches; at exactly 08:30 it
				// does not, since both bounds are strict. An end time earlier than its start on
				// the same date never matches. With no match, the list stays at the top.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
					Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
					for (int i = 0; i < result.getProgrammes().length; i++) {
						Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
						Calendar end = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
						start.setTime(sdf.parse(result.getDate() + " " + result.getProgrammes()[i].getStart_Time()));
						end.setTime(sdf.parse(result.getDate() + " " + result.getProgrammes()[i].getEnd_Time()));

						if (now.after(start) && now.before(end)) {
							listview.setSelection(i);
							break;
						}
					}

				} catch (ParseException ex) {
					// A time that fails to parse ends the search; only a match found before it
					// would have moved the list.
					ex.printStackTrace();
				}

				dataLoaded();
			}
		});
	}

	/**
	 * Clicking a dialog entry issues the play command for that position and moves the highlight to
	 * it.
	 */
	public void initLiveDialog() {
		liveDialog = new LiveProgrammeDialog(getActivity());
		liveDialog.setOnDialogItemClickListener(new LiveProgrammeDialog.OnDialogItemClickListener() {

			@Override
			public void onDialogItemClicked(int position) {
				commitPlayCommand(position);
				liveDialog.setAdapterSelectedId(position);
			}
		});
		final ImageView live_menu = (ImageView) fragmentView.findViewById(R.id.iv_live_menu);
		live_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int state = ((PlayerServiceActivity) getActivity()).getPlayerState();
				// The list is refreshed before the highlight is set; StaticValue.channelIndex is
				// the position highlighted while playing.
				liveDialog.updateLiveProgrammeList();
				// Only highlight the current channel while the player is playing or preparing
				if (state != PlayerService.PLAYER_STATE_PLAYING && state != PlayerService.PLAYER_STATE_PREPARING)
					liveDialog.setAdapterSelectedId(-1);
				else
					liveDialog.setAdapterSelectedId(StaticValue.channelIndex);

				liveDialog.show();
			}
		});
	}

	/**
	 * Each button sets channelId to its own number, marks only itself selected, starts the loading
	 * ad and reloads. The spinner keeps its selected date, so the new channel is asked for that
	 * same date.
	 */
	public void initButton() {
		final Button btn_channel1 = (Button) fragmentView.findViewById(R.id.btn_channel1);
		final Button btn_channel2 = (Button) fragmentView.findViewById(R.id.btn_channel2);
		final Button btn_channel3 = (Button) fragmentView.findViewById(R.id.btn_channel3);
		final Button btn_channel4 = (Button) fragmentView.findViewById(R.id.btn_channel4);
		final Button btn_channel5 = (Button) fragmentView.findViewById(R.id.btn_channel5);
		final Button btn_channel6 = (Button) fragmentView.findViewById(R.id.btn_channel6);
		final Button btn_channel7 = (Button) fragmentView.findViewById(R.id.btn_channel7);

		// Restores the highlight for channelId, which survives view recreation while the buttons
		// are new.
		if (channelId == 1)
			btn_channel1.setSelected(true);
		else if (channelId == 2)
			btn_channel2.setSelected(true);
		else if (channelId == 3)
			btn_channel3.setSelected(true);
		else if (channelId == 4)
			btn_channel4.setSelected(true);
		else if (channelId == 5)
			btn_channel5.setSelected(true);
		else if (channelId == 6)
			btn_channel6.setSelected(true);
		else if (channelId == 7)
			btn_channel7.setSelected(true);

		btn_channel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 1;
				btn_channel1.setSelected(true);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});
		btn_channel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 2;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(true);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});
		btn_channel3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 3;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(true);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});
		btn_channel4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 4;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(true);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});

		btn_channel5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 5;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(true);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});
		btn_channel6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 6;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(true);
				btn_channel7.setSelected(false);

				startLoadingAd();
				loadJSON();
			}
		});

		btn_channel7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelId = 7;
				btn_channel1.setSelected(false);
				btn_channel2.setSelected(false);
				btn_channel3.setSelected(false);
				btn_channel4.setSelected(false);
				btn_channel5.setSelected(false);
				btn_channel6.setSelected(false);
				btn_channel7.setSelected(true);

				startLoadingAd();
				loadJSON();
			}
		});
	}
}
