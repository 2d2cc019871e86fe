/*
 * Checked exception carrying a numeric code next to its message, so that listeners can tell causes
 * apart.
 */
package com.brivovia.payment.sdk;

/**
 * SDK错误，带有错误码，通过onErrorResponse通知cp
 */
public class SDKError extends Exception {

	private int code;

	public SDKError(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
