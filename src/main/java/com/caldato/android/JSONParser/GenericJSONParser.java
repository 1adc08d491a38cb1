package com.caldato.android.JSONParser;

/** Loads any bean type T (used for RosData); all the work is in JSONLoader. */
public class GenericJSONParser<T> extends JSONLoader<T> {

	public interface OnJSONCompletedListener<T> extends OnCompleted<T> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public GenericJSONParser(Class<T> type) {
		super(type);
	}
}
