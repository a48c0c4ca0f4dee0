package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server that com.Fenravo talks to: a plain server on this machine, not the
 * ad service itself. It registers devices (getMID), lists the app's pages (getAllAppPage), hands
 * out an ad that names the page and type it was asked for (getAd), takes clicks (clickAd) and
 * serves the default banner image. It answers -2 when a value it needs is empty and -3 for a page
 * it does not know. Every request it takes is kept in order.
 */
public class AdServer {

	private final HttpServer server;
	private final String base;
	private final int seconds;
	private final List<String> pages;
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private int ads = 0, devices = 0;

	/**
	 * @param seconds the rotation time it gives with the pages, and the seconds a full-screen ad stays
	 * @param pages the page ids it knows
	 */
	public AdServer(int port, int seconds, String... pages) throws IOException {
		this.seconds = seconds;
		this.pages = Arrays.asList(pages);
		base = "http://127.0.0.1:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests taken so far, each as its link ("link") and its values. */
	public List<Map<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<Map<String, String>>(requests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String link = exchange.getRequestURI().getPath().substring(1);
		if (link.equals("banner.png")) {
			reply(exchange, "image/png", banner());
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getRawQuery() != null) query = exchange.getRequestURI().getRawQuery();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		values.put("link", link);
		requests.add(values);
		reply(exchange, "text/plain", answer(link, values).getBytes(StandardCharsets.UTF_8));
	}

	private String answer(String link, Map<String, String> values) {
		switch (link) {
		case "getMID":
			if (missing(values, "sdk", "appid")) return "-2";
			synchronized (this) {
				return "M" + (++devices) + "," + base + "banner.png";
			}
		case "getAllAppPage":
			if (missing(values, "mid", "appid")) return "-2";
			StringBuilder list = new StringBuilder().append(seconds).append(',').append(pages.size());
			for (String page : pages) list.append(',').append(page).append(",320,50");
			return list.toString();
		case "getAd":
			if (missing(values, "mid", "appid", "pid", "type")) return "-2";
			if (!pages.contains(values.get("pid"))) return "-3";
			int n;
			synchronized (this) {
				n = ++ads;
			}
			String page = values.get("pid"), type = values.get("type");
			String ad = "<html><body style=\"margin:0;background:#ffe082\"><a href=\"web:" + base + "landing/" + page
					+ "\">Ad " + n + " for page " + page + ", type " + type + "</a></body></html>";
			return "{\"id\":\"" + n + "\",\"t\":\"h\",\"c\":\"" + ad.replace("\"", "\\\"") + "\",\"s\":\"" + seconds + "\"}";
		case "clickAd":
			if (missing(values, "mid", "adid")) return "-2";
			return "1";
		default:
			return "-2";
		}
	}

	private static boolean missing(Map<String, String> values, String... keys) {
		for (String key : keys) {
			String value = values.get(key);
			if (value == null || value.isEmpty() || value.equals("null")) return true;
		}
		return false;
	}

	private static byte[] banner() throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1e, 0x88, 0xe5));
		g.fillRect(0, 0, 320, 50);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
