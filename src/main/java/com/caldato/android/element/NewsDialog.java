/*
 * Shows a fixed-width, centered dialog that lists news fetched from the API and reports which row
 * was tapped. The constructor builds the frame and the close button. updateNewsList starts the
 * request, and on success dataResult posts to the dialog's handler to build a NewsAdapter and bind
 * it to the list. Each adapter built gets the index held in selecteditem, and a failed request
 * goes to the hosting activity's connection error dialog.
 */
package com.caldato.android.element;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.caldato.android.JSONParser.NewsJSONParser;
import com.caldato.android.R;
import com.caldato.android.adapter.NewsAdapter;
import com.caldato.android.basic.CustomDialog;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.dataModel.NewsData;
import com.caldato.android.utils.Commons;

public class NewsDialog extends CustomDialog 
{
    protected Context context;
	/**
	 * Created with the dialog, so it posts to the looper of the thread that constructed the
	 * dialog, and the list is updated there.
	 */
	private Handler handler = new Handler();
    private NewsAdapter newsAdapter;
    private OnDialogItemClickListener onDialogItemClickListener = null;
    private View dialoglayout;
    /**
     * Stays 0 until setAdapterSelectedId is called, and is read each time dataResult builds an
     * adapter.
     */
    private int selecteditem = 0;
    
	public NewsDialog(Context context) {
		super(context);
		this.context = context;
		initListLayout();
	}
	
	public void setOnDialogItemClickListener(OnDialogItemClickListener l) {
		onDialogItemClickListener = l;
    }
	
	/**
	 * Before the first successful load newsAdapter is null, so only the stored index changes and
	 * it is used once the list is built.
	 */
	public void setAdapterSelectedId(int idx) {
		selecteditem = idx;
		if(newsAdapter != null) {
			newsAdapter.notifyDataSetChanged();
		}
	}
    
    public void initListLayout() {
        final RelativeLayout dialogContainer = new RelativeLayout(context);
        final LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialoglayout = mInflater.inflate(R.layout.dialog_news_list, dialogContainer, false);
        
        final RelativeLayout.LayoutParams containerParms = new RelativeLayout.LayoutParams(
    		ViewGroup.LayoutParams.WRAP_CONTENT,
    		ViewGroup.LayoutParams.WRAP_CONTENT
		);
        // 277 dp converted to pixels and truncated, e.g. 554 px at density 2.0; the height still
        // wraps its content.
        containerParms.width = (int) ((277) * context.getResources().getDisplayMetrics().density);
        containerParms.addRule(RelativeLayout.CENTER_IN_PARENT, dialoglayout.getId());
        dialogContainer.addView(dialoglayout, containerParms);
        
        setContentView(dialogContainer);
        // The window fills the screen while the list card stays centered inside it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);   
        final ImageView iv_close = (ImageView)dialoglayout.findViewById(R.id.iv_close);
        
        iv_close.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Unlike the menu dialog, this one closes itself instead of reporting the tap.
        		NewsDialog.this.dismiss();
			}
		});
    }
    
    public void updateNewsList() {
        final NewsJSONParser JSONParser = new NewsJSONParser();
        JSONParser.setOnJSONCompletedListener(new NewsJSONParser.OnJSONCompletedListener() {
        	@Override
			public void OnJSONCompleted(final NewsData result) {
        		dataResult(result);
			}
		});
		
        JSONParser.setOnJSONFailedListener(new NewsJSONParser.OnJSONFailedListener() {
        	@Override
			public void OnJSONFailed(final Runnable runnable, final Exception e) {
        		Commons.LogDebug("OnJSONFailedListener", e.getMessage());
            	((MasterFragmentActivity) context).ShowConnectionErrorDialog(runnable);
			}
		});
		
        JSONParser.loadJSON(context.getString(R.string.api_domain) + "/news");
    }
    
    private void dataResult(final NewsData result) {
    	// Posting keeps the ListView work on the handler's thread, whichever thread the parser
    	// calls back on; each successful load replaces the adapter and the row listener.
    	handler.post(new Runnable() {
			public void run() {
	            final ListView listView = (ListView)dialoglayout.findViewById(R.id.dialog_list);
	            newsAdapter = new NewsAdapter(context, R.layout.list_news, result.getNews(), result.getLink(), selecteditem);
	            listView.setAdapter(newsAdapter);
	            
	            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            	@Override
	            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            		// The listener is read at tap time and may be unset; positions are
	            		// zero-based list rows.
	            		if(onDialogItemClickListener != null) {
	            			onDialogItemClickListener.onDialogItemClicked(position);
	            		}
	            	}
	            });
			}
	    });
    }
    
    public interface OnDialogItemClickListener 
	{
        public void onDialogItemClicked(int item);
    }
}
