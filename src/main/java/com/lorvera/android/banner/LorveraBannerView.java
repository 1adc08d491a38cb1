/*
 * Shows a banner ad in a web view inside this LinearLayout and sizes the layout to what the page
 * reports. loadContent loads either the campaign's HTML as a URL or an image banner built from its
 * image and click URLs. The page calls back through the JavaScript-interface methods: resizeHeight
 * starts measuring, getContentSize and getImageSize turn a reported size into pixel layout params,
 * and failed measurements are retried on one shared Timer until a try count passes ten, when the
 * view hides and the listener gets the no-ad callback. setFadeOutDelay starts a thread that waits
 * out the delay, then shrinks the height one pixel per UI-thread step until the view is gone.
 * Measurement, fade-out and destroy post their view changes to the activity's UI thread, and share
 * width, height and the layout params.
 */
package com.lorvera.android.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.LorveraUtil;
import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraBannerWebView;
import com.lorvera.android.webview.chromeClient.LorveraBannerWebChromeClient;
import com.lorvera.android.webview.client.LorveraBannerWebViewClient;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends LorveraView, whose protected web view, clients, activity, controller and listener every
 * method here reads.
 */
@SuppressLint("NewApi")
public  class LorveraBannerView extends LorveraView {

	/**
	 * Reference width for image sizing in getImageSize: the image's aspect ratio is applied at
	 * this width, then scaled by width over it.
	 */
	private double bannerWidth = 320;
	/**
	 * Pixel size applied to the layout: width starts as the truncated constructor width, and
	 * height stays 0 until a measurement or updateViewSize sets it.
	 */
	private int height, width;

	private LorveraBean mLorveraBean;
	private Thread reloadBannerThread;
	/**
	 * Params for the web view; replaced by the measured size, and setBannerFadeOutDirection writes
	 * its gravity.
	 */
	private LayoutParams mWebViewLayoutParams;

	/**
	 * Set once getContentSize or getImageSize applies a size; after that resizeHeight does
	 * nothing.
	 */
	private boolean resized;
	public LorveraConstant.LorveraBannerCampaignType bannerCampaignType;
	private double mDisplayHeight = 1;

	private double mDisplayWidth;

	/**
	 * True only after setFadeOutDelay got a positive delay and duration while a web view was set.
	 */
	private boolean mFadeOutSetted = false;

	/**
	 * Milliseconds counted from the setFadeOutDelay call before the fade starts.
	 */
	private int mBannerFadeoutDelayMillSeconds;

	/**
	 * Milliseconds the one-pixel shrink steps are spread over.
	 */
	private int mBannerFadeoutDurationMillSeconds;

	private LorveraConstant.LorveraBannerFadeOutDirection mBannerFadeOutDirection;

	/**
	 * One Timer shared by all retry tasks, created lazily; retryEvaluateWebViewWidthAndHeight uses
	 * it without creating it, so it relies on resizeHeight's callback having made it.
	 */
	private Timer timer;

	/**
	 * Failed measurements since the last reset; both retry paths add one, the resizeHeight task
	 * resets it to 0, and a value above 10 gives up.
	 */
	private int dynamicHeightTryCount = 0;

	private boolean reloadBannerSetted = false;
	private boolean loadBannerByAutoReload = false;
	private int _intervalTime = 20000;
	private int sleepTimeInBackground = 100;

	/**
	 * The width is kept both as a double and truncated to int, so 360.7 becomes 360 pixels.
	 */
	public LorveraBannerView(Activity rootActivity, LorveraBean lorveraBean, double width) {
		super(rootActivity);
		mLorveraBean = lorveraBean;
		mDisplayWidth = width;
		this.width = (int) width;
	}

	/**
	 * Delegates first, then fills the controller and listener fields inherited from LorveraView.
	 */
	public LorveraBannerView(Activity rootActivity, LorveraBean lorveraBean, double width,
			LorveraBannerController lorveraBannerController, LorveraBannerControllerListener lorveraBannerControllerListener) {
		this(rootActivity, lorveraBean, width);
		this.lorveraBannerController = lorveraBannerController;
		this.lorveraBannerControllerListener = lorveraBannerControllerListener;
	}

