/*
 * A settings screen that wires its radio buttons and rows to stored preferences, web pages, member
 * login state and a Facebook share. Language and stream-format changes are saved through
 * SharedPrefsUtil and mirrored into StaticValue, then MainActivity is asked to refresh. Facebook
 * work runs through a UiLifecycleHelper, which every lifecycle callback forwards to. Sharing uses
 * the native share dialog when it can be shown. Otherwise it opens a session whose status callback
 * shows a web feed dialog while isFacebookPressed is set. onCreateView must run first, since the
 * resume, pause and result handlers use the view and helper it creates.
 */
package com.caldato.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caldato.android.R;
import com.caldato.android.activity.MainActivity;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.basic.MasterFragmentActivity;
import com.caldato.android.element.LiveProgrammeDialog;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Locale;

public class DBCSetting extends MasterFragment{
	
	/**
	 * Created in onCreateView; the lifecycle, result and save-state overrides all forward to it
	 * and assume it is non-null.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * The last session handed to the status callback; shareToFaceBook checks it to decide whether
	 * the feed dialog can be shown at once.
	 */
	Session session;
	/**
	 * Marks a share that had to start a login, so only the first opened-state callback after it
	 * shows the feed dialog.
	 */
	boolean isFacebookPressed;
	/**
	 * Cached in onCreateView; the dialog builders and toasts use it rather than calling
	 * getActivity again.
	 */
	Activity activity;
	RadioButton radioEnglish, radioChinese;
	LiveProgrammeDialog liveDialog;
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    
	    // Re-checked on every resume, so a member id set while this screen was away switches the
	    // panel to the welcome view when it returns.
	    checkLogined();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	@Override
	  public void onStart() {
	    super.onStart();

	    // Google Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	    // "&cd" is the screen name and "&ul" the user language parameter sent with the app-view
	    // hit.
	    easyTracker.set("&cd", "Setting");
	    easyTracker.set("&ul", StaticValue.language);
	    easyTracker.send(MapBuilder.createAppView().build());
	  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // fragmentView must be inflated before initUI, which looks up every control from it.
	    fragmentView = inflater.inflate(R.layout.fragment_setting, container, false);
	    
	    initUI();
	    
	    activity = getActivity();
	    
	    // callback is a field initialiser, so it is already set when the helper is built here.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	    
	    // Cleared for each new view, so an earlier pending share does not make the next opened
	    // session show a feed dialog.
	    isFacebookPressed = false;
	    
	    return fragmentView;
	}

	/**
	 * Receives every session state change, both from uiHelper and from openActiveSession in
	 * shareToFaceBook.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, 
	            Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void checkLogined(){
		LinearLayout memberzone = (LinearLayout)fragmentView.findViewById(R.id.memberzone);
		LinearLayout memberlogined = (LinearLayout)fragmentView.findViewById(R.id.member_logined);
		TextView welcomeMsg = (TextView)fragmentView.findViewById(R.id.welcomeMsg);
		// Only a positive member id switches to the logged-in panel; gotoLogout performs the
		// reverse swap.
		if(StaticValue.member_id > 0){
			memberzone.setVisibility(View.GONE);
			memberlogined.setVisibility(View.VISIBLE);
			welcomeMsg.setText(this.getString(R.string.welcome) + " " + StaticValue.member_name);
		}
	}
	
	/**
	 * Clears the member both in memory and in preferences, so with member_id at 0 later calls to
	 * checkLogined leave the login panel showing.
	 */
	private void gotoLogout(){
		LinearLayout memberzone = (LinearLayout)fragmentView.findViewById(R.id.memberzone);
		LinearLayout memberlogined = (LinearLayout)fragmentView.findViewById(R.id.member_logined);
		
		memberzone.setVisibility(View.VISIBLE);
		memberlogined.setVisibility(View.GONE);
		
		StaticValue.member_id = 0;
		StaticValue.member_name = "";
		SharedPrefsUtil.putValue(getActivity(), "member_id", 0);
		SharedPrefsUtil.putValue(getActivity(), "member_name", "");
	}
	
	
	/**
	 * Saves the code for whichever language radio is checked, rebuilds the locale from the stored
	 * value and refreshes MainActivity so its screens redraw in that language.
	 */
	private void updateSetting() {
		
		if(radioEnglish.isChecked()){	
			SharedPrefsUtil.putValue(getActivity(), "language", "en_US");
		}else if (radioChinese.isChecked()){ 
			SharedPrefsUtil.putValue(getActivity(), "language", "zh_TW");
		}
		
		// The stored value must have the form language_country; "zh_TW" splits into "zh" and "TW",
		// giving the locale zh-TW.
		String language_country[] = SharedPrefsUtil.getValue(getActivity(), "language", "en_US").split("_");
		Locale locale = new Locale(language_country[0], language_country[1]);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applied to the base context's resources, so strings loaded after the refresh come from
		// the new locale.
		getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
		
		// StaticValue.language feeds the analytics language parameter and the radio state in
		// initUI.
		StaticValue.language = SharedPrefsUtil.getValue(getActivity(), "language", "zh_TW");
		((MainActivity)getActivity()).refreahActivity();
	}

