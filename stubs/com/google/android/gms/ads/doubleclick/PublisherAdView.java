// Stand-in for Google Play services ads' doubleclick PublisherAdView: an empty view that shows and sends nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void loadAd(PublisherAdRequest publisherAdRequest) {
	}
}
