// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown when the services are missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	/**
	 * The library's constructor takes an error code; this one takes none.
	 */
	public GooglePlayServicesNotAvailableException() {
		super("Google Play services not available");
	}
}
