package com.caldato.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.caldato.android.R;

/**
 * Stands in for an empty archive: one group per given row showing its text (e.g. msg_noData), and
 * no children.
 */
public class NoDataExpandableListAdapter extends BaseExpandableListAdapter {

	private String[] data;
	private LayoutInflater inflater;

	public NoDataExpandableListAdapter(String[] data) {
		this.data = data;
	}

	/**
	 * Must be called before any view is built.
	 */
	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
	}

	@Override
	public int getGroupCount() {
		return data.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_nodata, parent, false);
		}
		((TextView) convertView).setText(data[groupPosition]);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
