package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.ChannelData;

/** Loads a ChannelData; all the work is in JSONLoader. */
public class ChannelJSONParser extends JSONLoader<ChannelData> {

	public interface OnJSONCompletedListener extends OnCompleted<ChannelData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public ChannelJSONParser() {
		super(ChannelData.class);
	}
}
