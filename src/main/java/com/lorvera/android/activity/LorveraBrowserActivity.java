/*
 * Shows a banner's link in a full-screen in-app browser. onCreate reads the ad code, campaign
 * type, URL and landscape flag from the launching intent, locks the orientation, builds a
 * screen-sized LorveraBrowser and animates it in. That view stacks a WebView with a hand-drawn
 * progress bar over a footer of back, next, share and close buttons. Closing goes through close(),
 * which animates out and finishes with a result; leaving any other way finishes on pause. The
 * static banner controller and listener must be set before launch, because onDestroy reports the
 * close to them and then clears them.
 */
package com.lorvera.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant;
import com.lorvera.android.LorveraUtil;
import com.lorvera.android.tools.LorveraGATracker;
import com.lorvera.android.tools.LorveraLogController;
import com.lorvera.android.webview.LorveraBrowserWebView;
import com.lorvera.android.webview.chromeClient.LorveraBrowserWebChromeClient;
import com.lorvera.android.webview.client.LorveraBrowserWebViewClient;

import java.util.Random;

public class LorveraBrowserActivity extends LorveraActivity implements LorveraBrowserWebViewClient.LorveraBrowserWebViewClientCallback {
    private LorveraBrowser mInAppBrowser;
    private String mLorveraURL = "";

    private boolean closeByNormalCase = false;
    /**
     * Becomes true when onCreate has to request an orientation that differs from the current
     * configuration.
     */
    private boolean willProcessOrientation = false;
    private boolean isSurvey = false;

    /**
     * Intent extra keys a launcher uses to pass the banner type and campaign type, both read as
     * serializable enums, and the URL to load.
     */
    public static final String LORVERA_BANNER_TYPE_KEY = "lorveraBannerType";
    public static final String LORVERA_CAMPAIGN_TYPE_KEY = "lorveraCampaignType";
    public static final String LORVERA_BROWSER_LOAD_URL = "lorveraBrowserLoadUrl";

    /**
     * Filled from the intent in onCreate and used as both the label and the value of the sharing
     * tracker event.
     */
    private String adCode = "";
    private boolean mForceLandscape = false;

    private LorveraConstant.LorveraBannerType mBannerType;
    private LorveraConstant.LorveraBannerCampaignType mCampaignType;

    /**
     * Static, so every instance shares them. They must be set through the setters before the
     * activity starts, because onDestroy reads them and then sets both back to null, so each
     * launch needs them set again.
     */
    private static LorveraBannerController lorveraBannerController;
    private static LorveraBannerControllerListener lorveraBannerControllerListener;

    /**
     * Guards close() so that a second call while the closing animation runs returns at once; it is
     * reset when that animation ends.
     */
    private boolean mClosing = false;

    public static void setLorveraBannerController(LorveraBannerController controller) {
        lorveraBannerController = controller;
    }

