/*
 * Holds one purchase record: the constructor keeps the raw json and signature exactly as passed,
 * so getOriginalJson and getSignature return the bytes a signature check must run over, and copies
 * five fields out of that json for the getters.
 */
package com.brivovia.payment.sdk.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its INAPP_PURCHASE_DATA json and INAPP_DATA_SIGNATURE.
 */
public class BillingPurchase {
    String itemType;
    String orderId;
    String sku;
    long purchaseTime;
    int purchaseState;
    String token;
    String json;
    String signature;

    public BillingPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        // Text that is not a json object throws JSONException here, but a valid object missing a
        // field falls back to the opt defaults (0 for the numbers), so purchaseState 0 also covers
        // an absent field.
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("purchaseToken");
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getToken() { return token; }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "BillingPurchase(type:" + itemType + "):" + json;
    }
}
