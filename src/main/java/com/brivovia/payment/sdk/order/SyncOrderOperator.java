/*
 * Persists payment orders that are waiting for server sync in a private SharedPreferences file and
 * restores them when loaded. Writing joins SdkGlobals.paymentQueue and tempSyncQueue into one JSON
 * array, encrypts it with PaymentUtils, encodes it with ByteCodec and commits it under one key;
 * clearing does the same and then empties both queues. Loading reverses the encoding and puts
 * every stored record back into paymentQueue under its orderId, so records saved from
 * tempSyncQueue also return there.
 */
package com.brivovia.payment.sdk.order;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovia.payment.device.ByteCodec;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncOrderOperator {
	private static final String LOG_TAG = "SyncOrderOperator";
	private static final String PREFS_NAME = "SyncOrder";
	private static final String ORDER_LIST_KEY = "syncOrderList";

	public static final int CLEAR_ACTION = 1;
	public static final int WRITE_ACTION = 2;

	/**
	 * The context must be non-null. Records are appended without clearing paymentQueue, and a
	 * record without orderId ends the loop while the records before it stay queued.
	 */
	public static void loadSyncOrders(Context context) {
		// 加载本地存储的需要SYNC的商品
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String ordersInStore = prefs.getString(ORDER_LIST_KEY, "");
		Logger.logDebug(LOG_TAG, "add sync order");
		if (!"".equalsIgnoreCase(ordersInStore)) {
			// decode and decryptPayload sit outside the try, so exceptions from them reach the
			// caller.
			ordersInStore = new String(ByteCodec.decode(ordersInStore));
			ordersInStore = PaymentUtils.decryptPayload(ordersInStore);
			try {
				JSONArray orders = new JSONArray(ordersInStore);
				Logger.logDebug(LOG_TAG,
						"syncOrder count :"
								+ (orders != null ? orders.length() : 0)
								+ " value:"
								+ (orders == null ? "" : ordersInStore));
				if (orders != null) {
					for (int i = 0; i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						HashMap<String, JSONObject> orderMap = new HashMap<String, JSONObject>();
						orderMap.put(order.getString("orderId"), order);
						SdkGlobals.paymentQueue.add(orderMap);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 保存或更新所有未同步到服务器的订单到本地
	 * 
	 * @param context
	 *            如果context为null则不做写操作
	 */
	public static synchronized void saveOrders(Context context,int action) {
		// Action values other than CLEAR_ACTION and WRITE_ACTION do nothing.
		if (action == CLEAR_ACTION)
			clearOrders(context);
		if (action == WRITE_ACTION)
			writeOrders(context);
	}

	private static synchronized void clearOrders(Context context) {
		// Both queues are cleared even when the write was skipped because the context was null.
		writeOrders(context);
		SdkGlobals.paymentQueue.clear();
		SdkGlobals.tempSyncQueue.clear();
	}

	/**
	 * 保存或更新所有未同步到服务器的订单到本地
	 * 
	 * @param context
	 *            如果context为null则不做写操作
	 */
	private static synchronized void writeOrders(Context context) {
		if (context == null) {
			Logger.logError(LOG_TAG,"could not save or update syncOrder for context is null");
			return;
		}
		JSONArray orders = new JSONArray();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// paymentQueue entries come first, then tempSyncQueue entries. Each entry is a one-entry
		// map whose first value is the record.
		for (int i = 0; i < SdkGlobals.paymentQueue.size(); i++) {
			HashMap<String, JSONObject> orderMap = SdkGlobals.paymentQueue
					.get(i);
			orders.put(orderMap.get(orderMap.keySet()
					.iterator().next()));
		}
		
		for (int i = 0; i < SdkGlobals.tempSyncQueue.size(); i++) {
			HashMap<String, JSONObject> orderMap = SdkGlobals.tempSyncQueue
					.get(i);
			orders.put(orderMap.get(orderMap.keySet()
					.iterator().next()));
		}
		Logger.logDebug(LOG_TAG, "update sync orders:" + orders.toString());
		SharedPreferences.Editor edit = prefs.edit();
		String ordersStr = PaymentUtils.encrypt(orders.toString());
		byte[] ordersBytes = ordersStr.getBytes();
		String ordersSaveBase64 = ByteCodec.encode(ordersBytes);
		edit.putString(ORDER_LIST_KEY, ordersSaveBase64);
		// commit writes synchronously and replaces the whole earlier list under ORDER_LIST_KEY.
		edit.commit();
	}
}
