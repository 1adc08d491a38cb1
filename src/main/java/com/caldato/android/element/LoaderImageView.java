package com.caldato.android.element;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lordara.urlimageviewhelper.UrlImageViewHelper;

/**
 * ImageView that loads its picture from a URL in the background, with a one-day cache.
 */
public class LoaderImageView extends ImageView {

	public LoaderImageView(Context context) {
		super(context);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null url leaves the view as it is.
	 */
	public void setImageURL(String url) {
		if (url == null)
			return;
		UrlImageViewHelper.setUrlDrawable(this, url, null, DateUtils.DAY_IN_MILLIS);
	}
}
