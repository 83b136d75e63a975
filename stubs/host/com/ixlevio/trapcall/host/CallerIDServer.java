package com.ixlevio.trapcall.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the caller-ID servers, on 127.0.0.1: an HTTP answer for the socket-address lookup,
 * and the TCP server it names, speaking "<length>:<payload>". PING is answered with pong, and a
 * cnam_lookup with the caller that stubs/host/callers.json holds for the calling number (null
 * for a number it doesn't hold).
 */
public class CallerIDServer {
	
	public static final Path CALLERS = Paths.get("stubs/host/callers.json");
	
	private final ServerSocket serverSocket;
	private final HttpServer http;
	
	public CallerIDServer() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = ("{\"address\":\"127.0.0.1\",\"port\":" + serverSocket.getLocalPort() + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		Thread acceptor = new Thread(this::accept);
		acceptor.setDaemon(true);
		acceptor.start();
	}
	
	public String lookupURL() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/_ajax/socketaddress.php";
	}
	
	public void stop() throws IOException {
		http.stop(0);
		serverSocket.close();
	}
	
	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				Thread session = new Thread(() -> serve(client));
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}
	
	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int c;
			int length = 0;
			while ((c = in.read()) >= 0) {
				if (c != ':') {
					length = length * 10 + (c - '0');
					continue;
				}
				String answer = answer(new String(in.readNBytes(length), StandardCharsets.UTF_8));
				out.write((answer.length() + ":" + answer).getBytes(StandardCharsets.UTF_8));
				out.flush();
				length = 0;
			}
		} catch (IOException | JSONException e) {
			System.err.println("CallerIDServer: " + e);
		}
	}
	
	private String answer(String payload) throws IOException, JSONException {
		if (payload.equalsIgnoreCase("PING")) {
			return "pong";
		}
		JSONObject request = new JSONObject(payload);
		if (!"cnam_lookup".equals(request.optString("command"))) {
			return "{\"error\":\"unknown command\"}";
		}
		JSONObject callers = new JSONObject(new String(Files.readAllBytes(CALLERS), StandardCharsets.UTF_8));
		Object caller = callers.opt(request.getString("calling_number"));
		return new JSONObject().put("caller", caller == null ? JSONObject.NULL : caller).toString();
	}
	
}
