package com.lorvera.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorvera.android.banner.LorveraBannerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web engine's part, which Robolectric's WebView lacks (it loads nothing). For the page that a web view was given,
 * it fetches the page and its image (through the stand-in; the SDK's local server directly), draws the image, makes
 * the page's calls into the SDK's JavaScript interface as the page's script would, calls the client's page
 * callbacks, answers the scripts that the SDK evaluates in the page, and follows the page's links and form.
 * Tests and the example that use it run with {@code @Config(shadows = WebEngine.Scripts.class)}.
 */
public class WebEngine {
	/**
	 * The first href in the page; tap follows only that one.
	 */
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*\"([^\"]+)\"");
	private static final Pattern SRC = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"");
	private static final Pattern ACTION = Pattern.compile("<form[^>]*action=\"([^\"]+)\"");
	private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
	/**
	 * Matches a script that sets a named input, such as getElementsByName('s')[0].value="a\"b",
	 * and accepts escaped quotes inside the value.
	 */
	private static final Pattern SET = Pattern.compile("getElementsByName\\('([^']*)'\\)\\[0\\]\\.value=\"((?:[^\"\\\\]|\\\\.)*)\"");
	/**
	 * Keys are weak, so a page goes once its view is collected. A view that already has a page has
	 * also had draw run.
	 */
	private static final Map<WebView, Page> PAGES = new WeakHashMap<WebView, Page>();

	private static class Page {
		String html;
		Bitmap image;
		final Map<String, String> fields = new HashMap<String, String>();
	}

	/** Keeps each script that the SDK evaluates in a page (Robolectric's WebView keeps the last one only). */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Each entry is {script, callback}, kept in the order the SDK evaluated them.
		 */
		final List<Object[]> pending = new ArrayList<Object[]>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			pending.add(new Object[] {script, callback});
			// The super call keeps Robolectric's own record of the last script.
			super.evaluateJavascript(script, callback);
		}
	}

	/** The first web view under a view. */
	public static WebView find(View view) {
		// Depth first, in child order, so a web view nearer the front wins.
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Loads the page that the view was last given (its data, or else its URL) up to the client's onPageFinished. */
	public static void load(WebView view) throws Exception {
		ShadowWebView web = shadowOf(view);
		ShadowWebView.LoadData data = web.getLastLoadData();
		// Loaded data comes before the URL. Its page URL is built as data:<mime type>,<data>.
		if (data != null)
			show(view, "data:" + data.mimeType + "," + data.data, data.data);
		else {
			// The URL goes into history before onPageFinished, so the client sees it there.
			web.pushEntryToHistory(web.getLastLoadedUrl());
			show(view, web.getLastLoadedUrl(), read(open(web.getLastLoadedUrl()).getInputStream()));
		}
	}

	private static void show(WebView view, String url, String html) throws Exception {
		ShadowWebView web = shadowOf(view);
		// Only the first page of a view draws, so the layout listener is never added twice.
		if (!PAGES.containsKey(view))
			draw(view);
		Page page = new Page();
		page.html = html;
		PAGES.put(view, page);
		Matcher src = SRC.matcher(html);
		// Only the first src is fetched. If the body can't be decoded, the image is null, and the
		// bridge calls and body sizes are skipped.
		if (src.find()) {
			InputStream in = open(src.group(1)).getInputStream();
			page.image = BitmapFactory.decodeStream(in);
			in.close();
			view.setForeground(new BitmapDrawable(view.getResources(), page.image));
		}
		// the banner page's <img onload="imageOnLoad()">
		Object bridge = web.getJavascriptInterface("interface");
		// This makes the calls the page's onload makes: the size as two strings, width then
		// height, then the finish.
		if (html.contains("onload=\"imageOnLoad()\"") && bridge instanceof LorveraBannerView && page.image != null) {
			((LorveraBannerView) bridge).getImageSize(String.valueOf(page.image.getWidth()), String.valueOf(page.image.getHeight()));
			((LorveraBannerView) bridge).pageIsFinishLoading();
		}
		// Only the chrome client is optional; a missing web view client fails below.
		if (web.getWebChromeClient() != null)
			web.getWebChromeClient().onProgressChanged(view, 100);
		web.getWebViewClient().onPageFinished(view, url);
		// This runs after onPageFinished so scripts the client evaluates there are answered.
		answer(view);
	}

	/** The engine's side of the view, which Robolectric's WebView leaves out: it takes the frame that layout gives it. */
	private static void draw(WebView view) {
		// This copies each layout frame into the view's own bounds fields.
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			ReflectionHelpers.setField(v, "mLeft", left);
			ReflectionHelpers.setField(v, "mTop", top);
			ReflectionHelpers.setField(v, "mRight", right);
			ReflectionHelpers.setField(v, "mBottom", bottom);
		});
		view.requestLayout();
	}

	/** Runs the scripts that the SDK evaluated in the page, and those that their answers lead to. */
	@SuppressWarnings("unchecked")
	public static void answer(WebView view) {
		Page page = PAGES.get(view);
		List<Object[]> pending = ((Scripts) Shadow.extract(view)).pending;
		// Callbacks may evaluate more scripts, which this same loop answers. A view with no page
		// keeps its scripts queued.
		while (page != null && !pending.isEmpty()) {
			// The script comes off the queue before its callback runs, so a script the callback
			// adds lands behind it.
			String script = (String) pending.get(0)[0];
			ValueCallback<String> callback = (ValueCallback<String>) pending.remove(0)[1];
			Matcher set = SET.matcher(script);
			// A script that isn't recognised answers the JSON text null.
			String value = "null";
			if (set.find()) {
				// The field keeps the unescaped text (a"b), and the answer keeps the escaped JSON
				// literal ("a\"b").
				page.fields.put(set.group(1), set.group(2).replaceAll("\\\\(.)", "$1"));
				value = "\"" + set.group(2) + "\"";
			} else if (script.startsWith("typeof "))
				value = page.html.contains("function " + script.substring(7) + "(") ? "\"function\"" : "\"undefined\"";
			else if (script.equals("document.body.offsetWidth") && page.image != null)
				value = String.valueOf(page.image.getWidth());
			else if (script.equals("document.body.offsetHeight") && page.image != null)
				value = String.valueOf(page.image.getHeight());
			if (callback != null)
				callback.onReceiveValue(value);
		}
	}

	/** A tap on the page's link: the touch reaches the view, the hit test finds the anchor, the page follows it. */
	public static void tap(WebView view) throws Exception {
		// The page must be loaded and hold a link, or this throws.
		Matcher link = HREF.matcher(PAGES.get(view).html);
		link.find();
		// Only &amp; is unescaped in the attribute.
		String href = link.group(1).replace("&amp;", "&");
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The hit test result is set between down and up, so code reacting to the up sees the
		// anchor.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, href));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		navigate(view, href);
	}

	/** The page's form is sent: its named inputs (a radio button if checked), as the page and its scripts left them. */
	public static void submit(WebView view) throws Exception {
		// This runs first so values set by scripts still queued reach the form.
		answer(view);
		Page page = PAGES.get(view);
		Matcher form = ACTION.matcher(page.html);
		form.find();
		StringBuilder url = new StringBuilder(form.group(1));
		Matcher input = INPUT.matcher(page.html);
		while (input.find()) {
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group(1));
			Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(1));
			// Inputs without a name, such as the submit button, are skipped. A radio button counts
			// only with " checked".
			if (name.find() && (!input.group(1).contains("radio") || input.group(1).contains(" checked"))) {
				// The value set by a script wins, then the value attribute, then "".
				String text = page.fields.containsKey(name.group(1)) ? page.fields.get(name.group(1)) : value.find() ? value.group(1) : "";
				// The first pair takes '?' unless the action already has a query. Values are
				// form-encoded, so a space becomes +.
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(name.group(1), "UTF-8")).append('=').append(URLEncoder.encode(text, "UTF-8"));
			}
		}
		navigate(view, url.toString());
	}

	/** The page goes to a URL: unless the client takes it, it loads in place, each redirect asked of the client again. */
	public static void navigate(WebView view, String url) throws Exception {
		// Each URL, every redirect's Location included, goes to the client first; true stops
		// loading.
		while (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			HttpURLConnection con = open(url);
			// Only 300 to 399 count as redirects. An error status throws on getInputStream.
			if (con.getResponseCode() / 100 != 3) {
				shadowOf(view).pushEntryToHistory(url);
				show(view, url, read(con.getInputStream()));
				return;
			}
			url = con.getHeaderField("Location");
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		URL address = new URL(url);
		HttpURLConnection con = (HttpURLConnection) (address.getHost().equals("127.0.0.1") ? address.openConnection(Proxy.NO_PROXY) : address.openConnection());
		// Redirects are not followed here, so navigate can offer each one to the client.
		con.setInstanceFollowRedirects(false);
		return con;
	}

	private static String read(InputStream in) {
		// \A makes the whole stream one token. An empty stream gives "", and closing the scanner
		// closes the stream.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
