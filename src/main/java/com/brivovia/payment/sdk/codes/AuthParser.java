package com.brivovia.payment.sdk.codes;

/**
 * 鉴权返回的配置（SdkGlobals.locale）
 */
public class AuthParser {
}
