package com.lordara.urlimageviewhelper;

import android.content.Context;

import java.io.InputStream;

/**
 * An interface for downloaders that fetch urls and return the results in an InputStream.
 */
public interface UrlDownloader {
    /**
     * Receives the stream for a finished download, together with the downloader and the url it
     * came from.
     */
    public interface UrlDownloaderCallback {
        public void onDownloadComplete(UrlDownloader downloader, InputStream in, String url);
    }
    /**
     * Fetches url and reports the result through callback. Completion is a separate Runnable for
     * work after the download.
     */
    public void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable completion);
    /**
     * Lets a caller pick a downloader that can handle the given url.
     */
    public boolean canDownloadUrl(String url);
    /**
     * Tells whether results from this downloader may be cached.
     */
    public boolean allowCache();
}
