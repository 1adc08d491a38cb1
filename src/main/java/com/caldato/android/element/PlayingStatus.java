/*
 * A compound view that shows an icon and two lines of text about what is playing, in one of two
 * inflated layouts. Each constructor starts with the old layout. changeLayout swaps the layout and
 * looks up the view fields again, and the text and channel setters then format their output for
 * whichever layout is active.
 */
package com.caldato.android.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.utils.Commons;

public class PlayingStatus extends RelativeLayout
{
	/**
	 * Holds the value passed to changeLayout unchanged: 1 inflates the new layout and every other
	 * value the old one, but the setters below branch on 0 versus nonzero.
	 */
	int layoutId = 0;
	/**
	 * Set by setChannelId and used only by setBottomText in layout 0; it stays 0 until a channel
	 * is set.
	 */
	int channelIndex = 0;
	ImageView front;
	TextView top;
	TextView bottom;
	
	public PlayingStatus(Context context) {
		super(context);
		changeLayout(context, 0);
	}
	
	public PlayingStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
		changeLayout(context, 0);
	}
	
	public PlayingStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		changeLayout(context, 0);
	}

	public void changeLayout(Context context, int layout) {
		// Old children are removed before inflating, and front, top and bottom are looked up
		// again, so an icon click listener must be set again after each switch.
		this.removeAllViews();
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(layout == 1) {
			mInflater.inflate(R.layout.layout_playingstatus, this, true);
		} else {
			mInflater.inflate(R.layout.layout_playingstatus_old, this, true);
		}
		layoutId = layout;
		front = (ImageView) findViewById(R.id.playingstatus_icon);
		top = (TextView) findViewById(R.id.playingstatus_text_top);
		bottom = (TextView) findViewById(R.id.playingstatus_text_bottom);
		// Selecting the bottom text is what lets a marquee-ellipsized TextView scroll.
		bottom.setSelected(true);
	}

	public void setTopText(String text){
		top.setText(text);				
	}
	
	public void setBottomText(Context context, String text){
		if(layoutId == 0) {
			// Layout 0 prefixes the channel name and " - " to the text; both branches append the
			// same run of trailing spaces.
			bottom.setText(context.getString(Commons.getChannelName(channelIndex)) + " - " + text + "                                        ");
		} else {
			bottom.setText(text + "                                        ");
		}
	}
	
	public void setChannelId(int id) {
		channelIndex = Commons.getChannelIndex(id);
		if(layoutId != 0) {
			final ImageView iv_channelicon = (ImageView)findViewById(R.id.iv_channelicon);
			// Ids 1 to 7 get their own icon and any other id shows the channel 1 icon; in layout 0
			// only channelIndex is updated.
			switch(id) {
				case 1: iv_channelicon.setImageResource(R.drawable.icon_channel1); break;
				case 2: iv_channelicon.setImageResource(R.drawable.icon_channel2); break;
				case 3: iv_channelicon.setImageResource(R.drawable.icon_channel3); break;
				case 4: iv_channelicon.setImageResource(R.drawable.icon_channel4); break;
				case 5: iv_channelicon.setImageResource(R.drawable.icon_channel5); break;
				case 6: iv_channelicon.setImageResource(R.drawable.icon_channel6); break;
				case 7: iv_channelicon.setImageResource(R.drawable.icon_channel7); break;
				default: iv_channelicon.setImageResource(R.drawable.icon_channel1); break;
			}
		}
	}
		
	public void setOnIconClickListener(View.OnClickListener l){
		front.setOnClickListener(l);				
	}
		
	public void setIconResource(int res){
		front.setImageResource(res);				
	}
}
