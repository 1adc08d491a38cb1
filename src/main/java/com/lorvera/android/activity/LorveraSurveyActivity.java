/*
 * Shows the web view prepared by LorveraSurveyWebViewMaker in a portrait-locked activity. onCreate
 * reads the bean, sizes the web view to the whole screen, and builds the main layout and then the
 * web view frame. Two closing paths share mPopupClosing and the same 200 ms shrink-and-fade.
 * close(), reached through closeActivity, calls the client's didHideSurvey and finishes.
 * closePopup, used when the web view or a client is missing, may start mDirectionClassName before
 * finishing.
 */
package com.lorvera.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.lorvera.android.LorveraUtil;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraSurveyWebView;
import com.lorvera.android.webview.chromeClient.LorveraSurveyWebChromeClient;
import com.lorvera.android.webview.client.LorveraSurveyWebViewClient;
import com.lorvera.android.webview.util.LorveraSurveyWebViewMaker;

/**
 * Portrait-only survey screen using the web view prepared by LorveraSurveyWebViewMaker; back is
 * ignored and the activity finishes as soon as it stops.
 */
public class LorveraSurveyActivity extends LorveraActivity {

	private LorveraSurveyWebView mWebView;
	private LorveraSurveyWebViewClient mWebViewClient;
	private LorveraSurveyWebChromeClient mWebChromeClient;
	
	private FrameLayout mMainLayout;
	private FrameLayout mWebViewLayout;

	private LorveraBean mLorveraBean;

	/**
	 * The full screen size is read once in onCreate. Unlike the popup, no status bar height is
	 * subtracted, and nothing resizes the web view on rotation.
	 */
	private int webViewWidth 				= 0;
	private int webViewHeight 				= 0;
	
	/**
	 * Shared by close() and closePopup(), so whichever starts first blocks the other until its
	 * animation ends.
	 */
	private boolean mPopupClosing 			= false;

	/**
	 * Read only by closePopup, so its app start and its finish() happen once.
	 */
	private boolean mAppStarted				= false;
	/**
	 * Nothing here assigns this field, so closePopup takes its first-time branch.
	 */
	private int mCurrentStartingMode 		= LorveraPopupActivity.START_POPUP_MODE_FIRST_TIME;
	
	/**
	 * Static and separate from the popup activity's flag. It is set on each ACTION_DOWN on the web
	 * view and is never reset here.
	 */
	public static boolean backgroundWebViewClicked							= false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// When banners are disabled, the activity finishes with every view field still null, which
		// the checks in onDestroy allow.
		if (!LorveraUtil.enableLorveraBanner()) {
			
			LorveraLogController.debug("[LorveraSurveyActivity] onCreate(): Disable show lorvera popup on Android 3.x");
			finish();
			
		} else {
			
			// Get parameters first
			Bundle bundle = getIntent().getExtras();

			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// A failed cast or lookup is logged and leaves mLorveraBean null rather than stopping
			// the screen.
			try {
				mLorveraBean 				= (LorveraBean) bundle.get(LORVERA_POPUP_LORVERA_BEAN_KEY);
				LorveraLogController.debug("[LorveraSurveyActivity] onCreate(): lorveraBean = [" + (mLorveraBean == null ? "null" : mLorveraBean.id) + "]");
			} catch (Exception e) {
				LorveraLogController.error("[LorveraSurveyActivity] onCreate()", e);
			}
			
			// Portrait is requested again without a condition, so it is locked even when the check
			// above found the device already in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			webViewWidth			= LorveraUtil.getScreenWidth(this);
			webViewHeight			= LorveraUtil.getScreenHeight(this);
			
			// Get information from MetaData
			getInformationFromMetaData();
			
			// Initialize elements and layout
			setMainLayout();
			// setWebViewLayout adds its frame to mMainLayout and may call closePopup, which
			// animates mMainLayout, so the main layout must come first.
			setWebViewLayout();

		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Do nothing
	}
	
	/**
	 * Same entry animation as the popup: it grows from half size about the center and fades in
	 * from 0.4 alpha over 200 ms.
	 */
	private void setMainLayout() {
		
		// Initialize and set content view
		mMainLayout = new FrameLayout(this);
		mMainLayout.setBackgroundColor(0xE6FFFFFF);
		mMainLayout.setVisibility(View.INVISIBLE);
		setContentView(mMainLayout);
		
		// Show dialog animation
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation fadeIn = new AlphaAnimation(0.4f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setFillAfter(true);
		animSet.addAnimation(fadeIn);
		ScaleAnimation scale = new ScaleAnimation(
				0.5f,
				1.0f,
				0.5f,
				1.0f,
				Animation.RELATIVE_TO_SELF, 
				0.5f, 
				Animation.RELATIVE_TO_SELF, 
				0.5f);
		scale.setDuration(200);
		scale.setFillAfter(true);
		animSet.addAnimation(scale);
		mMainLayout.startAnimation(animSet);
		
		// Show Main Layout
		mMainLayout.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Unlike the popup, the chrome client gets this activity as its root activity. The frame's
	 * params stay local because nothing resizes the web view later. The maker's web view must have
	 * no parent yet, because addView throws otherwise.
	 */
	private void setWebViewLayout() {
		
		// Initialize layout view
		if (mWebViewLayout == null) {
			mWebViewLayout = new FrameLayout(this);
		}
		mWebViewLayout.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		webViewLayoutParams.gravity = Gravity.CENTER;
		
		// Initialize WebView
		if (mWebView == null) {
			mWebView = LorveraSurveyWebViewMaker.lorveraSurveyWebView;
			mWebViewClient = LorveraSurveyWebViewMaker.lorveraSurveyWebViewClient;
			mWebChromeClient = LorveraSurveyWebViewMaker.lorveraSurveyWebChromeClient;
			
			// A missing chrome client is left to the close path of the null check below.
			if (mWebChromeClient != null) {
				mWebChromeClient.setRootActivity(this);
			}
		}
		
		if (mWebView != null && mWebViewClient != null && mWebChromeClient != null) {

			// Returns false so that the web view still handles every touch. ACTION_DOWN sets the
			// static flag and gives the view focus.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
                
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						backgroundWebViewClicked = true;
	                    if (!v.isFocused()) {
	                        v.requestFocus();
	                    }
	                    break;
					default:
						break;
					}
					
					return false;
				}
            });
			