	@Override
	public void initUI() {
		super.initUI();
		
		// set listener of all button here
		LinearLayout about_us = (LinearLayout)fragmentView.findViewById(R.id.about_us);
		LinearLayout contact_us = (LinearLayout)fragmentView.findViewById(R.id.contact_us);
		LinearLayout technical_sup = (LinearLayout)fragmentView.findViewById(R.id.technical_sup);
		LinearLayout terms = (LinearLayout)fragmentView.findViewById(R.id.terms);
		LinearLayout privacy = (LinearLayout)fragmentView.findViewById(R.id.privacy);
		LinearLayout share = (LinearLayout)fragmentView.findViewById(R.id.share);
		
		LinearLayout memberzone = (LinearLayout)fragmentView.findViewById(R.id.memberzone);
		LinearLayout memberlogined = (LinearLayout)fragmentView.findViewById(R.id.member_logined);
		
		radioEnglish = (RadioButton) fragmentView.findViewById(R.id.radioEnglish);
		radioChinese = (RadioButton) fragmentView.findViewById(R.id.radioChinese);
		RadioButton radioOn = (RadioButton) fragmentView.findViewById(R.id.radioOn);
		RadioButton radioOff = (RadioButton) fragmentView.findViewById(R.id.radioOff);
		
		RadioButton m3u8On = (RadioButton) fragmentView.findViewById(R.id.m3u8On);
		RadioButton m3u8Off = (RadioButton) fragmentView.findViewById(R.id.m3u8Off);
		// Below KitKat (API 19) both stream-format options are disabled, so the stored m3u8 value
		// cannot be changed here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			m3u8On.setEnabled(false);
			m3u8Off.setEnabled(false);
		}
		
		
		// Only the English radio is checked explicitly; any other language leaves the buttons as
		// they were inflated.
		if (StaticValue.language.equals("en_US")) {
			radioEnglish.setChecked(true);
		}
		
		// With no stored value the tutorial counts as on.
		if (SharedPrefsUtil.getValue(getActivity(), "tutorial", "on").equals("on")) {
			radioOn.setChecked(true);
		}
		
		// With no stored value m3u8 counts as off.
		if (SharedPrefsUtil.getValue(getActivity(), "m3u8", "off").equals("on")) {
			m3u8On.setChecked(true);
		}
		
