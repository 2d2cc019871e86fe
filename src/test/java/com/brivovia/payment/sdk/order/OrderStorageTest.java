/*
 * Tests that HistoryOrderOperator and SyncOrderOperator save the static SdkGlobals order queues,
 * empty them, and put them back on load, the way a restart would. History orders are filtered by
 * age on load: anything older than 48 hours is dropped. setUp clears all five queues, because they
 * are static and shared between tests.
 */
package com.brivovia.payment.sdk.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogServer;

@RunWith(RobolectricTestRunner.class)
public class OrderStorageTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		LogServer.start(); // the dropped order's warning goes to the log server
		context = RuntimeEnvironment.getApplication();
		SdkGlobals.context = context;
		SdkGlobals.payRequestQueue.clear();
		SdkGlobals.orderRequestQueue.clear();
		SdkGlobals.fortumoQueryQueue.clear();
		SdkGlobals.paymentQueue.clear();
		SdkGlobals.tempSyncQueue.clear();
	}

	@Test
	public void historyOrdersComeBackAfterARestartAndThoseOlderThan48HoursAreDropped() throws Exception {
		// Ages of 47 and 49 hours sit on either side of the 48-hour limit.
		SdkGlobals.payRequestQueue.add(order("T47", 47));
		SdkGlobals.orderRequestQueue.add(order("T49", 49));
		// Saving with FLUSH_ACTION empties both queues in memory.
		HistoryOrderOperator.saveOrders(context, HistoryOrderOperator.FLUSH_ACTION);
		assertTrue(SdkGlobals.payRequestQueue.isEmpty() && SdkGlobals.orderRequestQueue.isEmpty());

		HistoryOrderOperator.loadHistoryOrders(context);
		// Only the 47-hour order returns, and it returns in payRequestQueue.
		assertEquals(1, SdkGlobals.payRequestQueue.size());
		JSONObject restored = SdkGlobals.payRequestQueue.get(0).get("T47");
		assertEquals("T47", restored.getString("orderId"));
		// The stored order never had isQuery, so loading sets it to false.
		assertFalse(restored.getBoolean("isQuery"));
	}

	@Test
	public void syncOrdersComeBackAfterARestart() throws Exception {
		SdkGlobals.paymentQueue.add(order("P1", 1));
		// The 100-hour order still comes back, so sync orders are restored without the 48-hour
		// limit.
		SdkGlobals.tempSyncQueue.add(order("R1", 100));
		// Saving with CLEAR_ACTION empties paymentQueue and tempSyncQueue in memory.
		SyncOrderOperator.saveOrders(context, SyncOrderOperator.CLEAR_ACTION);
		assertTrue(SdkGlobals.paymentQueue.isEmpty() && SdkGlobals.tempSyncQueue.isEmpty());

		SyncOrderOperator.loadSyncOrders(context);
		// Both orders are loaded into paymentQueue, with the payment order first.
		assertEquals(2, SdkGlobals.paymentQueue.size());
		assertTrue(SdkGlobals.paymentQueue.get(0).containsKey("P1"));
		assertTrue(SdkGlobals.paymentQueue.get(1).containsKey("R1"));
	}

	// an order as the pages queue it, created hoursAgo hours ago (order_time is the gateway's, in GMT+8)
	static HashMap<String, JSONObject> order(String tradeId, int hoursAgo) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// order_time is written in GMT+8, so the age is judged against that zone and not the
		// machine's.
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		JSONObject order = new JSONObject();
		order.put("orderId", tradeId);
		// The L makes the product a long; for example, 47 hours is 169,200,000 ms before now.
		order.put("order_time", format.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L)));
		HashMap<String, JSONObject> entry = new HashMap<String, JSONObject>();
		entry.put(tradeId, order);
		return entry;
	}
}
