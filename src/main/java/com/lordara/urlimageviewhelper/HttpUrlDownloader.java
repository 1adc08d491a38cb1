package com.lordara.urlimageviewhelper;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches http and https urls with HttpURLConnection, which follows the JVM proxy settings. The
 * download runs on the calling thread, so it must not be called on the UI thread; completion runs
 * afterwards whether or not the download worked.
 */
public class HttpUrlDownloader implements UrlDownloader {
	private static final int TIMEOUT = 30000;

	@Override
	public void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable completion) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Throws for an HTTP error status, so the callback only sees a real body.
			InputStream in = connection.getInputStream();
			try {
				callback.onDownloadComplete(this, in, url);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (Constants.LOG_ENABLED)
				Log.w(Constants.LOGTAG, "download " + url + " failed", e);
		} finally {
			if (connection != null)
				connection.disconnect();
			completion.run();
		}
	}

	@Override
	public boolean canDownloadUrl(String url) {
		return url.startsWith("http");
	}

	@Override
	public boolean allowCache() {
		return true;
	}
}
