/*
 * Only values are URL-encoded, with null values becoming empty strings. The TreeMap copy fixes the
 * order regardless of the input map.
 */
package com.brivovia.payment.device.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 参数编码：按键名排序，值做UTF-8 URL编码，拼成 k1=v1&k2=v2 的表单串<br>
 * 用作POST表单体，也是网关应答验签的原始串
 */
public class ParamEncoder {

	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Sorting by key makes the output repeatable: {b:"x y", a:"1"} gives "a=1&b=x+y", since
		// URLEncoder writes a space as "+".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			try {
				sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported, so this branch does not occur in practice.
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
