// Stand-in for Google Play services' AdvertisingIdClient: behaves as on a device without Google Play services.
package com.google.android.gms.ads.identifier;

import java.io.IOException;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingIdClient {

	/**
	 * Always throws, unlike the real call, which does so only without Google Play services.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException();
	}

	public static final class Info {

		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
