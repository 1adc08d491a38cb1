// Stand-in for Google Play services ads' doubleclick PublisherAdRequest: carries nothing.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
