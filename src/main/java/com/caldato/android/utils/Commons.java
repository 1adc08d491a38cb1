/*
 * Static helpers for the app's screens and services: debug logging, JSON text cleanup, screen
 * metrics, Base64 image decoding, building Apache HttpClient requests and the client that sends
 * them, connectivity checks, and a favourites list kept as one comma-separated preference string.
 * Most channel methods map a channel index 0 to 6 onto a drawable, colour or string resource ID.
 * Where a method takes an index, passing -1 (or calling its no-argument form) reads the shared
 * StaticValue.channelIndex instead, and any unmatched index yields -1. The channel ID lookups
 * depend on StaticValue.initData having been loaded first.
 */
package com.caldato.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.caldato.android.R;
import com.caldato.android.dataModel.InitData;
import com.caldato.android.dataModel.PlayingInfo;

import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;

public class Commons {
	/**
	 * Writes to the debug log only while StaticValue.DEBUG is set; exceptions raised while logging
	 * are printed rather than passed to the caller.
	 */
	public static final void LogDebug(String tag, String msg) {
		try {
			if (StaticValue.DEBUG) {
				Log.d(tag, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trimming runs before the byte-order-mark check because trim only strips characters up to
	 * U+0020 and leaves U+FEFF in place. replace then removes every U+FEFF in the text, not just
	 * the leading one, and whitespace that followed the mark stays.
	 */
	public static final String trimJsonResult(StringBuilder sBuilder) {
		String myResult = sBuilder.toString();
		String UTF8_BOM = "\uFEFF";

		myResult = myResult.trim();
		if (myResult.startsWith(UTF8_BOM)) {
			myResult = myResult.replace(UTF8_BOM, "");
		}

		return myResult;
	}

	/**
	 * Width and height are raw pixel counts from the current display metrics, returned as floats.
	 */
	public static final float getSrceenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static final float getSrceenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Divides pixels by the density factor, so a 1080-pixel-wide screen at density 3.0 reports
	 * 360.
	 */
	public static final float getSrceenWidthinDP(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels
				/ context.getResources().getDisplayMetrics().density;
	}

	public static final float getSrceenHeightinDP(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels
				/ context.getResources().getDisplayMetrics().density;
	}

	public static final float getSrceenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Decodes Base64 with the default flags and hands the bytes to Bytes2Bimap, so empty input
	 * gives null.
	 */
	public static final Bitmap getImageBitmap(String base64) {
		return Bytes2Bimap(Base64.decode(base64, Base64.DEFAULT));
	}

	public static final Bitmap Bytes2Bimap(byte[] b) {
		// An empty array returns null without calling the decoder, and BitmapFactory also returns
		// null for bytes it cannot decode, so callers must check for null either way.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	public static final HttpPost postHttpRequest(String url,
			List<NameValuePair> parameters) {
		HttpPost connection = new HttpPost(url);

		try {
			// Form-encodes the name/value pairs as the body; if encoding fails, the error is
			// printed and the request is returned without a body.
			connection.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Asks for gzip, so response bodies may arrive compressed and whoever reads the response
		// has to handle that. The User-Agent carries StaticValue.versionName, which is 0.0 until
		// something sets it.
		connection.addHeader("Accept-Encoding", "gzip");
		connection.setHeader("User-Agent", "DBC_ANDROID_"
				+ StaticValue.versionName);

		return connection;
	}

	public static final HttpGet getHttpRequest(String url) {
		HttpGet connection = new HttpGet(url);

		connection.addHeader("Accept-Encoding", "gzip");
		connection.setHeader("User-Agent", "DBC_ANDROID_"
				+ StaticValue.versionName);

		return connection;
	}

	/**
	 * The client that runs the requests above, with StaticValue's timeouts and the JVM's proxy
	 * settings.
	 */
	public static final DefaultHttpClient getHttpClient() {
		// A new client with its own connection manager is built on every call. Both timeouts come
		// from StaticValue at 20000 ms each, and routing through ProxySelector.getDefault applies
		// the default proxy choices to each request.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), StaticValue.timeoutConnection);
		HttpConnectionParams.setSoTimeout(client.getParams(), StaticValue.timeoutSocket);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager()
				.getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

	public static final boolean isNetworkOpened(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, so the null check has
		// to come before isConnected.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public static final int getPlayingIcon() {
		return getPlayingIcon(-1);
	}

	public static final int getPlayingIcon(int channelIndex) {
		int returnValue = -1;

		// A -1 argument falls back to the playing channel. For example, channelIndex 2 selects
		// btn_hp_3_stop, while 7 or any other unmatched value leaves -1.
		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.drawable.btn_hp_1_stop;
			break;
		case 1:
			returnValue = R.drawable.btn_hp_2_stop;
			break;
		case 2:
			returnValue = R.drawable.btn_hp_3_stop;
			break;
		case 3:
			returnValue = R.drawable.btn_hp_4_stop;
			break;
		case 4:
			returnValue = R.drawable.btn_hp_5_stop;
			break;
		case 5:
			returnValue = R.drawable.btn_hp_6_stop;
			break;
		case 6:
			returnValue = R.drawable.btn_hp_7_stop;
			break;
		}

		return returnValue;
	}

	public static final int getPauseIcon() {
		return getPauseIcon(-1);
	}

	public static final int getPauseIcon(int channelIndex) {
		int returnValue = -1;

		// Same index rules as getPlayingIcon, but picks the btn_hp images without the _stop
		// suffix.
		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.drawable.btn_hp_1;
			break;
		case 1:
			returnValue = R.drawable.btn_hp_2;
			break;
		case 2:
			returnValue = R.drawable.btn_hp_3;
			break;
		case 3:
			returnValue = R.drawable.btn_hp_4;
			break;
		case 4:
			returnValue = R.drawable.btn_hp_5;
			break;
		case 5:
			returnValue = R.drawable.btn_hp_6;
			break;
		case 6:
			returnValue = R.drawable.btn_hp_7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelColor() {
		return getChannelColor(-1);
	}

	public static final int getChannelColor(int channelIndex) {
		int returnValue = -1;

		// Returns a colour resource ID, not a colour value, so callers still resolve it through
		// Resources.
		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.color.channel1;
			break;
		case 1:
			returnValue = R.color.channel2;
			break;
		case 2:
			returnValue = R.color.channel3;
			break;
		case 3:
			returnValue = R.color.channel4;
			break;
		case 4:
			returnValue = R.color.channel5;
			break;
		case 5:
			returnValue = R.color.channel6;
			break;
		case 6:
			returnValue = R.color.channel7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelLine() {
		int returnValue = -1;

		// Has no index parameter and always follows StaticValue.channelIndex.
		switch (StaticValue.channelIndex) {
		case 0:
			returnValue = R.drawable.line_1;
			break;
		case 1:
			returnValue = R.drawable.line_2;
			break;
		case 2:
			returnValue = R.drawable.line_3;
			break;
		case 3:
			returnValue = R.drawable.line_4;
			break;
		case 4:
			returnValue = R.drawable.line_5;
			break;
		case 5:
			returnValue = R.drawable.line_6;
			break;
		case 6:
			returnValue = R.drawable.line_7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelName() {
		return getChannelName(-1);
	}

	public static final int getChannelName(int channelIndex) {
		int returnValue = -1;

		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.string.title_channel1;
			break;
		case 1:
			returnValue = R.string.title_channel2;
			break;
		case 2:
			returnValue = R.string.title_channel3;
			break;
		case 3:
			returnValue = R.string.title_channel4;
			break;
		case 4:
			returnValue = R.string.title_channel5;
			break;
		case 5:
			returnValue = R.string.title_channel6;
			break;
		case 6:
			returnValue = R.string.title_channel7;
			break;
		}

		return returnValue;
	}

	/**
	 * Has no no-argument overload, but -1 still falls back to StaticValue.channelIndex like the
	 * others.
	 */
	public static final int getChannelNo(int channelIndex) {
		int returnValue = -1;

		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.string.no_channel1;
			break;
		case 1:
			returnValue = R.string.no_channel2;
			break;
		case 2:
			returnValue = R.string.no_channel3;
			break;
		case 3:
			returnValue = R.string.no_channel4;
			break;
		case 4:
			returnValue = R.string.no_channel5;
			break;
		case 5:
			returnValue = R.string.no_channel6;
			break;
		case 6:
			returnValue = R.string.no_channel7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelNumberImage() {
		return getChannelNumberImage(-1);
	}

	public static final int getChannelNumberImage(int channelIndex) {
		int returnValue = -1;

		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.drawable.icon_1;
			break;
		case 1:
			returnValue = R.drawable.icon_2;
			break;
		case 2:
			returnValue = R.drawable.icon_3;
			break;
		case 3:
			returnValue = R.drawable.icon_4;
			break;
		case 4:
			returnValue = R.drawable.icon_5;
			break;
		case 5:
			returnValue = R.drawable.icon_6;
			break;
		case 6:
			returnValue = R.drawable.icon_7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelLogo() {
		return getChannelLogo(-1);
	}

	public static final int getChannelLogo(int channelIndex) {
		int returnValue = -1;

		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.drawable.logo1;
			break;
		case 1:
			returnValue = R.drawable.logo2;
			break;
		case 2:
			returnValue = R.drawable.logo3;
			break;
		case 3:
			returnValue = R.drawable.logo4;
			break;
		case 4:
			returnValue = R.drawable.logo5;
			break;
		case 5:
			returnValue = R.drawable.logo6;
			break;
		case 6:
			returnValue = R.drawable.logo7;
			break;
		}

		return returnValue;
	}

	public static final int getChannelLogob() {
		return getChannelLogob(-1);
	}

	public static final int getChannelLogob(int channelIndex) {
		int returnValue = -1;

		switch (channelIndex == -1 ? StaticValue.channelIndex : channelIndex) {
		case 0:
			returnValue = R.drawable.logo1b;
			break;
		case 1:
			returnValue = R.drawable.logo2b;
			break;
		case 2:
			returnValue = R.drawable.logo3b;
			break;
		case 3:
			returnValue = R.drawable.logo4b;
			break;
		case 4:
			returnValue = R.drawable.logo5b;
			break;
		case 5:
			returnValue = R.drawable.logo6b;
			break;
		case 6:
			returnValue = R.drawable.logo7b;
			break;
		}

		return returnValue;
	}

	public static final int getChannelPlayerBar() {
		int returnValue = -1;

		// Like getChannelLine, reads only StaticValue.channelIndex.
		switch (StaticValue.channelIndex) {
		case 0:
			returnValue = R.drawable.back_play1;
			break;
		case 1:
			returnValue = R.drawable.back_play2;
			break;
		case 2:
			returnValue = R.drawable.back_play3;
			break;
		case 3:
			returnValue = R.drawable.back_play4;
			break;
		case 4:
			returnValue = R.drawable.back_play5;
			break;
		case 5:
			returnValue = R.drawable.back_play6;
			break;
		case 6:
			returnValue = R.drawable.back_play7;
			break;
		}

		return returnValue;
	}

	/**
	 * Get the Channel ID of the Channel playing.
	 * 
	 * @return the Channel ID playing. Return -1 if the init data is not
	 *         loaded.
	 */
	public static final int getChannelID() {
		int channelID = -1;

		// Returns -1 until initData is loaded. Otherwise StaticValue.channelIndex must be a valid
		// index into the channels array, or the lookup throws.
		if (StaticValue.initData == null) {
			channelID = -1;
		} else {
			InitData.Channels[] channels = StaticValue.initData.getChannels();
			channelID = channels[StaticValue.channelIndex].getId();
		}

		return channelID;
	}

	/**
	 * Convert a Channel ID to Channel index.
	 * 
	 * @param channelID
	 * @return the Channel index, or -1 if it is not found.
	 */
	public static final int getChannelIndex(int channelID) {
		if (StaticValue.initData == null) {
			return -1;
		} else {
			InitData.Channels[] channels = StaticValue.initData.getChannels();
			// A linear scan returns the first position whose ID matches, which is the inverse of
			// getChannelID for the playing channel.
			for (int i = 0; i < channels.length; i++) {
				if (channels[i].getId() == channelID) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Convert the intent extras to Playing Info.
	 * 
	 * @param intent
	 *            The intent parameters.
	 */
	public static final PlayingInfo intentToPlayingInfo(Intent intent) {
		PlayingInfo pi = new PlayingInfo();

		// Absent extras fall back to defaults: live playback, -1 for the channel ID and play
		// index, 0 for the programme ID, and null for each string.
		pi.isLive = intent.getBooleanExtra("isLive", true);
		pi.audioUrl = intent.getStringExtra("audioUrl");
		pi.channelID = intent.getIntExtra("channelID", -1);
		pi.playindex = intent.getIntExtra("playindex", -1);
		pi.channelName = intent.getStringExtra("channelName");
		pi.programmeName = intent.getStringExtra("programmeName");
		pi.programmeImage = intent.getStringExtra("programmeImage");
		pi.programmeId = intent.getIntExtra("programmeId", 0);

		return pi;
	}

	public static final String getTimeString(int milli) {
		// Integer division drops partial seconds. For example, 3725000 ms gives 3725 s, then 62
		// min and 5 s, then 1 h and 2 min, so the result is 01:02:05. An input of 65000 ms has no
		// hour part and gives 01:05. Hours wrap at 24, so 25 hours shows as 01.
		int second = milli / 1000;
		int minute = second / 60;
		second = second % 60;
		int hour = minute / 60;
		minute = minute % 60;
		hour = hour % 24;

		if (hour > 0) {
			return new StringBuilder()
					.append(hour > 9 ? hour : ("0" + hour)).append(":")
					.append(minute > 9 ? minute : ("0" + minute)).append(":")
					.append(second > 9 ? second : ("0" + second)).toString();
		} else {
			return new StringBuilder()
					.append(minute > 9 ? minute : ("0" + minute)).append(":")
					.append(second > 9 ? second : ("0" + second)).toString();
		}
	}

	public static final boolean AddToFavorite(Context context, String newPid) {
		// Favourites are one preference string of five-digit codes joined by commas. Adding 42 to
		// an empty list stores 00042, and then adding 7 gives 00042,00007. Returns false without
		// writing when the code is already present.
		if (!checkExistinFavorite(context, newPid)) {
			// There isn't this programme
			String favorites = SharedPrefsUtil.getValue(context,
					"favorite", "");

			if (favorites.equals("")) {
				favorites = formatCode(newPid);
			} else {
				favorites += "," + formatCode(newPid);
			}

			SharedPrefsUtil.putValue(context, "favorite", favorites);

			return true;
		} else {
			// There is this programme
			return false;
		}
	}

	public static final boolean removeFromFavorite(Context context, String oldPid) {
		if (checkExistinFavorite(context, oldPid)) {
			// There is this programme
			String favorites = SharedPrefsUtil.getValue(context,
					"favorite", "");

			// Check if the Programme ID is followed by another one
			if (favorites.indexOf(formatCode(oldPid) + ",") >= 0) {
				favorites = favorites.replace(formatCode(oldPid) + ",", "");
			} else {
				// Otherwise the entry is last or alone. The first replace drops it with its
				// leading comma (00042,00007 minus 7 gives 00042), and the second clears a
				// single-entry list to empty.
				favorites = favorites.replace("," + formatCode(oldPid), "").replace(formatCode(oldPid), "");
			}

			SharedPrefsUtil.putValue(context, "favorite", favorites);

			return true;
		} else {
			// There is not this programme
			return false;
		}
	}

	public static final boolean checkExistinFavorite(Context context, String pid) {
		String favorites = SharedPrefsUtil.getValue(context, "favorite",
				"");
		favorites.indexOf(formatCode(pid));
		LogDebug("", String.valueOf(favorites.indexOf(pid)));

		// Matches the padded code anywhere in the stored string, so the result depends on the same
		// formatCode padding used when saving.
		if (favorites.indexOf(formatCode(pid)) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the String in 5 digit format.
	 * 
	 * @param code
	 */
	public static final String formatCode(String code) {
		try {
			// Pads a number to at least five digits, so 42 or " 42 " becomes 00042, and longer
			// numbers keep all their digits. Text that is not a whole number, including null,
			// comes back unchanged.
			code = String.format("%05d", Integer.parseInt(code.trim()));
		} catch (Exception e) {
		}

		return code;
	}

	public static final int getIdentifier(Context context, String name,
			String defType) {
		// Looks up a resource by name in this app's package; Resources.getIdentifier returns 0
		// when nothing matches.
		return context.getResources().getIdentifier(name, defType,
				context.getPackageName());
	}
}
