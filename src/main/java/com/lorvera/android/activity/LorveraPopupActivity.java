/*
 * Shows a web view, prepared in advance by LorveraPopupWebViewMaker, inside a centered white frame
 * with a close button over a nearly opaque background. onCreate reads the bean and the landscape
 * flag from the intent extras and locks the orientation. It then takes the web view size from
 * LorveraInformationGetter and builds the main layout, the frame and the close button. The close
 * button, the back key and a missing web view or client all end in close(), which plays a 200 ms
 * shrink-and-fade. onConfigurationChanged resizes the web view on rotation, and onDestroy tells
 * the client before destroying the web view.
 */
package com.lorvera.android.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorvera.android.LorveraConstant;
import com.lorvera.android.LorveraUtil;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraInformationGetter;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraPopupWebView;
import com.lorvera.android.webview.chromeClient.LorveraPopupWebChromeClient;
import com.lorvera.android.webview.client.LorveraPopupWebViewClient;
import com.lorvera.android.webview.util.LorveraPopupWebViewMaker;

/**
 * Full-screen popup hosting a web view prepared beforehand by LorveraPopupWebViewMaker; the
 * activity finishes when it stops unless it is only restarting to change orientation.
 */
public class LorveraPopupActivity extends LorveraActivity {
	
	public static final int LORVERA_POPUP_ACTIVITY_REQUEST_CODE 				= 62511;
	public static final int LORVERA_POPUP_ACTIVITY_RESULT_CODE				= 65874;
	
	// Starting mode
	public static final int START_POPUP_MODE_FIRST_TIME 					= 0;
	public static final int START_POPUP_MODE_FROM_RESUME 					= 1;
	
	// WebView
	private LorveraPopupWebView mWebView;
	private LorveraPopupWebViewClient mWebViewClient;
	private LorveraPopupWebChromeClient mWebChromeClient;
	
	// Layout & Elements
	private FrameLayout mMainLayout;
	private FrameLayout mWebViewLayout;
	private FrameLayout.LayoutParams mWebViewParams;
	private FrameLayout.LayoutParams mWebViewLayoutParams;

	// Image
	private ImageView mCloseButton;
	private Bitmap mCloseBitmap;
	
	// Information
	private LorveraInformationGetter mInformationGetter;
	
	// Data
	private LorveraBean mLorveraBean;

	// Setting
	private boolean mForceLandscape 										= false;
	/**
	 * Set in onCreate when the current orientation differs from the wanted one. Nothing clears it,
	 * so it stays true for the life of this instance.
	 */
	private boolean mWillProcessOrientation 								= false;

	// Temp
	private int mCurrentStartingMode 										= START_POPUP_MODE_FIRST_TIME;
	private boolean mActivityStopped 										= false;
	
	// Adaptive screen rotation
	private int webViewWidth 												= 0;
	private int webViewHeight 												= 0;
	/**
	 * Status bar height in pixels, or 0 when the platform resource is missing. It is subtracted
	 * from the screen height whenever onConfigurationChanged resizes the web view.
	 */
	private int statusBarHeight;

	// Closing 
	private boolean mPopupClosing 											= false;

	/**
	 * Set the first time the closing animation ends, so that finish() is called only once for this
	 * instance.
	 */
	private boolean mAppStarted 											= false;

	/**
	 * Static, so it is shared by every instance. It is set on each ACTION_DOWN on the web view and
	 * is never reset in this class.
	 */
	public static boolean backgroundWebViewClicked							= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LorveraLogController.debug("[LorveraPopupActivity] onCreate()");

