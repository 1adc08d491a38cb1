/*
 * Starts MainActivity while AppRun reports the server down and checks that the connection-error
 * dialog shows. After the server is restored, it clicks the dialog's positive button and waits for
 * StaticValue.initData to be filled.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.caldato.android.activity.MainActivity;
import com.caldato.android.utils.StaticValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** With the server down the connection error dialog shows; its retry loads once the server is back. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
	@Test
	public void theErrorDialogShowsAndItsRetryLoadsOnceTheServerIsBack() throws Exception {
		// initData is static and keeps its value across tests, so clearing it makes the null check
		// and the later wait depend on this run's load only.
		StaticValue.initData = null;
		AppRun.serverDown(true);
		AlertDialog error;
		try {
			MainActivity activity = AppRun.launch(MainActivity.class);
			AppRun.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
			error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.failHead), shadowOf(error).getTitle());
			assertNull(StaticValue.initData);
		} finally {
			AppRun.serverDown(false);
		}
		// The click comes after the finally block, so the retry meets a server that is up again.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settleUntil(() -> StaticValue.initData != null, 5000);
		assertFalse(error.isShowing());
		assertNotNull(StaticValue.initData);
	}
}