	/**
	 * The web view must be set before addView. It starts, as the banner web view maker gives it,
	 * at the screen's width and 1 px high.
	 */
	public LorveraBannerView(Activity rootActivity, LorveraBean lorveraBean, double width,
			LorveraBannerController lorveraBannerController, LorveraBannerControllerListener lorveraBannerControllerListener,
			LorveraBannerWebView lorveraBannerWebView, LorveraBannerWebViewClient lorveraBannerWebViewClient,
			LorveraBannerWebChromeClient lorveraBannerWebChromeClient) {

		this(rootActivity, lorveraBean, width, lorveraBannerController, lorveraBannerControllerListener);

		// The web view must be set first, because addView below adds it.
		this.setWebView(lorveraBannerWebView);
		this.setWebViewClient(lorveraBannerWebViewClient);
		this.setWebChromeClient(lorveraBannerWebChromeClient);
		// These params stay in place until getContentSize or getImageSize replaces them with the
		// measured size.
		this.setBannerLayoutParams(new LayoutParams(getResources().getDisplayMetrics().widthPixels, 1));
		this.addView(webView, mWebViewLayoutParams);

	}

	/**
	 * The cast needs a client set through this class's setWebViewClient overload.
	 */
	public void setBannerShown(boolean isShown) {
		((LorveraBannerWebViewClient) webViewClient).setBannerShown(isShown);
	}

	public void reloadLorveraBanner() {

	}

	public boolean isStartedAutoReload() {
		return false;
	}

	/**
	 * A top fade-out pins the web view to the bottom, so it shrinks upward. A bottom fade-out pins
	 * it to the top. The layout params must already be set, and a null direction throws.
	 */
	public void setBannerFadeOutDirection(LorveraConstant.LorveraBannerFadeOutDirection direction) {
		mBannerFadeOutDirection = direction;
		if (mBannerFadeOutDirection.equals(LorveraConstant.LorveraBannerFadeOutDirection.LORVERA_BANNER_FADE_OUT_TO_TOP)) {
			mWebViewLayoutParams.gravity = Gravity.BOTTOM;
		} else if (mBannerFadeOutDirection.equals(LorveraConstant.LorveraBannerFadeOutDirection.LORVERA_BANNER_FADE_OUT_TO_BOTTOM)) {
			mWebViewLayoutParams.gravity = Gravity.TOP;
		}
	}

