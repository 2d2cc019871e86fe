/*
 * Reports a trade's notification status to the payment server and tells the caller whether the
 * server accepted it. syncOrderStatus takes the common request fields from SdkGlobals, wraps the
 * trade id and status code in a JSON req_data value, signs the fields with SdkGlobals.signKey,
 * posts them and reads the reply through SyncResponse. An empty reply, a status other than ok and
 * every caught exception all end in false, so callers only ever see the boolean.
 */
package com.brivovia.payment.sdk.api;

import com.brivovia.payment.sdk.codes.ResultCode;
import com.brivovia.payment.sdk.codes.SyncResponse;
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
 * 通知状态同步任务<br>
 * 方接口：<b>syncOrderStatus</b><br>
 */
public class OrderSync {

	// 日志TAG
	private static final String TAG = "OrderSync";

	// api接口地址
	private static final String API_URL = "https://payment.paysdk.example/sdk/api.htm";

	// 接口名称固定
	private static final String SERVICE_NAME = "com.9game.notify.sync";

	/**
	 * 执行通知状态同步
	 * 
	 * @param tradeId
	 *            需要通知状态同步的teadeid
	 * @param notifyStatus
	 *            通知状态
	 * @return 是否同步成功
	 */
	public static boolean syncOrderStatus(String tradeId,
			ResultCode notifyStatus) {
		Logger.logDebug(
				TAG,
				"开始通知状态同步接口["
						+ API_URL + "]....");
		
		HttpRequester http = new HttpRequester();
		try {
			/**
			 * 1. 组织发送参数 2. 发送请求 3. 处理返回数据
			 */
			HashMap<String, String> map = new HashMap<String, String>();
			String signStr;
			String signResult;

			// These fields plus req_data are everything in the map when the sign source is built,
			// so any new field must be put before buildSignSource runs to be part of that string.
			map.put("service", SERVICE_NAME);
			map.put("version", "1.0");
			map.put("app_id", SdkGlobals.appId);
			map.put("secure_mode", ParamSigner.SECURE_MODE);

			JSONObject json = new JSONObject();
			json.put("trade_id", tradeId);
			// The status travels as its ResultCode code, not as the enum name.
			json.put("notify_status", notifyStatus.getCode());

			map.put("req_data", json.toString());

			// 进行签名
			signStr = ParamSigner.buildSignSource(map, null, true);
			Logger.logDebug(TAG, "签名原始串:" + signStr);
			// The signature is computed over exactly the string logged above, using the signing
			// key held in SdkGlobals.
			signResult = RsaSigner.sign(signStr, SdkGlobals.signKey);
			Logger.logDebug(TAG, "签名结果:" + signResult);

			// sign is added only after the source string was built, so it never appears in the
			// text it signs.
			map.put("sign", signResult);

			// 发送
			byte[] resp = http.post(API_URL, map);

			// 返回数据为空，则为网络错误
			if (null == resp || resp.length == 0) {
				// A null or zero-length body is treated as a network failure and reported with
				// rs=Fail.
				Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId
						+ "&" + "rs=Fail" + "&" + "desc=Fail For Network Error");
				return false;
			}

			// 解析返回数据
			try {
				// This raw-body log sits in its own try so a failure here cannot skip parsing; new
				// String(resp) decodes with the platform default charset, while the parse below
				// uses UTF-8.
				Logger.logWarning(TAG, "Sync Result,oid=" + tradeId + "&"
						+ "rs=Resp" + "&" + "desc=Remote Server Resp:" + new String(resp));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			SyncResponse rspObj = SyncResponse.parse(new String(resp, "UTF-8"));
			Logger.logDebug(TAG, "通知状态同步完毕." + rspObj.getStatus());
			// Only a status equal to ok, ignoring case, counts as success; any other status leaves
			// the try and reaches the false return without an action log.
			if (rspObj.getStatus().equalsIgnoreCase("ok")) {
				Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId
						+ "&" + "rs=Succ" + "&" + "desc=Sync Success");
				return true;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId + "&"
					+ "rs=Fail" + "&" + "desc="
					+ "Sync Fail For:Unsupport Encoding");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId + "&"
					+ "rs=Fail" + "&" + "desc="
					+ "Sync Fail For:Network Occur Error");
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId + "&"
					+ "rs=Fail" + "&" + "desc=" + "Sync Fail For:Json Error");
		} catch (Exception e) {
			Logger.logActionDetail(TAG, "Sync Result", "oid=" + tradeId + "&"
					+ "rs=Fail" + "&" + "desc=" + "Sync Fail For:"
					+ e.getMessage());
			e.printStackTrace();
		}
		// Reached after a non-ok status or after any caught exception.
		return false;
	}
}
