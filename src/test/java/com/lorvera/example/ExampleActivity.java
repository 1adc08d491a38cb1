package com.lorvera.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.lorvera.mediation.LorveraCustomEventBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad SDK's example: the mediation host's part and no more. It asks LorveraCustomEventBanner for a banner as the
 * ad network's mediation SDK does, with the server parameter of the intent extra "serverParameter" (the stand-in's
 * banner by default), and adds the view that it receives to its layout.
 */
public class ExampleActivity extends Activity {
	public static final String BANNER = "adCode=caldato_banner&appId=caldato_app";
	/** What the listener was told, in order. */
	public final List<String> told = new ArrayList<String>();
	public LinearLayout layout;
	public final LorveraCustomEventBanner banner = new LorveraCustomEventBanner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		String serverParameter = getIntent().getStringExtra("serverParameter");
		banner.requestBannerAd(new CustomEventBannerListener() {
			public void onReceivedAd(View view) {
				told.add("onReceivedAd");
				layout.addView(view);
			}

			public void onFailedToReceiveAd() {
				told.add("onFailedToReceiveAd");
			}

			public void onPresentScreen() {
				told.add("onPresentScreen");
			}

			public void onDismissScreen() {
				told.add("onDismissScreen");
			}
		}, this, "lorvera", serverParameter != null ? serverParameter : BANNER, new AdSize(), new MediationAdRequest(), null);
	}
}
