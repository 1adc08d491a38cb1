/*
 * Shows one channel's programme guide for a single day, with each row giving a programme's name
 * and its start and end times. The constructor keeps the programmes, the numeric channel id and
 * the date string from EPGData. getView joins that date with each programme's times, compares them
 * with the current time in Asia/Shanghai, and marks the row as on air or not. On-air rows start
 * PlayerActivity for the live stream; other rows ask the host activity to open a DBCProgramme page
 * for that programme under this channel.
 */
package com.caldato.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.dataModel.EPGData;
import com.caldato.android.dataModel.PlayingInfo;
import com.caldato.android.fragment.DBCProgramme;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EPGAdapter extends ArrayAdapter<EPGData.Programmes> {
	private Context context;
	private EPGData.Programmes[] data = null;
	private int channelID = 1;
	private String dateString = "";
	public EPGAdapter(Context context, int layoutResourceId, EPGData data) {
		super(context, layoutResourceId, data.getProgrammes());
		this.context = context;
		this.data = data.getProgrammes();
		// Integer.parseInt throws NumberFormatException when the channel id is not a plain
		// integer, so the adapter cannot be built from such data.
		this.channelID = Integer.parseInt(data.getChannel_id());
		this.dateString = data.getDate();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_epg, null);
			holder = new ViewHolder();			
			holder.list_layout = (LinearLayout) convertView.findViewById(R.id.list_layout);
			holder.programme_name = (TextView) convertView.findViewById(R.id.programme_name);
			holder.programme_time = (TextView) convertView.findViewById(R.id.programme_time);
			holder.icon_onair = (ImageView) convertView.findViewById(R.id.icon_onair);
			holder.icon_play = (ImageView) convertView.findViewById(R.id.icon_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final int programmePosition = position; 
		holder.programme_name.setText(data[position].getName());
		holder.programme_time.setText(data[position].getStart_Time()+" - "+data[position].getEnd_Time());
		// The parser, the current time and both parsed times all use Asia/Shanghai, so the on-air
		// test does not depend on the device's zone. The parsed text is date + " " + time, for
		// example "<date> 08:30", which matches this pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("en", "US"));
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));	//get time in Asia/Shanghai
			Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));	//get time in Asia/Shanghai
			Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));	//get time in Asia/Shanghai
			startTime.setTime(sdf.parse(dateString + " "+data[position].getStart_Time()));
			endTime.setTime(sdf.parse(dateString + " "+data[position].getEnd_Time()));
			// A programme counts as on air only when now falls strictly after its parsed start and
			// strictly before its parsed end. Each branch sets icons, background and listener, so
			// a recycled row is fully reset.
			if (now.after(startTime) && now.before(endTime)){
				holder.icon_onair.setVisibility(View.VISIBLE);
				holder.icon_play.setVisibility(View.VISIBLE);
				holder.list_layout.setBackgroundResource(R.color.bglightgrey);
				// Play programme
				holder.list_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Shared static state, not intent extras, carries the channel index and
						// the PlayingInfo to the player. The context must be a MainActivity for
						// the skipInterstitialAd cast.
						StaticValue.channelIndex = Commons.getChannelIndex(channelID);						
						((MainActivity) context).skipInterstitialAd = true;
						Intent i = new Intent();
						i.setClass(context, PlayerActivity.class);
						i.putExtra("skipInterstitialAd", true);
						StaticValue.playinginfo = getlivePlayingInfo();
						context.startActivity(i);
					}
				});
			}else{
				holder.icon_onair.setVisibility(View.INVISIBLE);
				holder.icon_play.setVisibility(View.INVISIBLE);
				holder.list_layout.setBackgroundResource(R.color.bgwhite);
				// set onclick event
				holder.list_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MasterFragmentActivity) context).changeFragment(new DBCProgramme(data[programmePosition].getId()+"", channelID));
					}
				});
			}
		} catch (ParseException ex) {
			// If either time fails to parse, only the stack trace is printed. The row then keeps
			// the icon visibility, background and click listener already on the recycled view.
			ex.printStackTrace();
		}
		return convertView;
	}
	// return live playing info
	public PlayingInfo getlivePlayingInfo() {
		// Builds a live PlayingInfo for the channel that Commons.getChannelID() reports; the
		// on-air click handler calls this after setting StaticValue.channelIndex.
		PlayingInfo pi = new PlayingInfo();
		pi.channelID = Commons.getChannelID();
		pi.isLive = true;
		return pi;
	}
	static class ViewHolder {
		LinearLayout list_layout;
		TextView programme_name;
		TextView channel_name;
		TextView programme_time;
		ImageView icon_onair;
		ImageView icon_play;
	}
}
