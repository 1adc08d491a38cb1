package com.lorvera.android.webview.util;

/**
 * The SDK's superclass of the web view makers; they inherit nothing from it.
 */
public class LorveraWebViewMaker {
}
