/*
 * Receives the image view, bitmap and url of a finished load, plus a cache flag.
 */
package com.lordara.urlimageviewhelper;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface UrlImageViewCallback {
	public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
