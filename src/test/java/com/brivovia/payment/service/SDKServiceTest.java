package com.brivovia.payment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.belsatia.brivovia.cricket3dworldtour.R;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKCore;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.api.GoogleOrderCreate;
import com.brivovia.payment.sdk.api.OperatorOrderCreate;
import com.brivovia.payment.sdk.billing.helper.BillingPurchase;
import com.brivovia.payment.sdk.billing.helper.BillingResult;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.sdk.order.SyncOrderOperator;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.GatewayServer;
import standin.LogServer;

/** The SDK's background order service, started as SDKCore starts it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SDKServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// what the game's listener heard of paid orders (type 101) and of failures; its answer to a paid order
	private final List<Response> heard = new Vector<Response>();
	private final List<SDKError> errors = new Vector<SDKError>();
	/**
	 * Set on the test thread and read inside the callback on the service's threads.
	 */
	private volatile String answer;

	private ServiceController<SDKService> service;

	@Before
	public void setUp() throws Exception {
		GatewayServer.start();
		LogServer.start();
		// SDK state is static, so listeners, callback and every queue are reset between tests.
		SDKCore.listenerMap.clear();
		SdkGlobals.callback = null;
		for (List<?> queue : new List<?>[] { SdkGlobals.orderRequestQueue, SdkGlobals.fortumoQueryQueue, SdkGlobals.payRequestQueue,
				SdkGlobals.paymentQueue, SdkGlobals.tempSyncQueue, SdkGlobals.googleNotifyQueue, SdkGlobals.googleSyncQueue }) {
			queue.clear();
		}
	}

	@After
	public void tearDown() throws Exception {
		// Settles first so no service thread is touching the queues while destroy saves them.
		if (service != null) {
			settle();
			service.destroy();
		}
	}

	@Test
	public void savedQueuesAreRestoredOnCreateAndSavedOnDestroy() throws Exception {
		SdkGlobals.context = app;
		// an order waiting in the 30-minute queue (its time keeps it within 48 hours) and one whose answer awaits its sync
		SdkGlobals.payRequestQueue.add(entry("T-saved", new JSONObject().put("orderId", "T-saved").put("order_time", "99991231000000")));
		SdkGlobals.paymentQueue.add(entry("T-unsynced", new JSONObject().put("orderId", "T-unsynced").put("CPResponse", "SUCCESSFUL")));
		// Saved before startSdk so the service's onCreate finds them.
		HistoryOrderOperator.saveOrders(app, HistoryOrderOperator.FLUSH_ACTION);
		SyncOrderOperator.saveOrders(app, SyncOrderOperator.CLEAR_ACTION);

		startSdk();
		// the gateway knows neither order, so both stay queued
		assertTrue(SdkGlobals.payRequestQueue.get(0).containsKey("T-saved"));
		assertTrue(SdkGlobals.paymentQueue.get(0).containsKey("T-unsynced"));

		settle();
		service.destroy();
		service = null;
		// Destroy saves and empties both queues; loading brings back one order in each.
		assertTrue(SdkGlobals.payRequestQueue.isEmpty() && SdkGlobals.paymentQueue.isEmpty());
		HistoryOrderOperator.loadHistoryOrders(app);
		SyncOrderOperator.loadSyncOrders(app);
		assertEquals(1, SdkGlobals.payRequestQueue.size());
		assertEquals(1, SdkGlobals.paymentQueue.size());
	}

	@Test
	public void paidOrderGoesToTheGameAndItsAnswerToTheGateway() throws Exception {
		startSdk();
		String tradeId = queueOrder();
		GatewayServer.markPaid(tradeId);

		advanceUntil(() -> !heard.isEmpty(), 10); // the first query, 2 s after the start; the game does not answer
		assertEquals(1, heard.size());
		// 101 is the paid-order type whose message the listener sets as its answer.
		assertEquals(101, heard.get(0).getType());
		JSONObject order = new JSONObject(heard.get(0).getData());
		assertEquals(tradeId, order.getString("TRADE_ID"));
		assertEquals("00", order.getString("ORDER_STATUS"));
		// With no answer from the game the order stays queued for another try.
		assertEquals(1, SdkGlobals.orderRequestQueue.size());
		assertFalse(GatewayServer.order(tradeId).has("notify_status"));

		// Read by the listener at the next paid-order callback and passed back with setMessage.
		answer = "00";
		advanceUntil(() -> GatewayServer.order(tradeId).has("notify_status"), 30); // the next try, 10 s later
		assertEquals(2, heard.size());
		assertTrue(SdkGlobals.orderRequestQueue.isEmpty());
		assertEquals("00", GatewayServer.order(tradeId).getString("notify_status"));
		assertEquals("Coins was paid successfully.", notificationText());
	}

	@Test
	public void failedOrderTellsTheGameWhenNoSdkScreenIsShowing() throws Exception {
		startSdk();
		String tradeId = queueOrder();
		// "01" marks the order as failed at the gateway.
		setOrderStatus(tradeId, "01");

		advanceUntil(() -> !errors.isEmpty(), 10);
		assertTrue(heard.isEmpty());
		// A failed order reaches the game through onErrorResponse, never as type 101.
		assertEquals(4104, errors.get(0).getCode());
		assertTrue(SdkGlobals.orderRequestQueue.isEmpty());
		assertEquals("Coins payment failed.", notificationText());
	}

	@Test
	public void unpaidOrderIsQueriedOnTheScheduleThenMovedToThe30MinuteQueue() throws Exception {
		startSdk();
		String tradeId = queueOrder();

		// tries 2, 12, 42, 102, 212, 402 and 722 s after the start; the last at 1252 s
		int took = advanceUntil(() -> SdkGlobals.orderRequestQueue.isEmpty(), 1400);
		// The gaps between tries are 2, 10, 30, 60, 110, 190, 320 and 530 s, so the queue empties
		// no earlier than 1252 s.
		assertTrue(took >= 1252);
		// After the last try the order waits in payRequestQueue and the game hears nothing.
		assertTrue(SdkGlobals.payRequestQueue.get(0).containsKey(tradeId));
		assertTrue(heard.isEmpty() && errors.isEmpty());
	}

	@Test
	public void googleOrderIsSyncedToTheGatewayAndLeavesTheQueueOnceAccepted() throws Exception {
		startSdk();
		answer = "00";
		String tradeId = GoogleOrderCreate.createGoogleOrder("Power Bat", "power_bat", ProductType.ITEMS, "50", null, null,
				null, null, "INR", null).getBody().getTradeId();
		addGoogleOrder(tradeId);
		addGoogleOrder("T-unknown"); // an order the gateway does not hold stays queued

		advanceUntil(() -> GatewayServer.order(tradeId).has("gw_result") && SdkGlobals.googleNotifyQueue.isEmpty(), 30);
		// The gateway records result "0" and the purchase's orderId GPA.1.
		assertEquals("0", GatewayServer.order(tradeId).getString("gw_result"));
		assertEquals("GPA.1", GatewayServer.order(tradeId).getString("gw_order_id"));
		assertEquals(1, SdkGlobals.googleSyncQueue.size());
		assertTrue(SdkGlobals.googleSyncQueue.get(0).containsKey("T-unknown"));
		// the game heard of both purchases and took them
		assertEquals(2, heard.size());
		assertEquals(tradeId, heard.get(0).getTradeId());
	}

	// the game initialises the SDK as LevelSelectorActivity does; the service SDKCore starts is then run
	private void startSdk() {
		Bundle settings = new Bundle();
		settings.putString("app_id", app.getString(R.string.payment_app_id));
		settings.putString("sign_key", app.getString(R.string.payment_sign_key));
		settings.putString("gateway_key", app.getString(R.string.payment_gateway_key));
		SDKCore.initSDK(app, settings, new SDKCallbackListener() {
			@Override
			public void onSuccessful(int status, Response response) {
				if (response.getType() == 101) {
					heard.add(response);
					// A null answer means the game has not answered this callback.
					response.setMessage(answer);
				}
			}

			@Override
			public void onErrorResponse(SDKError error) {
				errors.add(error);
			}
		});
		// initSDK only asks for SDKService to start; the test builds it from that intent and runs
		// onStartCommand with flags 0 and start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SDKService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(SDKService.class, started).create().startCommand(0, 1);
	}

	// an SMS order made at the gateway, queued for querying as the pay pages queue it
	private static String queueOrder() throws Exception {
		String tradeId = OperatorOrderCreate.createOperatorOrder("Coins", "coins", ProductType.COINS, "50", "10", null, null,
				null, "INR", null).getOrderInfo().getTradeId();
		SdkGlobals.orderRequestQueue.add(entry(tradeId, new JSONObject().put("isQuery", false).put("orderId", tradeId)
				.put("order_time", GatewayServer.order(tradeId).getString("order_time")).put("ext_info", "")));
		return tradeId;
	}

	private void addGoogleOrder(String tradeId) throws Exception {
		Product product = new Product();
		product.setId("power_bat");
		product.setName("Power Bat");
		product.setPrice("50");
		Bundle payInfo = new Bundle();
		payInfo.putString("cp_order_id", "cp-" + tradeId);
		String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "power_bat").put("purchaseState", 0)
				.put("purchaseTime", 1).put("developerPayload", tradeId).toString();
		GoogleSyncOrderOperator.addGoogleOrder(app, product, tradeId, new BillingResult(0, "OK"),
				new BillingPurchase("inapp", purchase, ""), 0, payInfo);
	}

	// the gateway stand-in keeps its orders as JSON text in the JVM's properties; a failed order is one whose status says so
	@SuppressWarnings("unchecked")
	private static void setOrderStatus(String tradeId, String status) throws Exception {
		Map<String, String> orders = (Map<String, String>) System.getProperties().get("standin.GatewayServer.orders");
		// The gateway's threads use the same map, so it is locked while the entry is replaced.
		synchronized (orders) {
			orders.put(tradeId, GatewayServer.order(tradeId).put("order_status", status).toString());
		}
	}

	private String notificationText() {
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Only the most recent notification is checked.
		return String.valueOf(shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static HashMap<String, JSONObject> entry(String tradeId, JSONObject order) {
		HashMap<String, JSONObject> entry = new HashMap<String, JSONObject>();
		entry.put(tradeId, order);
		return entry;
	}

	// runs the main looper's clock on second by second, letting the work the service hands its threads finish each time,
	// until the condition holds (within limit seconds); returns the seconds that took
	private static int advanceUntil(Callable<Boolean> condition, int limit) throws Exception {
		for (int seconds = 1; seconds <= limit; seconds++) {
			// idleFor runs the main looper's messages that fall due within that second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle();
			if (condition.call()) {
				// Settles again so work started by the last step ends before the test asserts.
				settle();
				return seconds;
			}
		}
		throw new AssertionError("not within " + limit + " s");
	}

	// waits (at most 10 s) until no other thread runs the service's code
	private static void settle() throws InterruptedException {
		// A first sleep gives just-posted work time to start running.
		Thread.sleep(1);
		// Gives up after 10 s even if a thread is still busy.
		for (long end = System.currentTimeMillis() + 10000; busy() && System.currentTimeMillis() < end;) {
			Thread.sleep(1);
		}
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// The name prefix also matches SDKService's inner and anonymous classes.
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(SDKService.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}
