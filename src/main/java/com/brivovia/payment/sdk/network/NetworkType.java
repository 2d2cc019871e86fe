package com.brivovia.payment.sdk.network;

/**
 * Network types, each with the short code that describes it.
 */
public enum NetworkType {

	WIFI("wifi"),

	NET_2G("2g"),

	/**
	 * Shares the code "2g" with NET_2G, so the code alone cannot tell the two apart.
	 */
	NET_2G_WAP("2g"),

	NET_3G("3g"),

	UNAVAILABLE("unavailable");

	private String code;
	
	private NetworkType(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
}
