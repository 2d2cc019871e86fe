/*
 * Sends a map of parameters as a URL-encoded form body and reports whether the server answered
 * 200. Keys and values are encoded as UTF-8, so {a: "x y"} becomes "a=x+y". Pairs follow HashMap
 * iteration order, and a null value is sent as "null". Any exception, while encoding or sending,
 * gives false.
 */
package com.brivovia.payment.device.http;

import com.brivovia.payment.sdk.network.HttpConnection;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 以表单方式POST参数（日志、崩溃报告上报），交给HttpConnection发送
 */
public class FormPoster {

	/**
	 * @return 服务器是否以HTTP 200接收
	 */
	public boolean post(String url, HashMap<String, Object> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpConnection connection = new HttpConnection();
			connection.post(url, form.toString().getBytes("UTF-8"));
			return connection.getStatusCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}
}
