/*
 * Presents a programme's archive as an expandable list: each group is one archive date, and its
 * children are that date's audio files. The constructor copies the archives, channel id, name and
 * id from ProgrammeData. setInflater must supply the LayoutInflater and the owning MasterFragment
 * before the list draws any view. Tapping a child sends a signed-in member to playback, in car
 * mode or in PlayerActivity, with all of that date's files; anyone else is sent to MemberPage.
 */
package com.caldato.android.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.activity.MainActivity;
import com.caldato.android.activity.PlayerActivity;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.dataModel.ProgrammeData;
import com.caldato.android.fragment.CarMode;
import com.caldato.android.fragment.MemberPage;
import com.caldato.android.utils.StaticValue;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private ProgrammeData.Archives[] data;
	private LayoutInflater inflater;
	private MasterFragment fragment;
	private int channelID;
	private String audioUrl;
	private String programmeName = "";
	private String programmeImage = "";
	private int programmeId = 0;

	public ExpandableListAdapter(ProgrammeData data) {
		this.data = data.getArchives();
		this.channelID = data.getChannel_id();
		programmeName = data.getName();
		programmeId = data.getId();
	}

	/**
	 * Both fields stay null until this is called, and getChildView and getGroupView use them
	 * without checking.
	 */
	public void setInflater(LayoutInflater inflater, MasterFragment fragment) {
		this.inflater = inflater;
		this.fragment = fragment;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String[] files = data[groupPosition].getFiles();
		final String archiveImage = data[groupPosition].getImage();

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_programme_archive_file, null);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.programme_file);
		// The subtitle runs from just after the first "-" up to, but excluding, the character
		// before the last "."; "Part n" is then appended. For "a-b_1.mp3" that gives "b_" + "Part
		// 1" = "b_Part 1", and a name with no "-" starts at index 0.
		String subTitle = files[childPosition].substring((files[childPosition]).indexOf("-")+1, files[childPosition].lastIndexOf(".")-1);
		subTitle = subTitle + "Part " + (childPosition+1);
		textView.setText(subTitle);
		LinearLayout ly = (LinearLayout) convertView
				.findViewById(R.id.list_layout);
		// Only the first file of a date gets the shadowed background.
		if (childPosition == 0) {
			ly.setBackgroundResource(R.drawable.bg_droplist);
		} else {
			ly.setBackgroundResource(R.drawable.bg_droplist_noshadow);
		}
	
		// set onclick event
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A StaticValue.member_id above 0 is treated as signed in; any other value opens
				// MemberPage with the fromarchive flag set.
				if (StaticValue.member_id > 0) {
					Intent i = new Intent();
					String audioUrls = "";
					// Joins every file of the date with a trailing comma, e.g. "x.mp3,y.mp3,".
					// playindex tells the player which of them was tapped.
					for (int j = 0; j < files.length; j++) {
						audioUrls += files[j] + ",";
					}
					i.putExtra("isLive", false);
					i.putExtra("audioUrl", audioUrls);
					i.putExtra("channelID", channelID);
					i.putExtra("playindex", childPosition);
					i.putExtra("programmeName", programmeName);
					i.putExtra("programmeImage", archiveImage);
					i.putExtra("programmeId", programmeId);
					
					// check car mode or not
					if (StaticValue.carmodeFlag) {
						// In car mode the intent is not started; it is stored on the host activity
						// with setIntent before CarMode replaces the current fragment.
						fragment.getActivity().setIntent(i);
						fragment.changeFragment(new CarMode());
					} else {
						((MainActivity) fragment.getActivity()).skipInterstitialAd = true;
						// Outside car mode the host must be a MainActivity, since the cast sets
						// its skipInterstitialAd flag before PlayerActivity starts.
						i.putExtra("skipInterstitialAd", true);
						i.setClass(fragment.getActivity(), PlayerActivity.class);
						fragment.getActivity().startActivity(i);		
					}

				} else {
					MemberPage memberPage = new MemberPage();	
					Bundle bundle = new Bundle();
					bundle.putBoolean("fromarchive", true);
					memberPage.setArguments(bundle);
					fragment.changeFragment(memberPage);
				}

			}
		});
		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the number of files for that date, which bounds the childPosition
		// that getChildView indexes with.
		return data[groupPosition].getFiles().length;
	}

	@Override
	public Object getGroup(int position) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return data.length;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.list_programme_archive_date, null);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.programme_date);
		ImageView icon_arrow = (ImageView) convertView
				.findViewById(R.id.icon_arrow);
		LinearLayout ly = (LinearLayout) convertView.findViewById(R.id.list_layout);
		textView.setText(data[groupPosition].getDate());
		// set background
		if (groupPosition % 2 == 0) {
			// Even groups are striped and odd ones cleared, set both ways because convertView may
			// be recycled.
			ly.setBackgroundResource(R.drawable.bg_list);
		} else {
			ly.setBackgroundDrawable(null);
		}
		// The arrow follows isExpanded on every call, so a recycled group view shows the right
		// state.
		if (isExpanded) {
			icon_arrow.setImageResource(R.drawable.icon_arrow1);
		} else {
			icon_arrow.setImageResource(R.drawable.icon_arrow);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report as not selectable; taps on them are handled by the click listener set in
		// getChildView.
		return false;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

}
