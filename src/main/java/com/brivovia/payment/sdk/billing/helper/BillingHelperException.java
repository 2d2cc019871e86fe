package com.brivovia.payment.sdk.billing.helper;

/**
 * A billing operation that failed, with its {@link BillingResult}.
 */
public class BillingHelperException extends BillingException {

	private static final long serialVersionUID = 1L;

	private BillingResult result;

	public BillingHelperException(int response, String message) {
		super(message);
		result = new BillingResult(response, message);
	}

	public BillingResult getResult() {
		return result;
	}

}
