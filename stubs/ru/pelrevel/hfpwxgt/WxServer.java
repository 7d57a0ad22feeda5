// Stand-in for the weather web service that WxSettingsActivity's Test button calls: an HTTP
// server on 127.0.0.1 that answers GET /data/2.5/onecall. A missing or wrong appid gets 401 and
// a JSON error; else 200 and JSON made from the request (lat, lon, units, current.dt now).
// By hand: java stubs/ru/pelrevel/hfpwxgt/WxServer.java PORT KEY, then set the WX URL to
// http://127.0.0.1:PORT/data/2.5/onecall and the key to KEY.
package ru.pelrevel.hfpwxgt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WxServer implements AutoCloseable {

	private final HttpServer server;

	/** Port 0 takes a free port; url() tells which. */
	public WxServer(int port, final String key) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data/2.5/onecall", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String body;
				int code;
				if(!key.equals(q.get("appid"))) {
					code = 401;
					body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
				} else {
					code = 200;
					body = "{\"lat\":" + q.get("lat") + ",\"lon\":" + q.get("lon")
						+ ",\"units\":\"" + q.get("units") + "\",\"current\":{\"dt\":"
						+ System.currentTimeMillis() / 1000 + "}}";
				}
				byte[] b = body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(code, b.length);
				try (OutputStream os = ex.getResponseBody()) { os.write(b); }
			}
		});
		server.start();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if(raw == null) return q;
		for(String p : raw.split("&")) {
			int i = p.indexOf('=');
			if(i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** The URL to put in the WX URL setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/onecall";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		WxServer s = new WxServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("serving " + s.url());
	}
}
