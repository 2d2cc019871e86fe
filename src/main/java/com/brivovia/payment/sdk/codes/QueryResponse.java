/*
 * Parses and checks the JSON reply to an order query, turning it into a QueryResponse with a
 * nested QueryOrderInfo. parse first insists on status "ok" and secure mode RSA. It then rebuilds
 * the signed text from status, secure_mode and rsp_data and verifies it with RsaSigner before
 * setting any field. Only after that check is the rsp_data string parsed as its own JSON object
 * and copied field by field into the order info. Every failure surfaces as an exception, so a
 * rejected reply never produces a QueryResponse.
 */
package com.brivovia.payment.sdk.codes;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.device.encoding.ParamEncoder;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

public class QueryResponse {
	private String status;
	private String secureMode;
	private String sign;
	private QueryOrderInfo orderInfo;

	/**
	 * A status other than "ok" (case ignored) raises an Exception carrying error_msg. An
	 * unsupported secure mode or a failed signature raises its own Exception. A missing required
	 * key raises JSONException from getString.
	 */
	public static QueryResponse parse(String response) throws JSONException,
			Exception {
		QueryResponse queryResp = new QueryResponse();

		JSONObject jsonObject = new JSONObject(response);

		String status = jsonObject.getString("status");

		if (jsonObject.getString("status") == null
				|| !status.equalsIgnoreCase("ok")) {
			throw new Exception(
					"Query Server return error. status is not ok.msg:"
							+ jsonObject.getString("error_msg"));
		}

		String secureMode = jsonObject.getString("secure_mode");

		// The mode is matched ignoring case, so "rsa" passes; any other mode stops parsing,
		// because only RSA verification is done below.
		if (!secureMode.equalsIgnoreCase("RSA")) {
			throw new Exception("SDK not support " + secureMode
					+ " secure mode.");
		}

		String sign = jsonObject.getString("sign");
		String rspData = jsonObject.getString("rsp_data");

		// The signed content is exactly these three entries; sign itself is left out, and rsp_data
		// goes in as the raw string before it is parsed, so the verified text depends on rsp_data
		// exactly as received.
		Map<String, String> signMap = new HashMap<String, String>();
		signMap.put("status", status);
		signMap.put("secure_mode", secureMode);
		signMap.put("rsp_data", rspData);

		String originalData = ParamEncoder.encode(signMap);

		Logger.logDebug("QueryResponse", originalData);
		// Verification passes SdkGlobals.extraData as the third argument; it runs before any
		// setter, so a reply with a bad signature never yields a QueryResponse.
		boolean rc = RsaSigner
				.verify(originalData, sign, SdkGlobals.extraData);
		if (!rc) {
			throw new Exception("Verify signature occur error,invalid data.");
		}

		queryResp.setStatus(jsonObject.getString("status"));
		queryResp.setSecureMode(jsonObject.getString("secure_mode"));
		queryResp.setSign(jsonObject.getString("sign"));

		String data = jsonObject.getString("rsp_data");

		// An empty rsp_data string is rejected here with its own message, before the JSONObject
		// constructor would fail on it with a less specific error.
		if (TextUtils.isEmpty(data)) {
			throw new Exception("Query body is empty.");
		}
		JSONObject bodyObject = new JSONObject(data);

		// The order info is attached to the response before it is filled, so this same instance is
		// what getOrderInfo later returns.
		QueryOrderInfo orderInfo = new QueryOrderInfo();
		queryResp.setOrderInfo(orderInfo);

		// attach_info, finish_time, order_id and rate are optional and stay null when absent;
		// every other body key is read with getString and is required.
		if (bodyObject.has("attach_info")) {
			orderInfo.setAttachInfo(bodyObject.getString("attach_info"));
		}

		orderInfo.setCurrencyId(bodyObject.getString("currency_id"));

		if (bodyObject.has("finish_time")) {
			orderInfo.setFinishTime(bodyObject.getString("finish_time"));
		}
		orderInfo.setOrderAmt(bodyObject.getString("order_amt"));
		if (bodyObject.has("order_id")) {
			orderInfo.setOrderId(bodyObject.getString("order_id"));
		}
		orderInfo.setOrderStatus(bodyObject.getString("order_status"));
		orderInfo.setOrderTime(bodyObject.getString("order_time"));
		orderInfo.setPayType(bodyObject.getString("pay_type"));
		orderInfo.setPrdId(bodyObject.getString("prd_id"));

		if (bodyObject.has("rate")) {
			orderInfo.setRate(bodyObject.getString("rate"));
		}

		orderInfo.setPrdName(bodyObject.getString("prd_name"));
		orderInfo.setPrdType(bodyObject.getString("prd_type"));

		orderInfo.setTradeId(bodyObject.getString("trade_id"));

		return queryResp;
	}

	public String getStatus() {
		return status;
	}

	public void setOrderInfo(QueryOrderInfo orderInfo) {
		this.orderInfo = orderInfo;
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

	public QueryOrderInfo getOrderInfo() {
		return orderInfo;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Holds the decoded rsp_data fields as plain strings, with amounts and times left unparsed;
	 * parse never sets reserved, so it stays null unless a caller sets it.
	 */
	public static class QueryOrderInfo {
		private String tradeId;
		private String orderId;
		private String prdId;
		private String prdType;
		private String prdName;
		private String orderAmt;
		private String rate;
		private String orderStatus;
		private String currencyId;
		private String payType;
		private String orderTime;
		private String finishTime;
		private String attachInfo;
		private String reserved;

		public String getTradeId() {
			return tradeId;
		}

		public void setTradeId(String tradeId) {
			this.tradeId = tradeId;
		}

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		public String getPrdId() {
			return prdId;
		}

		public void setPrdId(String prdId) {
			this.prdId = prdId;
		}

		public String getPrdType() {
			return prdType;
		}

		public void setPrdType(String prdType) {
			this.prdType = prdType;
		}

		public String getPrdName() {
			return prdName;
		}

		public void setPrdName(String prdName) {
			this.prdName = prdName;
		}

		public String getOrderAmt() {
			return orderAmt;
		}

		public void setOrderAmt(String orderAmt) {
			this.orderAmt = orderAmt;
		}

		public String getRate() {
			return rate;
		}

		public void setRate(String rate) {
			this.rate = rate;
		}

		public String getOrderStatus() {
			return orderStatus;
		}

		public void setOrderStatus(String orderStatus) {
			this.orderStatus = orderStatus;
		}

		public String getCurrencyId() {
			return currencyId;
		}

		public void setCurrencyId(String currencyId) {
			this.currencyId = currencyId;
		}

		public String getPayType() {
			return payType;
		}

		public void setPayType(String payType) {
			this.payType = payType;
		}

		public String getOrderTime() {
			return orderTime;
		}

		public void setOrderTime(String orderTime) {
			this.orderTime = orderTime;
		}

		public String getFinishTime() {
			return finishTime;
		}

		public void setFinishTime(String finishTime) {
			this.finishTime = finishTime;
		}

		public String getAttachInfo() {
			return attachInfo;
		}

		public void setAttachInfo(String attachInfo) {
			this.attachInfo = attachInfo;
		}

		public String getReserved() {
			return reserved;
		}

		public void setReserved(String reserved) {
			this.reserved = reserved;
		}

	}
}
