package com.lorvera.android.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorvera.android.LorveraConstant;

import java.io.IOException;
import java.util.Vector;

/**
 * LorveraGATracker.java
 * @description Send google analytics tracker.
 */
public class LorveraGATracker {
	/**
	 * Created by the first getInstance call, which also starts the local server; getInstance does
	 * not synchronize.
	 */
	private static LorveraGATracker instance = null;
	private Vector<LorveraGATrackerObject> trackers;
	private boolean isSending = false;
	private Activity activity;

	/**
	 * constructor; starts the local HTTP server.
	 */
	private LorveraGATracker() {
		this.trackers = new Vector<LorveraGATrackerObject>();
		// Started once, with the singleton; a start failure is only logged.
		LorveraHTTPServer server = new LorveraHTTPServer();
		try {
			server.start();
		} catch (IOException e) {
			LorveraLogController.error("[LorveraGATracker] LorveraGATracker()", e);
		}
	}

	/**
	 * 
	 * @return LorveraGATracker instance
	 */
	public static LorveraGATracker getInstance() {
		if (LorveraGATracker.instance == null) {
			LorveraGATracker.instance = new LorveraGATracker();
		}
		return LorveraGATracker.instance;
	}

	/**
	 * add google analytic tracker to queue
	 * @param category
	 * @param action
	 * @param label
	 * @return always true
	 */
	public boolean addTrack(String category, String action, String label) {
		// The queue head is the event in flight; it is removed only when its load finishes or
		// fails.
		this.trackers.add(new LorveraGATrackerObject(category, action, label));
		// isSending keeps one WebView loading at a time; later events wait in the queue.
		if (!this.isSending) {
			this.startSendTrackRecord();
		}
		return true;
	}

	/**
	 * start sending tracker to GA server.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void startSendTrackRecord() {
		// setActivity must have been called first, because the WebView and its container come from
		// that activity.
		if (this.trackers.size() > 0) {
			this.isSending = true;

			WebView webView = new WebView(this.activity);
			LorveraGATrackerObject trackObj = this.trackers.get(0);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			webView.setBackgroundColor(Color.TRANSPARENT);

			webView.getSettings().setJavaScriptEnabled(true);
			this.activity.addContentView(webView, params);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Removing the view here leaves its parent null, which onPageFinished checks.
					ViewGroup viewParent = (ViewGroup) view.getParent();
					viewParent.removeView(view);
					LorveraGATracker.this.isSending = false;

					// The failed event is dropped, as a sent one is, so it is not retried at once
					// without end.
					if (LorveraGATracker.this.trackers.size() > 0) {
						LorveraGATracker.this.trackers.remove(0);
						if (LorveraGATracker.this.trackers.size() > 0) {
							LorveraGATracker.this.startSendTrackRecord();
						}
					}

					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					ViewGroup viewParent = (ViewGroup) view.getParent();
					// After a failed load onReceivedError has already removed the view and moved on.
					if (viewParent == null) {
						return;
					}
					viewParent.removeView(view);
					LorveraGATracker.this.isSending = false;
					if (LorveraGATracker.this.trackers.size() > 0) {
						LorveraGATracker.this.trackers.remove(0);
						if (LorveraGATracker.this.trackers.size() > 0) {
							LorveraGATracker.this.startSendTrackRecord();
						}
					}

					super.onPageFinished(view, url);
				}
			});
			LorveraLogController.debug("[LorveraGATracker] GA request send");
			// Each field is URI-encoded into the query of a page on the local port.
			webView.loadUrl("http://127.0.0.1:" + LorveraConstant.LORVERA_LOCAL_HTTP_PORT + "/share.html?category="
					+ Uri.encode(trackObj.getCategory()) + "&action=" + Uri.encode(trackObj.getAction())
					+ "&label=" + Uri.encode(trackObj.getLabel()));
		}
	}

	/**
	 * set parent activity.
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		// Needed before the first addTrack.
		this.activity = activity;
	}
}