		// Both language radios call updateSetting, which reads which button is checked at click
		// time.
		radioEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateSetting();
			}

		});
		
		radioChinese.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateSetting();
			}

		});
		
		radioOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPrefsUtil.putValue(getActivity(), "tutorial", "on");
			}

		});
		
		radioOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPrefsUtil.putValue(getActivity(), "tutorial", "off");
			}

		});
		
		
		// The format is only stored after the user accepts the warning; on OK,
		// StaticValue.initData is set to null before the activity refresh.
		m3u8On.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MainActivity)getActivity()).ShowConnectionWarningDialog(getString(R.string.m3u8warning), 
						new MasterFragmentActivity.OnWarningOKPressListener(){

					@Override
					public void okPress() {
						SharedPrefsUtil.putValue(getActivity(), "m3u8", "on");
						StaticValue.initData = null;
						((MainActivity)getActivity()).refreahActivity();
					}
				});
			}

		});
		
		m3u8Off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MainActivity)getActivity()).ShowConnectionWarningDialog(getString(R.string.m3u8warning), 
						new MasterFragmentActivity.OnWarningOKPressListener(){

					@Override
					public void okPress() {
						SharedPrefsUtil.putValue(getActivity(), "m3u8", "off");
						StaticValue.initData = null;
						((MainActivity)getActivity()).refreahActivity();
					}
				});
			}

		});
		
		//About us
		about_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each information row opens go2WebView with the domain string joined to that
				// page's path, plus the page title.
				go2WebView(getString(R.string.domain) + getString(R.string.url_aboutus), getString(R.string.about_us), false);
			}

		});
				
		//Contact us
		contact_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2WebView(getString(R.string.domain) + getString(R.string.url_contact_us), getString(R.string.contact_us), false);
			}

		});
				
		//Technical support
		technical_sup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2WebView(getString(R.string.domain) + getString(R.string.url_technical_sup), getString(R.string.technical_sup), false);
			}

		});
				
		//Terms & Condition
		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2WebView(getString(R.string.domain) + getString(R.string.url_terms), getString(R.string.terms), false);
			}

		});
				
		//Privacy
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2WebView(getString(R.string.domain) + getString(R.string.url_privacy), getString(R.string.privacy), false);
			}

		});
				
		//Share
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareToFaceBook();
			}

		});
		
		//to member page
		memberzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// MemberPage is opened with "fromarchive" set to false.
				MemberPage memberPage = new MemberPage();
				Bundle bundle = new Bundle();
				bundle.putBoolean("fromarchive", false);
				memberPage.setArguments(bundle);
				
				changeFragment(memberPage);
			}
		});
		
		//login status
		memberlogined.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Tapping the welcome panel logs the member out at once, with no confirmation.
				gotoLogout();
			}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding lets uiHelper receive the results of the native share dialog and of a
	    // Facebook login.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Stores each session it is given, and shows the feed dialog only when the session is open and
	 * a share is pending; the flag is cleared first, so later state changes do not reopen the
	 * dialog.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		 this.session = session;
		 if ( state.isOpened() && isFacebookPressed ) {
		    	Log.d("facebook", "state opened");
		    	Log.d("facebook", "facebook set to false");
		    	isFacebookPressed = false;
		    	publishFeedDialog();
		    }else{
		    	Log.d("facebook", "state not opened");
		    }
	}
	
	/**
	 * Builds a web feed dialog on the active session with a caption, picture and link. Its
	 * listener maps the outcome to a toast: a post_id means posted, a null post_id means the
	 * Cancel button, FacebookOperationCanceledException means the dialog was closed, and any other
	 * error is reported as a failure.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    
	    params.putString("caption", getResources().getString(R.string.facebook_caption));
	    params.putString("picture", "http://api.station.example/images/src/app_icon_small.png");
	    params.putString("link", "https://play.google.com/store/apps/details?id=com.caldato.android");
	    
	    // Uses Session.getActiveSession rather than the session field.
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(activity,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                if (error == null) {
	                    // When the story is posted, report the success
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                    	Toast.makeText(activity,
		                            "Success", Toast.LENGTH_SHORT).show();
	                    } else {
	                        // User clicked the Cancel button
	                        Toast.makeText(activity.getApplicationContext(), 
	                            "Publish cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                    Toast.makeText(activity.getApplicationContext(), 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                } else {
	                    // Generic, ex: network error
	                    Toast.makeText(activity.getApplicationContext(), 
	                        "Error posting story", 
	                        Toast.LENGTH_SHORT).show();
	                }
	            }

	        })
	        .build();
	    feedDialog.show();
	}
	
	/**
	 * Takes one of three paths: the native share dialog if it is available, the web feed dialog if
	 * the stored session is already open, or otherwise a fresh login that ends in the feed dialog.
	 */
	private void shareToFaceBook(){
		if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), 
			    FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
		    .setCaption(getResources().getString(R.string.facebook_caption))
		    .setLink("https://play.google.com/store/apps/details?id=com.caldato.android")
		    .setPicture(getResources().getString(R.string.api_domain) + "/images/name/dbc_icon_small.png")
		    .build();
			
			// Tracking the pending call lets uiHelper match the share result that comes back
			// through onActivityResult.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}else{
			// Checks the field set by onSessionStateChange; the local variable below shadows it.
			if(session != null && session.isOpened()){
				Log.d("facebook", "session opened" + session.isOpened());
	            publishFeedDialog();
	        } else {
	            Log.d("facebook", "facebook set to true");
	            isFacebookPressed = true;
	            
	            Session session = Session.getActiveSession();
	            
	            if (session != null) {
		            // Any existing active session is closed and its token cleared, so
		            // openActiveSession with login UI allowed starts a new login. The callback
		            // then shows the feed dialog because isFacebookPressed is set.
		            session.closeAndClearTokenInformation();
		            Log.i("facebook", "cleared session");
	            }
	            
	        	Session.openActiveSession(activity, true, callback);
	        }
	    }
	}
	
}