			mWebViewClient.setSurveyActivity(this);
	
			FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
			webViewParams.gravity = Gravity.CENTER;
			mWebViewLayout.addView(mWebView, webViewParams);
			mWebView.requestFocus();
			
		} else {
			// Calls closePopup rather than close(), because close() calls mWebViewClient when its
			// animation ends and the client may be null here.
			closePopup();
		}
		
		mMainLayout.addView(mWebViewLayout, webViewLayoutParams);
		
	}
	
	/**
	 * After the animation it starts mDirectionClassName with ACTION_SEND when this is a first
	 * start and a class is set, and finishes the activity.
	 */
	private synchronized void closePopup() {

		if (!mPopupClosing) {
			
			mPopupClosing = true;
			
			// Hide dialog animation
			AnimationSet animSet = new AnimationSet(true);
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(200);
			fadeOut.setFillAfter(true);
			animSet.addAnimation(fadeOut);
			ScaleAnimation scale = new ScaleAnimation(
					1.0f,
					0.5f,
					1.0f,
					0.5f,
					Animation.RELATIVE_TO_SELF, 
					0.5f, 
					Animation.RELATIVE_TO_SELF, 
					0.5f);
			scale.setDuration(200);
			scale.setFillAfter(true);
			animSet.addAnimation(scale);
			mMainLayout.startAnimation(animSet);
	
			// Set listener
			animSet.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {

					if (!mAppStarted) {

						mAppStarted	= true;
						
						// First-time mode starts mDirectionClassName when one was read from the
						// manifest, and finishes either way. Resume mode only finishes.
						if (mCurrentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FIRST_TIME) {
							
							if (mDirectionClassName != null) {
	
								LorveraLogController.debug("[LorveraSurveyActivity] closeBanner(): start up application");
								// setClassName with a Context resolves the class in this app's
								// package. startActivity throws if no matching activity is
								// declared.
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setClassName(LorveraSurveyActivity.this, mDirectionClassName);
								LorveraSurveyActivity.this.startActivity(intent);
	
								LorveraLogController.debug("[LorveraSurveyActivity] onAnimationEnd()");
	
							}
							finish();
							
						} else if (mCurrentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME) {
							
							LorveraLogController.debug("[LorveraSurveyActivity] currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
							finish();
							
						}
					}

					// Resetting lets a later close path animate again, but mAppStarted keeps this
					// branch from running twice.
					mPopupClosing = false;
					
				}

			});
			
			mMainLayout.setVisibility(View.GONE);
			
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Every stop finishes the survey; there is no orientation exception like the popup's.
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {

		// Remove all views first to avoid memory leak; the layouts stay null when onCreate finished
		// early, and the web view when the maker had none.
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			// mWebViewLayout is non-null whenever mMainLayout is, because onCreate builds them
			// back to back.
			mWebViewLayout.removeAllViews();
		}
		if (mWebView != null) {
			mWebView.removeAllViews();
			
			// Destroy web view
			mWebView.destroy();
			mWebView = null;
		}

		// Destroy web view client
		mWebViewClient = null;
		mWebChromeClient = null;
		
		super.onDestroy();
		
	}
	
	/**
	 * Public entry to the protected close(), with the same animation and callback.
	 */
	public void closeActivity() {
		
		close();
		
	}
	
	/**
	 * mWebViewClient must still be non-null when the animation ends, because onAnimationEnd calls
	 * it without a check. onDestroy clears this field.
	 */
	protected synchronized void close() {

		if (!mPopupClosing) {
			
			mPopupClosing = true;
			
			// Hide dialog animation
			AnimationSet animSet = new AnimationSet(true);
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(200);
			fadeOut.setFillAfter(true);
			animSet.addAnimation(fadeOut);
			ScaleAnimation scale = new ScaleAnimation(
					1.0f,
					0.5f,
					1.0f,
					0.5f,
					Animation.RELATIVE_TO_SELF, 
					0.5f, 
					Animation.RELATIVE_TO_SELF, 
					0.5f);
			scale.setDuration(200);
			scale.setFillAfter(true);
			animSet.addAnimation(scale);
			mMainLayout.startAnimation(animSet);
	
			// Set listener
			animSet.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {

					// Call callback
					mWebViewClient.didHideSurvey();
					finish();
					
					mPopupClosing = false;
					
				}
			});
			
			mMainLayout.setVisibility(View.GONE);
			
		}
		
	}
	
}
