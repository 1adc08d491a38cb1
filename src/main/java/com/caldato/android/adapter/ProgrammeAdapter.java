/*
 * Lists one channel's programme guide for one date, showing each programme's name, its start–end
 * time, an image loaded from a URL, and a playing marker. The playing marker and the time
 * background are drawable resources looked up by a name that ends in channelID. Each row compares
 * the current Shanghai time with the programme's start and end on dateString to decide whether the
 * marker shows. Tapping a row asks the host activity, which must be a MasterFragmentActivity, to
 * switch to a DBCProgramme for that programme's id and channel.
 */
package com.caldato.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.dataModel.EPGData;
import com.caldato.android.fragment.DBCProgramme;
import com.caldato.android.utils.Commons;
import com.lordara.urlimageviewhelper.UrlImageViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.TimeZone;

public class ProgrammeAdapter extends ArrayAdapter<EPGData.Programmes> {
	private Context context;
	private EPGData.Programmes[] data = null;
	/**
	 * Suffix for drawable names; channel 3, for example, selects "icon_play3" and "bg_pro_time3".
	 */
	private int channelID = -1;
	/**
	 * Must be "yyyy-MM-dd" because it is joined with the HH:mm times and parsed with the format
	 * below.
	 */
	private String dateString = "";
	private Handler handler;
	private Dictionary<String, Boolean> initDict = new Hashtable<String, Boolean>();
	private Dictionary<String, Drawable> drawableDict = new Hashtable<String, Drawable>();

	public ProgrammeAdapter(Context context, int textViewResourceId, EPGData.Programmes[] data, int channelID, String dateString) {
		super(context, textViewResourceId, data);
		this.context = context;
		this.data = data;
		this.channelID = channelID;
		this.dateString = dateString;
		handler = new Handler();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;
		String imageUrl = data[position].getImage();

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (row == null) {
			row = mInflater.inflate(R.layout.list_programme, null);
			holder = new ViewHolder();
			holder.list_layout = (LinearLayout) row.findViewById(R.id.list_layout);
			holder.programme_name = (TextView) row.findViewById(R.id.programme_name);
			holder.programme_time = (TextView) row.findViewById(R.id.programme_time);
			holder.programme_icon = (ImageView) row.findViewById(R.id.programme_icon);
			holder.icon_playing = (ImageView) row.findViewById(R.id.icon_playing);

			
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
				
		// Each row is set again on every bind, so a recycled row cannot keep the drawables of
		// another channel.
		holder.icon_playing.setImageResource(Commons.getIdentifier(context, "icon_play" + channelID, "drawable"));
		holder.programme_time.setBackgroundResource(Commons.getIdentifier(context, "bg_pro_time" + channelID, "drawable"));
		
		holder.programme_name.setText(data[position].getName());
		holder.programme_time.setText(data[position].getStart_Time() + " - " + data[position].getEnd_Time());
		
		// Start and end times are HH:mm strings; the guide's date is put in front of them so they
		// can be compared with the current Shanghai time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

		// A parse failure only prints the stack trace, so the marker keeps the visibility the
		// recycled row already had.
		try {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
			Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
			Calendar end = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
			
			// Example: date 2024-01-05 and start "09:30" parse as "2024-01-05 09:30" in Shanghai
			// time. An end time past midnight falls earlier the same day, so the row never shows
			// as playing.
			Date dateStart = sdf.parse(dateString + " " + data[position].getStart_Time());
			Date dateEnd = sdf.parse(dateString + " " + data[position].getEnd_Time());
			start.setTime(dateStart);
			end.setTime(dateEnd);

			// Strict comparisons, so a programme from 09:30 to 10:00 shows as playing at 09:45 but
			// not at exactly 10:00.
			if(now.after(start) && now.before(end)){
				holder.icon_playing.setVisibility(View.VISIBLE);
			} else {
				holder.icon_playing.setVisibility(View.INVISIBLE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		
		// The helper loads the image into the view and reuses a copy for up to one day.
		UrlImageViewHelper.setUrlDrawable(holder.programme_icon, imageUrl, null, DateUtils.DAY_IN_MILLIS);
		
		// The listener below is created on each bind, so this copy always reads the programme the
		// row shows now.
		final int itemPosition = position;
		holder.list_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MasterFragmentActivity) context).changeFragment(new DBCProgramme(data[itemPosition].getId() + "", channelID));
			}
		});
		
		return row;
	}

	static class ViewHolder {
		TextView channel;
		TextView channel_name;
		TextView programme_name;
		TextView programme_time;
		LinearLayout list_layout;
		ImageView programme_icon;
		ImageView icon_playing;
	}

}
