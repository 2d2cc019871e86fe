package com.brivovia.payment.sdk.billing.helper;

/**
 * The outcome of a billing operation: Google Play's response code (0 is success, 1 user cancelled, 7 item already
 * owned ...) or one of BillingHelper's own negative codes, with a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
