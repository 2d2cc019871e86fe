/*
 * Two result states, each carrying a two-digit string code: 00 success, 01 failure.
 */
package com.brivovia.payment.sdk.codes;

/**
 * <p/>
 * Result code enum
 * 
 */
public enum ResultCode {

	SUCCESSFUL("00"), FAILURE("01");

	private String code;

	private ResultCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
