package com.caldato.android.JSONParser;

import com.caldato.android.dataModel.ProgrammeData;

/** Loads a ProgrammeData; all the work is in JSONLoader. */
public class ProgrammeDataJSONParser extends JSONLoader<ProgrammeData> {

	public interface OnJSONCompletedListener extends OnCompleted<ProgrammeData> {
	}

	public interface OnJSONFailedListener extends OnFailed {
	}

	public ProgrammeDataJSONParser() {
		super(ProgrammeData.class);
	}
}
