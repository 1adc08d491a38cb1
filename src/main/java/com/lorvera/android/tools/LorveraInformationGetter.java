/*
 * Works out which of four size buckets (320, 640, 960, 1280) the device falls into, using the
 * activity's screen size. That bucket sizes a WebView and its HTML content, and it also picks an
 * ad code. Each constructor reads the screen, sets exactly one bucket flag and then calls
 * calcWebView, so the size getters and getAdCode rely on state fixed at construction. In forced
 * landscape the screen height is used in place of the width. getPopupAdCode does the same
 * bucketing statically, while getAdCode and getAppId read values from the application's manifest
 * meta-data.
 */
package com.lorvera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorvera.android.LorveraUtil;

public class LorveraInformationGetter {
    /**
     * Grid that HTML sizes snap to: a screen dimension is cut back to the largest multiple of this
     * before clamping.
     */
    private static final int LORVERA_WEBVIEW_SCREEN_STEP = 320;
    private static final int LORVERA_WEBVIEW_WIDTH_1X = 320;
    private static final int LORVERA_WEBVIEW_WIDTH_1_5X = 480;
    private static final int LORVERA_WEBVIEW_WIDTH_2X = 640;
    private static final int LORVERA_WEBVIEW_WIDTH_3X = 960;
    /**
     * Bucket thresholds: a screen at or above one of these belongs to that bucket, measured on the
     * width or, in forced landscape, the height. The 1.5x value is used only in calcWebView.
     */
    private static final int LORVERA_WEBVIEW_WIDTH_4X = 1280;

    private Activity rootActivity;

    private boolean forceLandscape;
    private boolean showHTML;

    /**
     * Each constructor sets exactly one of these, and getAdCode branches on them.
     */
    private boolean is1xScreen = false;
    private boolean is2xScreen = false;
    private boolean is3xScreen = false;
    private boolean is4xScreen = false;

    /**
     * Set by calcWebView; in every branch the HTML size equals the WebView size.
     */
    private int webViewWidth;
    private int webViewHeight;
    private int htmlWidth;
    private int htmlHeight;

