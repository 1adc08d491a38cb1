/*
 * Checks InitJSONParser against the init endpoint. A load returns at once and completes on another
 * thread with seven channels. A device value the server rejects reaches the failure listener as a
 * 404 HttpResponseException. Running the Runnable handed to that listener repeats the request on
 * the calling thread.
 */
package com.caldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caldato.android.JSONParser.InitJSONParser;
import com.caldato.android.dataModel.InitData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	/**
	 * Both lists are CopyOnWriteArrayList because the listeners add to them from the loading
	 * thread while the test thread reads them.
	 */
	private final List<Object> results = new CopyOnWriteArrayList<Object>();
	private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
	private Runnable retry;

	@Test
	public void loadsGzippedJsonOffTheUiThreadAndRetriesAFailureOnTheCallingThread() throws Exception {
		AppRun.startStandIn();
		InitJSONParser parser = new InitJSONParser();
		parser.setOnJSONCompletedListener(result -> {
			threads.add(Thread.currentThread());
			results.add(result);
		});
		parser.setOnJSONFailedListener((again, e) -> {
			threads.add(Thread.currentThread());
			results.add(e);
			retry = again;
		});
		String api = RuntimeEnvironment.getApplication().getString(R.string.api_domain);

		parser.loadJSON(api + "/init?device=android");
		// Nothing is recorded straight after loadJSON, so the call does not wait for the response.
		assertEquals(0, results.size());
		AppRun.settle(1500);
		assertEquals(7, ((InitData) results.get(0)).getChannels().length);
		assertNotSame(Thread.currentThread(), threads.get(0));

		parser.loadJSON(api + "/init?device=none");
		AppRun.settle(1500);
		assertEquals(404, ((HttpResponseException) results.get(1)).getStatusCode());
		// The retry runs synchronously: the third result is present when run returns and was
		// recorded on the test thread.
		retry.run();
		assertEquals(3, results.size());
		assertTrue(results.get(2) instanceof HttpResponseException);
		assertSame(Thread.currentThread(), threads.get(2));
	}
}
