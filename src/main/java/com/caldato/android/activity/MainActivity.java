/*
 * Hosts the app's five-tab main screen and registers the device for GCM push messages. onCreate
 * checks connectivity, then either asks GCM for a registration id or, when an id exists but is not
 * yet registered on the server, sends it to the server on a background task. It then builds the
 * tabs, may show a tutorial once, and passes the launch intent through onNewIntent. A tab switch
 * clears the fragment back stack before TabManager swaps fragments, and onDestroy tells the player
 * service to finish.
 */
package com.caldato.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.TabHost;

import com.caldato.android.GCMController;
import com.caldato.android.R;
import com.caldato.android.basic.PlayerServiceActivity;
import com.caldato.android.element.TabManager;
import com.caldato.android.element.TutorialDialog;
import com.caldato.android.fragment.DBCArchive;
import com.caldato.android.fragment.DBCChannel;
import com.caldato.android.fragment.DBCEPG;
import com.caldato.android.fragment.DBCSetting;
import com.caldato.android.fragment.FavoriteList;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;
import com.google.android.gcm.GCMRegistrar;

/**
 * 메인 액티비티
 */
public class MainActivity extends PlayerServiceActivity {

	private GCMController gcmController;
	private AsyncTask<Void, Void, Void> mRegisterTask;
	private TabHost mTabHost = null;
	private TabManager mTabManager;

	/**
	 * 액티비티 종료 수행
	 */
	@Override
	public void onDestroy() {
		commitServiceCommand(PlayerService.ACTION_FINISH);
		// The field is set only while a server registration is in flight, because onPostExecute
		// resets it, so only a running task gets cancelled.
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		GCMRegistrar.onDestroy(this);
		super.onDestroy();
	}

	/**
	 * 기존 액티비티 재실행
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Only an "action" extra equal to "openNews" has an effect; missing extras or other
		// actions are ignored.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("action")) {
				if (extras.get("action").equals("openNews")) {
					StaticValue.pendingAction = "openNews";
					// 탭 0으로 바로 이동
					if (mTabHost != null)
						goTabFragment(0);
				}
			}
		}
	}

	/**
	 * Facebook's login and share dialogs report here; the shown fragment hands the result on to the SDK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 액티비티 재개
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 액티비티 생성
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// The cast requires the app's Application class to be GCMController, or a
		// ClassCastException is thrown here.
		gcmController = (GCMController) getApplicationContext();

		if (gcmController.isConnectingToInternet()) {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);

			// Make sure the manifest permissions was properly set
			GCMRegistrar.checkManifest(this);

			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);

			// An empty id means the device has no GCM registration yet, so registration is started
			// and no server call is made in this pass.
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				if (!GCMRegistrar.isRegisteredOnServer(this)) {
					// The server call runs off the main thread through gcmController.register with
					// the existing id.
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							gcmController.register(MainActivity.this, regId);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};
					mRegisterTask.execute(null, null, null);
				}
			}
		}
		// The UI is built whether or not the device was online.
		initUI();
		// The launch intent goes through the same handler as later intents, so "openNews" also
		// jumps to tab 0 on a cold start.
		onNewIntent(getIntent());
	}

	public void initUI() {
		try {
			initTab();

			// The default "on" shows the tutorial on first run; storing "off" afterwards keeps it
			// from showing again.
			if (SharedPrefsUtil.getValue(this, "tutorial", "on").equals("on")) {
				TutorialDialog tutDialog = new TutorialDialog(this);
				tutDialog.setTutorialResID(new int[] {
						R.drawable.tut_home1,
						R.drawable.tut_home2,
						R.drawable.tut_home3
						});
				tutDialog.show();
				SharedPrefsUtil.putValue(this, "tutorial", "off");
			}
		} catch (Exception e) {
			// Any exception during tab setup or the tutorial closes the activity.
			finish();
		}
	}

	private void initTab() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost obtained with findViewById.
		mTabHost.setup();

		// Only the channel tab ("all") and the favorites tab ("saved") get a datatype; the other
		// tabs get null arguments.
		Bundle homeArgs = new Bundle();
		homeArgs.putString("datatype", "all");

		Bundle favoriteArgs = new Bundle();
		favoriteArgs.putString("datatype", "saved");

		mTabManager = new TabManager(this, mTabHost,
				R.id.fragmentContainer);

		mTabHost.clearAllTabs();
		mTabManager
				.addTab(mTabHost.newTabSpec("tab0").setIndicator(
						setupTabIcon(R.drawable.menu01)), DBCChannel.class, // 탭1.
						// 채널
						homeArgs);

		mTabManager
				.addTab(mTabHost.newTabSpec("tab1").setIndicator(
						setupTabIcon(R.drawable.menu02)), DBCArchive.class, // 탭2.
																			// 아카이브
						null);
		mTabManager
				.addTab(mTabHost.newTabSpec("tab2").setIndicator(
						setupTabIcon(R.drawable.menu03)), FavoriteList.class, // 탭3.
																				// 즐겨찾기
						favoriteArgs);
		mTabManager
				.addTab(mTabHost.newTabSpec("tab3").setIndicator(
						setupTabIcon(R.drawable.menu04)), DBCEPG.class, // 편성표
						null);
		mTabManager
				.addTab(mTabHost.newTabSpec("tab4").setIndicator(
						setupTabIcon(R.drawable.menu05)), DBCSetting.class, // 탭5.
																			// 더보기
						null);
		// Work is posted to the handler; backStackRunning is true only while clearFragmentStack
		// runs, then TabManager shows the fragment for tabId.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(final String tabId) {
				handler.post(new Runnable() {
					public void run() {
						StaticValue.backStackRunning = true;
						clearFragmentStack();
						StaticValue.backStackRunning = false;

						mTabManager.onTabChanged(tabId);
					}
				});
			}
		});

	}

	public void goTabFragment(int tabidx) {
		// The index follows the add order, so 0 is "tab0" with DBCChannel.
		mTabHost.setCurrentTab(tabidx);
	}

}
