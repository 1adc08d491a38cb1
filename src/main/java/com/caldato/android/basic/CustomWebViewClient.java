/*
 * Keeps link navigation inside the WebView: each URL it is asked to open is loaded into the same
 * view, and returning true stops the WebView handling that URL itself.
 */
package com.caldato.android.basic;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
	private MasterFragment fragment;
	
	public CustomWebViewClient(MasterFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		
		return true;
	}

}
