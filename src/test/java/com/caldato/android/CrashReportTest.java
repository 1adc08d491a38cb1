/*
 * One test shows that MainActivity's create step installs a default uncaught-exception handler.
 * Handed an exception, that handler starts ErrorReportActivity and then exits the process. A
 * security manager turns the exit into an exception so the JVM survives, and the report screen is
 * then built from the recorded intent and searched for the cause.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldato.android.activity.ErrorReportActivity;
import com.caldato.android.activity.MainActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	@SuppressWarnings("removal")
	public void aCrashOpensTheErrorReportWithItsCause() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		// Read after create, so this is the handler the activity installed.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler ends the process after starting the report; the test keeps its JVM.
		System.setSecurityManager(new SecurityManager() {
			// Every other check is allowed, so only the exit is blocked.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (SecurityException e) {
			// The handler exits with status 10.
			assertEquals("exit 10", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErrorReportActivity.class.getName(), report.getComponent().getClassName());
		// setup runs the full lifecycle so the report's views are laid out and shown.
		ErrorReportActivity reportActivity = Robolectric.buildActivity(ErrorReportActivity.class, report).setup().get();
		String text = AppRun.texts(reportActivity.getWindow().getDecorView()).toString();
		assertTrue(text.contains("java.lang.IllegalStateException: boom"));
		assertTrue(text.contains("************ FIRMWARE ************"));
	}
}
