package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.EPGData;

/** Loads a EPGData; all the work is in JSONLoader. */
public class EPGJSONParser extends JSONLoader<EPGData> {

	public interface OnJSONCompletedListener extends OnCompleted<EPGData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public EPGJSONParser() {
		super(EPGData.class);
	}
}
