package com.caldato.android.JSONParser;

import java.util.List;

import org.codehaus.jackson.map.type.TypeFactory;

import com.caldato.android.dataModel.ArchiveData;

/** Loads a top-level array of ArchiveData; all the work is in JSONLoader. */
public class ArchiveJSONParser extends JSONLoader<List<ArchiveData>> {

	public interface OnJSONCompletedListener extends OnCompleted<List<ArchiveData>> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public ArchiveJSONParser() {
		super(TypeFactory.defaultInstance().constructCollectionType(List.class, ArchiveData.class));
	}
}
