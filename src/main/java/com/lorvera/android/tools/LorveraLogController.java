/*
 * Static logging helpers used across the SDK, for example by getAppId to report a failed lookup.
 * The overloads that take an object prefix the message with that object's simple class name in
 * brackets, so callers pass this to mark where a line came from.
 */
package com.lorvera.android.tools;

import android.util.Log;

import com.lorvera.android.LorveraConstant;

/**
 * Every message goes under one fixed tag. Debug output appears only when LorveraConstant.DEBUGGING
 * is set; info and error output always appear.
 */
public class LorveraLogController {

	/**
	 * Built once when the class loads, by joining a fixed prefix with LorveraConstant.SDK_VERSION.
	 */
	private static final String TAG = "Lorvera_" + LorveraConstant.SDK_VERSION;

	// DEBUG
	public static void debug(String msg) {
		if (LorveraConstant.DEBUGGING)
			Log.d(TAG, msg);
	}

	public static void debug(String msg, Exception e) {
		if (LorveraConstant.DEBUGGING)
			Log.d(TAG, msg, e);
	}

	// INFO
	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	// ERROR
	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void error(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	// DEBUG
	public static void debug(String msg, Object obj) {
		// obj is dereferenced for its class name, so it must not be null in any of the
		// object-taking overloads.
		if (LorveraConstant.DEBUGGING)
			Log.d(TAG, "[" + obj.getClass().getSimpleName() + "] " + msg);
	}

	public static void debug(String msg, Exception e, Object obj) {
		if (LorveraConstant.DEBUGGING)
			Log.d(TAG, "[" + obj.getClass().getSimpleName() + "] " + msg, e);
	}

	// INFO
	public static void info(String msg, Object obj) {
		Log.i(TAG, "[" + obj.getClass().getSimpleName() + "] " + msg);
	}

	// ERROR
	public static void error(String msg, Object obj) {
		Log.e(TAG, "[" + obj.getClass().getSimpleName() + "] " + msg);
	}

	public static void error(String msg, Exception e, Object obj) {
		Log.e(TAG, "[" + obj.getClass().getSimpleName() + "] " + msg, e);
	}
}
