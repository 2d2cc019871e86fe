/*
 * Calls the SDK's api classes directly (Authorize, the three order creators, OrderQuery and the
 * two sync calls) and checks what each returns as well as what GatewayServer recorded, read back
 * by trade id with GatewayServer.order. The api classes sign and verify with static SdkGlobals
 * fields, so setUp fills these before each test, and tests that swap in a random key rely on that
 * reset. An order creator returns null when the answer does not verify. An error answer comes back
 * as a response whose getErrorCode holds the gateway's code.
 */
package com.brivovia.payment.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.belsatia.brivovia.cricket3dworldtour.R;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.codes.GoogleOrderResponse;
import com.brivovia.payment.sdk.codes.SmsOrderResponse;
import com.brivovia.payment.sdk.codes.PaymentChannel;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.codes.QueryResponse;
import com.brivovia.payment.sdk.codes.ResultCode;
import com.brivovia.payment.sdk.codes.WapOrderResponse;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;

/** The SDK's talk with its payment gateway, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayApiTest {

	/**
	 * Runs before every test because some tests overwrite signKey or extraData with freshly
	 * generated keys.
	 */
	@Before
	public void setUp() {
		GatewayServer.start();
		Context context = RuntimeEnvironment.getApplication();
		SdkGlobals.context = context;
		SdkGlobals.appId = context.getString(R.string.payment_app_id);
		SdkGlobals.signKey = context.getString(R.string.payment_sign_key);
		// extraData holds the gateway's key used to verify answers; replacing it is what makes
		// verification fail further down.
		SdkGlobals.extraData = context.getString(R.string.payment_gateway_key);
	}

	@Test
	public void authorizeFillsConfigAndProductCatalog() throws Exception {
		// authorize fills SdkGlobals.locale's config and ProductCatalog as side effects; the test
		// reads both afterwards.
		Authorize.authorize();

		List<PayType> payTypes = SdkGlobals.locale.getConfig().getPayTypes();
		// Four pay types are expected. The first is type 1, with price values 10, 20, 50 and 100,
		// a max of "100", and marked hot.
		assertEquals(4, payTypes.size());
		assertEquals(1, payTypes.get(0).getType());
		assertEquals("[10, 20, 50, 100]", payTypes.get(0).getPriceValues().toString());
		assertEquals("100", payTypes.get(0).getMaxPrice());
		assertTrue(payTypes.get(0).isHot());
		assertTrue(SdkGlobals.locale.getConfig().getBillingKey().startsWith("MII"));

		// The catalogue keeps the gateway's order: power_bat at 50 with type 1 first, then coins
		// with rate "10" and type 2. The JSON form keeps the field name productName.
		List<Product> products = ProductCatalog.getProducts();
		assertEquals("power_bat", products.get(0).getId());
		assertEquals("50", products.get(0).getPrice());
		assertEquals(1, products.get(0).getType());
		assertEquals("10", products.get(1).getRate());
		assertEquals(2, products.get(1).getType());
		assertEquals("Coins", new JSONArray(ProductCatalog.getProductsJson()).getJSONObject(1).getString("productName"));
	}

	@Test
	public void authorizeFailsWithTheMappedCodeOnABadSignature() {
		// the gateway refuses a request signed with another key: error answer INVALID_SIGN
		SdkGlobals.signKey = otherKey(true);
		assertAuthorizeFails(-9);
		// the SDK refuses an answer that does not verify with the gateway's key
		SdkGlobals.signKey = RuntimeEnvironment.getApplication().getString(R.string.payment_sign_key);
		// With the real sign key back, the request is valid again, so this failure comes only from
		// checking the answer against a fresh public key.
		SdkGlobals.extraData = otherKey(false);
		assertAuthorizeFails(-9);
	}

	@Test
	public void ordersCarryTheGatewaysTradeIdAndPayUrlOrSms() throws Exception {
		// The arguments are channel, name, id, type, amount, rate (null for items), the game's
		// order id, and later "INR" as the currency.
		WapOrderResponse wap = WapOrderCreate.createWapOrder(PaymentChannel.PAYMENTWALL, "Power Bat", "power_bat",
				ProductType.ITEMS, "50", null, null, null, null, "INR", null);
		String tradeId = wap.getOrderInfo().getTradeId();
		// The returned trade id is the key GatewayServer stores the order under, and the recorded
		// pay_type follows the channel.
		assertEquals("301", GatewayServer.order(tradeId).getString("pay_type"));
		assertEquals("50", wap.getOrderInfo().getOrderAmt());
		// The pay URL ends with this order's trade id as its query parameter.
		assertTrue(wap.getOrderInfo().getPayUrl().endsWith("trade_id=" + tradeId));

		SmsOrderResponse sms = OperatorOrderCreate.createOperatorOrder("Coins", "coins", ProductType.COINS, "20",
				"10", null, null, null, "INR", null);
		assertNotNull(GatewayServer.order(sms.getOrderInfo().getTradeId()));
		// For SMS, the gateway supplies the port and a command made of "PAY " and the trade id.
		assertEquals("56882", sms.getOrderInfo().getSmsPort());
		assertEquals("PAY " + sms.getOrderInfo().getTradeId(), sms.getOrderInfo().getSmsCmd());

		GoogleOrderResponse google = GoogleOrderCreate.createGoogleOrder("Power Bat", "power_bat", ProductType.ITEMS,
				"50", null, null, null, null, "INR", null);
		// A Google answer exposes the trade id through getBody, not getOrderInfo.
		assertEquals("201", GatewayServer.order(google.getBody().getTradeId()).getString("pay_type"));
	}

	@Test
	public void orderErrorAnswersAndForgedAnswers() {
		// nanoTime makes the game's order id new on each run, so the first create gets "ok" and
		// the repeat with the same id gets ORDER_EXISTS.
		String cpOrderId = "cp-" + System.nanoTime();
		assertEquals("ok", WapOrderCreate.createWapOrder(PaymentChannel.NINEGAMETEST, "Coins", "coins", ProductType.COINS,
				"30", "10", cpOrderId, null, null, "INR", null).getStatus());
		assertEquals("ORDER_EXISTS", WapOrderCreate.createWapOrder(PaymentChannel.NINEGAMETEST, "Coins", "coins",
				ProductType.COINS, "30", "10", cpOrderId, null, null, "INR", null).getErrorCode());
		// SMS takes only the operator's amounts
		assertEquals("UNSUPPORT_AMOUNT", OperatorOrderCreate.createOperatorOrder("Coins", "coins", ProductType.COINS,
				"15", "10", null, null, null, "INR", null).getErrorCode());
		// 20000 INR exceeds the gateway's Google limit, so the gateway answers with
		// INVALID_AMOUNT_MAX.
		assertEquals("INVALID_AMOUNT_MAX", GoogleOrderCreate.createGoogleOrder("Power Bat", "power_bat", ProductType.ITEMS,
				"20000", null, null, null, null, "INR", null).getErrorCode());

		// With a foreign public key, every creator below returns null instead of an answer,
		// because an answer that fails verification is dropped.
		SdkGlobals.extraData = otherKey(false);
		assertNull(WapOrderCreate.createWapOrder(PaymentChannel.PAYMENTWALL, "Power Bat", "power_bat", ProductType.ITEMS,
				"50", null, null, null, null, "INR", null));
		assertNull(OperatorOrderCreate.createOperatorOrder("Coins", "coins", ProductType.COINS, "20", "10", null, null,
				null, "INR", null));
		assertNull(GoogleOrderCreate.createGoogleOrder("Power Bat", "power_bat", ProductType.ITEMS, "50", null, null,
				null, null, "INR", null));
	}

	@Test
	public void queryShowsTheOrderUnpaidUntilItIsPaid() throws Exception {
		// 50 is an SMS amount the gateway accepts, unlike the 15 above.
		String tradeId = OperatorOrderCreate.createOperatorOrder("Coins", "coins", ProductType.COINS, "50", "10", null,
				null, null, "INR", null).getOrderInfo().getTradeId();
		// A known trade id gives a QueryResponse, with status "02" before markPaid and "00" after.
		// An unknown one gives a String, so callers must check the type.
		QueryResponse unpaid = (QueryResponse) OrderQuery.queryOrder(tradeId);
		assertEquals("02", unpaid.getOrderInfo().getOrderStatus());
		assertEquals("50", unpaid.getOrderInfo().getOrderAmt());

		GatewayServer.markPaid(tradeId);
		assertEquals("00", ((QueryResponse) OrderQuery.queryOrder(tradeId)).getOrderInfo().getOrderStatus());
		assertTrue(OrderQuery.queryOrder("T-unknown") instanceof String);
	}

	@Test
	public void syncsReportTheResultToTheGateway() throws Exception {
		String tradeId = GoogleOrderCreate.createGoogleOrder("Power Bat", "power_bat", ProductType.ITEMS, "50", null,
				null, null, null, "INR", null).getBody().getTradeId();

		// Reporting SUCCESSFUL returns true, and the gateway stores notify_status "00" on the
		// order.
		assertTrue(OrderSync.syncOrderStatus(tradeId, ResultCode.SUCCESSFUL));
		assertEquals("00", GatewayServer.order(tradeId).getString("notify_status"));

		// The purchase JSON carries the Play order id and its result, which the gateway stores as
		// gw_result.
		JSONObject purchase = new JSONObject().put("trade_id", tradeId).put("gw_order_id", "GPA.1").put("gw_result", "0");
		assertTrue(GoogleOrderSync.syncGoogleOrder(tradeId, purchase, ResultCode.SUCCESSFUL));
		assertEquals("0", GatewayServer.order(tradeId).getString("gw_result"));
		// a result reported is not a payment
		assertEquals("02", GatewayServer.order(tradeId).getString("order_status"));

		// An unknown trade id makes the sync return false rather than throw.
		assertFalse(OrderSync.syncOrderStatus("T-unknown", ResultCode.FAILURE));
	}

	/**
	 * Authorize.authorize reports failure by throwing SDKError; fail stops a success from passing
	 * silently, and the caught error's code is compared.
	 */
	private static void assertAuthorizeFails(int code) {
		try {
			Authorize.authorize();
			fail("authorised");
		} catch (SDKError e) {
			assertEquals(code, e.getCode());
		}
	}

	/**
	 * Each call generates a new RSA key pair and returns one half, the private key in PKCS#8 or
	 * the public key in X.509 encoding, as Base64 without line breaks. Being fresh, it never
	 * matches the configured keys.
	 */
	private static String otherKey(boolean privateHalf) {
		try {
			KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			return Base64.encodeToString(privateHalf ? pair.getPrivate().getEncoded() : pair.getPublic().getEncoded(),
					Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
