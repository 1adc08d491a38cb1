/*
 * Shows one programme's image, name, description and archive list, then records an analytics
 * screen view. The programme id comes from the fragment arguments, and initUI starts the request
 * straight after wiring the back button. The parser calls dataResult, which posts onto the
 * inherited handler to fill the views and pick the list adapter. A connection failure shows an
 * error dialog with the parser's retry runnable.
 */
package com.caldato.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldato.android.JSONParser.ProgrammeDataJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.ExpandableListAdapter;
import com.caldato.android.adapter.NoDataExpandableListAdapter;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.dataModel.ProgrammeData;
import com.caldato.android.element.LoaderImageView;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Takes the programme id through its constructor and keeps it in its arguments, which the system
 * hands back when it recreates the fragment through the empty constructor. The lint warning for
 * the constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class ProgrammeArchive extends MasterFragment {

	/**
	 * Restored from the arguments in onCreate, so it survives the fragment being recreated.
	 */
	private String id;
	
	public ProgrammeArchive(String id){
		this.id = id;
		Bundle args = new Bundle();
		args.putString("id", id);
		setArguments(args);
	}
	
	public ProgrammeArchive(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments; creating the fragment directly through the empty constructor leaves
		// none, and getArguments() is then null.
		id = getArguments().getString("id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_programme_archive,
				container, false);
		
		initUI();
		return fragmentView;
	}

	@Override
	public void initUI() {
		super.initUI();
		
		ImageView iv_line = (ImageView)fragmentView.findViewById(R.id.iv_line);
		iv_line.setImageResource(Commons.getChannelLine());
		
		ImageView btn_back = (ImageView)fragmentView.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoPreviousFragment();
			}
		});
		
		loadJSON();
	}
	
	private void loadJSON(){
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
		// The member id is 0 when nobody is logged in. For example, id "15", channel 3 and member
		// 0 give api_domain + "/programme?id=15&channel_id=3&uid=0".
		JSONParser.loadJSON(getString(R.string.api_domain)+"/programme?id="+id+"&channel_id="+Commons.getChannelID()+"&uid="+StaticValue.member_id);
		dataLoading();
	}
	
	private void dataResult(final ProgrammeData result){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{
					LoaderImageView programme_image = (LoaderImageView) fragmentView.findViewById(R.id.programme_image);
					programme_image.setImageURL(result.getImage());

					TextView tv_header = (TextView)fragmentView.findViewById(R.id.tv_header);
					TextView tv_description = (TextView)fragmentView.findViewById(R.id.tv_description);
					
					tv_header.setText(result.getName());
					tv_description.setText(result.getDescription());
					
					ExpandableListView expandableList = (ExpandableListView) fragmentView.findViewById(R.id.listView);
					// Two-pixel dividers between the list rows.
					expandableList.setDividerHeight(2);
					expandableList.setGroupIndicator(null);
					expandableList.setClickable(true);
					
					// A null or empty archive array falls back to a single row showing the "no
					// data" message.
					if (result.getArchives()!=null && result.getArchives().length>0){
						ExpandableListAdapter adapter = new ExpandableListAdapter(result);
						// The archive adapter gets this fragment, while the no-data adapter below
						// gets the activity.
						adapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), ProgrammeArchive.this);
						expandableList.setAdapter(adapter);
					}else{
						String[] no_data = {getString(R.string.msg_noData)};
						NoDataExpandableListAdapter adapter = new NoDataExpandableListAdapter(no_data);
						adapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());
						expandableList.setAdapter(adapter);
					}
					
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					// "&cd" is the Google Analytics screen-name parameter, so each programme is
					// reported under its own name.
					easyTracker.set("&cd", "Programme Archive - "+result.getName());
					easyTracker.set(Fields.LANGUAGE, StaticValue.language);

					easyTracker.send(MapBuilder.createAppView().build());
					
					// This runs only if everything above succeeded; an exception ends the loading
					// state in the catch while the fragment is still added.
					dataLoaded();
				}catch(Exception e){
					// If the fragment has been detached, for example after getActivity() returned
					// null above, the loading state is left as it is.
					if (isAdded())
						dataLoaded();
				}
			}
		});
	}

}
