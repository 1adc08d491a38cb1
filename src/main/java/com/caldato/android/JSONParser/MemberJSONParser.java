package com.caldato.android.JSONParser;

import java.util.List;

import org.apache.http.NameValuePair;

import com.caldato.android.dataModel.MemberData;

/** Loads a MemberData; all the work is in JSONLoader. */
public class MemberJSONParser extends JSONLoader<MemberData> {

	public interface OnJSONCompletedListener extends OnCompleted<MemberData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public MemberJSONParser() {
		super(MemberData.class);
	}

	/** POSTs the pairs as a form (login). */
	public void loadJSON(String url, List<NameValuePair> pairs) {
		load(url, pairs);
	}
}
