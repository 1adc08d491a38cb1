/*
 * Wraps a single array of date strings behind a getter and setter.
 */
package com.caldato.android.dataModel;

public class EPGDateData {

	private String _date[];

	public String[] getDate() {
		return _date;
	}

	public void setDate(String[] date) {
		this._date = date;
	}
}
