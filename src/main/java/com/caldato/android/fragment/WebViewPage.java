/*
 * Shows either a web page or a single image in a WebView, with an optional title header. onCreate
 * reads url, img, title and hideTitle from the arguments, replacing missing strings with "". With
 * a url the page is loaded directly, and without one the img address is wrapped in the HTML
 * template and shown with zoom controls. A custom WebViewClient keeps http(s) links inside the
 * view, sends tel: links to the dialer and mailto: links to a send intent, and hides the loading
 * view when a page finishes. The back button steps back through the WebView history before leaving
 * the fragment.
 */
package com.caldato.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.basic.MasterFragment;

public class WebViewPage extends MasterFragment {
	private WebView webView;
	private String url = "", img = "", title = "";
	/**
	 * Only true when the arguments ask for it; getBoolean defaults to false.
	 */
	private Boolean hideTitle = false;
	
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
			url = (parameters.getString("url")!=null)?parameters.getString("url"):"";
			img = (parameters.getString("img")!=null)?parameters.getString("img"):"";
			title = (parameters.getString("title")!=null)?parameters.getString("title"):"";
			hideTitle = parameters.getBoolean("hideTitle",false);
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
				if (webView.canGoBack()){
					webView.goBack();
				}else{
					gotoPreviousFragment();
				}
			}
		});
		
		if (hideTitle){
			// The whole header block is hidden, so the title text is never set.
			fragmentView.findViewById(R.id.webview_header).setVisibility(View.GONE);
		}else{
			TextView tv_header = (TextView)fragmentView.findViewById(R.id.tv_header);
			tv_header.setText(title);
		}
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
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVisibility(View.VISIBLE);
		
		webView.setVisibility(View.VISIBLE);
		
		if (!url.equals("")){
			webView.loadUrl(url);
		}else{
			// For img "a.jpg" this yields <img width='320' src="a.jpg"/>, which replaces the %s in
			// the template.
			String bodyHtml = "<img width='320' src=\"" + img + "\"/>";
			String html = String.format(BROSWER_HTML_FORMAT,bodyHtml);
			// With a null base URL the page has no origin to resolve relative paths against, so
			// img needs a full address.
			webView.loadDataWithBaseURL(null, html,"text/html", "utf-8", null);
			// The loading view is hidden right away for the image case instead of waiting for
			// onPageFinished.
			fragmentView.findViewById(R.id.webview_loading).setVisibility(View.GONE);
			webView.getSettings().setBuiltInZoomControls(true);
		}
		
		// Installed after loadUrl is called; it applies to link navigation from this point on, and
		// hides the loading image when the page has finished.
		webView.setWebViewClient(new WebViewClient(){
				@Override
	            public boolean shouldOverrideUrlLoading(WebView wView, String url) {
	            	// The "http" prefix also matches "https" addresses, which are loaded in this
	            	// same WebView.
	            	if (url.startsWith("http") || url.startsWith("https")) {
	        		    // normal web browsing
	            		wView.loadUrl(url);
	        		    return true;
	        		} else if (url.startsWith("tel:")) {
	        		    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        		    // No chooser is used; if no app can handle the intent, startActivity
	        		    // throws ActivityNotFoundException.
	        		    startActivity(intent);
	        		} else if (url.startsWith("mailto:")) {
	        			Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        			sendIntent.setType("application/octet-stream");
	        			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {url.replace("mailto:", "")});
	        			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
	        			sendIntent.putExtra(Intent.EXTRA_TEXT, "");
	        			startActivity(sendIntent);
	        		}else{
	        			// Any other scheme is left to the WebView's own handling.
	        			return false;
	        		}
	        		// Returned after the dialer or mail intent, so the WebView does not try to
	        		// load those schemes itself.
	        		return true;	
	        	}

				@Override
				public void onPageFinished(WebView view, String url) {
					fragmentView.findViewById(R.id.webview_loading).setVisibility(View.GONE);
				}
	    });
	}
}
