package com.lorvera.android.tools;

import com.lorvera.android.LorveraConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * LorveraHTTPServer.java
 * @description The SDK's local HTTP server. It listens on the loopback
 * address only, at LorveraConstant.LORVERA_LOCAL_HTTP_PORT, and serves the share page that
 * LorveraGATracker loads as /share.html?category=..&action=..&label=.. ; the page's script
 * reports that event back to this server as /event?<same query>. Any other path gets 204.
 */
public class LorveraHTTPServer {
	/** Query parameters of the last request that had a query (share page or its report). */
	public static volatile Map<String, String> lastEvent = null;

	private static final String SHARE_PAGE = "<!DOCTYPE html><html><body><script>"
			+ "new Image().src = '/event' + location.search;"
			+ "</script></body></html>";

	/**
	 * Binds the port and serves requests on a daemon thread.
	 * @throws IOException if the port cannot be bound
	 */
	public void start() throws IOException {
		final ServerSocket serverSocket = new ServerSocket(LorveraConstant.LORVERA_LOCAL_HTTP_PORT, 0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						try {
							serve(socket);
						} finally {
							socket.close();
						}
					} catch (IOException e) {
						LorveraLogController.error("[LorveraHTTPServer] run()", e);
					}
				}
			}
		}, "LorveraHTTPServer");
		thread.setDaemon(true);
		thread.start();
	}

	private static void serve(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		// e.g. "GET /share.html?category=c&action=sharing&label=l HTTP/1.1"
		String[] requestLine = String.valueOf(reader.readLine()).split(" ");
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			// skip the headers
		}
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		int queryStart = target.indexOf('?');
		if (queryStart >= 0) {
			Map<String, String> event = new HashMap<String, String>();
			for (String pair : target.substring(queryStart + 1).split("&")) {
				int equalsAt = pair.indexOf('=');
				event.put(URLDecoder.decode(equalsAt < 0 ? pair : pair.substring(0, equalsAt), "UTF-8"), equalsAt < 0 ? "" : URLDecoder.decode(pair.substring(equalsAt + 1), "UTF-8"));
			}
			lastEvent = event;
			LorveraLogController.debug("[LorveraHTTPServer] event = " + event);
		}
		byte[] body = (target.startsWith("/share.html") ? SHARE_PAGE : "").getBytes("UTF-8");
		String head = (body.length > 0 ? "HTTP/1.0 200 OK" : "HTTP/1.0 204 No Content")
				+ "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}
}
