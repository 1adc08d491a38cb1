/*
 * Fills a list with one row per live channel, showing the channel's number image, name and colour
 * together with the programme now playing. Each row's channel id is turned into an index by
 * Commons, and that index chooses every icon, name and colour for the row. The row at selecteditem
 * gets the playing icon and every other row gets the pause icon. setSelectedItem only stores the
 * new position, so rows already on screen keep their old icon until the list binds them again.
 */
package com.caldato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.dataModel.LiveProgrammeData;
import com.caldato.android.utils.Commons;

public class LiveProgrammeAdapter extends ArrayAdapter<LiveProgrammeData.Channels> {
	private Context context;
	private LiveProgrammeData.Channels[] data = null;
	/**
	 * Row position of the channel marked as playing; the default 0 marks the first row.
	 */
	private int selecteditem = 0;

	public LiveProgrammeAdapter(Context context, int textViewResourceId, LiveProgrammeData.Channels[] data, int selecteditem) {
		super(context, textViewResourceId, data);
		this.context = context;
		this.data = data;
    	this.selecteditem = selecteditem;
	}

	public void setSelectedItem(int idx){
		selecteditem = idx;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;


		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates and looks up the child views only for a new row and keeps them in the tag, so a
		// recycled row skips the lookups.
		if (row == null) {
			row = mInflater.inflate(R.layout.list_liveprogramme, null);
			holder = new ViewHolder();
			holder.iv_playbutton = (ImageView) row.findViewById(R.id.iv_playbutton);
			holder.iv_channelid = (ImageView) row.findViewById(R.id.iv_channelid);
			holder.channel_name = (TextView) row.findViewById(R.id.channel_name);
			holder.programme_name = (TextView) row.findViewById(R.id.programme_name);
			holder.list_layout = (LinearLayout) row.findViewById(R.id.list_layout);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// One lookup per row; every image, name and colour below is read by this index.
		int channelIndex = Commons.getChannelIndex(data[position].getId());
		// Both branches set an image, so a recycled row never keeps the icon from the position it
		// showed before.
		if(selecteditem == position)
			holder.iv_playbutton.setImageResource(Commons.getPlayingIcon(channelIndex));
		else
			holder.iv_playbutton.setImageResource(Commons.getPauseIcon(channelIndex));

		holder.iv_channelid.setImageResource(Commons.getChannelNumberImage(channelIndex));
		holder.channel_name.setText(Commons.getChannelName(channelIndex));
		// Commons gives a colour resource id, which is resolved to an actual colour through the
		// context's resources.
		holder.channel_name.setTextColor(context.getResources().getColor(Commons.getChannelColor(channelIndex)));

		
		holder.programme_name.setText(data[position].getNow_playing_programme_name());

		return row;
	}

	static class ViewHolder {
		ImageView iv_channelid;
		ImageView iv_playbutton;
		TextView channel_name;
		TextView programme_name;
		LinearLayout list_layout;
	}

}
