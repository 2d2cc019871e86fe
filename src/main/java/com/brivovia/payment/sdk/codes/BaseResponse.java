/*
 * Abstract base whose subclasses each render themselves as a JSONObject through toJson.
 */
package com.brivovia.payment.sdk.codes;

import org.json.JSONObject;

public abstract class BaseResponse {

	public abstract JSONObject toJson();

}
