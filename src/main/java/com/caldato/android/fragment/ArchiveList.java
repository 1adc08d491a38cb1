/*
 * Shows the programme archive for the current channel as a list. onCreateView inflates the layout
 * and runs initUI, which fills the header from the current channel and starts loadJSON. The
 * parser's result comes back through dataResult, which posts to the inherited handler to bind an
 * ArchiveAdapter and end the loading state begun by dataLoading. onStart reports a screen view to
 * Google Analytics on every start.
 */
package com.caldato.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.android.JSONParser.ArchiveJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.ArchiveAdapter;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.dataModel.ArchiveData;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

public class ArchiveList extends MasterFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// Google Analytic Tracker
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		// &cd sets the screen name, which includes the channel id, and &ul sets the user language;
		// both stay on the tracker for hits sent after this one.
		tracker.set("&cd", "Archive List - Channel " + Commons.getChannelID());
		tracker.set("&ul", StaticValue.language);
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_archivelist, container, false);
		initUI();
		return fragmentView;
    }
	
	@Override
	public void initUI() {
		// fragmentView must already be inflated, which onCreateView ensures before calling this.
		super.initUI();
		final ImageView iv_line = (ImageView)fragmentView.findViewById(R.id.iv_line);
		final ImageView iv_logo = (ImageView)fragmentView.findViewById(R.id.iv_logo);
		final ImageView btn_back = (ImageView)fragmentView.findViewById(R.id.btn_back);
		final TextView tv_header = (TextView)fragmentView.findViewById(R.id.tv_header);
		tv_header.setText(Commons.getChannelName());
		iv_logo.setImageResource(Commons.getChannelLogo());
		iv_line.setImageResource(Commons.getChannelLine());
        btn_back.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				gotoPreviousFragment();
			}
		});
        // Every initUI call starts a new request, so recreating the view loads the archive again.
        loadJSON();
	}
	
	private void loadJSON() {
		final ArchiveJSONParser JSONParser = new ArchiveJSONParser();
        JSONParser.setOnJSONCompletedListener(new ArchiveJSONParser.OnJSONCompletedListener() {
        	@Override
			public void OnJSONCompleted(final List<ArchiveData> result) {
        		dataResult(result);
			}
		});
        
        JSONParser.setOnJSONFailedListener(new ArchiveJSONParser.OnJSONFailedListener() {
        	@Override
			public void OnJSONFailed(final Runnable runnable, final Exception e) {
        		Commons.LogDebug("OnJSONFailedListener", e.getMessage());
        		ShowConnectionErrorDialog(runnable);
			}
		});
		
        // The channel id is read when the request is built, e.g. channel 3 asks for
        // /programmeArchive?id=3.
        JSONParser.loadJSON(getString(R.string.api_domain) + "/programmeArchive?id=" + Commons.getChannelID());
		
		// The loading state starts after the request is issued and is ended by dataLoaded in
		// dataResult.
		dataLoading();
	}
	
	private void dataResult(final List<ArchiveData> result) {
		handler.post(new Runnable() {
    		public void run() {
    			// Any exception thrown while binding is swallowed, and dataLoaded is then skipped.
    			try {
    				final ListView listview = (ListView)fragmentView.findViewById(R.id.listView);
                	listview.setAdapter(new ArchiveAdapter(getActivity(), R.layout.list_archive, result));
                	// A zero divider height removes the space between archive rows.
                	listview.setDividerHeight(0);
                	dataLoaded();
    			} catch(Exception e) {}
    		}
    	});
	}
}
