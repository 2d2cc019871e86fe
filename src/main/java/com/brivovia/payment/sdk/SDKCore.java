package com.brivovia.payment.sdk;

import java.util.HashMap;

/**
 * SDK的入口
 */
public class SDKCore {

	// cp的回调，键为"INITSDK"（初始化）和"PAY"（支付）
	public static HashMap<String, SDKCallbackListener> listenerMap = new HashMap<String, SDKCallbackListener>();
}
