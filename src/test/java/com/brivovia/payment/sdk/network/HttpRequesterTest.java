package com.brivovia.payment.sdk.network;

import static org.junit.Assert.assertEquals;

import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

	private static final String WML = "<?xml version=\"1.0\"?>\n<wml><card>\n<onevent type=\"onenterforward\">\n"
			+ "<go href=\"%s\"></go></onevent>\n</card></wml>\n";

	@Test
	public void getFollowsAWmlOnenterforwardRedirect() throws Exception {
		// an operator's WAP page on this machine, under a host name the run points here
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("payment.sdk.example"), 0), 0);
		String base = "http://payment.sdk.example:" + server.getAddress().getPort();
		server.createContext("/wap", exchange -> reply(exchange, "text/vnd.wap.wml", String.format(WML, base + "/landing")));
		server.createContext("/landing", exchange -> reply(exchange, "text/html", "landed"));
		server.start();
		try {
			SdkGlobals.context = RuntimeEnvironment.getApplication();
			assertEquals("landed\r\n", new HttpRequester().getString(base + "/wap", new HashMap<String, String>()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noRedirectUnlessTheAnswerIsWmlWith200() {
		String body = String.format(WML, "http://payment.sdk.example/next").replace("\n<go", "\r\n<go");
		assertEquals("http://payment.sdk.example/next", WapRedirectHelper.getWmlRedirectUrl(body, response(200, "text/vnd.wap.wml"), null));
		assertEquals("", WapRedirectHelper.getWmlRedirectUrl(body, response(200, "text/html"), null));
		assertEquals("", WapRedirectHelper.getWmlRedirectUrl(body, response(404, "text/vnd.wap.wml"), null));
	}

	private static BasicHttpResponse response(int status, String contentType) {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		response.addHeader("Content-Type", contentType);
		return response;
	}

	private static void reply(HttpExchange exchange, String contentType, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
