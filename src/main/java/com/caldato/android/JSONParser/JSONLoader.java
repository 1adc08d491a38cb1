package com.caldato.android.JSONParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.map.type.TypeFactory;

import com.caldato.android.utils.Commons;

/**
 * Shared loader behind every *JSONParser: fetches a URL off the UI thread,
 * inflates gzip, trims, maps the JSON with Jackson and fires the listeners on that background thread.
 * The retry Runnable handed to OnJSONFailed redoes the same request synchronously on the calling thread.
 */
public abstract class JSONLoader<T> {

	public interface OnCompleted<T> {
		void OnJSONCompleted(T result);
	}

	public interface OnFailed {
		void OnJSONFailed(Runnable retry, Exception e);
	}

	private static final ObjectMapper mapper = new ObjectMapper().configure(
			DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final JavaType type;
	private OnCompleted<T> completedListener;
	private OnFailed failedListener;

	protected JSONLoader(Class<T> type) {
		this(TypeFactory.defaultInstance().constructType(type));
	}

	protected JSONLoader(JavaType type) {
		this.type = type;
	}

	public void setOnJSONCompletedListener(OnCompleted<T> listener) {
		completedListener = listener;
	}

	public void setOnJSONFailedListener(OnFailed listener) {
		failedListener = listener;
	}

	public void loadJSON(String url) {
		load(url, null);
	}

	/** Starts the request on a new thread; pairs != null makes it a form POST. */
	protected void load(final String url, final List<NameValuePair> pairs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request(url, pairs);
			}
		}).start();
	}

	private void request(final String url, final List<NameValuePair> pairs) {
		T result;
		try {
			result = fetch(pairs == null ? Commons.getHttpRequest(url) : Commons.postHttpRequest(url, pairs));
		} catch (Exception e) {
			failedListener.OnJSONFailed(new Runnable() {
				@Override
				public void run() {
					request(url, pairs);
				}
			}, e);
			return;
		}
		completedListener.OnJSONCompleted(result);
	}

	private T fetch(HttpUriRequest request) throws Exception {
		DefaultHttpClient client = Commons.getHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			InputStream in = response.getEntity().getContent();
			Header encoding = response.getFirstHeader("Content-Encoding");
			if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim())) {
				in = new GZIPInputStream(in);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			reader.close();
			return mapper.readValue(Commons.trimJsonResult(sb), type);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
