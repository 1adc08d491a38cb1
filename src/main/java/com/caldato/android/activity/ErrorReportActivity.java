package com.caldato.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the crash report that ExceptionHandler passes as the "error" extra, as it is and
 * scrollable. It runs in a fresh process, so it relies on nothing else of the app.
 */
public class ErrorReportActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView error = new TextView(this);
		error.setText(getIntent().getStringExtra("error"));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(error);
		setContentView(scrollView);
	}
}
