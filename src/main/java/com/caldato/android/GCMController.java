package com.caldato.android;

import android.app.Application;
import android.content.Context;

import com.caldato.android.utils.Commons;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Application class: checks the network and sends the GCM registration id to the app server.
 */
public class GCMController extends Application {
	public static final String TAG = GCMController.class.getName();

	public boolean isConnectingToInternet() {
		return Commons.isNetworkOpened(this);
	}

	/**
	 * Blocks on the network, so it must be called off the UI thread. The id counts as registered on
	 * the server only after a 2xx answer.
	 */
	public void register(Context context, String regId) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("regId", regId));
		HttpPost request = Commons.postHttpRequest(getString(R.string.api_domain) + "/gcm/register", parameters);

		DefaultHttpClient client = Commons.getHttpClient();
		try {
			int status = client.execute(request).getStatusLine().getStatusCode();
			Commons.LogDebug(TAG, "register status " + status);
			if (status >= 200 && status < 300) {
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
		} catch (IOException e) {
			Commons.LogDebug(TAG, "register failed: " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
