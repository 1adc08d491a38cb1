/*
 * Stand-in for the broadcaster's HTTP API (api.station.example, the member login on
 * www.broadcaster.example, and the pictures on img.station.example). Answers are computed from
 * broadcaster.json, the query and the clock (broadcast time is Asia/Shanghai, as in the app).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class BroadcasterApi implements HttpHandler {
	static final String API_HOST = "api.station.example";
	static final String WEB_HOST = "www.broadcaster.example";
	static final String IMG_HOST = "img.station.example";
	private static final TimeZone TZ = TimeZone.getTimeZone("Asia/Shanghai");
	private static final Pattern ROS = Pattern.compile("/ros/channel/(\\d+)/ts/(-?\\d+)/s/\\d+/type/\\w+");
	private static final Pattern PICTURE = Pattern.compile("/(programme/(\\d+)(s?)|cover/home)\\.jpg");
	private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
	// seven-segment digits for the ROS clock and the pictures: segment rectangles (x, y, w, h in units) and digit masks
	private static final int[][] SEGMENTS = {{0, 0, 5, 1}, {4, 0, 1, 5}, {4, 4, 1, 5}, {0, 8, 5, 1}, {0, 4, 1, 5}, {0, 0, 1, 5}, {0, 4, 5, 1}};
	private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
	private static final List<String> REGISTERED = new CopyOnWriteArrayList<String>();

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;

	public BroadcasterApi() throws IOException {
		data = mapper.readTree(new File(System.getProperty("standin.data", "stubs/standin/broadcaster.json")));
	}

	/**
	 * Device ids posted to /gcm/register, in arrival order (an id posted twice is there twice).
	 */
	public static List<String> registeredIds() {
		return Collections.unmodifiableList(REGISTERED);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			boolean post = "POST".equals(exchange.getRequestMethod());
			Map<String, String> params = params(uri.getRawQuery(), "UTF-8");
			if (post) {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
				params.putAll(params(new String(read(exchange.getRequestBody()), "ISO-8859-1"), charset));
			}
			String host = StandIn.host(exchange);
			Object answer = host.equals(IMG_HOST) ? picture(uri.getPath()) : answer(host, uri.getPath(), post, params, Calendar.getInstance(TZ));
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			boolean png = answer instanceof byte[];
			byte[] body = png ? (byte[]) answer : mapper.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/json; charset=UTF-8");
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (!png && accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(zipped);
				gzip.write(body);
				gzip.close();
				body = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The JSON answer (maps and lists) for a request, or null for 404.
	 */
	private Object answer(String host, String path, boolean post, Map<String, String> q, Calendar now) throws IOException {
		if (host.equals(WEB_HOST))
			return post && path.equals("/member/login") ? login(q) : null;
		if (!host.equals(API_HOST))
			return null;
		switch (path) {
		case "/init": return init(q.get("device"));
		case "/coverFlow": return live(true, now);
		case "/nowPlaying": return live(false, now);
		case "/channel": return channel(num(q.get("id")), now);
		case "/epg": return epg(q.get("id"), q.get("date"), now);
		case "/programme": return programme(num(q.get("id")), now);
		case "/programmeArchive": return programmeArchive(num(q.get("id")));
		case "/dbc_getinfo": return favourites(q.get("id"));
		case "/news": return news();
		case "/gcm/register": return post ? register(q.get("regId")) : null;
		default: return ros(path, now);
		}
	}

	private Object init(String device) {
		if (!"android".equals(device) && !"ios".equals(device))
			return null;
		List<Object> channels = new ArrayList<Object>();
		for (JsonNode c : data.get("channels")) {
			Map<String, Object> channel = map("id", c.get("id").asText(), "live", c.get("live_" + device).asText());
			if (c.has("live_video")) {
				channel.put("live_video", c.get("live_video").asText());
				channel.put("live_video_low", c.get("live_video_low").asText());
			}
			channels.add(channel);
		}
		return map("channels", channels, "version", data.get("version").asText());
	}

	/**
	 * What is on air now on channels 1..7; the cover flow puts the combined cover (id 0) first.
	 */
	private Object live(boolean cover, Calendar now) {
		List<Object> channels = new ArrayList<Object>();
		if (cover)
			channels.add(map("id", "0", "now_playing_programme_id", "0", "now_playing_programme_name", "", "videostream", "0", "image_player", data.get("home").get("image").asText()));
		for (JsonNode c : data.get("channels")) {
			JsonNode p = onAir(c.get("id").asInt(), now);
			channels.add(map("id", c.get("id").asText(), "now_playing_programme_id", p.get("id").asText(), "now_playing_programme_name", p.get("name").asText(),
					"videostream", video(c, p), "image_player", p.get("image").asText()));
		}
		return map("channels", channels, "isRacing", "0");
	}

	private Object channel(int id, Calendar now) {
		JsonNode c = find("channels", id);
		if (c == null)
			return null;
		JsonNode p = onAir(id, now);
		// month > 0 lets the app add the programme to favourites, which open its archive
		return map("videostream_enable", video(c, p), "now_playing_programme_id", p.get("id").asText(), "now_playing_programme_name", p.get("name").asText(),
				"featured_programme_image", p.get("image").asText(), "month", p.get("archive_dates").asText(), "status", true);
	}

	private Object epg(String id, String date, Calendar now) {
		if (find("channels", num(id)) == null)
			return null;
		SimpleDateFormat format = format("yyyy-MM-dd");
		Calendar day = (Calendar) now.clone();
		if (date != null) {
			Date asked = format.parse(date, new ParsePosition(0));
			if (asked == null)
				return null;
			day.setTime(asked);
		}
		List<Object> programmes = new ArrayList<Object>();
		for (JsonNode slot : slots(num(id), day)) {
			JsonNode p = find("programmes", slot.get("id").asInt());
			programmes.add(map("id", p.get("id").asText(), "start_time", slot.get("start").asText(), "end_time", slot.get("end").asText(),
					"name", p.get("name").asText(), "image", p.get("image").asText(), "description", p.get("description").asText()));
		}
		// yesterday, today (index 1, the app's default) and the next six days
		List<String> dates = new ArrayList<String>();
		Calendar d = (Calendar) now.clone();
		d.add(Calendar.DAY_OF_MONTH, -1);
		for (int i = 0; i < 8; i++, d.add(Calendar.DAY_OF_MONTH, 1))
			dates.add(format.format(d.getTime()));
		return map("channel_id", id, "date", format.format(day.getTime()), "epgDate", dates, "programmes", programmes);
	}

	/**
	 * A programme with its archives: the latest past days it was on, each split into hour parts named
	 * <yyyy.MM.dd>-<HHmm>-<n>.mp3.
	 */
	private Object programme(int id, Calendar now) {
		JsonNode p = find("programmes", id);
		if (p == null)
			return null;
		int channel = p.get("channel").asInt();
		List<Object> archives = new ArrayList<Object>();
		Calendar day = (Calendar) now.clone();
		for (int back = 0; back < 60 && archives.size() < p.get("archive_dates").asInt(); back++, day.add(Calendar.DAY_OF_MONTH, -1)) {
			for (JsonNode slot : slots(channel, day)) {
				if (slot.get("id").asInt() == id && (back > 0 || minutes(slot.get("end").asText()) <= minutes(now))) {
					String stamp = format("yyyy.MM.dd").format(day.getTime()) + "-" + slot.get("start").asText().replace(":", "");
					int parts = Math.max(1, Math.min(9, (minutes(slot.get("end").asText()) - minutes(slot.get("start").asText())) / 60));
					List<String> files = new ArrayList<String>();
					for (int n = 1; n <= parts; n++)
						files.add(data.get("archive").asText() + "/" + id + "/" + stamp + "-" + n + ".mp3");
					archives.add(map("date", format("yyyy-MM-dd").format(day.getTime()), "image", p.get("image").asText(), "files", files));
					break;
				}
			}
		}
		return map("channel_id", channel, "id", id, "name", p.get("name").asText(), "description", p.get("description").asText(),
				"schedule", schedule(channel, id), "image", p.get("image").asText(), "image_square", p.get("image_square").asText(),
				"dj", p.get("dj").asText(), "link", p.get("link").asText(), "archives", archives);
	}

	private Object programmeArchive(int channel) {
		if (find("channels", channel) == null)
			return null;
		List<Object> programmes = new ArrayList<Object>();
		for (JsonNode p : data.get("programmes"))
			if (p.get("channel").asInt() == channel)
				programmes.add(map("id", p.get("id").asText(), "name", p.get("name").asText(), "image", p.get("image").asText(), "description", p.get("description").asText()));
		return programmes;
	}

	private Object favourites(String ids) {
		List<Object> favourites = new ArrayList<Object>();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			JsonNode p = find("programmes", num(id));
			if (p != null) {
				JsonNode c = find("channels", p.get("channel").asInt());
				favourites.add(map("channel", c.get("name").asText(), "programme_id", String.format("%05d", p.get("id").asInt()), "name", p.get("name").asText(), "channel_id", c.get("id").asInt()));
			}
		}
		return map("data", favourites);
	}

	private Object news() {
		List<String> news = new ArrayList<String>(), links = new ArrayList<String>();
		for (JsonNode item : data.get("news")) {
			news.add(item.get("title").asText());
			links.add(item.get("link").asText());
		}
		return map("news", news, "link", links);
	}

	private Object login(Map<String, String> q) {
		if (!"login".equals(q.get("action")))
			return map("success", false, "message", "Unknown action.");
		for (JsonNode m : data.get("members"))
			if (m.get("userid").asText().equalsIgnoreCase(q.get("userid")) && m.get("password").asText().equals(q.get("userpw")))
				return map("success", true, "username", m.get("username").asText(), "userid", m.get("id").asText());
		return map("success", false, "message", "Incorrect login name or password.");
	}

	private Object register(String regId) {
		boolean ok = regId != null && !regId.isEmpty();
		if (ok)
			REGISTERED.add(regId);
		return map("success", ok);
	}

	/**
	 * ROS box image of channel N (0 = home): a new PNG each minute (ts), empty when the app already
	 * has the current one (T == ts).
	 */
	private Object ros(String path, Calendar now) throws IOException {
		Matcher m = ROS.matcher(path);
		if (!m.matches())
			return null;
		int id = num(m.group(1));
		JsonNode c = id == 0 ? data.get("home") : find("channels", id);
		if (c == null)
			return null;
		int ts = (int) (now.getTimeInMillis() / 60000 * 60);
		if (num(m.group(2)) == ts)
			return map("ts", ts, "base64", "");
		return map("ts", ts, "base64", Base64.getEncoder().encodeToString(png(160, c.get("color").asText(), format("HH:mm").format(now.getTime()))));
	}

	/**
	 * A picture on the img host: a programme's (/programme/101.jpg, square: 101s.jpg) is its
	 * channel's colour with its id, the home cover (/cover/home.jpg) the home colour with 0.
	 */
	private byte[] picture(String path) throws IOException {
		Matcher m = PICTURE.matcher(path);
		if (!m.matches())
			return null;
		if (m.group(2) == null)
			return png(160, data.get("home").get("color").asText(), "0");
		JsonNode p = find("programmes", num(m.group(2)));
		return p == null ? null : png(m.group(3).isEmpty() ? 160 : 90, find("channels", p.get("channel").asInt()).get("color").asText(), m.group(2));
	}

	/**
	 * A PNG, 90 high, in that colour with the text (digits and ':') in white seven-segment figures.
	 */
	private static byte[] png(int width, String color, String text) throws IOException {
		BufferedImage image = new BufferedImage(width, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, width, 90);
		g.setColor(Color.WHITE);
		for (int i = 0, x = (width + 10 - 30 * text.length()) / 2; i < text.length(); i++, x += 30) {
			if (text.charAt(i) == ':') {
				g.fillRect(x + 8, 36, 4, 4);
				g.fillRect(x + 8, 50, 4, 4);
			} else
				for (int s = 0; s < 7; s++)
					if ((DIGITS[text.charAt(i) - '0'] >> s & 1) != 0)
						g.fillRect(x + SEGMENTS[s][0] * 4, 27 + SEGMENTS[s][1] * 4, SEGMENTS[s][2] * 4, SEGMENTS[s][3] * 4);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private JsonNode find(String list, int id) {
		for (JsonNode item : data.get(list))
			if (item.get("id").asInt() == id)
				return item;
		return null;
	}

	/**
	 * The channel's schedule entries for that day's weekday, in start order.
	 */
	private List<JsonNode> slots(int channel, Calendar day) {
		String weekday = "" + ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		List<JsonNode> slots = new ArrayList<JsonNode>();
		for (JsonNode slot : data.get("schedule").get("" + channel))
			if (slot.get("days").asText().contains(weekday))
				slots.add(slot);
		return slots;
	}

	private JsonNode onAir(int channel, Calendar now) {
		for (JsonNode slot : slots(channel, now))
			if (minutes(slot.get("start").asText()) <= minutes(now) && minutes(now) < minutes(slot.get("end").asText()))
				return find("programmes", slot.get("id").asInt());
		throw new IllegalStateException("schedule of channel " + channel + " has a gap");
	}

	/**
	 * E.g. "Mon-Fri 06:00-10:00, Sat-Sun 07:00-12:00" or "Daily 00:00-06:00".
	 */
	private String schedule(int channel, int id) {
		StringBuilder sb = new StringBuilder();
		for (JsonNode slot : data.get("schedule").get("" + channel)) {
			if (slot.get("id").asInt() != id)
				continue;
			String d = slot.get("days").asText(), days = DAYS[d.charAt(0) - '1'];
			if (d.length() == 7)
				days = "Daily";
			else if (d.length() > 1 && "1234567".contains(d))
				days += "-" + DAYS[d.charAt(d.length() - 1) - '1'];
			else
				for (int i = 1; i < d.length(); i++)
					days += ", " + DAYS[d.charAt(i) - '1'];
			sb.append(sb.length() > 0 ? ", " : "").append(days).append(" ").append(slot.get("start").asText()).append("-").append(slot.get("end").asText());
		}
		return sb.toString();
	}

	private String video(JsonNode channel, JsonNode programme) {
		return channel.has("live_video") && programme.path("video").asBoolean() ? "1" : "0";
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	private static int minutes(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TZ);
		format.setLenient(false);
		return format;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static Map<String, String> params(String s, String charset) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (s != null)
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
