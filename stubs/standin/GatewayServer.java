package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the payment gateway, https://payment.sdk.example/sdk/api.htm and https://payment.paysdk.example/sdk/api.htm
 * (both names resolve to the same address in a run; the services com.9game.*). A plain billing server: it checks each
 * request's RSA signature with the app's public key, answers in the shape the SDK's codes/*Response parsers read
 * (status, secure_mode, rsp_data, sign, the answer signed with the gateway's private key; or status, error_code,
 * error_msg), makes trade ids and echoes amounts from the request. Every order stays unpaid (order_status "02")
 * until a test calls markPaid. Keys: stubs/standin/keys.properties; TLS: stubs/standin/gateway-keystore.p12, a
 * self-signed certificate for both host names that the run trusts through gateway-truststore.p12.
 * Robolectric loads this class once per sandbox, so what must last for the whole JVM (that the server runs, the
 * orders, as JSON text) is kept in the JVM's system properties.
 */
public class GatewayServer {

	// the app's configuration at the gateway: its pay types and products (the billing key comes from keys.properties)
	private static final String APP_CONFIG = "{\"pay_types\":["
			+ "{\"pay_type\":1,\"price_values\":[\"10\",\"20\",\"50\",\"100\"],\"min_price\":\"10\",\"max_price\":\"100\",\"is_hot\":true},"
			+ "{\"pay_type\":2,\"price_values\":[\"0\"],\"min_price\":\"1\",\"max_price\":\"10000\"},"
			+ "{\"pay_type\":3,\"price_values\":[\"0\"],\"min_price\":\"10\",\"max_price\":\"10000\"},"
			+ "{\"pay_type\":4,\"price_values\":[\"0\"],\"min_price\":\"1\",\"max_price\":\"10000\"}],"
			+ "\"products\":[{\"prd_id\":\"power_bat\",\"prd_name\":\"Power Bat\",\"prd_price\":\"50\",\"prd_type\":\"1\",\"currency_id\":\"INR\"},"
			+ "{\"prd_id\":\"coins\",\"prd_name\":\"Coins\",\"rate\":\"10\",\"prd_type\":\"2\",\"currency_id\":\"INR\"}]}";
	private static final String UNPAID = "02";
	private static final String PAID = "00";

	private static final String ORDERS = "standin.GatewayServer.orders";

	private static final Properties jvm = System.getProperties();
	private static final Properties keys = new Properties();

	/** Starts the gateway on port 443 of the address payment.sdk.example resolves to; once per JVM. */
	public static void start() {
		synchronized (jvm) {
			if (jvm.get(ORDERS) == null) {
				serve();
				jvm.put(ORDERS, new HashMap<String, String>());
			}
		}
	}

