/*
 * Shows the detail page of one programme, identified by a programme id and a channel number kept
 * in the fragment arguments. initUI wires the back button, starts loadJSON for the programme URL
 * and sets up the live channel dialog. The parsed ProgrammeData arrives through dataResult, which
 * fills the image, the text fields, the header background and the link button on the handler. The
 * analytics screen view is sent only after the data arrives, because its name includes the
 * programme name.
 */
package com.caldato.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldato.android.JSONParser.ProgrammeDataJSONParser;
import com.caldato.android.R;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.dataModel.ProgrammeData;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.element.LoaderImageView;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Suppressed because the fragment is built with constructor arguments. They are also kept in its
 * arguments, which the system hands back when it recreates the fragment through the empty
 * constructor.
 */
@SuppressLint("ValidFragment")
public class DBCProgramme extends MasterFragment {
	/**
	 * Programme id sent with channelID in the request; both are read again from the arguments in
	 * onCreate.
	 */
	private String id;
	private int channelID;
	LiveProgrammeDialog liveDialog;

	/**
	 * Stores both values in the arguments as well as in the fields, so onCreate can read them back
	 * after recreation.
	 */
	public DBCProgramme(String id, int channelID) {
		this.id = id;
		this.channelID = channelID;
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putInt("channelID", channelID);
		setArguments(args);
	}

	/**
	 * Used on recreation; onCreate then depends on the arguments saved by the other constructor.
	 */
	public DBCProgramme() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, overwriting the constructor's fields with the saved argument
		// values.
		id = getArguments().getString("id");
		channelID = getArguments().getInt("channelID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_programme, container, false);

		initUI();
		return fragmentView;
	}

	public void initUI() {
		super.initUI();

		ImageView btn_back = (ImageView) fragmentView.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gotoPreviousFragment();
			}
		});

		// The request starts before the live dialog is built; the result reaches the views only
		// when handler runs the task dataResult posts.
		loadJSON();

		initLiveDialog();
	}

	public void initLiveDialog() {
		liveDialog = new LiveProgrammeDialog(getActivity());
		liveDialog.setOnDialogItemClickListener(new LiveProgrammeDialog.OnDialogItemClickListener() {

			@Override
			public void onDialogItemClicked(int position) {
				// Plays the chosen channel and moves the dialog highlight to it.
				commitPlayCommand(position);
				liveDialog.setAdapterSelectedId(position);
			}
		});

		ImageView live_menu = (ImageView) fragmentView.findViewById(R.id.iv_live_menu);
		live_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The live list is refreshed on each open; the highlight shows
				// StaticValue.channelIndex only while playing or preparing.
				int state = ((PlayerServiceActivity) getActivity()).getPlayerState();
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

	private void loadJSON() {
		ProgrammeDataJSONParser JSONParser = new ProgrammeDataJSONParser();
		JSONParser.setOnJSONCompletedListener(new ProgrammeDataJSONParser.OnJSONCompletedListener() {
			@Override
			public void OnJSONCompleted(ProgrammeData result) {
				dataResult(result);
			}
		});

		JSONParser.setOnJSONFailedListener(new ProgrammeDataJSONParser.OnJSONFailedListener() {
			@Override
			public void OnJSONFailed(Runnable runnable, Exception e) {
				Commons.LogDebug("OnJSONFailedListener", e.getMessage());

				ShowConnectionErrorDialog(runnable);
			}
		});
		// Both id and channelID go into the query string as given, with no encoding.
		JSONParser.loadJSON(getString(R.string.api_domain) + "/programme?id=" + id + "&channel_id=" + channelID);
		dataLoading();
	}

	/**
	 * The whole update sits inside a catch that ends the loading state on any exception while the
	 * fragment is still added.
	 */
	private void dataResult(final ProgrammeData result) {
		handler.post(new Runnable() {
			public void run() {
				try {
					// The channel name, the header background and the analytics path all use the
					// channel id from the response, not the channelID field used in the request.
					int channel_Id = result.getChannel_id();
					// The channel title resource is looked up by name, such as "title_channel3"
					// for channel 3. An id with no matching resource throws into the catch below.
					String channelName = getString(getResources().getIdentifier("title_channel" + channel_Id, "string", getActivity().getPackageName()));

					LoaderImageView programme_image = (LoaderImageView) fragmentView.findViewById(R.id.programme_image);
					// Image loading is handed to LoaderImageView by URL.
					programme_image.setImageURL(result.getImage());

					TextView tv_header = (TextView) fragmentView.findViewById(R.id.tv_header);

					TextView tv_description = (TextView) fragmentView.findViewById(R.id.tv_description);
					TextView tv_channel = (TextView) fragmentView.findViewById(R.id.tv_channel);
					TextView tv_host = (TextView) fragmentView.findViewById(R.id.tv_host);
					TextView tv_time = (TextView) fragmentView.findViewById(R.id.tv_time);
					Button btn_link = (Button) fragmentView.findViewById(R.id.btn_link);

					tv_header.setText(result.getName());
					tv_description.setText(result.getDescription());
					tv_channel.setText(channelName);
					tv_host.setText(result.getDJ());
					tv_time.setText(result.getSchedule());

					// The header background drawable is also chosen by name, such as
					// back_programe_detail3 for channel 3.
					tv_header.setBackgroundResource(Commons.getIdentifier(getActivity(), "back_programe_detail" + channel_Id, "drawable"));

					// Opens the programme link in a WebViewPage with its title hidden, replacing
					// this fragment through changeFragment.
					btn_link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							String url = result.getLink();

							WebViewPage webview = new WebViewPage();
							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							bundle.putBoolean("hideTitle", true);
							webview.setArguments(bundle);
							changeFragment(webview);
						}
					});

					{
						EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
						easyTracker.set("&cd", "Programme Detail - " + result.getName());
						easyTracker.set("&ul", StaticValue.language); // Language
						easyTracker.send(MapBuilder.createAppView().build());
					}
					// Leaves the loading state only after every view and the analytics hit are set
					// up.
					dataLoaded();
				} catch (Exception e) {
					if (isAdded())
						dataLoaded();
				}
			}
		});
	}
}