    /**
     * Uses showHTML true, so the WebView size is snapped to the 320 grid. Example: a portrait
     * screen 1080 wide is at least 960 but below 1280, so is3xScreen is set.
     */
    public LorveraInformationGetter(Activity activity, boolean forceLandscape) {
        rootActivity = activity;
        this.forceLandscape = forceLandscape;
        this.showHTML = true;

        // Check screen type based on landscape or portrait
        int standardScreenWidth;
        if (forceLandscape)
            standardScreenWidth = LorveraUtil.getScreenHeight(rootActivity);
        else
            standardScreenWidth = LorveraUtil.getScreenWidth(rootActivity);

        if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_4X)
            is4xScreen = true;
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_3X)
            is3xScreen = true;
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_2X)
            is2xScreen = true;
        else
            is1xScreen = true;

        // Calculate html size based on landscape and portrait
        calcWebView();
    }

    /**
     * Same as the two-argument constructor, but the caller picks showHTML; false sends calcWebView
     * to the raw-size branches.
     */
    public LorveraInformationGetter(Activity activity, boolean forceLandscape,
            boolean showHTML) {
        rootActivity = activity;
        this.forceLandscape = forceLandscape;
        this.showHTML = showHTML;

        // Check screen type based on landscape or portrait
        int standardScreenWidth;
        if (forceLandscape)
            standardScreenWidth = LorveraUtil.getScreenHeight(rootActivity);
        else
            standardScreenWidth = LorveraUtil.getScreenWidth(rootActivity);

        if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_4X)
            is4xScreen = true;
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_3X)
            is3xScreen = true;
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_2X)
            is2xScreen = true;
        else
            is1xScreen = true;

        // Calculate html size based on landscape and portrait
        calcWebView();
    }

    /**
     * Static form of the bucket check: appends _4x, _3x or _2x to the given code and leaves it
     * unchanged below 640. Example: a portrait screen 720 wide returns adCode followed by _2x.
     */
    public static String getPopupAdCode(Activity activity,
            boolean forceLandscape, String adCode) {
        // Check screen type based on landscape or portrait
        int standardScreenWidth;
        if (forceLandscape)
            standardScreenWidth = LorveraUtil.getScreenHeight(activity);
        else
            standardScreenWidth = LorveraUtil.getScreenWidth(activity);
        if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_4X)
            adCode += "_4x";
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_3X)
            adCode += "_3x";
        else if (standardScreenWidth >= LORVERA_WEBVIEW_WIDTH_2X)
            adCode += "_2x";
        return adCode;
    }

    /**
     * The four branches cover every combination of forceLandscape and showHTML, so exactly one of
     * them runs.
     */
    private void calcWebView() {
        int standardScreenWidth;

        // Landscape or Portrait is unknown and ad code need to get
        if (!forceLandscape && showHTML) {
            // Get WebView size (only for portrait)
            standardScreenWidth = LorveraUtil.getScreenWidth(rootActivity);
            // Rounds down to the 320 grid, then the chain below clamps to at most 1280. Example:
            // 1080 leaves 120, giving 960 and a height of (960 / 16) * 23 = 1380. A width under
            // 320 rounds to 0 and ends up at 320.
            int subLen = standardScreenWidth % LORVERA_WEBVIEW_SCREEN_STEP;
            webViewWidth = standardScreenWidth - subLen;
            // A screen exactly 480 wide rounds to 320 but is then given 480, the only case where
            // the 1.5x width is used; widths from 481 to 639 still get 320.
            if (webViewWidth >= LORVERA_WEBVIEW_WIDTH_4X)
                webViewWidth = LORVERA_WEBVIEW_WIDTH_4X;
            else if (webViewWidth >= LORVERA_WEBVIEW_WIDTH_3X)
                webViewWidth = LORVERA_WEBVIEW_WIDTH_3X;
            else if (webViewWidth >= LORVERA_WEBVIEW_WIDTH_2X)
                webViewWidth = LORVERA_WEBVIEW_WIDTH_2X;
            else if (standardScreenWidth == LORVERA_WEBVIEW_WIDTH_1_5X)
                webViewWidth = LORVERA_WEBVIEW_WIDTH_1_5X;
            else
                webViewWidth = LORVERA_WEBVIEW_WIDTH_1X;
            // The integer division is exact because every possible width here is a multiple of 16,
            // giving a 16:23 box.
            webViewHeight = (webViewWidth / 16) * 23;

            // Get HTML size
            htmlWidth = webViewWidth;
            htmlHeight = webViewHeight;
        } else if (forceLandscape && showHTML) {
            // Get WebView size
            standardScreenWidth = LorveraUtil.getScreenHeight(rootActivity);
            // Mirrors the portrait branch with the roles swapped: the screen height is snapped and
            // becomes the WebView height, and the width is 23/16 of it. Example: 720 snaps to 640,
            // so the width is 920.
            int subLen = standardScreenWidth % LORVERA_WEBVIEW_SCREEN_STEP;
            webViewHeight = standardScreenWidth - subLen;
            if (webViewHeight >= LORVERA_WEBVIEW_WIDTH_4X)
                webViewHeight = LORVERA_WEBVIEW_WIDTH_4X;
            else if (webViewHeight >= LORVERA_WEBVIEW_WIDTH_3X)
                webViewHeight = LORVERA_WEBVIEW_WIDTH_3X;
            else if (webViewHeight >= LORVERA_WEBVIEW_WIDTH_2X)
                webViewHeight = LORVERA_WEBVIEW_WIDTH_2X;
            else if (standardScreenWidth == LORVERA_WEBVIEW_WIDTH_1_5X)
                webViewHeight = LORVERA_WEBVIEW_WIDTH_1_5X;
            else
                webViewHeight = LORVERA_WEBVIEW_WIDTH_1X;
            webViewWidth = (webViewHeight / 16) * 23;

            // Get HTML size
            htmlWidth = webViewWidth;
            htmlHeight = webViewHeight;
        } else if (!forceLandscape && !showHTML) {
            // Get WebView size (only for portrait)
            standardScreenWidth = LorveraUtil.getScreenWidth(rootActivity);
            // Without HTML the raw screen width is kept. Float division keeps the fraction until
            // the cast truncates: 1080 gives 67.5 * 23 = 1552.5, stored as 1552.
            webViewWidth = standardScreenWidth;
            webViewHeight = (int) ((webViewWidth / (float) 16) * 23);

            // Get HTML size
            htmlWidth = webViewWidth;
            htmlHeight = webViewHeight;
        } else if (forceLandscape && !showHTML) {
            // Get WebView size
            standardScreenWidth = LorveraUtil.getScreenHeight(rootActivity);
            // Landscape counterpart: the raw screen height is the WebView height, and the width is
            // 23/16 of it, truncated.
            webViewHeight = standardScreenWidth;
            webViewWidth = (int) ((webViewHeight / (float) 16) * 23);

            // Get HTML size
            htmlWidth = webViewWidth;
            htmlHeight = webViewHeight;
        }
    }

    public int getWebViewWidth() {
        return webViewWidth;
    }

    public int getWebViewHeight() {
        return webViewHeight;
    }

    public int getHtmlWidth() {
        return htmlWidth;
    }

    public int getHtmlHeight() {
        return htmlHeight;
    }

    /**
     * Passes null for the 1280 code, so on a 4x screen the manifest key lorvera_popup_adcode_1280
     * is tried first.
     */
    public String getAdCode(Context activity,
            String dynamicAdCodeFor320, String dynamicAdCodeFor640,
            String dynamicAdCodeFor960) {
        return getAdCode(activity, dynamicAdCodeFor320, dynamicAdCodeFor640, dynamicAdCodeFor960, null);
    }

    /**
     * Picks an ad code for this object's bucket. Within a bucket, a non-null caller code wins;
     * otherwise the manifest meta-data value is read. Only when that is null does the search move
     * to the next smaller bucket, in the same order, down to 320. Example: a 3x screen with all
     * caller codes null tries the _960, _640 and _320 keys in turn. The result can be null.
     */
    public String getAdCode(Context activity,
            String dynamicAdCodeFor320, String dynamicAdCodeFor640,
            String dynamicAdCodeFor960, String dynamicAdCodeFor1280) {
        // This empty default is replaced on every path, because each constructor sets one bucket
        // flag.
        String adcode = "";
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // The nested if/else chains below have no braces, so each else binds to the nearest
            // if; adding a statement to any branch needs braces to keep this structure.
            if (is1xScreen)
                if (dynamicAdCodeFor320 == null)
                    adcode = bundle.getString("lorvera_popup_adcode_320");
                else
                    adcode = dynamicAdCodeFor320;
            else if (is2xScreen)
                if (dynamicAdCodeFor640 == null) {
                    adcode = bundle.getString("lorvera_popup_adcode_640");
                    if (adcode == null)
                        if (dynamicAdCodeFor320 == null)
                            adcode = bundle.getString("lorvera_popup_adcode_320");
                        else
                            adcode = dynamicAdCodeFor320;
                } else
                    adcode = dynamicAdCodeFor640;
            else if (is3xScreen)
                if (dynamicAdCodeFor960 == null) {
                    adcode = bundle.getString("lorvera_popup_adcode_960");
                    if (adcode == null)
                        if (dynamicAdCodeFor640 == null) {
                            adcode = bundle.getString("lorvera_popup_adcode_640");
                            if (adcode == null)
                                if (dynamicAdCodeFor320 == null)
                                    adcode = bundle.getString("lorvera_popup_adcode_320");
                                else
                                    adcode = dynamicAdCodeFor320;
                        } else
                            adcode = dynamicAdCodeFor640;
                } else
                    adcode = dynamicAdCodeFor960;
            else if (is4xScreen)
                if (dynamicAdCodeFor1280 == null) {
                    adcode = bundle.getString("lorvera_popup_adcode_1280");
                    if (adcode == null)
                        if (dynamicAdCodeFor960 == null) {
                            adcode = bundle.getString("lorvera_popup_adcode_960");
                            if (adcode == null)
                                if (dynamicAdCodeFor640 == null) {
                                    adcode = bundle.getString("lorvera_popup_adcode_640");
                                    if (adcode == null)
                                        if (dynamicAdCodeFor320 == null)
                                            adcode = bundle.getString("lorvera_popup_adcode_320");
                                        else
                                            adcode = dynamicAdCodeFor320;
                                } else
                                    adcode = dynamicAdCodeFor640;
                        } else
                            adcode = dynamicAdCodeFor960;
                } else
                    adcode = dynamicAdCodeFor1280;
        } catch (Exception e) {
            // Any exception from the lookup falls back to the caller's code for the bucket alone,
            // with no meta-data and no further step down. A 4x screen with no 1280 code uses the
            // 960 code, which may itself be null.
            if (is4xScreen && dynamicAdCodeFor1280 != null)
                adcode = dynamicAdCodeFor1280;
            else if (is4xScreen && dynamicAdCodeFor1280 == null || is3xScreen)
                adcode = dynamicAdCodeFor960;
            else if (is2xScreen)
                adcode = dynamicAdCodeFor640;
            else
                adcode = dynamicAdCodeFor320;
        }
        return adcode;
    }

    /**
     * Reads the appId entry from the manifest meta-data. If the package cannot be found, it logs
     * the error and returns the empty string; a missing key gives null.
     */
    public String getAppId(Context activity) {
        String appId = "";
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            appId = bundle.getString("appId");
        } catch (PackageManager.NameNotFoundException e) {
            LorveraLogController.error("[LorveraInformationGetter] getAppId()", e, this);
        }
        return appId;
    }
}
