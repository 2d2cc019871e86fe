/*
 * Receives each result on the SDK's main-thread handler, either through onSuccessful or through
 * onErrorResponse.
 */
package com.brivovia.payment.sdk;

/**
 * cp实现的回调，接收初始化和支付的结果
 */
public interface SDKCallbackListener {

	void onSuccessful(int status, Response response);

	void onErrorResponse(SDKError error);
}
