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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the payment SDK's log server, http://log.example/sdk/log.htm (LogUploader.serverUrl).
 * It listens on port 80 of the address log.example resolves to in this run (the run's hosts file points
 * it at this machine), records the req_data field of every form it is posted and answers success.
 * Robolectric loads this class once per sandbox, so what must last for the whole JVM (that the server
 * runs, what it received, one line per req_data) is kept in the JVM's system properties.
 */
public class LogServer {

	private static final String STARTED = "standin.LogServer.started";

	private static final String RECEIVED = "standin.LogServer.received";

	private static final Properties jvm = System.getProperties();

	public static void start() throws IOException {
		synchronized (jvm) {
			if (jvm.getProperty(STARTED) != null) {
				return;
			}
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("log.example"), 80), 0);
			server.createContext("/sdk/log.htm", LogServer::handle);
			server.start();
			jvm.setProperty(STARTED, "true");
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && "req_data".equals(URLDecoder.decode(pair[0], "UTF-8"))) {
				synchronized (jvm) {
					jvm.setProperty(RECEIVED, jvm.getProperty(RECEIVED, "") + URLDecoder.decode(pair[1], "UTF-8") + "\n");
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
		String received = jvm.getProperty(RECEIVED, "");
		return received.isEmpty() ? new ArrayList<String>() : Arrays.asList(received.split("\n"));
	}

	public static void clear() {
		jvm.remove(RECEIVED);
	}
}
