/*
 * Places a standard WAP payment order with the payment server and returns the server's parsed
 * reply. createWapOrder calls requestWapOrder up to two times, retrying only when the first call
 * yields null. requestWapOrder fills the common service fields, packs product, order, device and
 * network details from its arguments and SdkGlobals into a JSON req_data value, signs the fields
 * with SdkGlobals.signKey, posts them and parses the reply as a WapOrderResponse. A reply whose
 * status is not ok is still returned, so callers must check its status themselves.
 */
package com.brivovia.payment.sdk.api;

import android.text.TextUtils;

import com.brivovia.payment.sdk.codes.PaymentChannel;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.codes.WapOrderResponse;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.security.rsa.RsaSigner;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准WAP支付下单<br>
 * 方接口：<b>createWapOrder</b>
 */
public class WapOrderCreate {

	// 日志TAG
	private static final String TAG = "WapOrderCreate";

	// API接口地址
	private static final String API_URL = "https://payment.paysdk.example/sdk/api.htm";

	// 接口名称固定
	private static final String SERVICE_NAME = "com.9game.wap.order.create";

	/**
	 * 标准WAP支付下单，失败时再尝试一次
	 */
	public static WapOrderResponse createWapOrder(PaymentChannel channel,
			String productName, String productId,
			ProductType productType, String orderAmount, String rate,
			String orderId, String notifyUrl, String backUrl,
			String currencyId, String attachInfo) {

		WapOrderResponse tempResult;

		// 第一次尝试
		tempResult = requestWapOrder(channel, productName, productId, productType, orderAmount,
				rate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		// A non-null result is returned at once even when its status is not ok, so only an
		// exception or an empty body leads to the second attempt.
		if (tempResult != null) {
			return tempResult;
		}

		// 再尝试一次
		tempResult = requestWapOrder(channel, productName, productId, productType, orderAmount,
				rate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		// The second result is returned as is, so the caller gets null when both attempts fail.
		return tempResult;
	}

	/**
	 * 请求服务端标准WAP支付下单
	 */
	private static WapOrderResponse requestWapOrder(PaymentChannel channel,
			String productName, String productId,
			ProductType productType, String orderAmount, String rate,
			String orderId, String notifyUrl, String backUrl,
			String currencyId, String attachInfo) {

		Logger.logDebug(TAG, "开始调用标准WAP支付订单接口["
						+ API_URL + "]....");

		HttpRequester http = new HttpRequester();
		try {
			/**
			 * 1. 组织发送参数 2. 发送请求 3. 处理返回数据
			 */
			HashMap<String, String> map = new HashMap<String, String>();
			String signStr;
			String signResult;

			map.put("service", SERVICE_NAME);
			map.put("version", "1.0");
			map.put("app_id", SdkGlobals.appId);
			map.put("secure_mode", ParamSigner.SECURE_MODE);

			JSONObject json = new JSONObject();
			// channel and productType are dereferenced here and below, so a null in either is
			// caught by the catch-all and yields a null result.
			json.put("pay_type", channel.getCode());
			json.put("operator", SdkGlobals.simOperator);
			// Optional values such as order_id, rate, the URLs and attach_info are left out of
			// req_data when null or empty instead of being sent blank.
			if (!TextUtils.isEmpty(orderId)) { // CP定义订单ID
				json.put("order_id", orderId);
			}
			json.put("prd_id", productId);
			json.put("prd_type", productType.getCode());
			json.put("prd_name", productName);
			// prd_id, prd_name and order_amt are put without an emptiness check; with org.json a
			// null value removes the key instead of storing it.
			json.put("order_amt", orderAmount);
			if(!TextUtils.isEmpty(rate)){
				json.put("rate", rate);
			}
			json.put("sdk_ver", SdkGlobals.sdkVersion);
			json.put("app_ver", SdkGlobals.appVersion);
			json.put("country_id", SdkGlobals.country.getCode());
			json.put("currency_id", currencyId);
			json.put("channel_id", SdkGlobals.channelId);
			if (!TextUtils.isEmpty(notifyUrl)) {
				json.put("notify_url", notifyUrl);
			}
			if (!TextUtils.isEmpty(backUrl)) {
				json.put("back_url", backUrl);
			}
			if(!TextUtils.isEmpty(attachInfo)){
				json.put("attach_info", attachInfo);
			}
			// Phone number, IMSI, IMEI and MAC are added only when SdkGlobals holds a non-empty
			// value for them.
			if(!TextUtils.isEmpty(SdkGlobals.phoneNumber)){
				json.put("phone", SdkGlobals.phoneNumber);
			}
			if(!TextUtils.isEmpty(SdkGlobals.imsi)){
				json.put("imsi", SdkGlobals.imsi);
			}
			if(!TextUtils.isEmpty(SdkGlobals.imei)){
				json.put("imei", SdkGlobals.imei);
			}
			if(!TextUtils.isEmpty(SdkGlobals.mac)){
				json.put("mac", SdkGlobals.mac);
			}
			json.put("model", SdkGlobals.model);
			json.put("os", SdkGlobals.osName);
			json.put("os_ver", SdkGlobals.osVersion);
			json.put("apn_type", SdkGlobals.networkType);

			map.put("req_data", json.toString());
			// The sign source is built from the four service fields and req_data, the only entries
			// in the map at this point.
			signStr = ParamSigner.buildSignSource(map, null, true);
			Logger.logDebug(TAG, "签名原始串:" + signStr);
			signResult = RsaSigner.sign(signStr, SdkGlobals.signKey);
			Logger.logDebug(TAG, "签名结果:" + signResult);
			// Added after the source string was built, so the signature is not part of the text it
			// signs.
			map.put("sign", signResult); // 签名参数

			byte[] resp = http.post(API_URL, map);
			if (null != resp && resp.length > 0) {
				WapOrderResponse wapOrderInfo = WapOrderResponse.parse(new String(
						resp, "UTF-8"));
				// Both branches return the parsed reply and differ only in logging, so a rejected
				// order still stops the retry in createWapOrder.
				if (wapOrderInfo.getStatus().equalsIgnoreCase("ok")) {
					Logger.logDebug(TAG, "标准WAP支付下单完毕->"
							+ wapOrderInfo.getOrderInfo().getTradeId());
					return wapOrderInfo;
				} else {
					Logger.logError(TAG, "Payment Wall Order Fail For:Status No OK");
					return wapOrderInfo;
				}
			} else {
				// An empty body becomes an exception so that the catch-all below logs it as
				// Network Error and returns null, which lets createWapOrder retry.
				throw new Exception("Network Error");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.logError(TAG, "Payment Wall Order Fail For:Unsupport Encoding");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.logError(TAG, "Payment Wall Order Fail For:Network Error");
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError(TAG, "Payment Wall Order Fail For:Json Error");
		} catch (Exception e) {
			Logger.logError(TAG, "Payment Wall Order Fail For:"
					+ e.getMessage());
			e.printStackTrace();
		}

		// Reached only after one of the catches above.
		return null;
	}

}
