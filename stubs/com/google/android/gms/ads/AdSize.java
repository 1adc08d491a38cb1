// Stand-in for Google Play services ads' AdSize: only the sizes the app names.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
