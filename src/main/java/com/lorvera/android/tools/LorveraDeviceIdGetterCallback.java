package com.lorvera.android.tools;

/**
 * LorveraDeviceIdGetterCallback.java
 * @description The SDK's callback of LorveraDeviceIdGetter, called on the UI
 * thread once the device id is known.
 */
public interface LorveraDeviceIdGetterCallback {
	void didDeviceIDReceived(LorveraDeviceIdGetter deviceIdGetter);
}
