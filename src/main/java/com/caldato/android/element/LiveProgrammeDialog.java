/*
 * Shows a full-screen dialog whose centered, fixed-width panel lists live programmes fetched from
 * the nowPlaying endpoint under the api_domain string. The constructor only builds the layout; the
 * list stays empty until updateLiveProgrammeList runs the parser, whose success reaches dataResult
 * and whose failure asks the hosting MasterFragmentActivity for a connection error dialog.
 * selecteditem is shared state: setAdapterSelectedId records it even before data arrives, and each
 * new adapter starts from it.
 */
package com.caldato.android.element;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.caldato.android.JSONParser.LiveProgrammeJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.LiveProgrammeAdapter;
import com.caldato.android.basic.CustomDialog;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.dataModel.LiveProgrammeData;
import com.caldato.android.utils.Commons;

public class LiveProgrammeDialog extends CustomDialog  {
	protected Context context;
	/**
	 * Bound to the looper of the thread that builds the dialog; dataResult posts to it so the
	 * ListView and adapter are touched there.
	 */
	private Handler handler = new Handler();
	private LiveProgrammeAdapter liveProgrammeAdapter;

	private OnDialogItemClickListener onDialogItemClickListener = null;
	
	public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener)
	{
		this.onDialogItemClickListener = onDialogItemClickListener;
	}
	
	private View dialoglayout;
	private int selecteditem = 0;
	
	/**
	 * Before the first load only the stored index changes; after it the live adapter is updated
	 * and redrawn too.
	 */
	public void setAdapterSelectedId(int selectedid) {
		selecteditem = selectedid;
		if (liveProgrammeAdapter != null) {
			liveProgrammeAdapter.setSelectedItem(selectedid);
			liveProgrammeAdapter.notifyDataSetChanged();
		}
	}
	
	public LiveProgrammeDialog(Context context) {
		super(context);
		this.context = context;
		initListLayout();
	}
	
	public interface OnDialogItemClickListener
	{
		public void onDialogItemClicked(int id);
	}
	
	public void initListLayout()
	{
		RelativeLayout dialogContainer = new RelativeLayout(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialoglayout = layoutInflater.inflate(R.layout.dialog_list, dialogContainer, false);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Fixes the panel at 277 dp converted to pixels, e.g. 554 px at density 2.0; the cast
		// drops any fraction.
		layoutParams.width = (int) (277*metrics.density);
		
		// center the dialog content inside the full-screen container
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, dialoglayout.getId());
        
		dialogContainer.addView(dialoglayout, layoutParams);
		setContentView(dialogContainer);
        // Stretches the dialog window to match its parent in both directions, so the container
        // around the panel spans it.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
        ImageView iv_close = (ImageView) dialoglayout.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}
	
	/**
	 * Each call builds a new parser and starts a fresh request, so repeated calls replace the
	 * adapter once their results arrive.
	 */
	public void updateLiveProgrammeList(){		
		LiveProgrammeJSONParser JSONParser = new LiveProgrammeJSONParser();
		JSONParser.setOnJSONCompletedListener(new LiveProgrammeJSONParser.OnJSONCompletedListener() {

			@Override
			public void OnJSONCompleted(final LiveProgrammeData result) {
				LiveProgrammeDialog.this.dataResult(result);
			}
		});
		JSONParser.setOnJSONFailedListener(new LiveProgrammeJSONParser.OnJSONFailedListener() {

			@Override
			public void OnJSONFailed(Runnable run, Exception e) {
				// The failure path casts context to MasterFragmentActivity, so the dialog must be
				// created from one, and passes the parser's runnable on unchanged.
				Commons.LogDebug("OnJSONFailedListener", e.getMessage());
		        ((MasterFragmentActivity)context).ShowConnectionErrorDialog(run);
			}
		});	
					
		// load json
		JSONParser.loadJSON(context.getString(R.string.api_domain)+"/nowPlaying");
 
	}

	private void dataResult(final LiveProgrammeData result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
		        ListView liveProgrammeList = (ListView)dialoglayout.findViewById(R.id.dialog_list);
		        // A new adapter is made per result, seeded with selecteditem so a choice made
		        // before loading is shown.
		        liveProgrammeAdapter = new LiveProgrammeAdapter(context,
		                R.layout.list_liveprogramme,
		                result.getChannels(), selecteditem);
               	liveProgrammeList.setAdapter(liveProgrammeAdapter);
               	liveProgrammeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       				@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
       					// The listener gets the row position, not a channel id; with no listener
       					// set, taps do nothing.
       					if (onDialogItemClickListener!=null)
						{
       						onDialogItemClickListener.onDialogItemClicked(position);
						}						
					}					
				});
			}
		});
	}
}
