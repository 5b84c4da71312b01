package com.tornelor.fast.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Stands in for the carrier-check server, which can't be had here: plain HTTP on 127.0.0.1, answering from
// a lines file, one device a line: "secureId operator msisdn header subscribed" (header "-" for none).
public class CarrierCheckServer {

	private final Map<String, String[]> bySecureId = new HashMap<String, String[]>();
	private final Map<String, String[]> byMsisdn = new HashMap<String, String[]>();
	private final Map<String, String[]> byToken = new ConcurrentHashMap<String, String[]>();
	private final HttpServer server;

	public CarrierCheckServer(int port, String linesFile) throws Exception {
		for (String text : Files.readAllLines(Paths.get(linesFile), StandardCharsets.UTF_8)) {
			String[] line = text.trim().split("\\s+");

			if (line.length == 5 && !line[0].startsWith("#")) {
				bySecureId.put(line[0], line);
				byMsisdn.put(line[2], line);
			}
		}

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					answer(exchange);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();

		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');

			if (equals > 0)
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}

		String path = exchange.getRequestURI().getPath(), type = query.get("type");
		String[] device = bySecureId.get(query.get("secureId"));
		String[] msisdnLine = query.get("msisdn") == null ? null : byMsisdn.get(query.get("msisdn"));

		if (path.equals("/DRM/movistar.php") && "index".equals(type)) {
			send(exchange, 200, device == null || device[3].equals("-") ? "{}"
					: "{\"" + device[3] + "\":\"" + device[2] + "\"}");
		} else if (path.equals("/DRM/movistar.php") && "first".equals(type)) {
			send(exchange, 200, msisdnLine == null ? "{\"status\":[]}"
					: "{\"status\":[{\"packid\":18,\"status\":\"" + (subscribed(msisdnLine) ? "active" : "inactive")
							+ "\"}]}");
		} else if (path.equals("/DRM/resonance.php") && "first".equals(type)) {
			send(exchange, 200, "<identifyUrl>\n\t<url>" + getBaseUrl() + "/DRM/identify.php?secureId="
					+ query.get("secureId") + "</url>\n</identifyUrl>\n");
		} else if (path.equals("/DRM/identify.php")) {
			String token = UUID.randomUUID().toString();

			if (device != null)
				byToken.put(token, device);

			send(exchange, 200, device == null ? "{\"status\":\"KO\"}"
					: "{\"status\":\"OK\",\"token\":\"" + token + "\"}");
		} else if (path.equals("/DRM/resonance.php") && "third".equals(type) && byToken.containsKey(query.get("token"))) {
			String[] line = byToken.get(query.get("token"));

			send(exchange, 200, "<checkIdentifyUser>\n\t<msisdn>" + line[2] + "</msisdn>\n\t<operator>" + line[1]
					+ "</operator>\n</checkIdentifyUser>\n");
		} else if (path.equals("/DRM/resonance.php") && "fourth".equals(type)) {
			send(exchange, 200, "<checkSubscription>\n\t<status>" + (msisdnLine == null ? "KO" : "OK")
					+ "</status>\n\t<subscription>\n\t\t<status>"
					+ (msisdnLine != null && subscribed(msisdnLine) ? "OK" : "KO")
					+ "</status>\n\t</subscription>\n</checkSubscription>\n");
		} else {
			send(exchange, 404, "Not found");
		}
	}

	private boolean subscribed(String[] line) {
		return line[4].equals("yes");
	}

	private void send(HttpExchange exchange, int code, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);

		OutputStream stream = exchange.getResponseBody();
		stream.write(bytes);
		stream.close();
	}

}
