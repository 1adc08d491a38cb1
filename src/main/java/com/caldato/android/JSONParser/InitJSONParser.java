package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.InitData;

/** Loads an InitData; all the work is in JSONLoader. */
public class InitJSONParser extends JSONLoader<InitData> {

	public interface OnJSONCompletedListener extends OnCompleted<InitData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public InitJSONParser() {
		super(InitData.class);
	}
}