		// When banners are disabled, the activity finishes before any view is built, and every
		// view and client field stays null. The null checks in onDestroy rely on that.
		if (!LorveraUtil.enableLorveraBanner()) {
			
			LorveraLogController.debug("[LorveraPopupActivity] onCreate(): Disable show lorvera popup on Android 3.x");
			finish();
			
		} else {
			
			// Get parameters first
			Bundle bundle 				= getIntent().getExtras();
			// The intent must carry extras; without them bundle is null and this line throws. The
			// landscape flag defaults to false, which means portrait.
			mLorveraBean 				= (LorveraBean) bundle.get(LORVERA_POPUP_LORVERA_BEAN_KEY);
			mForceLandscape 			= bundle.getBoolean(LorveraConstant.LORVERA_POPUP_LANDSCAPE, false);
	
			statusBarHeight				= getStatusBarHeight();
			
			// A change is requested only on a mismatch, for example a device in portrait with
			// forceLandscape true. The mismatch also sets mWillProcessOrientation.
			if (mForceLandscape) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					mWillProcessOrientation = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
					mWillProcessOrientation = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			
			// The device is already in the wanted orientation. It is requested anyway so that the
			// orientation stays locked there while the popup shows.
			if (!mWillProcessOrientation) {
				
				LorveraLogController.debug("[LorveraPopupActivity] forceLandscape = [" + (mForceLandscape ? "true" : "false") + "]");
				LorveraLogController.debug("[LorveraPopupActivity] onCreate(): lorveraBean = [" + (mLorveraBean == null ? "null" : mLorveraBean.id) + "]");
				
				if (mForceLandscape) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

			}
				
			// mLorveraBean must not be null here, or this throws before any layout is built. Only
			// whether the bean has HTML is passed on to the size getter.
			boolean hasHtml = mLorveraBean.html != null;
			
			mInformationGetter	= new LorveraInformationGetter(this, mForceLandscape, hasHtml);
			webViewWidth 		= mInformationGetter.getWebViewWidth();
			webViewHeight		= mInformationGetter.getWebViewHeight();
			
			// Get information from MetaData
			getInformationFromMetaData();
			
			// Initialize elements and layout
			setMainLayout();
			// Order matters. setWebViewLayout adds its frame to mMainLayout, and setCloseButton
			// adds the button to mWebViewLayout, so each step needs the one before it.
			setWebViewLayout();
			setCloseButton();
		}
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// This needs mWebView and mWebViewParams from setWebViewLayout. A screen wider than it is
		// tall counts as landscape; newConfig is not read.
		int currentScreenWidth = LorveraUtil.getScreenWidth(this);
		int currentScreenHeight = LorveraUtil.getScreenHeight(this);
		// In landscape the width is computed first because it divides by the old height. Integer
		// division truncates. Example: params 720x1000, screen 1280x720, status bar 50 gives
		// height 670 and width 670*720/1000 = 482.
		if (currentScreenWidth > currentScreenHeight) {
			
			// Keep the web view's aspect ratio when fitting it to the landscape height
			mWebViewParams.width = (currentScreenHeight - statusBarHeight) * mWebViewParams.width / mWebViewParams.height;
			mWebViewParams.height = currentScreenHeight- statusBarHeight;
			mWebView.setLayoutParams(mWebViewParams);
			mWebViewLayout.setLayoutParams(mWebViewLayoutParams);
			
		} else {
			
			// In portrait the web view takes the full screen width and the height below the status
			// bar. The next landscape pass scales from this ratio.
			mWebViewParams.width = currentScreenWidth;
			mWebViewParams.height = currentScreenHeight - statusBarHeight;
			mWebView.setLayoutParams(mWebViewParams);
			mWebViewLayout.setLayoutParams(mWebViewLayoutParams);
			
		}
		
		
	}


	public int getStatusBarHeight() {
	    int result = 0;
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	

	// Set top level main layout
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
		// The layout grows from half to full size about its own center (pivots of 0.5 relative to
		// itself) while fading in from 0.4 alpha, over 200 ms. setFillAfter keeps the end state.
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
	 * Uses the web view and clients that LorveraPopupWebViewMaker holds in static fields. The web
	 * view must have no parent yet, because addView throws otherwise. If any of the three is null,
	 * close() starts instead, and the empty frame is still added to mMainLayout.
	 */
	@SuppressLint("NewApi")
	private void setWebViewLayout() {
		
		// Initialize layout view
		if (mWebViewLayout == null) {
			mWebViewLayout = new FrameLayout(this);
		}
		mWebViewLayout.setBackgroundColor(Color.WHITE);
		mWebViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mWebViewLayoutParams.gravity = Gravity.CENTER;
		
		// Initialize WebView
		if (mWebView == null) {
			mWebView = LorveraPopupWebViewMaker.lorveraPopupWebView;
			mWebViewClient = LorveraPopupWebViewMaker.lorveraPopupWebViewClient;
			mWebChromeClient = LorveraPopupWebViewMaker.lorveraPopupWebChromeClient;
		}
		
		if (mWebView != null && mWebViewClient != null && mWebChromeClient != null) {

			// Returns false so that the web view still handles every touch. On ACTION_DOWN it also
			// sets the static flag and gives the view focus if it lacks it.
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
			
			mWebViewClient.setPopupActivity(this);
	
			// Kept in a field because onConfigurationChanged rewrites its width and height in
			// place on each rotation.
			mWebViewParams = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
			mWebViewParams.gravity = Gravity.CENTER;
			mWebViewLayout.addView(mWebView, mWebViewParams);
			mWebView.requestFocus();

		} else {
			close();
		}
		
		mMainLayout.addView(mWebViewLayout, mWebViewLayoutParams);
		
	}
	
	private void setCloseButton() {
		
		// Get bitmap
		if (mCloseBitmap == null) {
			mCloseBitmap = LorveraUtil.getAssetBitmap(this, LorveraConstant.LORVERA_IMAGE_CLOSE_BUTTON);
		}

		// Initialize close button
		mCloseButton = new ImageButton(this);
		mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
		mCloseButton.setBackgroundResource(0);
		if (mCloseBitmap != null) {
			mCloseButton.setImageBitmap(mCloseBitmap);
		}
		
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
		// Insets the button from the frame's top-right corner by half the bitmap width. For
		// example, a 60 px wide bitmap sits 30 px below the top and 30 px in from the right.
		if (mCloseBitmap != null) {
			buttonParams.setMargins(0, mCloseBitmap.getWidth() / 2, mCloseBitmap.getWidth() / 2, 0);
		}
		
		// Set listen to close popup
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		if (mWebViewLayout != null) {
			mWebViewLayout.addView(mCloseButton, buttonParams);
		}
		
	}
	
	/**
	 * The animation reverses the entry one, scaling from 1.0 to 0.5 about the center and fading
	 * from alpha 1.0 to 0 over 200 ms. mMainLayout is set to GONE right after the animation
	 * starts. finish() is called only from onAnimationEnd.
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

					if (!mAppStarted) {
						
						mAppStarted = true;
						
						LorveraLogController.debug("[LorveraPopupActivity] currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
						finish();
					}

					// Resetting lets a later close() animate again. It cannot call finish() a
					// second time, because mAppStarted stays true.
					mPopupClosing = false;
					
				}
			});
			
			mMainLayout.setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Overrides the empty base hook to hide the close button while a custom view is shown. It does
	 * nothing if the button was never built.
	 */
	@Override
	public void startHideElementsByCustomView() {
		if (mCloseButton != null) {
			mCloseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void endHideElementsByCustomView() {
		if (mCloseButton != null) {
			mCloseButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	// Reimplement onKeyDown to detect back button
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		
	    // Back calls close() in both branches. backPressedAndNeedToClose runs first only when
	    // mWebViewLayout exists, and it may also hide a custom view or go back one page. Every
	    // key, back included, returns false without calling super.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (mWebViewLayout != null && backPressedAndNeedToClose()) {
		        close();
	    	} else {
			    // Call lorvera close animation
			    close();
	    	}
	    }
	    return false;

	}
	
	
    /**
     * Returns true only when there is no web view, or when the web view neither shows a custom
     * view nor can go back. Otherwise it hands the hide or the history step to runOnUiThread,
     * which runs it at once on the UI thread, and returns false.
     */
    public boolean backPressedAndNeedToClose() {
    	
        boolean needToClose = false;
        if (mWebView != null) {
            if (mWebChromeClient != null && mWebChromeClient.isInCustomView()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebChromeClient.onHideCustomView();
                    }
                });
            } else if (mWebView.canGoBack()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.goBack();
                    }
                });
            } else {
                needToClose = true;
            }
        } else {
            needToClose = true;
        }
        return needToClose;
        
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		mActivityStopped = true;
		super.onStop();
		
		// Every stop finishes the popup while mWillProcessOrientation is false. That is the case
		// when onCreate found the wanted orientation already set.
		if (!this.mWillProcessOrientation) {
			finish();
		}
		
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
		
		// Tell the client the popup is gone before the web view is destroyed; the fields used here
		// stay null when onCreate finished early or setWebViewLayout got no web view or clients.
		if (mWebViewClient != null) {
			mWebViewClient.didHidePopup();
		}
		
		// Remove all views first to avoid memory leak
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			// mWebViewLayout is non-null whenever mMainLayout is, because onCreate builds them one
			// after the other.
			mWebViewLayout.removeAllViews();
		}
		if (mWebView != null) {
			mWebView.removeAllViews();
			
			// Destroy web view
			mWebView.destroy();
			mWebView = null;
		}

		// Destroy close button
		if (mCloseButton != null) {
			mCloseButton.destroyDrawingCache();
			mCloseButton = null;
		}
		mCloseBitmap = null;
		
		mWebViewClient = null;
		mWebChromeClient = null;
		
		super.onDestroy();
		
	}
	
}
