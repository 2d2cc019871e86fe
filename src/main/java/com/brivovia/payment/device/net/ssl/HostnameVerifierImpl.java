/*
 * Checks HTTPS host names by handing each check to HttpClient's browser-compatible verifier.
 */
package com.brivovia.payment.device.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS主机名校验：证书须与所连主机名相符（与HttpClient的浏览器兼容规则相同）
 */
public class HostnameVerifierImpl implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
	}
}
