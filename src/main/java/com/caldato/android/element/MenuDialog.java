/*
 * Builds a full-screen menu dialog from the dialog_menu layout and turns taps on its views into
 * integer codes for one registered listener. The constructor inflates and wires the views right
 * away, and the listener is only read when a tap happens, so it can be set at any time before the
 * first tap.
 */
package com.caldato.android.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldato.android.R;
import com.caldato.android.basic.CustomDialog;

public class MenuDialog extends CustomDialog 
{
    /**
     * Assigned before initListLayout is called, because that method needs it to get the inflater.
     */
    protected Context context;
    /**
     * Read on each tap rather than captured when the handlers are attached, so replacing it takes
     * effect for later taps.
     */
    private OnDialogItemClickListener onDialogItemClickListener = null;
    private View dialoglayout;
    
	public MenuDialog(Context context) {
		super(context);
		this.context = context;
		initListLayout();
	}
	
	public void setOnDialogItemClickListener(OnDialogItemClickListener l) {
		onDialogItemClickListener = l;
    }
    
    public void initListLayout() {
        // Passing the RelativeLayout as parent without attaching keeps the root's layout params
        // from the XML; the window is then stretched to fill the screen.
        final RelativeLayout dialogContainer = new RelativeLayout(context);
        final LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialoglayout = mInflater.inflate(R.layout.dialog_menu, dialogContainer, false);
        dialogContainer.addView(dialoglayout);
        
        setContentView(dialogContainer);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout ly_close = (LinearLayout)dialoglayout.findViewById(R.id.ly_close);
        final ImageView iv_close = (ImageView)dialoglayout.findViewById(R.id.iv_close);
        final ImageView iv_mm = (ImageView)dialoglayout.findViewById(R.id.iv_mm);
        final ImageView iv_news = (ImageView)dialoglayout.findViewById(R.id.iv_news);
        
        // Codes sent: 0 from both the ly_close area and iv_close, 1 from iv_news and 2 from iv_mm;
        // the dialog never dismisses itself, so closing is left to the listener.
        ly_close.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		onDialogItemClickListener.onDialogItemClicked(0);
			}
		});
        
        iv_close.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		onDialogItemClickListener.onDialogItemClicked(0);
			}
		});
        
        iv_news.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		onDialogItemClickListener.onDialogItemClicked(1);
			}
		});
        
        iv_mm.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		onDialogItemClickListener.onDialogItemClicked(2);
			}
		});
    }
    
    /**
     * Receives 0, 1 or 2 as set by the handlers in initListLayout.
     */
    public interface OnDialogItemClickListener 
	{
        public void onDialogItemClicked(int item);
    }
}
