/*
 * Base class for the lorvera activities. The view hooks and close() are empty here so that
 * subclasses can override them. getInformationFromMetaData loads the "direction_class_name"
 * manifest meta-data value into mDirectionClassName for the subclasses to use.
 */
package com.lorvera.android.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorvera.android.tools.LorveraLogController;

public class LorveraActivity extends Activity {
	
	public static final String LORVERA_POPUP_LORVERA_BEAN_KEY 				= "lorvera_popup_lorvera_bean_key";
	public static final String LORVERA_POPUP_DYNAMIC_AD_CODE_KEY 			= "lorvera_popup_ad_code_key";
	public static final String LORVERA_POPUP_STARTING_MODE_KEY 				= "lorvera_popup_starting_mode_key";
	
	// Root Activity
	protected Activity mRootActivity;
	
	// Application
	protected String mDirectionClassName 			= null;
	
	public void startHideElementsByCustomView() {}
	
	public void endHideElementsByCustomView() {}
	
	public void setCustomProgress(int newProgress) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Any failure is caught and logged, and mDirectionClassName keeps its previous value. This
	 * includes a null metaData bundle when the manifest declares no meta-data.
	 */
	protected void getInformationFromMetaData() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			this.mDirectionClassName = ai.metaData.getString("direction_class_name");
		} catch (Exception e) {
			LorveraLogController.error("[LorveraActivity] getInformationFromMetaData()", e);
		}
	}
	
	/**
	 * This does nothing here. Both shown subclasses replace it with their closing animation.
	 */
	protected synchronized void close() {}
}
