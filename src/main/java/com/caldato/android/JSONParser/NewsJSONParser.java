package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.NewsData;

/** Loads a NewsData; all the work is in JSONLoader. */
public class NewsJSONParser extends JSONLoader<NewsData> {

	public interface OnJSONCompletedListener extends OnCompleted<NewsData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public NewsJSONParser() {
		super(NewsData.class);
	}
}
