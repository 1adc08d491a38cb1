package com.lorvera.android.webview.util;

/**
 * Stand-in for the SDK's missing superclass of the web view makers; they inherit nothing from it.
 */
public class LorveraWebViewMaker {
}
