/*
 * Stand-in for the servers the app talks to: one local HTTP server that the app reaches as its proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>). Requests are dispatched on their Host: the ad
 * network's hosts go to AdServer, everything else to BroadcasterApi.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandIn {

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0 picks a free one) and returns the running server.
	 */
	public static HttpServer start(int port) {
		try {
			final BroadcasterApi api = new BroadcasterApi();
			final AdServer ads = new AdServer();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					(AdServer.serves(host(exchange)) ? ads : api).handle(exchange);
				}
			});
			server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The request's host name without port, from the Host header or else the absolute request URI.
	 */
	static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = exchange.getRequestURI().getHost();
		return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
	}

	public static void main(String[] args) {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getAddress().getPort());
	}
}
