/*
 * Parses the order gateway's JSON reply into a GoogleOrderResponse that holds the status, the
 * security fields and an OrderTradeInfo body. parse checks status first; a reply whose status is
 * not ok is returned with error_code and error_msg and no body. An ok reply must declare RSA
 * secure mode and carry a signature that RsaSigner.verify accepts over the encoded status,
 * secure_mode and rsp_data fields, using SdkGlobals.extraData; otherwise parse throws. Only after
 * that check is rsp_data parsed into the trade id, order time and order amount.
 */
package com.brivovia.payment.sdk.codes;

import android.text.TextUtils;

import com.brivovia.payment.device.encoding.ParamEncoder;
import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOrderResponse {
	private static String LOG_TAG = "GoogleWalletOrderResponse";

	private String status;
	private String secureMode;
	private String sign;
	private OrderTradeInfo body;
	private String errorCode;
	private String errorMsg;

	/**
	 * parse json to a google order response
	 */
	public static GoogleOrderResponse parse(String jsonStr) throws JSONException, Exception {
		GoogleOrderResponse value = new GoogleOrderResponse();

		JSONObject httpResp = new JSONObject(jsonStr);
		// org.json getString throws JSONException when the key is missing, so a reply without
		// status fails here instead of reaching the error branch.
		String status = httpResp.getString("status");

		//网关返回是否出错
		if (httpResp.getString("status") == null || !status.equalsIgnoreCase("ok")) {
			Logger.logDebug(LOG_TAG, "Operator Order Server return error. status is not ok..msg:" +
					httpResp.getString("error_msg"));

			value.setStatus(status == null ? "error" : status);
			// error_code and error_msg must both be present, or getString throws JSONException
			// instead of returning the error response.
			value.setErrorCode(httpResp.getString("error_code"));
			value.setErrorMsg(httpResp.getString("error_msg"));
			return value;
		}

		//校验secure mode
		final String secureMode = httpResp.getString("secure_mode");
		if (!secureMode.equalsIgnoreCase("RSA")) {
			throw new Exception("Valify SecureMode " + secureMode + " Error");
		}

		//校验网关返回的消息是否被篡改
		final String sign = httpResp.getString("sign");
		final String rsp_data = httpResp.getString("rsp_data");
		// The signed string is built from exactly these three fields as encoded by ParamEncoder;
		// the sign field itself is left out.
		Map<String, String> verifyMap = new HashMap<String, String>();
		verifyMap.put("status", status);
		verifyMap.put("secure_mode", secureMode);
		verifyMap.put("rsp_data", rsp_data);
		String verifyString = ParamEncoder.encode(verifyMap);
		Logger.logDebug("OperatorOrder", verifyString);

		if(!RsaSigner.verify(verifyString, sign,SdkGlobals.extraData)) {
			throw new Exception("Verify Signature Error");
		}


		// Fields are copied into the result only after verification, so a failed check never
		// yields a partially filled object.
		value.setStatus(httpResp.getString("status"));
		value.setSecureMode(httpResp.getString("secure_mode"));
		value.setSign(httpResp.getString("sign"));

		String bodyValue = httpResp.getString("rsp_data");
		// An empty rsp_data passes signature checking but is rejected here before JSON parsing.
		if (TextUtils.isEmpty(bodyValue)) {
			throw new Exception("Empty Body");
		}
		JSONObject jsonBodyValue = new JSONObject(bodyValue);

		OrderTradeInfo orderTradeInfo = new OrderTradeInfo();
		// The body is attached before its fields are set, and because the same object is
		// referenced, the values set below are visible through getBody.
		value.setBody(orderTradeInfo);
		orderTradeInfo.setTradeId(jsonBodyValue.getString("trade_id"));
		orderTradeInfo.setOrderTime(jsonBodyValue.getString("order_time"));
		orderTradeInfo.setOrderAmount(jsonBodyValue.getString("order_amt"));

		return value;
	}

	public String getStatus() {
		return status;
	}

	public void setBody(OrderTradeInfo body) {
		this.body = body;
	}

	public String getSecureMode() {
		return secureMode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSign() {
		return sign;
	}

	public void setSecureMode(String secureMode) {
		this.secureMode = secureMode;
	}

	public OrderTradeInfo getBody() {
		return body;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public static class OrderTradeInfo {
		private String tradeId;
		private String orderAmount;

		public String getTradeId() {
			return tradeId;
		}

		public void setTradeId(String tradeId) {
			this.tradeId = tradeId;
		}

		public String getOrderAmount() {
			return orderAmount;
		}

		public void setOrderAmount(String orderAmount) {
			this.orderAmount = orderAmount;
		}

		public String getOrderTime() {
			return orderTime;
		}

		public void setOrderTime(String orderTime) {
			this.orderTime = orderTime;
		}

		private String orderTime;
	}

}
