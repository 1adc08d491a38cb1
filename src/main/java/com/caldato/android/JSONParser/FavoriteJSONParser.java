package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.FavoriteData;

/** Loads a FavoriteData; all the work is in JSONLoader. */
public class FavoriteJSONParser extends JSONLoader<FavoriteData> {

	public interface OnJSONCompletedListener extends OnCompleted<FavoriteData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public FavoriteJSONParser() {
		super(FavoriteData.class);
	}
}
