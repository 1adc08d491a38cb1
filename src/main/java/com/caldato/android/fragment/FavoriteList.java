/*
 * Lists the user's saved favorites by sending the stored favorite id string to the API and filling
 * a ListView with the parsed result. The parser reports back through listeners. Success goes to
 * dataResult, which posts its view changes through handler. Failure shows a connection-error
 * dialog carrying the parser's runnable. dataLoading is called after the request starts, and
 * dataLoaded is called in every outcome of dataResult.
 */
package com.caldato.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldato.android.JSONParser.FavoriteJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.FavoriteAdapter;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.dataModel.FavoriteData;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class FavoriteList extends MasterFragment {
	
	private String currentTag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	    // Google Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	    easyTracker.set("&cd", "Favorite");
	    easyTracker.set("&ul", StaticValue.language);
	    easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_favorite, container, false);

		// The fragment must be created with an arguments bundle; without a "tab" entry the tag
		// defaults to "tab2".
		currentTag = getArguments().getString("tab", "tab2");
		
		initUI();
		
		return fragmentView;
	}
	
	@Override
	public void initUI() {
		super.initUI();
		
		loadJSON();
		
	}
	
	private void loadJSON(){
		FavoriteJSONParser JSONParser = new FavoriteJSONParser();
		JSONParser.setOnJSONCompletedListener(new FavoriteJSONParser.OnJSONCompletedListener(){
			
			@Override
			public void OnJSONCompleted(FavoriteData result) {
				dataResult(result);
			}
		});
		
		JSONParser.setOnJSONFailedListener(new FavoriteJSONParser.OnJSONFailedListener(){
			
			@Override
			public void OnJSONFailed(Runnable runnable, Exception e) {
				// The error is logged, then ShowConnectionErrorDialog receives the runnable the
				// parser supplied.
				Commons.LogDebug("OnJSONFailedListener", e.getMessage());
				ShowConnectionErrorDialog(runnable);
			}
		});
		
		// The raw stored string is appended unchanged as the id parameter; when nothing is stored
		// it is empty.
		String favorites = SharedPrefsUtil.getValue(getActivity(), "favorite", "");
		
		JSONParser.loadJSON(getString(R.string.api_domain)+"/dbc_getinfo?id="+favorites);
		dataLoading();
		
	}
	
	private void dataResult(FavoriteData result){
		
		// The view work is posted to handler rather than run in the parser's callback.
		handler.post(new Runnable() {  
			public void run() {  
				try {
					ListView listview = (ListView)fragmentView.findViewById(R.id.listView);
					
					// Emptiness is judged from the stored preference, not from the result: an
					// empty value shows a single no-data row built from msg_noData.
					if(SharedPrefsUtil.getValue(getActivity(), "favorite", "").equals("")) {
						ArrayAdapter<String> adapter_nodata = new ArrayAdapter<String>(getActivity(), R.layout.list_nodata, 
								new String[]{ getString(R.string.msg_noData) });
						listview.setAdapter(adapter_nodata);
						listview.setDividerHeight(0);
					}else{
						FavoriteAdapter adapter = new FavoriteAdapter(
								getActivity(), 
								R.layout.list_favorite,
								new ArrayList<>(Arrays.asList(result.getData())));
						listview.setAdapter(adapter);
						listview.setDividerHeight(0);
					}
					
					dataLoaded();
				} catch (Exception e) {
					dataLoaded();
				}
			}
		});
	}

	
}
