/*
 * Persists pending order records from three SdkGlobals queues (orderRequestQueue,
 * fortumoQueryQueue and payRequestQueue) as one combined list in a private SharedPreferences file,
 * and reloads them. Saving joins the three queues in that order into a JSON array, encrypts it
 * with PaymentUtils, encodes it with ByteCodec and commits it; the flush variant also empties all
 * three queues. Loading reverses those steps but puts every record no more than 48 hours old into
 * payRequestQueue alone, marked as not yet queried. Records saved from the other two queues
 * therefore come back in payRequestQueue too.
 */
package com.brivovia.payment.sdk.order;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovia.payment.device.ByteCodec;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryOrderOperator {
	private static final String LOG_TAG = "HistoryOrderOperator";
	private static final String PREFS_NAME = "HistoryOrder";
	private static final String ORDER_LIST_KEY = "orderList";
	public static final int FLUSH_ACTION = 1;
    public static final int WRITE_ACTION = 2;

	/**
	 * The context must be non-null. Records are appended to payRequestQueue without clearing it
	 * first.
	 */
	public static void loadHistoryOrders(Context context) {
		// 加载本地存储的历史订单
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String ordersInStore = prefs.getString(ORDER_LIST_KEY, "");
		Logger.logDebug(LOG_TAG, "add history order");
		if (!"".equalsIgnoreCase(ordersInStore)) {
			ordersInStore = new String(ByteCodec.decode(ordersInStore));
			ordersInStore = PaymentUtils.decryptPayload(ordersInStore);
			try {
				JSONArray orders = new JSONArray(ordersInStore);
				Logger.logDebug(LOG_TAG,
						"history order count :"
								+ (orders != null ? orders.length() : 0)
								+ " value:"
								+ (orders == null ? "" : ordersInStore));
				if (orders != null) {
					for (int i = 0; i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						// Each record has its own try, so a record with a missing or bad field is
						// skipped and the rest still load.
						try {
							// A record whose order_time is shorter than 14 characters or cannot be
							// parsed counts as recent and is kept.
							if (!isOlderThan48Hours(order.getString("order_time"))) {
								HashMap<String, JSONObject> orderMap = new HashMap<String, JSONObject>();
								// isQuery is reset to false on every reloaded record before the
								// record is queued under its orderId.
								order.put("isQuery", false);
								orderMap.put(order.getString("orderId"), order);
								SdkGlobals.payRequestQueue.add(orderMap);
							} else {
								Logger.logWarning(LOG_TAG, "The order tradeId:"
										+ order.getString("orderId")
										+ " is older than 48 hours");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 保存或更新所有历史订单到本地
	 * 
	 * @param context
	 *            如果context为null则不做写操作
	 */
	public static synchronized void saveOrders(Context context, int action) {
		// Any exception from the save is printed and swallowed, including one thrown by an empty
		// queue entry, so callers cannot tell that the save failed. Actions other than
		// FLUSH_ACTION and WRITE_ACTION do nothing.
		try {
			if (action == FLUSH_ACTION)
				flushAndClear(context);
			if (action == WRITE_ACTION)
				writeOrders(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean isOlderThan48Hours(String orderTimeStr) {
		boolean flag = false;
		try {
			// Only the first 14 characters are read, as yyyyMMddHHmmss, and they are given a
			// +08:00 offset, so the time is read as UTC+8 wall time.
			if (orderTimeStr.length() >= 14) {
				orderTimeStr = orderTimeStr.substring(0, 14) + " GMT+08:00";
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				Calendar orderTime = Calendar.getInstance();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss Z");
				format.setTimeZone(TimeZone.getDefault());
				orderTime.setTime(format.parse(orderTimeStr));
				// 2880 minutes is 48 hours, which is 172,800,000 ms, compared as 172,800 s. An
				// order 49 hours old gives 176,400 s, which is greater, so it counts as older; an
				// order exactly 48 hours old does not.
				long maxAgeMillis = 2880 * 60 * 1000;
				flag = (cal.getTimeInMillis() - orderTime.getTimeInMillis()) / 1000 > maxAgeMillis / 1000;
			}
		} catch (Exception e) {
		}
		// Any parse failure leaves flag false, so the order is kept.
		return flag;
	}

	/**
	 * 保存或更新所有未同步到服务器的订单到本地
	 * 
	 * @param context
	 *            如果context为null则不做写操作
	 */
	private static synchronized void flushAndClear(Context context) {
		// With no context the method returns before clearing, so the queues keep their orders.
		if (context == null) {
			Logger.logError(LOG_TAG,"could not save or update historyOrder for context is null");
			return;
		}
		JSONArray orders = new JSONArray();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		for (int i = 0; i < SdkGlobals.orderRequestQueue.size(); i++) {
			HashMap<String, JSONObject> orderMap = SdkGlobals.orderRequestQueue
					.get(i);
			orders.put(orderMap.get(orderMap.keySet()
					.iterator().next()));
		}
		// orderRequestQueue and fortumoQueryQueue are emptied as soon as they are copied;
		// payRequestQueue is emptied only after the commit.
		SdkGlobals.orderRequestQueue.clear();

		for (int i = 0; i < SdkGlobals.fortumoQueryQueue.size(); i++) {
			HashMap<String, JSONObject> loginOrderMap = SdkGlobals.fortumoQueryQueue
					.get(i);
			orders.put(loginOrderMap.get(loginOrderMap
					.keySet().iterator().next()));
		}
		SdkGlobals.fortumoQueryQueue.clear();

		for (int i = 0; i < SdkGlobals.payRequestQueue.size(); i++) {
			HashMap<String, JSONObject> payMap = SdkGlobals.payRequestQueue
					.get(i);
			orders.put(payMap.get(payMap.keySet()
					.iterator().next()));
		}
		SharedPreferences.Editor edit = prefs.edit();

		// This uses the same encrypt-then-encode format that loadHistoryOrders reverses. The
		// commit replaces the previous list.
		String ordersStr = PaymentUtils.encrypt(orders.toString());
		byte[] ordersBytes = ordersStr.getBytes();
		String ordersSaveBase64 = ByteCodec.encode(ordersBytes);
		edit.putString(ORDER_LIST_KEY, ordersSaveBase64);
		edit.commit();
		SdkGlobals.payRequestQueue.clear();
	}

	private static synchronized void writeOrders(Context context) {
		// Unlike flushAndClear, a null context is skipped without logging, and no queue is ever
		// cleared here.
		if (context != null) {
			JSONArray orders = new JSONArray();
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			for (int i = 0; i < SdkGlobals.orderRequestQueue.size(); i++) {
				HashMap<String, JSONObject> orderMap = SdkGlobals.orderRequestQueue
						.get(i);
				orders.put(orderMap.get(orderMap.keySet()
						.iterator().next()));
			}
			for (int i = 0; i < SdkGlobals.fortumoQueryQueue.size(); i++) {
				HashMap<String, JSONObject> loginOrderMap = SdkGlobals.fortumoQueryQueue
						.get(i);
				orders.put(loginOrderMap
						.get(loginOrderMap.keySet().iterator().next()));
			}
			for (int i = 0; i < SdkGlobals.payRequestQueue.size(); i++) {
				HashMap<String, JSONObject> payMap = SdkGlobals.payRequestQueue
						.get(i);
				orders.put(payMap.get(payMap.keySet()
						.iterator().next()));
			}
			Logger.logDebug(LOG_TAG, "update history to" + orders.toString());
			SharedPreferences.Editor edit = prefs.edit();
			String ordersStr = PaymentUtils.encrypt(orders.toString());
			byte[] ordersBytes = ordersStr.getBytes();
			String ordersSaveBase64 = ByteCodec.encode(ordersBytes);
			edit.putString(ORDER_LIST_KEY, ordersSaveBase64);
			edit.commit();
		}
	}
}
