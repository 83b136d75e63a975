package com.ixlevio.trapcall.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for TrapCall's web app server, on 127.0.0.1. At "/": action=download answers the web
 * app file (a header line with the build and the md5 of the rest, then the page kept in
 * stubs/host/webapp.html), action=version answers the build settings. Any other path answers
 * the form fields posted to it, decoded, one "name=value" a line.
 */
public class WebappServer {
	
	public static final Path PAGE = Paths.get("stubs/host/webapp.html");
	
	public int build;
	public int minimum;
	private final HttpServer server;
	
	public WebappServer(int port, int build, int minimum) throws IOException {
		this.build = build;
		this.minimum = minimum;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop() {
		server.stop(0);
	}
	
	public String webapp() throws IOException {
		String page = new String(Files.readAllBytes(PAGE), StandardCharsets.UTF_8);
		return "{\"build\":" + build + ",\"hash\":\"" + md5(page) + "\"}\n" + page;
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		query = (query == null) ? "" : "&" + query + "&";
		String answer;
		if (exchange.getRequestURI().getPath().equals("/") && query.contains("&action=download&")) {
			answer = webapp();
		} else if (exchange.getRequestURI().getPath().equals("/") && query.contains("&action=version&")) {
			answer = "{\"build\":" + build + ",\"minimum\":" + minimum + "}";
		} else {
			StringBuilder fields = new StringBuilder();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				if (pair.length() > 0) {
					fields.append(URLDecoder.decode(pair, StandardCharsets.UTF_8)).append("\n");
				}
			}
			answer = fields.toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
	
	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