    public static void setLorveraBannerControllerListener(LorveraBannerControllerListener lorveraBannerControllerListener) {
        LorveraBrowserActivity.lorveraBannerControllerListener = lorveraBannerControllerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //HARDWARE_ACCELERATE
        if (LorveraUtil.supportHardwareAccelerated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // When the banner is disabled the activity finishes before any view is built, leaving
        // mInAppBrowser null; onDestroy, setCustomProgress and onKeyDown rely on their null checks
        // for this path.
        if (!LorveraUtil.enableLorveraBanner()) {
            LorveraLogController.debug("[LorveraBrowserActivity] LorveraInAppBanner(): Disable show lorvera banner on Android 3.x");
            finish();
        } else {
            final Intent intent = getIntent();
            mForceLandscape = intent.getBooleanExtra(LorveraConstant.LORVERA_POPUP_LANDSCAPE, false);
            // The ad code comes from the standard key and falls back to the dynamic popup key when
            // absent; it stays null if neither extra is present.
            adCode = intent.getStringExtra(LorveraConstant.LORVERA_ADCODE_KEY);
            if (adCode == null) {
                adCode = intent.getStringExtra(LORVERA_POPUP_DYNAMIC_AD_CODE_KEY);
            }
            mBannerType = (LorveraConstant.LorveraBannerType) intent.getSerializableExtra(LORVERA_BANNER_TYPE_KEY);
            mCampaignType = (LorveraConstant.LorveraBannerCampaignType) intent.getSerializableExtra(LORVERA_CAMPAIGN_TYPE_KEY);

            mLorveraURL = intent.getStringExtra(LORVERA_BROWSER_LOAD_URL);

            // Locks the screen to landscape or portrait to match the launch flag, and requests a
            // change only when the current configuration differs.
            if (mForceLandscape) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    willProcessOrientation = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    willProcessOrientation = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            int inAppBrowserWidth = LorveraUtil.getScreenWidth(this);
            int inAppBrowserHeight = LorveraUtil.getScreenHeight(this);

            // In landscape the measured height becomes the browser width and the measured width
            // its height; for a reading of 720 by 1280, the browser gets width 1280 and height
            // 720.
            if (mForceLandscape) {
                mInAppBrowser = new LorveraBrowser(this, mLorveraURL, inAppBrowserHeight, inAppBrowserWidth);
            } else {
                mInAppBrowser = new LorveraBrowser(this, mLorveraURL, inAppBrowserWidth, inAppBrowserHeight);
            }
            // Opening animation: over 200 ms the browser fades from 40% to full opacity while
            // growing from half size about its centre, and fillAfter keeps the final frame.
            AnimationSet openAnimation = new AnimationSet(true);
            AlphaAnimation alpha = new AlphaAnimation(0.4f, 1f);
            alpha.setDuration(200);
            alpha.setFillAfter(true);
            openAnimation.addAnimation(alpha);
            ScaleAnimation scale = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(200);
            scale.setFillAfter(true);
            openAnimation.addAnimation(scale);
            setContentView(mInAppBrowser);
            mInAppBrowser.startAnimation(openAnimation);
            mInAppBrowser.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Normal end of the browser. It marks the close as intended so onPause does not finish again,
     * returns LorveraPopupActivity's result code to the caller and finishes. close() reaches it
     * when its animation ends.
     */
    protected void lorveraBrowserCloseButtonClicked() {
        closeByNormalCase = true;
        setResult(LorveraPopupActivity.LORVERA_POPUP_ACTIVITY_RESULT_CODE);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the browser any other way than through close() ends it, so the browser is never
        // resumed after being backgrounded. Only lorveraBrowserCloseButtonClicked() sets
        // closeByNormalCase.
        if (!closeByNormalCase) {
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Reports the close with the static controller and its ad code before those statics are
        // cleared below.
        if (lorveraBannerControllerListener != null) {
            lorveraBannerControllerListener.didCloseInAppBrowser(lorveraBannerController, lorveraBannerController.adCode);
        }
        // the browser is not created when the banner is disabled
        if (mInAppBrowser != null) {
            mInAppBrowser.destroy();
        }
        mInAppBrowser = null;

        lorveraBannerController = null;
        lorveraBannerControllerListener = null;

        super.onDestroy();
    }

    /**
     * Runs once per closing. The first call sets mClosing and plays a 200 ms fade to transparent
     * while shrinking to half size about the centre. Later calls return until the animation's end
     * handler finishes the activity and clears the flag. synchronized covers the check-and-set of
     * mClosing.
     */
    @Override
    protected synchronized void close() {
        if (!mClosing) mClosing = true;
        else return;

        AnimationSet closeAnimation = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(200);
        alpha.setFillAfter(true);
        closeAnimation.addAnimation(alpha);
        ScaleAnimation scale = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        scale.setFillAfter(true);
        closeAnimation.addAnimation(scale);
        mInAppBrowser.startAnimation(closeAnimation);
        // Finishing waits for the end of the animation, so the activity result and finish() come
        // only after the close animation completes.
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lorveraBrowserCloseButtonClicked();
                mClosing = false;
            }
        });
        mInAppBrowser.setVisibility(View.GONE);
    }

    @Override
    public void setCustomProgress(int progress) {
        // Forwards page load progress to the drawn progress bar; the null check covers the
        // disabled-banner path, where no browser exists.
        if (mInAppBrowser != null) mInAppBrowser.setCustomProgress(progress);
    }

    /**
     * Root view of the screen: a RelativeLayout holding a LinearLayout that splits into the web
     * view area and the footer strip, with the footer icons and their larger tap areas added on
     * the root above both.
     */
    private class LorveraBrowser extends RelativeLayout {
        private LorveraActivity mActivity;

        private LorveraBrowserWebView webView;
        private LorveraBrowserWebViewClient lorveraWebViewClient;
        private LorveraBrowserWebChromeClient lorveraWebChromeClient;

        private Bitmap footerBgBitmap;
        private Bitmap footerIconBitmap;

        private Bitmap footerCloseBitmap;

        private Bitmap footerNextBitmap;
        private Bitmap footerBackBitmap;
        private Bitmap footerShareBitmap;

        private ImageView closeBitmapImageView;
        private ImageView backBitmapImageView;
        private ImageView shareBitmapImageView;
        private ImageView nextBitmapImageView;

        /**
         * The size given by the activity; _width sizes the web view, the footer, the progress bar
         * and every button position.
         */
        private int _width = 0;
        private int _height = 0;
        private String webViewLink = "";

        /**
         * Heights read from the close button and footer background bitmaps; each stays 0 when its
         * asset fails to load.
         */
        private int closeBtnHeight;

        private int footerHeight;

        private RelativeLayout footerLayout;
        private RelativeLayout webViewLayout;

        private LinearLayout backgroundLayout;

        private CustomProgressBar customProgressBar;

        private RelativeLayout closeLayout;
        private RelativeLayout shareLayout;
        private RelativeLayout nextLayout;
        private RelativeLayout backLayout;

        public LorveraBrowser(LorveraActivity context) {
            super(context);
            init(context);
        }

        public LorveraBrowser(LorveraActivity context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        /**
         * The fields must be assigned before init(), because the layout steps read mActivity,
         * webViewLink, _width and _height. A negative size skips the explicit layout params.
         */
        public LorveraBrowser(LorveraActivity context, String link, int width, int height) {
            super(context);
            mActivity = context;
            webViewLink = link;
            _width = width;
            _height = height;

            if (_width >= 0 && _height >= 0) {
                setLayoutParams(new RelativeLayout.LayoutParams(_width, _height));
            }

            init(context);
        }

        /**
         * Destroys the web view, whose override hides it first, and drops the references to it and
         * its clients. backPressedAndNeedToClose treats the resulting null webView as a request to
         * exit.
         */
        public void destroy() {
            webView.destroy();
            webView = null;
            lorveraWebViewClient = null;
            lorveraWebChromeClient = null;
        }

        /**
         * Build order matters. Footer bitmaps load first because splitLayout and the button
         * helpers read their sizes. Icons are added before the tap areas so the tap areas sit
         * above them and receive touches. The web view is added before the progress bar so the bar
         * is drawn over its bottom edge.
         */
        public void init(Context context) {
            setFocusableInTouchMode(true);
            setFocusable(true);

            backgroundLayout = new LinearLayout(context);

            // The web view and footer are stacked vertically in portrait and placed side by side
            // otherwise.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                backgroundLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            addView(backgroundLayout, params);

            getFooterElements();
            splitLayout();

            setAdFooter();
            setAdFooterCloseLayout();
            setWebView();
            setProgressBar();
        }

        private void getFooterElements() {
            footerBgBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_BACKGROUND);
            footerIconBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_ICON);

            footerCloseBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_CLOSE_BUTTON);

            footerBackBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_BACK_BUTTON);
            footerNextBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_NEXT_BUTTON);
            footerShareBitmap = LorveraUtil.getAssetBitmap(mActivity, LorveraConstant.LORVERA_IMAGE_FOOTER_SHARE_BUTTON);

            if (footerBgBitmap != null) footerHeight = footerBgBitmap.getHeight();
            if (footerCloseBitmap != null) closeBtnHeight = footerCloseBitmap.getHeight();
        }

        private void splitLayout() {
            webViewLayout = new RelativeLayout(mActivity);
            // Zero height with weight 1 lets the web view area take all the space the footer
            // leaves along the vertical axis; the footer takes its background bitmap's height, or
            // 0 without that bitmap.
            LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(_width, 0, 1);

            int h = 0;
            if (footerBgBitmap != null) {
                h = footerBgBitmap.getHeight();
            }
            footerLayout = new RelativeLayout(mActivity);
            LinearLayout.LayoutParams footerParam = new LinearLayout.LayoutParams(_width, h);

            backgroundLayout.addView(webViewLayout, webViewLayoutParams);
            backgroundLayout.addView(footerLayout, footerParam);
        }

        /**
         * Adds four invisible tap areas on the root, each footerHeight*2 wide and closeBtnHeight
         * tall at the bottom, starting half a footer height left of the matching icon. With
         * footerHeight 80 a tap area is 160 wide and begins 40 pixels before its icon. Index 0 is
         * back, 1 next, 2 share and 3 close.
         */
        private void setAdFooterCloseLayout() {
            closeLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(footerHeight * 2, closeBtnHeight);
            closeParams.addRule(CENTER_VERTICAL);
            closeParams.addRule(ALIGN_PARENT_BOTTOM);
            closeParams.setMargins(getButtonPosition(3) - footerHeight / 2, 0, footerHeight - 2, 0);
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the animated close rather than finishing directly.
                    close();
                }
            });
            addView(closeLayout, closeParams);

            shareLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(footerHeight * 2, closeBtnHeight);
            shareParams.addRule(CENTER_VERTICAL);
            shareParams.addRule(ALIGN_PARENT_BOTTOM);
            shareParams.setMargins(getButtonPosition(2) - footerHeight / 2, 0, footerHeight - 2, 0);
            shareLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs a sharing event for the ad code, then offers the current page URL as
                    // plain text through the system chooser.
                    LorveraGATracker.getInstance().setActivity(LorveraBrowserActivity.this);
                    LorveraGATracker.getInstance().addTrack(adCode, "sharing", adCode);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
                }
            });
            addView(shareLayout, shareParams);

            nextLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(footerHeight * 2, closeBtnHeight);
            nextParams.addRule(CENTER_VERTICAL);
            nextParams.addRule(ALIGN_PARENT_BOTTOM);
            nextParams.setMargins(getButtonPosition(1) - footerHeight / 2, 0, footerHeight - 2, 0);
            nextLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });
            addView(nextLayout, nextParams);

            backLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(footerHeight * 2, closeBtnHeight);
            backParams.addRule(CENTER_VERTICAL);
            backParams.addRule(ALIGN_PARENT_BOTTOM);
            backParams.setMargins(getButtonPosition(0) - footerHeight / 2, 0, footerHeight - 2, 0);
            backLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            });
            addView(backLayout, backParams);
        }

        private void setProgressBar() {
            customProgressBar = new CustomProgressBar(mActivity);
            // A strip 5 units tall, converted to pixels by getRealPixel, across the full width and
            // pinned to the bottom of the web view area.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_width, LorveraUtil.getRealPixel(mActivity, 5));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            webViewLayout.addView(customProgressBar, params);
        }

        /**
         * Footer content: the background and logo go inside footerLayout, while the four button
         * icons go on the root, aligned to the bottom and offset from the left by
         * getButtonPosition. Each part is skipped when its bitmap failed to load.
         */
        private void setAdFooter() {
            if (footerBgBitmap != null) {
                ImageView bg = new ImageView(mActivity);
                bg.setScaleType(ImageView.ScaleType.FIT_XY);
                bg.setImageBitmap(footerBgBitmap);
                RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                footerLayout.addView(bg, bgParams);
            }

            if (footerIconBitmap != null) {
                ImageView icon = new ImageView(mActivity);
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                icon.setImageBitmap(footerIconBitmap);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                footerLayout.addView(icon, iconParams);
            }

            if (footerCloseBitmap != null) {
                closeBitmapImageView = new ImageView(mActivity);
                closeBitmapImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                closeBitmapImageView.setImageBitmap(footerCloseBitmap);
                RelativeLayout.LayoutParams closeIconParams = new RelativeLayout.LayoutParams(footerCloseBitmap.getWidth(), footerCloseBitmap.getHeight());
                closeIconParams.addRule(RelativeLayout.ALIGN_LEFT);
                closeIconParams.addRule(ALIGN_PARENT_BOTTOM);
                closeIconParams.setMargins(getButtonPosition(3), 0, footerHeight - 2, 0);
                addView(closeBitmapImageView, closeIconParams);
            }

            if (footerBackBitmap != null) {
                backBitmapImageView = new ImageView(mActivity);
                backBitmapImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                backBitmapImageView.setImageBitmap(footerBackBitmap);
                RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(footerBackBitmap.getWidth(), footerBackBitmap.getHeight());
                backIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                backIconParams.addRule(ALIGN_PARENT_BOTTOM);
                backIconParams.setMargins(getButtonPosition(0), 0, footerHeight - 2, 0);
                addView(backBitmapImageView, backIconParams);
            }

            if (footerNextBitmap != null) {
                nextBitmapImageView = new ImageView(mActivity);
                nextBitmapImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                nextBitmapImageView.setImageBitmap(footerNextBitmap);
                RelativeLayout.LayoutParams nextIconParams = new RelativeLayout.LayoutParams(footerNextBitmap.getWidth(), footerNextBitmap.getHeight());
                nextIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                nextIconParams.addRule(ALIGN_PARENT_BOTTOM);
                nextIconParams.setMargins(getButtonPosition(1), 0, footerHeight - 2, 0);
                addView(nextBitmapImageView, nextIconParams);
            }

            if (footerShareBitmap != null) {
                shareBitmapImageView = new ImageView(mActivity);
                shareBitmapImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                shareBitmapImageView.setImageBitmap(footerShareBitmap);
                RelativeLayout.LayoutParams shareIconParams = new RelativeLayout.LayoutParams(footerShareBitmap.getWidth(), footerShareBitmap.getHeight());
                shareIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                shareIconParams.addRule(ALIGN_PARENT_BOTTOM);
                shareIconParams.setMargins(getButtonPosition(2), 0, footerHeight - 2, 0);
                addView(shareBitmapImageView, shareIconParams);
            }
        }

        /**
         * Left offset of footer button index 0 to 3. The first button starts at 5/12 of the width,
         * and the rest are spaced evenly over what remains, less two close-bitmap widths. For
         * _width 1200 and a 60-wide close bitmap, the start is 500 and the step is
         * (1200-120-500)/3 = 193, giving 500, 693, 886 and 1079. Without the bitmap the step is
         * 233.
         */
        private int getButtonPosition(int index) {
            int step = footerCloseBitmap == null ? (_width - _width * 5 / 12) / 3 : (_width - footerCloseBitmap.getWidth() * 2 - _width * 5 / 12) / 3;

            return step * index + _width * 5 / 12;
        }

        private void setWebView() {
            // The override hides the web view before the base destroy runs.
            webView = new LorveraBrowserWebView(mActivity) {
                @Override
                public void destroy() {
                    setVisibility(View.GONE);
                    super.destroy();
                }
            };

            // A fixed seed makes nextInt return the same id each time the browser is built.
            webView.setId(new Random(19890616).nextInt());

            //enable plugin support
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setVerticalScrollbarOverlay(true);
            webView.setHorizontalScrollbarOverlay(true);

            // The client reports back through this activity as its
            // LorveraBrowserWebViewClientCallback. The chrome client is given the web view, and
            // backPressedAndNeedToClose later asks it whether a custom view is showing.
            lorveraWebViewClient = new LorveraBrowserWebViewClient(mActivity, mCampaignType, LorveraBrowserActivity.this);
            webView.setWebViewClient(lorveraWebViewClient);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.getSettings().setDomStorageEnabled(true);

            lorveraWebChromeClient = new LorveraBrowserWebChromeClient(mActivity, mCampaignType);
            lorveraWebChromeClient.setLorveraWebView(webView);
            webView.setWebChromeClient(lorveraWebChromeClient);
            webView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!v.isFocused()) {
                                v.requestFocus();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                    return false;
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_width, LayoutParams.FILL_PARENT);
            webViewLayout.addView(webView, layoutParams);
            webView.requestFocus();

            // Loads the launch URL only when one was passed; a null link leaves the page blank.
            if (webViewLink != null) {
                webView.loadUrl(webViewLink);
            }
        }

        /**
         * Handles back inside the page. It first hides a custom view, otherwise steps back in
         * history. It returns true only when neither applies or the web view is gone, which tells
         * onKeyDown to close the activity.
         */
        public boolean backPressedAndNeedToClose() {
            LorveraLogController.debug("[LorveraBrowserActivity.LorveraBrowser] backPressedAndNeedToClose()");
            boolean needToExit = false;

            if (webView != null) {
                if (lorveraWebChromeClient != null && lorveraWebChromeClient.isInCustomView()) {
                    lorveraWebChromeClient.onHideCustomView();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    needToExit = true;
                }

            } else {
                needToExit = true;
            }

            return needToExit;
        }

        /**
         * A two-band bar painted by hand: two background gradients fill the top and bottom halves,
         * and two progress gradients overlay them with a fill proportional to progress.
         */
        private class CustomProgressBar extends LinearLayout {
            private GradientDrawable backgroundTopGradientDrawable;
            private GradientDrawable backgroundBottomGradientDrawable;

            private GradientDrawable progressBarTopGradientDrawable;
            private GradientDrawable progressBarBottomGradientDrawable;

            private int progress = 0;

            private int progressBarWidth;

            public CustomProgressBar(Context context) {
                super(context);
                // LinearLayout skips onDraw by default; this turns drawing on so onDraw paints the
                // bar.
                setWillNotDraw(false);
                setupBackgroundColor();
                setupProgressBarColor();
            }

            private void setupBackgroundColor() {
                backgroundTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFEAE8EA, 0xFFF2F2F2});
                backgroundBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFE7E5E7, 0xFFEBE9EB});
            }

            private void setupProgressBarColor() {
                progressBarTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFE13B, 0xFFFFCC00});
                progressBarBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFA800, 0xFFFFB400});
            }

            /**
             * Shows the bar for values 1 to 99 and hides it at 100 or more; 0 or a negative value
             * leaves the visibility as it was. Every call redraws.
             */
            public void setProgress(int progress) {
                this.progress = progress;

                if (this.progress > 0 && this.progress < 100) {
                    setVisibility(VISIBLE);
                } else if (this.progress >= 100) {
                    setVisibility(GONE);
                }

                invalidate();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                drawBackground(canvas);
                if (progress > 0) {
                    drawProgressBar(canvas);
                }
            }

            private void drawBackground(Canvas c) {
                backgroundTopGradientDrawable.setBounds(0, 0, getWidth(), getHeight() / 2);
                backgroundTopGradientDrawable.draw(c);
                backgroundBottomGradientDrawable.setBounds(0, getHeight() / 2, getWidth(), getHeight());
                backgroundBottomGradientDrawable.draw(c);
            }

            private void drawProgressBar(Canvas c) {
                // Fill width scales with progress: a 400-pixel bar at 25 draws 100 pixels of fill,
                // split into top and bottom half bands like the background.
                progressBarWidth = (int) (getWidth() * (progress / 100f));

                progressBarTopGradientDrawable.setBounds(0, 0, progressBarWidth, getHeight() / 2);
                progressBarTopGradientDrawable.draw(c);
                progressBarBottomGradientDrawable.setBounds(0, getHeight() / 2, progressBarWidth, getHeight());
                progressBarBottomGradientDrawable.draw(c);
            }
        }

        public void setCustomProgress(int progress) {
            if (customProgressBar != null) {
                customProgressBar.setProgress(progress);
            }
        }

    }

    /**
     * Back goes to the browser first. If the browser handled the key in the page, the method
     * returns true to consume it. Otherwise it closes with the animation unless isSurvey is set,
     * and returns false. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dontFinish = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mInAppBrowser != null) {
                if (mInAppBrowser.backPressedAndNeedToClose()) {
                    if (!isSurvey) {
                        close();
                    }
                } else {
                    dontFinish = true;
                }
            } else {
                if (!isSurvey) {
                    close();
                }
            }
        } else {
            dontFinish = super.onKeyDown(keyCode, event);
        }
        return dontFinish;
    }
}
