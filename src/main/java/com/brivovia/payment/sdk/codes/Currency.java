package com.brivovia.payment.sdk.codes;

/**
 * 
 * <p/>
 * currency code
 * 
 */
public enum Currency {

	// indian
	INR("INR"),
	// chinese
	RMB("RMB"),
	// american currency
	USD("USD"),
	// english currency
	GBP("GBP"),
	// german currency
	DEM("DEM"),
	// Switzerland currency
	CHF("CHF"),
	// France currency
	FRF("FRF"),
	// Europe currency
	EUR("EUR"),
	// Japanese currency
	JPY("JPY"),
	// Russian currency
	RUR("RUR"),
	//Hong Kong
	HKD("HKD");


	private String code;

	Currency(String code) {
		this.code = code;
	}

	static Currency getDefault() {
		return Currency.USD;
	}

	/**
	 * Ordinals follow declaration order, and out-of-range values throw.
	 */
	public static Currency ofOrdinal(int ordinal) {
		if (ordinal < 0 || ordinal >= Currency.values().length) {
			throw new IndexOutOfBoundsException("Invalid ordinal");
		}

		return Currency.values()[ordinal];
	}

	/**
	 * Each code equals its constant name, so either spelling matches, ignoring case. Unknown codes
	 * give USD, and null throws NullPointerException.
	 */
	public static Currency fromCode(String code) {
		for (Currency t : Currency.values()) {
			if (code.equalsIgnoreCase(t.toString()))
				return t;
		}
		return Currency.getDefault();
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}
}
