package com.lorvera.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.lorvera.android.LorveraBannerController;
import com.lorvera.android.LorveraBannerControllerListener;
import com.lorvera.android.LorveraConstant.LorveraBannerType;
import com.lorvera.android.LorveraUtil;
import com.lorvera.mediation.LorveraCustomEventBanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad SDK's example: the mediation host's part and no more. It asks LorveraCustomEventBanner for a banner as the
 * ad network's mediation SDK does, with the server parameter of the intent extra "serverParameter" (the stand-in's
 * banner by default), and adds the view that it receives to its layout. When the intent extra "popupAdCode" names an
 * ad code, it first creates a popup controller for it and calls loadAd: a popup, a video popup or a survey.
 */
public class ExampleActivity extends Activity {
	/**
	 * The server parameter used when the intent gives none.
	 */
	public static final String BANNER = "adCode=caldato_banner&appId=caldato_app";
	/** What the listeners were told, in order. */
	public final List<String> told = new CopyOnWriteArrayList<String>();
	public LinearLayout layout;
	public final LorveraCustomEventBanner banner = new LorveraCustomEventBanner();
	public LorveraBannerController popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		String popupAdCode = getIntent().getStringExtra("popupAdCode");
		// The popup is created and loaded before the banner is requested, so its calls come first
		// in `told`.
		if (popupAdCode != null) {
			popup = new LorveraBannerController(LorveraBannerType.LORVERA_BANNER_TYPE_POPUP, this, popupAdCode, "caldato_app", "",
					LorveraUtil.getScreenWidth(this), LorveraUtil.getScreenHeight(this), new LorveraBannerControllerListener() {
						public void didLoadBanner(LorveraBannerController controller) {
							told.add("didLoadBanner");
						}

						public void didShowBanner(LorveraBannerController controller) {
							told.add("didShowBanner");
						}

						public void didHideBanner(LorveraBannerController controller) {
							told.add("didHideBanner");
						}

						public void didCloseInAppBrowser(LorveraBannerController controller, String adCode) {
							told.add("didCloseInAppBrowser");
						}

						public void openInAppCallback(String url) {
							told.add("openInAppCallback " + url);
						}
					}, false, false);
			popup.loadAd();
		}
		String serverParameter = getIntent().getStringExtra("serverParameter");
		// Called as the mediation SDK would, with the label "lorvera" and null extras. The
		// received view goes into `layout`, which tests search for the banner's page.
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