	/**
	 * Overloads the base setter, which already makes the web view transparent; this also makes the
	 * container transparent.
	 */
	public void setWebView(LorveraBannerWebView webView) {
		super.setWebView(webView);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * The client gets its back-reference to this view before it is stored.
	 */
	public void setWebViewClient(LorveraBannerWebViewClient bannerWebViewClient) {
		bannerWebViewClient.setBannerView(this);
		super.setWebViewClient(bannerWebViewClient);
	}

	public void setWebChromeClient(LorveraBannerWebChromeClient bannerWebChromeClient) {
		bannerWebChromeClient.setBannerView(this);
		super.setWebChromeClient(bannerWebChromeClient);
	}

	/**
	 * Only stores the values; nothing is laid out until resizeBanner or a measurement applies
	 * them.
	 */
	public void updateViewSize(int width, int height, LayoutParams webViewLayoutParams) {
		this.width = width;
		this.height = height;
		this.mWebViewLayoutParams = webViewLayoutParams;
	}

	public void setBannerLayoutParams(LayoutParams webViewLayoutParams) {
		this.mWebViewLayoutParams = webViewLayoutParams;
	}

	/**
	 * Both values are in milliseconds. If either is not positive or there is no web view, they are
	 * stored and nothing starts; each qualifying call starts another waiting thread.
	 */
	public void setFadeOutDelay(int delay, int duration) {
		mBannerFadeoutDelayMillSeconds = delay;
		mBannerFadeoutDurationMillSeconds = duration;
		if (mBannerFadeoutDelayMillSeconds > 0 && mBannerFadeoutDurationMillSeconds > 0 && webView != null) {
			mFadeOutSetted = true;
			startFadeOutDelay();
		}
	}

	/**
	 * Polls every 500 ms, so the fade starts at the first poll at or after the delay: with a 1200
	 * ms delay, checks fall near 500, 1000 and 1500 ms, and the fade starts near 1500.
	 */
	private void startFadeOutDelay() {

		if (mFadeOutSetted) {
			new Thread(new Runnable() {
				public void run() {
					if (rootActivity != null) {
						long startTime = Calendar.getInstance().getTimeInMillis();
						do {
							try {
								Thread.sleep(500);
							} catch (InterruptedException ie) {
								LorveraLogController.error("[LorveraBannerView] startFadeOutDelay()", ie);
							}
							long now = Calendar.getInstance().getTimeInMillis();
							if ((rootActivity.isFinishing()) || (now - startTime >= mBannerFadeoutDelayMillSeconds)) {
								break;
							}
						} while (true);

						// If the activity is finishing, no fade runs and the listener is not told.
						if (!rootActivity.isFinishing()) {
							custFadeOutAnimation(mBannerFadeoutDurationMillSeconds);
						}
					}
				}
			}).start();
		}

	}

	/**
	 * Cleared, with the two load flags, whenever the view is hidden by the fade-out.
	 */
	private boolean isShown = false;

	/**
	 * Runs on the fade thread: it posts one-pixel steps and sleeps duration divided by the
	 * starting height between them. With height 150 and duration 3000 it sleeps 20 ms per step;
	 * integer division makes a 100 ms duration over 150 pixels sleep 0 ms.
	 */
	private void custFadeOutAnimation(int duration) {
		// shrink the banner one pixel at a time until it is hidden

		if (webView == null) {
			return;
		}

		// Captured so the step delay stays fixed while height shrinks.
		final int orgHeight = height;

		try {
			// The loop reads height, which only the posted steps lower, so it keeps posting until
			// a step has brought it to 0.
			do {
				rootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Steps queued after the banner is hidden leave it at 0, never at a negative
						// height, which layout would read as MATCH_PARENT or WRAP_CONTENT.
						height = Math.max(height - 1, 0);
						// Sets the container's params, not the web view's, so the web view's
						// gravity decides which edge stays in place as the container shrinks.
						LorveraBannerView.super.setLayoutParams(new LinearLayout.LayoutParams(width, height));

						// Clearing the flags makes the view count as neither shown nor loaded.
						if (height <= 0) {
							setVisibility(View.GONE);
							isShown = false;
							didShowBanner = false;
							didLoadBanner = false;
						}
					}
				});

				try {
					Thread.sleep(duration / orgHeight);
				} catch (Exception ex) {
					LorveraLogController.error("[LorveraBannerView] custFadeOutAnimation()", ex);
				}
			} while (height > 0);

