/*
 * Tests HttpRequester and WapRedirectHelper. A GET that receives a WML page with an onenterforward
 * go element follows it, using a local HttpServer that serves both pages. A TLS socket layered
 * over a proxy tunnel is rejected when the certificate is for a different host. A WML redirect is
 * taken only from a 200 answer whose type is text/vnd.wap.wml.
 */
package com.brivovia.payment.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

	/**
	 * WML page whose onenterforward event sends the browser to the %s URL; the newline before <go
	 * is the one the last test swaps for CRLF.
	 */
	private static final String WML = "<?xml version=\"1.0\"?>\n<wml><card>\n<onevent type=\"onenterforward\">\n"
			+ "<go href=\"%s\"></go></onevent>\n</card></wml>\n";

	@Test
	public void getFollowsAWmlOnenterforwardRedirect() throws Exception {
		// an operator's WAP page on this machine, under a host name the run points here
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("payment.sdk.example"), 0), 0);
		// Port 0 lets the system choose a free port, which is then read back into the base URL.
		String base = "http://payment.sdk.example:" + server.getAddress().getPort();
		server.createContext("/wap", exchange -> reply(exchange, "text/vnd.wap.wml", String.format(WML, base + "/landing")));
		server.createContext("/landing", exchange -> reply(exchange, "text/html", "landed"));
		server.start();
		try {
			SdkGlobals.context = RuntimeEnvironment.getApplication();
			// The landing body is one line, and getString returns it ending in \r\n.
			assertEquals("landed\r\n", new HttpRequester().getString(base + "/wap", new HashMap<String, String>()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpsThroughAProxyTunnelChecksTheHostName() throws Exception {
		// through a proxy the TLS socket is layered over the tunnel; the gateway's certificate is not log.example's
		GatewayServer.start();
		SdkGlobals.context = RuntimeEnvironment.getApplication();
		// Takes the https scheme's socket factory from the client that createHttpClient builds, so
		// the test checks the factory requests actually use.
		LayeredSocketFactory tls = (LayeredSocketFactory) HttpRequester.createHttpClient(SdkGlobals.context, "")
				.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
		try (Socket tunnel = new Socket("payment.sdk.example", 443)) {
			// Layers TLS over an already open plain socket while asking for log.example; an
			// SSLException is the expected outcome, and reaching fail means the mismatched
			// certificate was accepted.
			tls.createSocket(tunnel, "log.example", 443, true);
			fail("a certificate for another host was accepted");
		} catch (SSLException expected) {
		}
	}

	@Test
	public void noRedirectUnlessTheAnswerIsWmlWith200() {
		// Changes the line break before <go to CRLF, so the URL must still be found across a CRLF
		// line break.
		String body = String.format(WML, "http://payment.sdk.example/next").replace("\n<go", "\r\n<go");
		assertEquals("http://payment.sdk.example/next", WapRedirectHelper.getWmlRedirectUrl(body, response(200, "text/vnd.wap.wml"), null));
		// When no redirect applies, the result is an empty string, not null.
		assertEquals("", WapRedirectHelper.getWmlRedirectUrl(body, response(200, "text/html"), null));
		assertEquals("", WapRedirectHelper.getWmlRedirectUrl(body, response(404, "text/vnd.wap.wml"), null));
	}

	private static BasicHttpResponse response(int status, String contentType) {
		// The reason phrase is empty; only the status and Content-Type are read.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		response.addHeader("Content-Type", contentType);
		return response;
	}

	private static void reply(HttpExchange exchange, String contentType, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The length sent is the exact UTF-8 byte count, and closing the body stream completes the
		// exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
