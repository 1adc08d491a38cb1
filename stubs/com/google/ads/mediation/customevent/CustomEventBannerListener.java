// Stand-in for the legacy AdMob SDK's CustomEventBannerListener: the callbacks a custom banner reports to its host.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onReceivedAd(View view);

	void onFailedToReceiveAd();

	void onPresentScreen();

	void onDismissScreen();
}
