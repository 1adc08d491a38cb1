// Stand-in for Google Play services' GooglePlayServicesRepairableException: declared only, never thrown here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	/**
	 * The library's constructor also takes a status code and a repair Intent.
	 */
	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