	private static void serve() {
		try (InputStream in = new FileInputStream("stubs/standin/keys.properties");
				InputStream store = new FileInputStream("stubs/standin/gateway-keystore.p12")) {
			keys.load(in);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(store, "standin".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("payment.sdk.example"), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/sdk/api.htm", GatewayServer::handle);
			server.createContext("/sdk/pay.htm", GatewayServer::payPage);
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException("gateway stand-in did not start", e);
		}
	}

	/** The order the gateway holds under a trade id (request fields, order_status, notify_status, gw_result), or null. */
	public static JSONObject order(String tradeId) throws Exception {
		synchronized (orders()) {
			String order = orders().get(tradeId);
			return order == null ? null : new JSONObject(order);
		}
	}

	/** A test's own call: the order has been paid. */
	public static void markPaid(String tradeId) throws Exception {
		synchronized (orders()) {
			save(order(tradeId).put("order_status", PAID).put("finish_time", now()));
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> orders() {
		return (Map<String, String>) jvm.get(ORDERS);
	}

	private static void save(JSONObject order) throws Exception {
		orders().put(order.getString("trade_id"), order.toString());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			synchronized (orders()) {
				answer = answer(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			answer = error("SYSTEM_ERROR", String.valueOf(e));
		}
		send(exchange, "application/json;charset=UTF-8", answer.toString());
	}

	private static JSONObject answer(Map<String, String> form) throws Exception {
		if (!keys.getProperty("app_id").equals(form.get("app_id"))) {
			return error("INVALID_APP", "unknown app_id");
		}
		if (!"RSA".equals(form.get("secure_mode"))) {
			return error("INVALID_SECURE_MODE", "secure_mode must be RSA");
		}
		if (!"1.0".equals(form.get("version"))) {
			return error("INVALID_VERSION", "version must be 1.0");
		}
		Map<String, String> signed = new TreeMap<String, String>(form);
		String sign = signed.remove("sign");
		if (sign == null || !verify(join(signed, false), sign)) {
			return error("INVALID_SIGN", "request signature does not verify");
		}
		JSONObject req = new JSONObject(form.get("req_data"));
		String service = String.valueOf(form.get("service"));
		if (service.equals("com.9game.pay.auth")) {
			return ok(new JSONObject(APP_CONFIG).put("billing_key", keys.getProperty("billing_public_key")));
		}
		if (service.matches("com\\.9game\\.(wap|phone|gw)\\.order\\.create")) {
			return create(service, req);
		}
		JSONObject order = order(req.optString("trade_id"));
		if (order == null) {
			return error("ORDER_NOT_EXISTS", "no order " + req.optString("trade_id"));
		}
		if (service.equals("com.9game.order.query")) {
			return ok(order);
		}
		if (service.equals("com.9game.notify.sync")) {
			save(order.put("notify_status", req.getString("notify_status")));
			return ok(new JSONObject().put("trade_id", order.getString("trade_id")));
		}
		if (service.equals("com.9game.gw.notify")) {
			save(order.put("gw_result", req.optString("gw_result")).put("gw_order_id", req.optString("gw_order_id")));
			return ok(new JSONObject().put("trade_id", order.getString("trade_id")));
		}
		return error("INVALID_SERVICE", "unknown service " + service);
	}

	// com.9game.wap.order.create (pay_type 301/401...), phone.order.create (SMS, 101), gw.order.create (Google, 201)
	private static JSONObject create(String service, JSONObject req) throws Exception {
		String payType = service.contains(".wap.") ? req.getString("pay_type") : service.contains(".phone.") ? "101" : "201";
		String orderId = req.optString("order_id");
		for (String order : orders().values()) {
			if (!orderId.isEmpty() && orderId.equals(new JSONObject(order).optString("order_id"))) {
				return error("ORDER_EXISTS", "order_id " + orderId + " already has an order");
			}
		}
		String amountError = checkAmount(Integer.parseInt(payType) / 100, req.optString("order_amt"));
		if (amountError != null) {
			return error(amountError, "order_amt " + req.optString("order_amt") + " not accepted");
		}
		String tradeId = "T" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orders().size() + 1);
		JSONObject order = new JSONObject(req.toString()).put("trade_id", tradeId).put("order_time", now())
				.put("order_status", UNPAID).put("pay_type", payType);
		save(order);
		JSONObject data = new JSONObject().put("trade_id", tradeId).put("order_time", order.getString("order_time"))
				.put("order_amt", req.getString("order_amt"));
		if (service.contains(".wap.")) {
			data.put("pay_url", "https://payment.paysdk.example/sdk/pay.htm?trade_id=" + tradeId);
		} else if (service.contains(".phone.")) {
			data.put("sms_port", "56882").put("sms_cmd", "PAY " + tradeId);
		}
		return ok(data);
	}

	// the amount must be a number within min..max, positive and one of the pay type's price values (unless they hold "0")
	private static String checkAmount(int payType, String amount) throws Exception {
		BigDecimal value;
		try {
			value = new BigDecimal(amount);
		} catch (NumberFormatException e) {
			return "UNSUPPORT_AMOUNT";
		}
		JSONArray payTypes = new JSONObject(APP_CONFIG).getJSONArray("pay_types");
		for (int i = 0; i < payTypes.length(); i++) {
			JSONObject type = payTypes.getJSONObject(i);
			if (type.getInt("pay_type") != payType) {
				continue;
			}
			if (value.compareTo(new BigDecimal(type.getString("min_price"))) < 0) {
				return "INVALID_AMOUNT_MIN";
			}
			if (value.compareTo(new BigDecimal(type.getString("max_price"))) > 0) {
				return "INVALID_AMOUNT_MAX";
			}
			String prices = type.getJSONArray("price_values").toString();
			return value.signum() <= 0 || (!prices.contains("\"0\"") && !prices.contains("\"" + amount + "\"")) ? "UNSUPPORT_AMOUNT" : null;
		}
		return "INVALID_PAY_TYPE";
	}

	// the page a WAP order's pay_url opens: it shows the order; paying happens only through markPaid
	private static void payPage(HttpExchange exchange) throws IOException {
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		JSONObject order;
		try {
			order = order(parseForm(query).get("trade_id"));
		} catch (Exception e) {
			throw new IOException(e);
		}
		String text = order == null ? "No such order" : "Order " + order.optString("trade_id") + ": "
				+ order.optString("order_amt") + " " + order.optString("currency_id") + ", status " + order.optString("order_status");
		send(exchange, "text/html;charset=UTF-8", "<html><body><p>" + text + "</p></body></html>");
	}

	private static JSONObject ok(JSONObject data) throws Exception {
		Map<String, String> answer = new TreeMap<String, String>();
		answer.put("status", "ok");
		answer.put("secure_mode", "RSA");
		answer.put("rsp_data", data.toString());
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("gateway_private_key")))));
		signature.update(join(answer, true).getBytes(StandardCharsets.UTF_8));
		return new JSONObject(answer).put("sign", Base64.getEncoder().encodeToString(signature.sign()));
	}

	private static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("status", "error").put("error_code", code).put("error_msg", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean verify(String content, String sign) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("app_public_key")))));
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	// k1=v1&k2=v2 in key order: values as they are for a request's signature, URL-encoded for an answer's
	private static String join(Map<String, String> sorted, boolean urlEncoded) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
					.append(urlEncoded ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
