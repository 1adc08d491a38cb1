// Stand-in for Google Analytics v3's EasyTracker: takes fields and hits and sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
