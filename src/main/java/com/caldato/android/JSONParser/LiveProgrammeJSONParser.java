package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.LiveProgrammeData;

/** Loads a LiveProgrammeData; all the work is in JSONLoader. */
public class LiveProgrammeJSONParser extends JSONLoader<LiveProgrammeData> {

	public interface OnJSONCompletedListener extends OnCompleted<LiveProgrammeData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public LiveProgrammeJSONParser() {
		super(LiveProgrammeData.class);
	}
}
