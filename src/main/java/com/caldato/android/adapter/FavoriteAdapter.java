/*
 * Lists the user's favourite programmes, each row showing "channel - name" with that channel's
 * logo. getView binds rows through a cached ViewHolder. A tap opens the programme's
 * ProgrammeArchive under its own channel. A long press asks for confirmation, then removes the
 * favourite through Commons.removeFromFavorite and also from the list backing the adapter.
 */
package com.caldato.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.dataModel.FavoriteData;
import com.caldato.android.fragment.ProgrammeArchive;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.StaticValue;

import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<FavoriteData.Data> {
	private Context context;
	List<FavoriteData.Data> data = null;

	public FavoriteAdapter(Context context, int layoutResourceId,
			List<FavoriteData.Data> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_favorite, null);
			holder = new ViewHolder();
			holder.list_layout = (LinearLayout) convertView.findViewById(R.id.list_layout);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String programme_id = data.get(position).getProgramme_id();
		// For a favourite on channel "A" named "B", the row reads "A - B".
		final String title = data.get(position).getChannel() + " - " + data.get(position).getName();
		holder.tv_title.setText(title);
		// The logo is picked by first mapping the favourite's channel id to a channel index, the
		// same index the tap handler stores in StaticValue.channelIndex.
		holder.iv_icon.setImageResource(Commons.getChannelLogob(Commons.getChannelIndex(data.get(position).getChannel_id())));
		// set background
		if (position % 2 == 0) {
			// Striping is the reverse of the archive list: even rows have no background and odd
			// rows get bg_list. Both branches run because rows are recycled.
			holder.list_layout.setBackgroundDrawable(null);
		} else {
			holder.list_layout.setBackgroundResource(R.drawable.bg_list);
		}		

		// set onclick event to open the programme archive
		holder.list_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open fragment under the favourite's own channel
				StaticValue.channelIndex = Commons.getChannelIndex(data.get(position).getChannel_id());
				((MasterFragmentActivity) context).changeFragment(new ProgrammeArchive(programme_id));
			}
		});
		
		// set onclick event to delete
		holder.list_layout.setOnLongClickListener(new View.OnLongClickListener() {

			// Returning true consumes the long press, so the ordinary tap handler does not also
			// open the archive.
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(String.format(context.getString(R.string.msg_confirmdelete), data.get(position).getName() ))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					// The favourite is removed from storage first and then from data, the same
					// list passed to the ArrayAdapter constructor. notifyDataSetChanged then
					// redraws the rows from the shorter list.
					public void onClick(DialogInterface dialog, int which) {
						// delete bookmark
						Commons.removeFromFavorite(context, data.get(position).getProgramme_id());
						// remove the item from data list
						data.remove(position);
						// update adapter content
						notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.back, null).show();
	    		return true;
			}
		});
		return convertView;
	}

	static class ViewHolder {
		LinearLayout list_layout;
		TextView tv_title;
		ImageView iv_icon;
	}
}
