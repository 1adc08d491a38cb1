// Stand-in for the ad network's server (ad service, not rebuilt): answers the lorvera SDK's ad and survey requests
// from ads.json, records survey answers and tracking hits, and serves small generated creatives and pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.lorvera.android.LorveraConstant;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class AdServer implements HttpHandler {
	/** The SDK's hard-coded hosts (ads, survey upload, survey submit, tracking) and the creatives' host. */
	private static final List<String> HOSTS = Arrays.asList("ad.adserver.example", "ad.survey-host.example",
			LorveraConstant.lorveraSurveyResponseURL.split("/")[0], URI.create(LorveraConstant.lorveraTrackingURL).getHost(), "img.adserver.example");
	private static final List<Map<String, String>> TRACKS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final List<Map<String, String>> SURVEYS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final List<Map<String, String>> REQUESTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** An mp4 file-type box: enough to be taken for a video by its type and start. */
	private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
	private static final String SURVEY_PAGE = "<html><body><form action=\"http://" + LorveraConstant.lorveraSurveyResponseURL + "\" method=\"get\">"
			+ "<input type=\"hidden\" name=\"survey_id\"><input type=\"hidden\" name=\"k\"><input type=\"hidden\" name=\"s\">"
			+ "<input type=\"hidden\" name=\"v\"><input type=\"hidden\" name=\"i\"><p>Do you like the app?</p>"
			+ "<label><input type=\"radio\" name=\"q1\" value=\"yes\" checked>Yes</label><label><input type=\"radio\" name=\"q1\" value=\"no\">No</label>"
			+ "<input type=\"submit\" id=\"submit\" value=\"Send\"></form></body></html>";
	private final JsonNode data;

	public AdServer() {
		try {
			InputStream in = AdServer.class.getResourceAsStream("ads.json");
			data = new ObjectMapper().readTree(in != null ? in : new FileInputStream("stubs/standin/ads.json"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean serves(String host) {
		return host != null && HOSTS.contains(host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT));
	}

	/** Tracking hits received, each with a (action), k (ad code), c (creative), i (device id). */
	public static List<Map<String, String>> tracks() {
		return TRACKS;
	}

	/** Ad and survey requests received, each with its query and "path". */
	public static List<Map<String, String>> requests() {
		return REQUESTS;
	}

	/** Survey answers received, each with the form's fields and "host": the submit detector's host for the page's submit, ad.survey-host.example for the re-upload. */
	public static List<Map<String, String>> surveys() {
		return SURVEYS;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI());
		if (path.endsWith("/adx.do") || path.endsWith("/survey_req.do")) {
			q.put("path", path);
			REQUESTS.add(q);
			send(ex, "text/xml", xml(path.endsWith("/adx.do") ? "ads" : "surveys", q));
		} else if (path.endsWith("/click.do")) {
			ex.getResponseHeaders().set("Location", "http://img.adserver.example/landing/" + q.get("c") + ".html");
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.endsWith("/survey_res.do")) {
			q.put("host", ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""));
			SURVEYS.add(q);
			send(ex, "text/html", "<html><body>Thank you</body></html>");
		} else if (path.equals("/onAction")) {
			TRACKS.add(q);
			send(ex, "text/plain", "OK");
		} else if (path.endsWith(".png")) {
			send(ex, 200, "image/png", png(path));
		} else if (path.endsWith(".mp4")) {
			send(ex, 200, "video/mp4", MP4);
		} else if (path.startsWith("/survey/")) {
			send(ex, "text/html", SURVEY_PAGE);
		} else if (path.startsWith("/landing/")) {
			send(ex, "text/html", "<html><body><h1>Landing page</h1><p>" + esc(path) + "</p></body></html>");
		} else {
			for (Iterator<JsonNode> it = data.path("ads").getElements(); it.hasNext();) {
				JsonNode ad = it.next();
				if (ad.path("html").asText().endsWith(path)) {
					send(ex, "text/html", "<html><body style=\"margin:0\"><a href=\"" + esc(ad.path("url").asText())
							+ "\"><img src=\"http://img.adserver.example/creative/html-320x50.png\"></a></body></html>");
					return;
				}
			}
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The ad (or survey) of the ad code without its popup suffix, if the app id fits; else id 0, the SDK's "no ad". */
	private String xml(String list, Map<String, String> q) {
		String k = q.containsKey("k") ? q.get("k").replaceAll("_[234]x$", "") : "";
		String i = q.get("i");
		JsonNode ad = data.path(list).path(k);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ad>");
		if (ad.isMissingNode() || (i != null && i.length() > 0 && !i.equals(data.path("appId").asText()))) {
			out.append("<id>0</id>");
		} else {
			for (Iterator<Map.Entry<String, JsonNode>> it = ad.getFields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				out.append('<').append(field.getKey()).append('>').append(esc(field.getValue().asText())).append("</").append(field.getKey()).append('>');
			}
		}
		return out.append("</ad>").toString();
	}

	/** A plain coloured PNG, sized by a "WxH" before ".png" in the path (320x50 otherwise). */
	private static byte[] png(String path) throws IOException {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)\\.png$").matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 320, h = sized ? Integer.parseInt(m.group(2)) : 50;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(path.hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawRect(2, 2, w - 5, h - 5);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(URI uri) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0)
					q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		send(ex, 200, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
