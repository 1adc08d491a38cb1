/*
 * Base fragment for the app's screens, used with MainActivity as host. initUI, which needs
 * fragmentView set first, adds a banner ad to bannerContainer and wires the car-mode and menu
 * buttons when the layout has them. The ad is reloaded on each resume and destroyed with the
 * fragment. The navigation, playback and receiver methods cast the activity to MainActivity, and
 * the loading and error methods cast it to MasterFragmentActivity, so the host must be both for
 * those calls to work. Web pages open as WebViewPage or WebContentPage fragments, each given its
 * settings in a Bundle.
 */
package com.caldato.android.basic;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.activity.MainActivity;
import com.caldato.android.element.MenuDialog;
import com.caldato.android.fragment.CarMode;
import com.caldato.android.fragment.WebContentPage;
import com.caldato.android.fragment.WebViewPage;
import com.caldato.android.service.PlayerService;
import com.caldato.android.utils.StaticValue;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorvera.mediation.LorveraCustomEventBanner;

public class MasterFragment extends Fragment {
	public Handler handler = new Handler();

	protected View fragmentView;
	/**
	 * Emptied on every pause when set.
	 */
	protected LinearLayout playingstatusContainer;
	
	private AdView adView = null;
	private boolean onBackStackRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets a static debug switch on the banner mediation class each time a fragment is
		// created.
		LorveraCustomEventBanner.debug = true;
	}

	
	@Override
	public void onPause(){
		super.onPause();
		if(playingstatusContainer != null){
			playingstatusContainer.removeAllViews();
		}
	}
	
	public void initUI(){
		// Throws if the subclass has not set fragmentView before calling this.
		LinearLayout bannerContainer = (LinearLayout) fragmentView.findViewById(R.id.bannerContainer);
		
		// No ad while StaticValue.backStackRunning is set; adView then stays null, so
		// startLoadingAd and onDestroy do nothing.
		if(bannerContainer != null && !StaticValue.backStackRunning) {
			adView = new AdView(getActivity());
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			bannerContainer.addView(adView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		ImageView btn_carmode = (ImageView)fragmentView.findViewById(R.id.btn_carmode);
		ImageView btn_menu = (ImageView)fragmentView.findViewById(R.id.btn_menu);
		
		if(btn_carmode != null){
			btn_carmode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is set before the switch, so it is already true when the CarMode
					// fragment is created.
					StaticValue.carmodeFlag = true;
					changeFragment(new CarMode()); 
				}
			});
		}
		
		if(btn_menu != null) {
			initMenuDialog(btn_menu);
		}

	}

	
	public void initMenuDialog(ImageView btn_menu){
		final MenuDialog menuDialog = new MenuDialog(getActivity());
		

		menuDialog.setOnDialogItemClickListener(new MenuDialog.OnDialogItemClickListener() {
			@Override
			public void onDialogItemClicked(int position) {
				// Item 1 opens the news page and item 2 the finance page, each built as webdomain
				// plus a path; any other item only closes the menu.
				switch (position) {
				case 1:
					go2WebView(getString(R.string.webdomain) + getString(R.string.url_news), "", true);
					break;
				case 2:
					go2WebView(getString(R.string.webdomain) + getString(R.string.url_finance), "", true);
					break;
				}
				menuDialog.dismiss();
			}
		});
		
		btn_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menuDialog.show();
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		startLoadingAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Opens a WebContentPage that receives the URL under "url".
	 */
	public void go2AppDetail(String url){
		WebContentPage webview = new WebContentPage();
		Bundle bundle = new Bundle();
		bundle.putString("url",url);
		webview.setArguments(bundle);
		changeFragment(webview);
	}

	/**
	 * Passes the URL, title and hideTitle flag under the keys "url", "title" and "hideTitle".
	 */
	public void go2WebView(String url, String title, boolean hideTitle){
		WebViewPage webview = new WebViewPage();
		Bundle bundle = new Bundle();
		bundle.putString("url",url);
		bundle.putString("title", title);
		bundle.putBoolean("hideTitle", hideTitle);
		webview.setArguments(bundle);
		changeFragment(webview);
	}

	/**
	 * Uses the key "img" instead of "url" and always hides the title.
	 */
	public void go2WebImage(String url){
		WebViewPage webview = new WebViewPage();
		Bundle bundle = new Bundle();
		bundle.putString("img", url);
		bundle.putBoolean("hideTitle", true);
		webview.setArguments(bundle);
		changeFragment(webview); 
	}

	/**
	 * A new request is built on every resume, so each return to the fragment loads a fresh ad.
	 */
	public void startLoadingAd(){
		if(adView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	public void dataLoading() {
		((MasterFragmentActivity)getActivity()).dataLoading();
	}

	public void dataLoaded() {
		((MasterFragmentActivity)getActivity()).dataLoaded();
	}

	public void ShowConnectionErrorDialog(Runnable runnable) {
		((MasterFragmentActivity)getActivity()).ShowConnectionErrorDialog(runnable);
		
	}
	

	/**
	 * resbg is a drawable id and restabstr a string id; a null argument throws when it is unboxed.
	 * The text is set only when the tab layout is found.
	 */
	protected View setupTabLayout(Integer resbg, Integer restabstr) {

		View tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_layout, null);
        LinearLayout layout = (LinearLayout) tab.findViewById(R.id.tablayout);
        TextView textView = (TextView) tab.findViewById(R.id.textView);

        if(layout != null){
        	layout.setBackgroundResource(resbg);
        	textView.setText(restabstr.intValue());
        }
        
        return tab;
	}
	

	/**
	 * Slide effect on by default.
	 */
	public void changeFragment(Fragment fragment){
		changeFragment(fragment,true);
	}

	public void changeFragment(Fragment fragment, boolean slideEffect){
		((MainActivity)getActivity()).changeFragment(fragment, slideEffect);
	}

	public void gotoPreviousFragment(){
		((MainActivity)getActivity()).gotoPreviousFragment();
	}

	public void listFragmentGoBack(){
		((MainActivity)getActivity()).listFragmentGoBack();
	}
	
	public void goTabFragment(int tabidx){
		((MainActivity)getActivity()).goTabFragment(tabidx);
	}
	

	public void commitPlayCommand(){
		((MainActivity)getActivity()).commitPlayCommand();
	}
	
	public void commitPlayCommand(int index){
		((MainActivity)getActivity()).commitPlayCommand(index);
	}
		
	public void commitServiceCommand(String command){
		((MainActivity)getActivity()).commitServiceCommand(command);
	}

	public void commitPlayCommand(int index, String path, String programmeName,int playindex){
		((MainActivity)getActivity()).commitPlayCommand(index, path, programmeName, playindex);
	}
		
	/**
	 * Registers on the activity for the player service's reply and finish broadcasts; the same
	 * receiver has to be unregistered through unregisterReceiver on that activity.
	 */
	public void registerReceiver(BroadcastReceiver receiver){
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(PlayerService.ACTION_REPLY);
		iFilter.addAction(PlayerService.ACTION_FINISH);
		
		((MainActivity)getActivity()).registerReceiver(receiver, iFilter);
	}
	
	public void unregisterReceiver(BroadcastReceiver receiver){
		((MainActivity)getActivity()).unregisterReceiver(receiver);
	}

	

}
