package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the payment SDK's log server, http://log.example/sdk/log.htm (LogUploader.serverUrl).
 * It listens on port 80 of the address log.example resolves to in this run (the run's hosts file points
 * it at this machine), records the req_data field of every form it is posted and answers success.
 */
public class LogServer {

	private static HttpServer server;

	private static final List<String> received = new ArrayList<String>();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("log.example"), 80), 0);
		server.createContext("/sdk/log.htm", LogServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && "req_data".equals(URLDecoder.decode(pair[0], "UTF-8"))) {
				synchronized (received) {
					received.add(URLDecoder.decode(pair[1], "UTF-8"));
				}
			}
		}
		byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The req_data values received so far, oldest first. */
	public static List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public static void clear() {
		synchronized (received) {
			received.clear();
		}
	}
}
