/*
 * Checked exception for billing errors, built with or without a message.
 */
package com.brivovia.payment.sdk.billing.helper;

public class BillingException extends Exception {
	
	/**
	 * Changing this value stops older serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public BillingException() {
       super();
   }

   public BillingException(String message) {
       super(message);
   }

}
