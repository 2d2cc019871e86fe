package com.brivovia.payment.sdk.codes;

/**
 * 渠道
 *
 */
public enum PaymentChannel {
    /**
     * Operator SMS payment.
     */
	SMS("101"),
    
    /**
     * Google Wallet.
     */
	GOOGLEWALLET("201"),
	
	/**
     * Paymentwall.
     */
	PAYMENTWALL("301"),
	
	/**
     * Test payment.
     */
	NINEGAMETEST("401");
	
	private String code;

	private PaymentChannel(String value) {
		this.code = value;
	}

	/**
	 * Fallback to Google Wallet.
	 */
	static PaymentChannel fallback() {
		return GOOGLEWALLET;
	}

	/**
	 * Get PaymentChannel via ordinal.
	 */
	public static PaymentChannel fromOrdinal(final int ordinal) {
		// Ordinals follow declaration order, so reordering constants remaps stored ordinals.
		if (ordinal < 0 || ordinal >= PaymentChannel.values().length)
			throw new IndexOutOfBoundsException("Invalid ordinal");
		return PaymentChannel.values()[ordinal];
	}

	/**
	 * Get PaymentChannel via String.
	 */
	public static PaymentChannel fromString(String text) {
		// Compares against toString, which is the code: "201" yields GOOGLEWALLET. Unknown text
		// falls back to GOOGLEWALLET, and null text throws.
		for (PaymentChannel item : PaymentChannel.values()) {
			if (text.equalsIgnoreCase(item.toString())) {
				return item;
			}
		}
		return fallback();
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}
}
