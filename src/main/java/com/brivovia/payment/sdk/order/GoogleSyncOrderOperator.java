/*
 * Keeps two in-memory queues of Google billing orders in SdkGlobals, one of server sync records
 * and one of notification records, and mirrors each queue to its own key in a private
 * SharedPreferences file. addGoogleOrder builds one record for each queue from a purchase result,
 * appends both, and through persistOrders rewrites the matching stored list right away. loadOrders
 * reads both stored lists back into the queues. persistOrders either rewrites a stored list from
 * its queue or rewrites it and then empties the queue. Each queue entry is a one-entry map from an
 * order id to its JSON record, and every write replaces the whole stored list.
 */
package com.brivovia.payment.sdk.order;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brivovia.payment.device.ByteCodec;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.billing.helper.BillingPurchase;
import com.brivovia.payment.sdk.billing.helper.BillingResult;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSyncOrderOperator {
	private static final String LOG_TAG = "GoogleSyncOrderOperator";
	private static final String PREFS_NAME = "GoogleSyncOrder";
	private static final String SYNC_LIST_KEY = "googleSyncOrderList";
	private static final String NOTIFY_LIST_KEY = "googleNotifiOrderList";
	/**
	 * SYNC_TYPE and NOTIFY_TYPE pick which queue and stored key a persist call works on.
	 * CLEAR_ACTION and WRITE_ACTION pick whether that queue is emptied after saving.
	 */
	public static final int SYNC_TYPE = 1;
    public static final int NOTIFY_TYPE = 2;
	public static final int CLEAR_ACTION = 1;
	public static final int WRITE_ACTION = 2;

	/**
	 * The context must be non-null because it is used directly. Entries are appended to the queues
	 * without clearing them first, so loading twice without emptying the queues leaves each stored
	 * order in them twice.
	 */
	public static void loadOrders(Context context) {
		// 加载本地存储的需要SYNC的商品
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		String syncOrdersInStore = prefs.getString(SYNC_LIST_KEY, "");
		String notifyOrdersInStore = prefs.getString(NOTIFY_LIST_KEY, "");

		Logger.logDebug(LOG_TAG, "add sync order");
		if (!"".equalsIgnoreCase(syncOrdersInStore)) {
			// This reverses the write path: ByteCodec decode, then PaymentUtils.decryptPayload,
			// then JSON parse. These two calls sit outside the try, so an exception from them is
			// not caught here.
			syncOrdersInStore = new String(ByteCodec.decode(syncOrdersInStore));
			syncOrdersInStore = PaymentUtils.decryptPayload(syncOrdersInStore);
			try {
				JSONArray orders = new JSONArray(syncOrdersInStore);
				Logger.logDebug(LOG_TAG, "syncOrder count :" + (orders != null ? orders.length() : 0)+ " value:"
					+  (orders == null ? "" :syncOrdersInStore));
				if (orders != null) {
					for (int i = 0; i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						HashMap<String, JSONObject> orderMap = new HashMap<String, JSONObject>();
						// Sync records are keyed by their "trade_id" field, which addGoogleOrder
						// always sets. An entry without it throws and ends the loop, and the
						// entries before it stay queued.
						orderMap.put(order.getString("trade_id"), order);
						SdkGlobals.googleSyncQueue.add(orderMap);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		Logger.logDebug(LOG_TAG, "add notifi order");
		if (!"".equalsIgnoreCase(notifyOrdersInStore)) {
			notifyOrdersInStore = new String(ByteCodec.decode(notifyOrdersInStore));
			notifyOrdersInStore = PaymentUtils.decryptPayload(notifyOrdersInStore);
			try {
				JSONArray orders = new JSONArray(notifyOrdersInStore);
				Logger.logDebug(LOG_TAG,"googleNotifiOrder count :" + (orders != null ? orders.length() : 0)+
						" value:" + (orders == null ? "" :notifyOrdersInStore));
				if (orders != null) {
					for (int i = 0; i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						HashMap<String, JSONObject> orderMap = new HashMap<String, JSONObject>();
						// Notify records are keyed by "orderId" instead, which matches the field
						// addGoogleOrder puts in the notify JSON.
						orderMap.put(order.getString("orderId"), order);
						SdkGlobals.googleNotifyQueue.add(orderMap);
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
	private static synchronized void saveAndClear(Context context, int type) {
		writeOrders(context, type);
		// The queue is cleared even when writeOrders returned early on a null context, so in that
		// case its orders are dropped without being stored.
		if (type == SYNC_TYPE)	SdkGlobals.googleSyncQueue.clear();
		if (type == NOTIFY_TYPE)	SdkGlobals.googleNotifyQueue.clear();
	}
	
	// CLEAR_ACTION saves and clears the queue, WRITE_ACTION only saves it; type selects the queue
	public static synchronized void persistOrders(Context context, int action, int type) {
		// Action values other than CLEAR_ACTION and WRITE_ACTION do nothing.
		if(action == CLEAR_ACTION)
			saveAndClear(context, type);
		if(action == WRITE_ACTION)
			writeOrders(context, type);
	}	
	/**
	 * resultData, product and extraData are used without null checks, and only JSONException is
	 * caught, so a null one throws to the caller. Each of the two records is built in its own try,
	 * so a JSON failure in the sync record still lets the notify record be queued.
	 */
	public static void addGoogleOrder(Context context, Product product, String trade_id ,BillingResult resultData,
            BillingPurchase purchasedata, int billingResponseCode,Bundle extraData){
		//add google sync order stack
        HashMap<String, JSONObject> orderMap = new HashMap<String, JSONObject>();
        JSONObject orderJson = new JSONObject();
	    try {
	        orderJson.put("trade_id", ""+trade_id);
	        // With purchase data, gw_order_id is the purchase's order id. Without it, gw_order_id
	        // is empty and gw_result is the billing response code as text; for example, response 1
	        // gives "1".
	        if(null != purchasedata){
	        	int resultCode = resultData.getResponse();
                int purchaseCode = purchasedata.getPurchaseState();
                // Success needs both the billing response and the purchase state to be 0. Then
                // gw_result is "0"; otherwise it is the billing response code as a string.
                boolean purchaseSuc = (resultCode == 0 && purchaseCode==0);
                
	            orderJson.put("gw_order_id", ""+purchasedata.getOrderId());
	            
                if(purchaseSuc)
                	orderJson.put("gw_result", ""+ (purchaseSuc ? "0" : ""+purchaseCode));
                else 
                	orderJson.put("gw_result", ""+ resultData.getResponse());
	        }else{
	            orderJson.put("gw_result", ""+resultData.getResponse());
	            orderJson.put("gw_order_id", "");
	        }
	        orderMap.put(trade_id, orderJson);
	        SdkGlobals.googleSyncQueue.add(orderMap);
	        // The whole sync queue, not just this order, is serialized again and stored right
	        // after the append.
	        persistOrders(context, WRITE_ACTION, SYNC_TYPE);
	    } catch (JSONException e) {
	    	Logger.logError(LOG_TAG, "OrderId " + trade_id + " Add To Google Notify Stack Fail");
	    }
		Logger.logWarning(LOG_TAG, "GoogleWallet OrderId:" + trade_id + " Added To SyncStore");
		
		//add google notify order stack
        HashMap<String, JSONObject> orderNotifyMap = new HashMap<String, JSONObject>();
        JSONObject orderNotifyJson = new JSONObject();
        try {
            orderNotifyJson.put("orderId", trade_id);
            orderNotifyJson.put("notifiFlag", false);
            JSONObject resultJson = new JSONObject();
            resultJson.put("PRO_ID", product.getId());
            resultJson.put("CP_ORDER_ID", extraData.getString("cp_order_id"));
            resultJson.put("TRADE_ID", trade_id);
            resultJson.put("CURRENCY_ID", product.getCurrencyId());
            resultJson.put("PAY_TYPE", "201");
            resultJson.put("PAY_MONEY", product.getPrice());
            resultJson.put("COIN_RATE", product.getRate());
            
            // ORDER_STATUS is "00", with the purchase time as finish time, only under the same
            // success test used for gw_result. Every other case, including missing purchase data,
            // gives "01" and an empty finish time.
            if(resultData.getResponse() == 0 && purchasedata!=null && purchasedata.getPurchaseState() == 0){
            	resultJson.put("ORDER_STATUS", "00");
	            resultJson.put("ORDER_FINISH_TIME", purchasedata.getPurchaseTime());
            }else{
            	resultJson.put("ORDER_STATUS", "01");
	            resultJson.put("ORDER_FINISH_TIME", "");
            }
            
            resultJson.put("PRO_NAME", product.getName());
            resultJson.put("PRO_TYPE", product.getType());
            resultJson.put("EXT_INFO", "");
            // Bundle.getString returns null when the key is absent, so ATTACH_INFO falls back to
            // the empty string.
            if(extraData.getString("attach_info")!=null)
                resultJson.put("ATTACH_INFO", extraData.getString("attach_info"));
            else
                resultJson.put("ATTACH_INFO", "");
            orderNotifyJson.put("respData", resultJson);
            
            orderNotifyMap.put(trade_id, orderNotifyJson);
            SdkGlobals.googleNotifyQueue.add(orderNotifyMap);
            persistOrders(context, WRITE_ACTION, NOTIFY_TYPE);
            Logger.logWarning(LOG_TAG, "GoogleWallet OrderId:" + trade_id + " Added To NotifyStore");
        } catch (JSONException e) {
        	Logger.logError(LOG_TAG, "OrderId " + trade_id + "Add To Google Notify Stack Fail By Json Error");
        }
		return;
	}

	/**
	 * 保存或更新所有未同步到服务器的订单到本地
	 * 
	 * @param context
	 *            如果context为null则不做写操作
	 */
	private static synchronized void writeOrders(Context context,int type) {
		// Without a context nothing is stored and the queue is left as it is.
		if (context == null) {
			Logger.logError(LOG_TAG,"could not save or update syncOrder for context is null");
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		String listKey = "";
		SharedPreferences.Editor edit = prefs.edit();
		JSONArray orders = new JSONArray();
		if(type== SYNC_TYPE){
			for (int i = 0; i < SdkGlobals.googleSyncQueue.size(); i++) {
				HashMap<String, JSONObject> orderMap = SdkGlobals.googleSyncQueue.get(i);
				// Each queue entry is a one-entry map, so the value under its first key is the
				// whole record. An empty map would make next() throw, and any extra entries in one
				// map would not be written.
				orders.put(orderMap.get(orderMap.keySet().iterator().next()));
			}
			Logger.logDebug(LOG_TAG, "update googleSync orders:" + orders.toString());
			listKey = SYNC_LIST_KEY;
		}
		if(type == NOTIFY_TYPE){
			for (int i = 0; i < SdkGlobals.googleNotifyQueue.size(); i++){
				HashMap<String, JSONObject> orderMap = SdkGlobals.googleNotifyQueue.get(i);
				orders.put(orderMap.get(orderMap.keySet().iterator().next()));
			}
			Logger.logDebug(LOG_TAG, "update googleNotify orders:" + orders.toString());
			listKey = NOTIFY_LIST_KEY;
		}
		// The stored form is JSON text, encrypted by PaymentUtils.encrypt, turned into bytes with
		// the platform charset and encoded by ByteCodec. loadOrders undoes these steps in reverse
		// order.
		String ordersStr = PaymentUtils.encrypt(orders.toString());
		byte[] ordersBytes = ordersStr.getBytes();
		String ordersSaveBase64 = ByteCodec.encode(ordersBytes);
		edit.putString(listKey, ordersSaveBase64);
		// commit writes synchronously and replaces any earlier list stored under the same key.
		edit.commit();
	}
}
