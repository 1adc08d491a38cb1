// Stand-in for Google Analytics v3's Fields: the parameter names the app uses.
package com.google.analytics.tracking.android;

public class Fields {

	public static final String LANGUAGE = "&ul";
}
