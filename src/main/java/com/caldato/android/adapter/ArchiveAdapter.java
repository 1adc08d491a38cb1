/*
 * Binds archive entries to rows of R.layout.list_archive, each showing a name, a description and
 * an icon loaded from a URL. getView inflates a row only when no recycled view is given, keeps its
 * child views in a ViewHolder stored as the view tag, and then rebinds text, icon, background and
 * click handler on every call. Because of that full rebind, a recycled row never shows state left
 * from another entry. Tapping a row asks the hosting MasterFragmentActivity to show a
 * ProgrammeArchive for that entry's id.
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
import com.caldato.android.dataModel.ArchiveData;
import com.caldato.android.fragment.ProgrammeArchive;
import com.caldato.android.utils.Commons;
import com.lordara.urlimageviewhelper.UrlImageViewHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class ArchiveAdapter extends ArrayAdapter<ArchiveData> {
	private Context context;
	private List<ArchiveData> data = null;
	private Dictionary<String, Boolean> initDict = new Hashtable<String, Boolean>();
	private Dictionary<String, Drawable> drawableDict = new Hashtable<String, Drawable>();
	private Handler handler;

	public ArchiveAdapter(Context context, int layoutResourceId,
			List<ArchiveData> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.data = data;
		handler = new Handler();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String imageUrl = data.get(position).getImage();

		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_archive, null);
			// holder
			holder = new ViewHolder();
			holder.archivelist_layout = (LinearLayout) convertView
					.findViewById(R.id.archivelist_layout);
			holder.programme_name = (TextView) convertView
					.findViewById(R.id.programme_name);
			holder.programme_desc = (TextView) convertView
					.findViewById(R.id.programme_desc);
			holder.programme_icon = (ImageView) convertView
					.findViewById(R.id.programme_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.programme_name.setText(data.get(position).getName());
		// The title colour is looked up from Commons.getChannelColor() on every bind, not taken
		// from the entry itself.
		holder.programme_name.setTextColor(context.getResources().getColor(
				Commons.getChannelColor()));
		holder.programme_desc.setText(data.get(position).getDescription());

		// Loads the icon from the entry's URL with no placeholder drawable, allowing the helper to
		// reuse a fetched image for up to one day (DateUtils.DAY_IN_MILLIS).
		UrlImageViewHelper.setUrlDrawable(holder.programme_icon, imageUrl,
				null, DateUtils.DAY_IN_MILLIS);

		// set background
		if (position % 2 == 0) {
			// Even positions get the striped background and odd ones clear it; both branches are
			// needed because a recycled view may still carry the other state.
			holder.archivelist_layout.setBackgroundResource(R.drawable.bg_list);
		} else {
			holder.archivelist_layout.setBackgroundDrawable(null);
		}
		// A new listener is set on each bind because the row may be recycled; it captures
		// position, so tapping row 3 opens the archive for data.get(3). The cast requires the
		// adapter's context to be a MasterFragmentActivity.
		holder.archivelist_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String id = data.get(position).getId();
				((MasterFragmentActivity) context)
						.changeFragment(new ProgrammeArchive(id));
			}
		});
		return convertView;
	}

	static class ViewHolder {
		LinearLayout archivelist_layout;
		TextView programme_name;
		TextView programme_desc;
		ImageView programme_icon;

	}

}
