package com.lordara.urlimageviewhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the image at a url into an ImageView off the UI thread. Bitmaps are kept in a memory cache
 * of soft references and the downloaded files in the app's cache directory, keyed by url; a file
 * older than cacheDurationMs is fetched again. Each view shows only the image of the last url it
 * was given, so a late result for a recycled view is dropped.
 */
public final class UrlImageViewHelper {
	private static final SoftReferenceHashTable<String, Bitmap> mLiveCache = new SoftReferenceHashTable<String, Bitmap>();
	// Last url given to each view. Touched on the UI thread only.
	private static final WeakHashMap<ImageView, String> mPendingViews = new WeakHashMap<ImageView, String>();
	// Views waiting for each url being loaded, so one url is fetched once at a time. UI thread only.
	private static final HashMap<String, ArrayList<ImageView>> mPendingDownloads = new HashMap<String, ArrayList<ImageView>>();
	private static final UrlDownloader mDownloader = new HttpUrlDownloader();
	private static final Executor mExecutor = Executors.newFixedThreadPool(4);

	/**
	 * Must be called on the UI thread. The view shows defaultDrawable (null clears it) until the
	 * image arrives; a null url only clears the view.
	 */
	public static void setUrlDrawable(final ImageView imageView, final String url, Drawable defaultDrawable, final long cacheDurationMs) {
		mPendingViews.put(imageView, url);
		Bitmap bitmap = url == null ? null : mLiveCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(defaultDrawable);
		if (url == null || !mDownloader.canDownloadUrl(url))
			return;

		ArrayList<ImageView> views = mPendingDownloads.get(url);
		if (views != null) {
			views.add(imageView);
			return;
		}
		views = new ArrayList<ImageView>();
		views.add(imageView);
		mPendingDownloads.put(url, views);

		final Context context = imageView.getContext().getApplicationContext();
		final File file = new File(context.getCacheDir(), url.hashCode() + ".urlimage");
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable completion = new Runnable() {
			@Override
			public void run() {
				// A failed download falls back to the older file, if there is one.
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoaded(url, bitmap);
					}
				});
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mDownloader.allowCache() && file.exists()
						&& System.currentTimeMillis() - file.lastModified() < cacheDurationMs) {
					completion.run();
				} else {
					mDownloader.download(context, url, file.getAbsolutePath(), new UrlDownloader.UrlDownloaderCallback() {
						@Override
						public void onDownloadComplete(UrlDownloader downloader, InputStream in, String url) {
							saveStream(in, file);
						}
					}, completion);
				}
			}
		});
	}

	/**
	 * Writes to a temporary file first, so a broken download never replaces a good file.
	 */
	private static void saveStream(InputStream in, File file) {
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
			tmp.renameTo(file);
		} catch (IOException e) {
			if (Constants.LOG_ENABLED)
				Log.w(Constants.LOGTAG, "saving " + file + " failed", e);
			tmp.delete();
		}
	}

	/**
	 * Runs on the UI thread once a url has been loaded, or has failed with a null bitmap.
	 */
	private static void onLoaded(String url, Bitmap bitmap) {
		ArrayList<ImageView> views = mPendingDownloads.remove(url);
		if (bitmap == null)
			return;
		if (mDownloader.allowCache())
			mLiveCache.put(url, bitmap);
		for (ImageView view : views) {
			// A view that was given another url in the meantime keeps that one.
			if (url.equals(mPendingViews.get(view)))
				view.setImageBitmap(bitmap);
		}
	}
}
