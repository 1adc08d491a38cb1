/*
 * Base activity that removes the title bar, owns a loading dialog, applies the stored language on
 * resume, and shows error and update dialogs. Dialogs are shown through handler, so callers on
 * other threads can ask for them. errorDialogShowing links the error and loading dialogs: while
 * the error alert is pending, dataLoading shows nothing and further error requests are dropped
 * until its OK button is pressed.
 */
package com.caldato.android.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.caldato.android.R;
import com.caldato.android.element.LoadingDialog;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;

import java.util.Locale;

public class MasterActivity extends Activity {
	/**
	 * Created when the activity object is constructed, so posted work runs on that thread's
	 * looper.
	 */
	public Handler handler = new Handler();
	protected LoadingDialog loadingDialog;
	public View mainContainer = null;
	protected LinearLayout footerContainer = null;
	/**
	 * When true, pressing back while the loading dialog shows finishes the activity.
	 */
	protected boolean canBackWhenLoading = true;
	private AlertDialog.Builder errorAlertDialog;
	/**
	 * Set when the error alert is queued and cleared only by its OK button.
	 */
	private boolean errorDialogShowing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// prepare loading dialog
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setOnLoadingBackPressListener(new LoadingDialog.OnLoadingBackPressListener() {
			@Override
			public void backPress() {
				if (canBackWhenLoading)
					finish();
			}
		});

	}

	@Override
	protected void onResume(){
		// A locale string such as "zh_CN"; the stored language is read and applied only when this
		// differs from StaticValue.language.
		String localLang = getResources().getConfiguration().locale.toString();

		if(!localLang.equals(StaticValue.language)) {
			if(localLang.indexOf("zh_CN") == 0){
				// The device locale decides the default used when no language was saved: "zh_CN"
				// for zh_CN devices and "zh_TW" for all others.
				StaticValue.language = SharedPrefsUtil.getValue(this, "language", "zh_CN");
			} else {
				StaticValue.language = SharedPrefsUtil.getValue(this, "language", "zh_TW");
			}
			
			if(StaticValue.language.equals("zh")){
				StaticValue.language = "zh_TW";
			}
			
			// Expects "lang_REGION"; a stored value without "_" would throw on languageParts[1].
			String[] languageParts = StaticValue.language.split("_");
			
			Locale locale = new Locale(languageParts[0], languageParts[1]);
			// Sets both the JVM default and the base context's resources, so later getString calls
			// resolve in the chosen language.
			Locale.setDefault(locale);
			
			Configuration config = new Configuration();
			config.locale = locale;
	
			getBaseContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
		}

		// Built on every resume so its texts use the language that was just applied.
		errorAlertDialog = new AlertDialog.Builder(this);
		errorAlertDialog.setCancelable(false);

		errorAlertDialog.setTitle(getString(R.string.failHead));
		errorAlertDialog.setMessage(getString(R.string.msg_dataFail));
		errorAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				errorDialogShowing = false;
			}
		});

		 
		super.onResume();
	}

	/**
	 * Stays silent while an error alert is pending, so the loading dialog cannot cover it.
	 */
	public void dataLoading() {
		if(!errorDialogShowing){
			loadingDialog.show();
		}
	}

	public void dataLoaded() {
		loadingDialog.dismiss();
	}

	public void goActivity(Class<?> cls) {
		Intent i = new Intent().setClass(this, cls);
		startActivity(i);
	}


	public void VersionMessageBox(String message) {
		final AlertDialog.Builder versionDialog = new AlertDialog.Builder(
				this);
		versionDialog.setCancelable(false);

		versionDialog.setTitle(getString(R.string.hint));
		versionDialog.setMessage(message);
		versionDialog.setPositiveButton(getString(R.string.update),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						String appId = "com.caldato.android";
						// Tries the store app's market URI first; if no activity handles it, the
						// same app page opens as a web URL.
						try {
		                    Intent intent = new Intent(Intent.ACTION_VIEW,
		                            Uri.parse("market://details?id="+appId));
		                    startActivity(intent);
		                } catch (ActivityNotFoundException anfe) {
		                    Intent intent = new Intent(
		                            Intent.ACTION_VIEW,
		                            Uri.parse("http://play.google.com/store/apps/details?id="+appId));
		                    startActivity(intent);
		                }
					}
				});

		versionDialog.setNegativeButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		// Dismissing the loading dialog and showing the prompt are posted to handler, so this may
		// be called from a worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
				versionDialog.show();
			}
		});
	}

	/**
	 * Restarts the screen with its original intent, which also runs onCreate and onResume again.
	 */
	public void refreahActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent); 
	}

	/**
	 * synchronized with the flag, so among overlapping calls only the first queues the alert.
	 */
	public synchronized void ShowConnectionErrorDialog(Runnable runnable) {
		if(!errorDialogShowing){
			errorDialogShowing = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					errorAlertDialog.show();
				}
			});
		}
	}

}