			// Reached only when the loop ends normally; the catch path hides the view without
			// calling didHideBanner.
			if (lorveraBannerControllerListener != null) {
				lorveraBannerControllerListener.didHideBanner(lorveraBannerController);
			}
		} catch (Exception e) {
			LorveraLogController.error("[LorveraBannerView] custFadeOutAnimation()", e);

			rootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
					isShown = false;
					didShowBanner = false;
					didLoadBanner = false;
				}
			});
		}

	}

	/**
	 * The measuring timer is cancelled, so no retry reaches the web view after it is gone. The web
	 * view is destroyed and cleared on the UI thread. Until that post runs, webView may still be
	 * non-null.
	 */
	public void destoryBanner() {
		LorveraLogController.debug("[LorveraBannerView] destoryBanner() webView = " + webView);
		if (timer != null) {
			timer.cancel();
		}
		if (webView != null) {
			LorveraLogController.debug("[LorveraBannerView] destoryBanner() webView.destroy()");
			rootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.destroy();
					webView = null;
				}
			});
		}
	}

	@JavascriptInterface
	public void pageIsFinishLoading() {
		LorveraLogController.debug("[LorveraBannerView] Page is finish loading!");
	}

	// the parent may intercept touch events only while the app is scrollable
	@JavascriptInterface
	public void appIsScrollable(final boolean scrollable) {
		LorveraLogController.debug("[LorveraBannerView] appIsScrollable(" + scrollable + ")");
		rootActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is inverted: scrollable false makes the parent stop intercepting, so
				// the web view keeps its gestures.
				webView.getParent().requestDisallowInterceptTouchEvent(!scrollable);
			}
		});

	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void resizeHeight() {
		// from 4.4 use new method evaluateJavascript
		LorveraLogController.debug("[LorveraBannerView] Start resizeHeight()");
		if ((rootActivity != null) && (resized == false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript("typeof setImageSize", new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String value) {
						if (!value.equals("function")) {
							if (timer == null) {
								timer = new Timer();
							}
							TimerTask timertask = new TimerTask() {

								@Override
								public void run() {
									dynamicHeightTryCount = 0;
									evaluateWebViewWidthAndHeight();
								}
							};
							// The task runs on the Timer thread; evaluateWebViewWidthAndHeight
							// posts its own work to the UI thread.
							timer.schedule(timertask, 700);
						}
					}
				});
			} else {
				// The page calls back getContentSize through its interface object with the body's
				// width and height, unless setImageSize is a function.
				rootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView
								.loadUrl("javascript: (typeof setImageSize === \"function\" ? void(0) : interface.getContentSize(document.body.offsetWidth, document.body.offsetHeight))");
					}
				});
			}
		}
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void evaluateWebViewWidthAndHeight() {
		rootActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript("document.body.offsetWidth", new ValueCallback<String>() {

					@SuppressLint("NewApi")
					@Override
					public void onReceiveValue(final String widthValue) {
						webView.evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {

							@Override
							public void onReceiveValue(String heightValue) {
								Log.d("HIHI", "width: " + widthValue + ", height: " + heightValue);
								Log.d("HIHI", "getContentHeight: " + webView.getContentHeight());

								try {
									int width = Integer.parseInt(widthValue);
									int height = Integer.parseInt(heightValue);

									// A zero size means the body is not laid out yet, so it is
									// measured again.
									if (width == 0 || height == 0) {
										retryEvaluateWebViewWidthAndHeight();
									} else {
										getContentSize(widthValue, heightValue);
									}
								} catch(NumberFormatException e) {
									LorveraLogController.debug("[LorveraBannerView] NumberFormatException - ", e);
									retryEvaluateWebViewWidthAndHeight();
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Each failure adds one; failures one to ten reschedule after 400 ms, and the eleventh since
	 * the last reset hides the view and sends the no-ad callback.
	 */
	private void retryEvaluateWebViewWidthAndHeight() {
		dynamicHeightTryCount++;
		LorveraLogController.debug("[LorveraBannerView] Dynamic count: " + dynamicHeightTryCount);

		if (dynamicHeightTryCount > 10) {
			setVisibility(View.GONE);
			if (lorveraBannerControllerListener != null) {
				lorveraBannerControllerListener.openNoAdCallback(lorveraBannerController);
			}
		} else {
			TimerTask timertask = new TimerTask() {

				@Override
				public void run() {
					evaluateWebViewWidthAndHeight();
				}
			};
			timer.schedule(timertask, 400);
		}
	}

	@JavascriptInterface
	public void getContentSize(String returnWidth, String returnHeight) {
		// for android 4.3 or below
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// in old version the dynamic html will call current method more times, so add a count to break the callback
			if (dynamicHeightTryCount > 10) {
				// The page calls this on the JavaScript bridge thread, so the view is hidden on the
				// UI thread, and there is no size to apply.
				rootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setVisibility(View.GONE);
						if (lorveraBannerControllerListener != null) {
							lorveraBannerControllerListener.openNoAdCallback(lorveraBannerController);
						}
					}
				});
				return;
			} else {
				// re-getContentSize on 4.3 or below if the width and height is 0, which means that old Android requires more time to load contents.

				try {
					// An unparsable or zero value sends it back for another try instead of
					// applying a size.
					int width = Integer.parseInt(returnWidth);
					int height = Integer.parseInt(returnHeight);

					if (width == 0 || height == 0) {
						retryGetContentSize();
						return;
					}
				} catch(Exception e) {
					retryGetContentSize();
					return;
				}
				
			}
		}

		if ((returnWidth != null) && (returnHeight != null)) {
			// Set before the UI post, so resizeHeight ignores calls that arrive while the size is
			// being applied.
			resized = true;

			final String finalWidth = returnWidth;
			final String finalHeight = returnHeight;
			rootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int contentWidth = Integer.parseInt(finalWidth);
					int contentHeight = Integer.parseInt(finalHeight);
					float density = getResources().getDisplayMetrics().density;

					// Converts CSS pixels to device pixels: a content height of 50 at density 3.0
					// gives 150 pixels.
					height = (int) (contentHeight * density);

					// Reusing the web view's own params keeps the gravity set by
					// setBannerFadeOutDirection; the cast needs the web view to sit in a
					// LinearLayout, as the constructor's addView makes it.
					mWebViewLayoutParams = (LayoutParams) webView.getLayoutParams();
					mWebViewLayoutParams.width = width;
					mWebViewLayoutParams.height = height;
					resizeBanner();
					webView.setLayoutParams(mWebViewLayoutParams);
					// The container takes the same params object as the web view, so both get this
					// width and height.
					LorveraBannerView.this.setLayoutParams(mWebViewLayoutParams);
					webView.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	/**
	 * Before-KitKat retry: after 400 ms the page is asked again to call getContentSize, whose
	 * count check stops the loop once the count passes 10.
	 */
	private void retryGetContentSize() {
		dynamicHeightTryCount++;
		if (timer == null) {
			timer = new Timer();
		}

		TimerTask timertask = new TimerTask() {

			@Override
			public void run() {
				rootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:interface.getContentSize(document.body.offsetWidth, document.body.offsetHeight)");
					}
				});

			}
		};
		timer.schedule(timertask, 400);
	}

	@JavascriptInterface
	public void getImageSize(String returnWidth, String returnHeight) {
		if (returnHeight != null) {
			resized = true;
			double imageWidth = Double.parseDouble(returnWidth);
			double imageHeight = Double.parseDouble(returnHeight);

			LorveraLogController.debug("[LorveraBannerView] getImageSize: " + imageWidth + " , " + imageHeight);
			double density = rootActivity.getResources().getDisplayMetrics().density;
			double finalContentHeight = bannerWidth * (imageHeight / imageWidth);
			double ratio = width / bannerWidth;
			height = (int) (finalContentHeight * ratio);

			// Converts back to CSS pixels, rounding up, for the page's setImageSize: 1080 and 168
			// at density 3 give 360.0 and 56.0.
			double finalWidth = Math.ceil(width / density);
			double finalHeight = Math.ceil(height / density);

			rootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:setImageSize('" + finalWidth + "', '" + finalHeight + "')");

					mWebViewLayoutParams = (LayoutParams) webView.getLayoutParams();
					mWebViewLayoutParams.width = width;
					mWebViewLayoutParams.height = height;
					resizeBanner();
					webView.setLayoutParams(mWebViewLayoutParams);
					LorveraBannerView.this.setLayoutParams(mWebViewLayoutParams);
					webView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Cleared when the fade-out hides the view.
	 */
	private boolean didShowBanner = false;
	private boolean didLoadBanner = false;

	@Override
	public void loadContent() {
		if (mLorveraBean.html == null || mLorveraBean.html.trim().length() == 0) {
			// height is still 0 here unless updateViewSize or a measurement has set it.
			loadImageCampaign(mLorveraBean, width, height, lorveraBannerController);
		} else {
			loadHTMLCampaign(mLorveraBean, lorveraBannerController);
		}
	}

	/**
	 * Loads nothing unless both a web view and a client are set.
	 */
	private void loadImageCampaign(LorveraBean bannerInfo, int width, int height, LorveraBannerController lorveraBannerController) {
		LorveraLogController.debug("[LorveraBannerView] loadImageCampaign from " + lorveraBannerController.toString());
		if ((webViewClient != null) && (webView != null)) {
			String imgURL = bannerInfo.img;
			String clkURL = bannerInfo.url;

			String htmlTag = LorveraUtil.makeBanner(imgURL, clkURL, width, height);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				webView.loadData(htmlTag, "text/html", "utf-8");
			} else {
				webView.loadDataWithBaseURL(null, htmlTag, "text/html", "utf-8", null);
			}
		}
	}

	/**
	 * The html field is loaded as a URL, not as markup, and only when a web view and client are
	 * set.
	 */
	private void loadHTMLCampaign(LorveraBean bannerInfo, LorveraBannerController lorveraBannerController) {
		LorveraLogController.debug("[LorveraBannerView] loadHTMLCampaign from " + lorveraBannerController.toString());
		if ((webView != null) && (webViewClient != null)) {
			webView.loadUrl(bannerInfo.html);
		}
	}

	/**
	 * Writes the stored size into the container's current params in place; callers then call
	 * setLayoutParams, which requests the new layout. Nothing happens while the container has no
	 * params.
	 */
	public void resizeBanner() {

		if (getLayoutParams() != null) {
			getLayoutParams().width = width;
			getLayoutParams().height = height;
		}
	}
}
