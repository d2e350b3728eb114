/*
 * Stand-in for the app's ad server, which can't be had here: not the real service, just enough for the app to run.
 * It answers the app's form POSTs under /prank_adservice/ from an ad inventory, a JSON array with one ad a line,
 * whose "{host}" is replaced by the host that was asked (so app_icon URLs point back here), counts ad clicks,
 * prints each request and serves stubs/icon.png for any *.png.
 * Start from the project's root: java stubs/AdServiceStub.java [port, 8080] [inventory, stubs/ads.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AdServiceStub {

	/** Clicks counted by "clickedpackagename:adtype". */
	public final Map<String, Integer> counts = new ConcurrentHashMap<>();
	private final List<String> ads;
	private final HttpServer server;

	public AdServiceStub(int port, Path inventory) throws IOException {
		ads = Files.readAllLines(inventory).stream().map(String::trim).filter(line -> line.startsWith("{"))
				.map(line -> line.replaceAll(",$", "")).collect(Collectors.toList());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/prank_adservice/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		System.out.println("ad server: " + path + " " + form);
		String answer;
		if (path.endsWith(".png")) {
			byte[] icon = Files.readAllBytes(Paths.get("stubs", "icon.png"));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, icon.length);
			exchange.getResponseBody().write(icon);
			exchange.close();
			return;
		} else if (path.endsWith("/updatecount.php")) {
			answer = "{\"success\":1,\"count\":"
					+ counts.merge(form.get("clickedpackagename") + ":" + form.get("adtype"), 1, Integer::sum) + "}";
		} else if (path.endsWith("/getadexit.php") || path.endsWith("/getadinterstitial.php")) {
			String host = exchange.getRequestHeaders().getFirst("Host");
			List<String> data = ads.stream()
					.filter(ad -> !ad.contains("\"package_name\":\"" + form.get("packagename") + "\""))
					.map(ad -> ad.replace("{host}", host)).collect(Collectors.toList());
			answer = data.isEmpty() ? "{\"success\":0}" : "{\"success\":1,\"data\":[" + String.join(",", data) + "]}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new AdServiceStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/ads.json"));
		System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/prank_adservice/");
	}

}
