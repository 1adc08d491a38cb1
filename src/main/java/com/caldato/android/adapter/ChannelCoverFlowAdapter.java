/*
 * Feeds a FancyCoverFlow carousel of live channel covers that wraps around without end.
 * updateDataSet stores the LiveProgrammeData, records the channel count in coverLength, requests
 * every channel's player image and notifies the view. getCount then reports Integer.MAX_VALUE, and
 * getCoverFlowItem maps each position back to a channel with i % coverLength. Item views are
 * inflated once, sized for the screen at that moment, and rebound through a ViewHolder when
 * reused.
 */
package com.caldato.android.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.caldato.android.R;
import com.caldato.android.dataModel.LiveProgrammeData;
import com.caldato.android.utils.Commons;
import com.lordara.urlimageviewhelper.UrlImageViewHelper;

public class ChannelCoverFlowAdapter extends FancyCoverFlowAdapter {

	private Context context;
	private int coverLength = 0;
	protected LiveProgrammeData data;

	public ChannelCoverFlowAdapter(Context context, LiveProgrammeData data) {
		this.context = context;
		updateDataSet(data);
	}

	@Override
	public int getCount() {
		// Makes the list appear unbounded, so getItem and getItemId cannot map back to a real
		// element. With no channels there is nothing to wrap onto, so the list is empty.
		return coverLength == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Returns the real number of channels, which callers need because getCount reports an
	 * unbounded size; with 3 channels, position 7 shows channel 7 % 3 = 1.
	 */
	public int getImagesCount() {
		return coverLength;
	}

	public void updateDataSet(LiveProgrammeData data) {
		this.data = data;
		// Every wrap in getCoverFlowItem divides by coverLength; getCount keeps an empty channel
		// array from reaching it.
		coverLength = data.getChannels().length;
		// preloading images
		for (int i = 0; i < coverLength; i++) {
			// Each throwaway ImageView only triggers a request for the channel's player image with
			// a one-day cache window, so the same URLs are already requested before
			// getCoverFlowItem binds them.
			ImageView streamPic = new ImageView(context);
			UrlImageViewHelper.setUrlDrawable(streamPic, data.getChannels()[i]
					.getImage_player(), null, DateUtils.DAY_IN_MILLIS);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (reuseableView == null) {
			reuseableView = mInflater.inflate(R.layout.list_channelcoverflow,
					null);
			// holder
			holder = new ViewHolder();
			holder.coverimage = (ImageView) reuseableView
					.findViewById(R.id.programme_icon);
			holder.audioimage = (ImageView) reuseableView
					.findViewById(R.id.audioimage);
			holder.ly_livevideo = (LinearLayout) reuseableView
					.findViewById(R.id.ly_livevideo);
			
			// Size is set only when a view is first inflated, so recycled views keep it. If the
			// smaller screen side is at least 600dp, the cover is a fixed 300 by 168dp, converted
			// to pixels with the density; at density 2 that is 600 by 336 px.
			if (Math.min(Commons.getSrceenWidthinDP(context), Commons.getSrceenHeightinDP(context)) >=600) {	//for tablet
				reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(Math.round(300 * Commons.getSrceenDensity(context)), Math.round(168 * Commons.getSrceenDensity(context))));
	    	}else{
	    		float scalefactor = 1;
	    		if (Math.min(Commons.getSrceenWidthinDP(context), Commons.getSrceenHeightinDP(context))>360)
	    			scalefactor = 1+(Math.min(Commons.getSrceenWidthinDP(context), Commons.getSrceenHeightinDP(context)) - 360)/360;
	    		// On smaller screens the height is 70% of the screen height left after 440dp times
	    		// scalefactor, and the width is that height times 1.778; for a 640dp-tall screen
	    		// with a 360dp short side, remainHeight is (640 - 440) * 0.7 = 140dp and the width
	    		// about 249dp, both then multiplied by density.
	    		int remainHeight = (int) ((Commons.getSrceenHeightinDP(context) - 440.f * scalefactor) * 0.7);
	    		reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams((int) (Math.round(remainHeight * 1.778 * Commons.getSrceenDensity(context))), Math.round(remainHeight * Commons.getSrceenDensity(context))));
	    	}	
			
			reuseableView.setTag(holder);
		} else {
			holder = (ViewHolder) reuseableView.getTag();
		}

		// The first channel in each cycle always hides both the video badge and the audio icon.
		// The other channels set the badge from videostream and show the audio icon.
		if ((i % coverLength) == 0) {
			UrlImageViewHelper.setUrlDrawable(holder.coverimage, data
					.getChannels()[i % coverLength].getImage_player(), null,
					DateUtils.DAY_IN_MILLIS);
			holder.ly_livevideo.setVisibility(View.GONE);
			holder.audioimage.setVisibility(View.GONE);
		} else {
			holder.audioimage.setVisibility(View.VISIBLE);
			// Only the exact string "1" shows the live-video badge; any other value hides it. Both
			// branches set visibility because the view may be recycled.
			if (data.getChannels()[i % coverLength].getVideostream().equals(
					"1")) {
				holder.ly_livevideo.setVisibility(View.VISIBLE);
			} else {
				holder.ly_livevideo.setVisibility(View.GONE);
			}
			UrlImageViewHelper.setUrlDrawable(holder.coverimage, data
					.getChannels()[i % coverLength].getImage_player(), null,
					DateUtils.DAY_IN_MILLIS);

		}

		return reuseableView;
	}

	static class ViewHolder {
		ImageView coverimage;
		ImageView audioimage;
		LinearLayout ly_livevideo;
	}

}
