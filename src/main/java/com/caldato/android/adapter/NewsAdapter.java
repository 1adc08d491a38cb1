/*
 * Lists news headlines, with a links array read at the same positions as the headlines. Tapping a
 * row's share icon sends the app name, the headline and a link as plain text through a chooser.
 * Tapping the row opens its link in a viewing activity, but only when the link is not empty. Both
 * listeners are attached again on every bind, so they always use the position the row now shows.
 */
package com.caldato.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;

public class NewsAdapter extends ArrayAdapter<String> {
	private Context context;
	private String[] data = null;
	/**
	 * Must have at least as many entries as data, since both arrays are read at the same position.
	 */
	private String[] links = null;

	public NewsAdapter(Context context, int textViewResourceId, String[] data, String[] links, int selecteditem) {
		super(context, textViewResourceId, data);
		this.context = context;
		this.links = links;
		this.data = data;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;


		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (row == null) {
			row = mInflater.inflate(R.layout.list_news, null);
			holder = new ViewHolder();
			holder.news = (TextView) row.findViewById(R.id.news);
			holder.list_layout = (LinearLayout) row.findViewById(R.id.list_layout);
			holder.iv_share = (ImageView) row.findViewById(R.id.iv_share);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.news.setText(data[position]);
		
		// The listener captures position, so a recycled row shares the item it now shows rather
		// than the one it showed before.
		holder.iv_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				String url2Share = links[position];
				sendIntent.setAction(Intent.ACTION_SEND);
				// Only rewrites a link that contains this path after its first character; the link
				// is cut one character before its last slash and "/refer/share" is added.
				if(url2Share.indexOf("radio.example/radio2/news-detail/Id/") > 0){
					url2Share = url2Share.substring(0, url2Share.lastIndexOf("/") - 1) + "/refer/share";
				}
				sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + ":\n" +  data[position]  + "\n" + url2Share);
				sendIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(sendIntent, "分享新聞到..."));
			}
		});
		
		holder.list_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty link means the row has no page, and the tap is ignored.
					if(!links[position].equals("")){
						Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(links[position]));
						// Marks the opened activity to be cleared when the task is reset from the
						// launcher.
						intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						context.startActivity(intentWeb);
					}
				}
			});

		return row;
	}


	static class ViewHolder {
		TextView news;
		ImageView iv_share;
		LinearLayout list_layout;
	}

}
