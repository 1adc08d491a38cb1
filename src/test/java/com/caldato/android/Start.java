/*
 * Launches MainActivity with native graphics on a 360x640 dp screen and lets it run for four
 * seconds. It then prints the fragment in the container, the texts of each dialog still showing
 * and the texts of the window, and saves a PNG of the screen to target/start.png. It asserts
 * nothing; it records the first screen.
 */
package com.caldato.android;

import android.app.Dialog;

import com.caldato.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app's start (README): MainActivity under Robolectric on a phone-sized screen with the stand-ins; prints the first screen and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	public void start() throws Exception {
		AppRun.loadNativeGraphics();
		AppRun.startStandIn();
		MainActivity activity = AppRun.launch(MainActivity.class);
		AppRun.settle(4000);
		System.out.println("first screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
		// The list of shown dialogs can include ones already closed, so only those still showing
		// are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("  dialog " + dialog.getClass().getSimpleName() + " " + AppRun.texts(dialog.getWindow().getDecorView()));
		for (String text : AppRun.texts(activity.getWindow().getDecorView()))
			System.out.println("  " + text);
		AppRun.savePng(activity, "target/start.png");
		System.out.println("screen saved to target/start.png");
	}
}
