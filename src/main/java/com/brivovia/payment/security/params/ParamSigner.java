/*
 * Builds the plain text a request signature is computed over, joining key=value pairs with '&' and
 * leaving values unencoded.
 */
package com.brivovia.payment.security.params;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 请求签名原始串：k1=v1&k2=v2，值不编码
 */
public class ParamSigner {

	// 请求的安全模式：RSA签名
	public static final String SECURE_MODE = "RSA";

	/**
	 * @param params   参与签名的参数
	 * @param excludes 不参与签名的键名，可为null
	 * @param sorted   是否按键名升序排列
	 */
	public static String buildSignSource(Map<String, String> params, Set<String> excludes, boolean sorted) {
		// Keys are copied so sorting leaves the map untouched; unsorted, order follows the map's
		// iteration. Example: {b=2, a=null, c=3}, sorted, excluding c, gives a=&b=2.
		List<String> keys = new ArrayList<String>(params.keySet());
		if (sorted) {
			Collections.sort(keys);
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (excludes != null && excludes.contains(key)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(params.get(key) == null ? "" : params.get(key));
		}
		return sb.toString();
	}
}
