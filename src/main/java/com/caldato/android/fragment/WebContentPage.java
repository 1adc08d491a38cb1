/*
 * Shows a web page whose address comes from the "url" argument, in a WebView with JavaScript on
 * and caching off. Page navigation is handed to CustomWebViewClient, which is given this fragment.
 * The back button first steps back through the WebView's history and only leaves the fragment when
 * none is left.
 */
package com.caldato.android.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.caldato.android.R;
import com.caldato.android.basic.CustomWebViewClient;
import com.caldato.android.basic.MasterFragment;

public class WebContentPage extends MasterFragment {
	private WebView webView;
	private String url = "";
	
	/**
	 * Page template with one %s slot inside a margin-free body and a 320-pixel viewport.
	 */
	public static final String BROSWER_HTML_FORMAT = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
												     "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
												     "<head>" +
												     "<meta http-equiv='X-UA-Compatible' content='chrome=1'>" +
												     "<meta name='viewport' content='width=320' />" +
												     "</head>" +
												     "<body style='text-align: center;margin: 0px;padding: 0px'>" +
												     "%s" +
												     "</body>" +
												     "</html>";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle parameters = getArguments();
		if (parameters != null){
			// A missing or null "url" becomes "", which makes initWebView skip loading and leave
			// the page blank.
			url = (parameters.getString("url")!=null)?parameters.getString("url"):"";
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.webviewpage, container, false);
		initUI();
		return fragmentView;
	}
	
	@Override
	public void initUI(){
		super.initUI();
		ImageView backbtn = (ImageView) fragmentView.findViewById(R.id.btn_back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// webView is assigned in initWebView at the end of initUI, before any click can
				// arrive.
				if (webView.canGoBack()){
					webView.goBack();
				}else{
					gotoPreviousFragment();
				}
			}
		});
		
		initWebView();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		webView = (WebView)fragmentView.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every load goes to the network rather than the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVisibility(View.VISIBLE);

		// The client is installed before loadUrl, so it also sees the first page load.
		webView.setWebViewClient(new CustomWebViewClient(WebContentPage.this));
		
		webView.setVisibility(View.VISIBLE);
		if (!url.equals("")){
			webView.loadUrl(url);
		}
	}
}
