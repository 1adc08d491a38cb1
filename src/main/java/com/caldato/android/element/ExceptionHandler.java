/*
 * Turns an uncaught exception into a crash report: the stack trace plus device and firmware
 * details from Build are gathered into one text, handed to ErrorReportActivity under the extra key
 * error, and then the process is ended. The Activity given at construction is held for the
 * handler's life and used to start the report screen.
 */
package com.caldato.android.element;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.caldato.android.activity.ErrorReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity activity;
	private final String LINE_SEPARATOR = "\n";

	public ExceptionHandler(Activity context) {
		this.activity = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		StringBuilder errorReport = new StringBuilder();
		errorReport.append("************ CAUSE OF ERROR ************\n\n");
		errorReport.append(stackTrace.toString());
		errorReport.append("\n");
		errorReport.append("************ DEVICE INFORMATION ***********\n");
		errorReport.append("Brand: ");
		errorReport.append(Build.BRAND);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Device: ");
		errorReport.append(Build.DEVICE);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Model: ");
		errorReport.append(Build.MODEL);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Id: ");
		errorReport.append(Build.ID);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Product: ");
		errorReport.append(Build.PRODUCT);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("\n");
		errorReport.append("************ FIRMWARE ************\n");
		errorReport.append("SDK: ");
		// Build.VERSION.SDK is the API level as a string.
		errorReport.append(Build.VERSION.SDK);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Release: ");
		errorReport.append(Build.VERSION.RELEASE);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Incremental: ");
		errorReport.append(Build.VERSION.INCREMENTAL);
		errorReport.append(LINE_SEPARATOR);

		// The report screen is requested before the process is killed, because no code in this
		// process runs after killProcess.
		Intent intent = new Intent(activity, ErrorReportActivity.class);
		intent.putExtra("error", errorReport.toString());
		activity.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
		// Reached only if killProcess returns; exits with status 10.
		System.exit(10);
	}
}
