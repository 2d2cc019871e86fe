/*
 * Mutable carrier for the status, type, trade id and data passed to a listener. The message field
 * is how the listener replies to the SDK.
 */
package com.brivovia.payment.sdk;

/**
 * 通知cp的结果，cp处理后通过setMessage回复"00"（成功）或"01"（失败）
 */
public class Response {

	private int status;

	private int type;

	private String data;

	private String tradeId;

	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
