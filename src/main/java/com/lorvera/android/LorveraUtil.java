package com.lorvera.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lorvera.android.bean.LorveraBean;
import com.lorvera.android.tools.LorveraLogController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * This class defined many useful utilities and constant that
 * will be used by other Java class all over Lorvera SDK.
 */
public class LorveraUtil {
	/**
	 * Fallback density used when asset lookup walks down past 1x.
	 */
	private static final float defaultDensity = 4.0f;
	/**
	 * Asset file names start with density times 320. For example, density 3 gives "960_".
	 */
	private static final int baselinePixel = 320;

	/**
	 * Check if Lorvera Banner is enabled.
	 * @return always <code>true</code>.
	 */
	public static boolean enableLorveraBanner() {
		return true;
	}

	/**
	 * Check if Lorvera devices support HardwareAccelerated.
	 * @return for Honeycomb or above, return <code>true</code>, otherwise,
	 * return <code>false</code>.
	 */
	public static boolean supportHardwareAccelerated() {
		//Defined from system
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Get the pixel depends on the density of the screen.
	 *
	 * @param act Your current activity, it will get density of the screen from this param
	 * @param dp The pixel without density
	 * @return The pixel that calculated with density of the screen.
	 */
	public static int getRealPixel(Activity act, int dp) {
		float density = act.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest. For example, 10 dp at density 1.5
		// gives 15.5, which becomes 15.
		return (int) (dp * density + 0.5f);
	}
	/**
	 * Get the pixel depends on the density of the screen.
	 *
	 * @param ctx Your current context, it will get density of the screen from this param
	 * @param dp The pixel without density
	 * @return The pixel that calculated with density of the screen.
	 */
	public static int getRealPixel(Context ctx, int dp) {
		float density = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Create html image banner code.
	 *
	 * @param imgSrc The link to the real banner image.
	 * @param link The final url when user click the banner.
	 * @param width Unused.
	 * @param height Unused.
	 * @return The html code of banner. This string can be used
	 * directly with WebView.loadData() or WebView.loadDataWithBaseURL()
	 */
	public static String makeBanner(String imgSrc, String link, int width, int height) {
		String html = 
				"<html>"+
						"<head>"+
						"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, user-scalable=1\" />"+
						"<style>"+
						"body{margin:0;font-size:x-small;}"+
						".ads{"+
						"text-align:right;"+
						"padding-right:5;"+
						"color:#000000;"+
						"font-size:8pt;"+
						"font-family:Helvetica"+
						"}"+
						".adsHot{"+
						"color:#E05C12;"+
						"font-weight:bold;"+
						"}"+
						".adsMob{"+
						"color:#9DB103;"+
						"font-weight:bold;"+
						"}"+
						"</style>"+
						"<script type=\"text/javascript\">"+
						"function getImageWidth() {var img = document.getElementsByTagName(\"img\");return img[0].naturalWidth;}"+
						"function getImageHeight() {var img = document.getElementsByTagName(\"img\");return img[0].naturalHeight;}"+
						"function setImageSize(width, height) {var img = document.getElementsByTagName(\"img\");img[0].width = width;img[0].height = height;document.body.offsetLeft = 0;}"+
						"function imageOnLoad() {interface.getImageSize(getImageWidth(), getImageHeight());interface.pageIsFinishLoading();}"+
						"</script>"+
						"</head>" +
						"<body>" +
						"<div style=\"text-align:center;\">";
		// An empty or null link leaves the image without an anchor.
		if(link != null && link.length() > 0) {
			html += "<a href=\""+escapeHtml(link)+"\">";
		}

		// The image's onload calls the JavaScript bridge named "interface" with the natural size,
		// and then signals that loading has finished.
		html += "<img src=\""+escapeHtml(imgSrc)+"\" border=\"0\" width=100% height=100% onload=\"imageOnLoad()\" />";

		if(link != null && link.length() > 0) {
			html += "</a>";
		}

		html += "</div></body></html>";

		return html;
	}

	/**
	 * Create html image popup code that fits the image into the page.
	 *
	 * @param imgSrc The link to the real popup image.
	 * @param link The final url when user click the popup.
	 * @param width Unused.
	 * @param height Unused.
	 * @return The html code of popup. This string can be used
	 * directly with WebView.loadData() or WebView.loadDataWithBaseURL()
	 */
	public static String makePopup(String imgSrc, String link, int width, int height) {
		String html = null;
		String linkAttribute = escapeHtml(link);
		String imgSrcScript = escapeJavaScript(imgSrc);
		// A fixed popup size is disabled; the popup always sizes to the page body.
		int popupWidth = -1;
		int popupHeight = -1;
		// popupWidth and popupHeight are -1 above, so this fixed-size branch never runs. Only the
		// else branch builds the page.
		if(popupWidth > 0 && popupHeight > 0) {
			// A null link leaves the image unlinked, in a plain "hotmobimg" element, which the
			// onload script looks up to append the image.
			String anchorStart = "<span id=\"hotmobimg\">";
			String anchorEnd = "</span>";
			if(link != null) {
				anchorStart = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\""+linkAttribute+"\">";
				anchorEnd = "</a>";
			}

			String js = 
					"<script language=\"javascript\"> "+
							"var img; "+
							"var imageOrgWidth; "+
							"var imageOrgHeight; "+
							"function resize() { "+
							"var innerWidth = "+popupWidth+"; "+
							"var innerHeight = "+popupHeight+"; "+

							"var imageWidth = imageOrgWidth; "+
							"var imageHeight = imageOrgHeight; "+
							"var guessWidth = 0; "+
							"var guessHeight = 0; "+

							"var rate = innerWidth/imageWidth; "+
							"guessWidth = innerWidth; "+
							"guessHeight = imageHeight*rate; "+

							//height
							"if(guessHeight > innerHeight) { "+
							"var rate2 = innerHeight/imageHeight; "+
							"guessWidth = imageWidth*rate2; "+
							"guessHeight = innerHeight; "+
							"} "+

							"document.getElementById(\"img1\").style.width = guessWidth; "+
							"document.getElementById(\"img1\").style.height = guessHeight; "+
							"interface.pageIsFinishLoading();"+
							"} "+

							"window.onload = function() { "+
							"img = new Image(); "+
							"img.src = \""+imgSrcScript+"\"; "+
							"img.id = \"img1\"; "+
							"img.name = \"img1\"; "+
							"img.onload = function() { "+
							"imageOrgWidth = img.width; "+
							"imageOrgHeight = img.height; "+
							"document.getElementById(\"hotmobimg\").appendChild(img); "+
							"resize();"+
							"} "+
							"}</script>";

			html = 
					"<html>"+
							js +
							"<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\">"+
							"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\">"+
							"<tr><td><center>"+
							anchorStart +
							anchorEnd +
							"</center></td></tr></table>" +
							"</body>" +
							"</html>";
		} else {
			String anchorStart = "<span id=\"hotmobimg\">";
			String anchorEnd = "</span>";
			if(link != null) {
				anchorStart = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\""+linkAttribute+"\">";
				anchorEnd = "</a>";
			}

			// Fits the image inside the body while keeping its aspect ratio. For example, a
			// 720x1280 image in a 360x600 body first gives height 640; that is over 600, so it
			// becomes 600 high and ceil(337.5) = 338 wide.
			String js = 
					"<script language=\"javascript\"> "+
							"var img; "+
							"var imageOrgWidth; "+
							"var imageOrgHeight; "+
							"function resize() { "+
							"var innerWidth = document.body.clientWidth; "+
							"var innerHeight = document.body.clientHeight; "+

							"var imageWidth = imageOrgWidth; "+
							"var imageHeight = imageOrgHeight; "+
							"var guessWidth = 0; "+
							"var guessHeight = 0; "+

							"var rate = innerWidth/imageWidth; "+
							"guessWidth = innerWidth; "+
							"guessHeight = Math.ceil(imageHeight*rate); "+

							//height
							"if(guessHeight > innerHeight) { "+
							"var rate2 = innerHeight/imageHeight; "+
							"guessWidth = Math.ceil(imageWidth*rate2); "+
							"guessHeight = innerHeight; "+
							"} "+

							"document.getElementById(\"img1\").style.width = guessWidth; "+
							"document.getElementById(\"img1\").style.height = guessHeight; "+
							"interface.pageIsFinishLoading();"+
							"} "+

							"window.onload = function() { "+
							"img = new Image(); "+
							"img.src = \""+imgSrcScript+"\"; "+
							"img.id = \"img1\"; "+
							"img.name = \"img1\"; "+
							"img.onload = function() { "+
							"imageOrgWidth = img.width; "+
							"imageOrgHeight = img.height; "+
							"document.getElementById(\"hotmobimg\").appendChild(img); "+
							"resize(); "+
							"} "+
							"}</script>";

			html = 
					"<html>"+
							js +
							"<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\">"+
							"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\">"+
							"<tr><td><center>"+
							anchorStart +
							anchorEnd +
							"</center></td></tr></table>" +
							"</body>" +
							"</html>";
		}

		return html;
	}

	/**
	 * Null passes through unchanged, so a caller must handle a null result.
	 */
	private static String escapeHtml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private static String escapeJavaScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Store the Lorvera survey should be update or not.
	 * @param act Your current activity.
	 * @return <code>true</code> for can load a new survey from Lorvera server,
	 * <code>false</code> otherwise.
	 */
	public static boolean shouldLoadNewSurvey(Activity act) {
		SharedPreferences lorveraSurveyPrefs = act.getSharedPreferences(LorveraConstant.LORVERA_SURVEY_PREF_KEY, Context.MODE_PRIVATE);
		Map<String, ?> surveys = lorveraSurveyPrefs.getAll();
		if (!surveys.isEmpty()) {
			//There are un-submit survey in app
			LorveraLogController.debug("[LorveraUtil] No data stored in shared preferences, submitSurveyResult() end.");
		} else {
			/* Get the last survey time from the preference */
			SharedPreferences settings = act.getSharedPreferences(LorveraConstant.LORVERA_GENERAL_PREF_KEY, Context.MODE_PRIVATE);
			// The default is -1, so a device with no stored time passes the week check on its
			// first call.
			long lastSurveyTime = settings.getLong("lastSurveyTime", -1);

			/* Get current time */
			long currentTime = System.currentTimeMillis() / 1000L;
			LorveraLogController.debug("[LorveraUtil] currentTime "+currentTime+" lastSurveyTime "+lastSurveyTime);

			/* Should show new survey or not */
			if ((currentTime-lastSurveyTime) > 604800) {
				//86400 * 7 = 604800 is ONE Week

				/* Store setting */
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastSurveyTime", currentTime);
				editor.commit();

				return true;
			}
		}

		return false;
	}

	/**
	 * Check if network is connected.
	 * @param context Current context.
	 * @return <code>true</code> if connected, <code>false</code> otherwise. 
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only mobile and wifi are checked. Other network types count as disconnected.
		return 	(mNetwork != null && mNetwork.isConnectedOrConnecting() && mNetwork.isConnected()) ||
				(wNetwork != null && wNetwork.isConnectedOrConnecting() && wNetwork.isConnected());
	}

	/**
	 * Get the screen width of current device.
	 *
	 * @param activity Your current activity.
	 * @return The width of current device.
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * Get the screen height of current device.
	 *
	 * @param activity Your current activity.
	 * @return The height of current device.
	 */
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * Get the screen density of current device.
	 *
	 * @param activity Your current activity.
	 * @return The density of current device.
	 */
	public static float getScreenDensity(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.density;
	}

	/**
	 * Get InputStream from an url.
	 * 
	 * @param activity Current activity.
	 * @param url URL to get data.
	 * @return InputStream
	 */
	public static InputStream getUrlToInputStream(Activity activity, String url) {
		InputStream input = null;
		Random generator = new Random();

		boolean hasNetwork = checkNetwork(activity);

		LorveraLogController.debug("[LorveraUtil] getUrlToInputStream( activity = ["+activity+"], url = ["+url+"] )");

		if (!hasNetwork) {
			LorveraLogController.debug("[LorveraUtil] getUrlToInputStream(): hasNetwork = ["+hasNetwork+"]");
			return null;
		}

		HttpURLConnection ucon = null;
		try {
			// A random query parameter is added so each request gets a distinct url. It is joined
			// with "&", so url must already contain a query string.
			String urlWithRandom = url + "&random=" + Math.abs(generator.nextInt());

			LorveraLogController.debug("[LorveraUtil] getUrlToInputStream(): connect to url = ["+urlWithRandom+"] ...");

			URL myURL = new URL(urlWithRandom);
			ucon = (HttpURLConnection) myURL.openConnection();

			ucon.setConnectTimeout(LorveraConstant.LORVERA_BANNER_CONNECTION_TIMEOUT);
			ucon.setReadTimeout(LorveraConstant.LORVERA_BANNER_READ_TIMEOUT);

			ucon.connect();
			int responseCode = ucon.getResponseCode();

			LorveraLogController.debug("[LorveraUtil] getUrlToInputStream(): connect to url = ["+urlWithRandom+"] ... responseCode = ["+responseCode+"]");

			if (responseCode == HttpURLConnection.HTTP_OK) {
				//Download input stream
				input = ucon.getInputStream();
			} else {
				ucon.disconnect();
			}
		} catch (Exception e) {
			LorveraLogController.error("[LorveraUtil] getUrlToInputStream()", e);
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		return input;
	}

	/**
	 * Returns null on a non-200 response or an IOException. Only the connect timeout is set here.
	 */
	public static Bitmap downloadImage(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.connect();

			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (IOException e) {
			LorveraLogController.error("[LorveraUtil] downloadImage()", e);
		}
		return bitmap;
	}

	/**
	 * Loads a bundled footer or button image for the screen density. Densities of 2 or more are
	 * rounded up to a whole step, so 2.625 becomes 3.
	 */
	public static Bitmap getAssetBitmap(Context ctx, String key) {
		Bitmap bitmap = null;
		float density = ctx.getResources().getDisplayMetrics().density;
		if(density >= 2.0) {
			density = (float) Math.ceil(density);
		}

		boolean alreadyFinalized = false;

		// An unknown key is rejected before the loop. Otherwise key2FileName would return null
		// inside the loop and open would be called with null.
		if(key2FileName(key, defaultDensity) == null) {
			return null;
		}

		// Step down the density on failure, then retry once from the default density.
		do {
			String fn = key2FileName(key, density);
			try {
				LorveraLogController.debug("[LorveraUtil] getAssetBitmap(): fileName = ["+fn+"]");
				LorveraLogController.debug("[LorveraUtil] getAssetBitmap(): density = ["+density+"]");
				InputStream in = ctx.getAssets().open(fn);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				LorveraLogController.error("[LorveraUtil] getAssetBitmap()", e);
				if(density >= 2.0) {
					density--;
				} else if(!alreadyFinalized) {
					density = defaultDensity;
					alreadyFinalized = true;
				} else {
					return bitmap;
				}
			}
		} while(bitmap == null);
		return bitmap;
	}
	
	/**
	 * Maps an image key to "lorvera/<density*320>_<name>.png", truncating the pixel count. For
	 * example, density 1.5 gives "480_". Unknown keys return null.
	 */
	private static String key2FileName(String key, float density) {
		if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_BACKGROUND)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_sdk_bar.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_ICON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_footer_icon.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_CLOSE_BUTTON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_popup_close_button.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_CLOSE_BUTTON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_close_button.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_BACK_BUTTON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_back_button.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_NEXT_BUTTON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_next_button.png";
		} else if(key.equals(LorveraConstant.LORVERA_IMAGE_FOOTER_SHARE_BUTTON)) {
			return "lorvera/"+((int) (density*baselinePixel))+"_lorvera_share_button.png";
		} else {
			return null;
		}
	}

	/**
	 * Check if the device is tablet. According to the resource of the device.
	 *
	 * @param context Your context of current activity.
	 * @return <code>true</code> if the device is tablet. <code>false</code> otherwise.
	 */
	public static boolean isTablet(Context context) {
		// Large and xlarge screen layouts count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Track the Lorvera action. 
	 * @param data LorveraBean
	 * @param adCode ad code
	 * @param action tracked action
	 * @param currentContext current context
	 */
	public static void track(LorveraBean data, String adCode, String action, Context currentContext) {
		String creativeId = null;
		
		// Parse creative id ...
		String imprUrl = data.url;
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(imprUrl), "UTF-8");
			for(NameValuePair p: params){
				if(p.getName().equals("c")) {
					creativeId = p.getValue();
				}
			}
		} catch (URISyntaxException e) {
			LorveraLogController.error("[LorveraUtil] track() URISyntaxException", e);
			return;
		}
		
		SharedPreferences lorveraDevicePrefs = currentContext.getSharedPreferences(LorveraConstant.LORVERA_DEVICE_ID_KEY, Context.MODE_PRIVATE);
		String deviceId = lorveraDevicePrefs.getString("lorveraDeviceId", "");

		// Nothing is tracked until a device id has been stored under "lorveraDeviceId".
		if(!deviceId.equals("")) {
			String trackingUrl = LorveraConstant.lorveraTrackingURL + 
					"?a=" + action + "&k=" + adCode +
					"&c=" + creativeId + "&i=" + deviceId;

			LorveraLogController.debug("[LorveraUtil] TrackingUrl: " + trackingUrl);

			try {
				URL url = new URL(trackingUrl);
				final HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Redirects are not followed for this connection only.
				con.setInstanceFollowRedirects(false);
				con.setConnectTimeout(10000);
				new Thread(new Runnable() {
					public void run() {
						try {
							con.getResponseCode();
						} catch (IOException e) {
							LorveraLogController.error("[LorveraUtil] track() IOException", e);
						}
					}
				}).start();
			} catch (MalformedURLException e) {
				LorveraLogController.error("[LorveraUtil] track() MalformedURLException", e);
			} catch (IOException e) {
				LorveraLogController.error("[LorveraUtil] track() IOException", e);
			}
		
		}
	}
}
