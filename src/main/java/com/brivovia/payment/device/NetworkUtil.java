/*
 * Answers connectivity questions from the active NetworkInfo. It builds an HttpHost for the
 * system's default proxy only when that proxy applies: on a non-Wi-Fi network with a proxy host
 * set.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * 网络状态和代理（如cmwap的网关）
 */
public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both yield null, which each caller
		// treats as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	// 当前联网的名称，如"WIFI"、"MOBILE"，未联网为空串
	public static String getNetworkName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? "" : info.getTypeName();
	}

	// 移动网络下设置了代理时走代理
	public static boolean isProxyEnabled(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Wi-Fi never uses the default proxy; any other connected type does when a proxy host is
		// configured.
		return info != null && info.getType() != ConnectivityManager.TYPE_WIFI
				&& getProxyAddress(context) != null;
	}

	public static String getProxyAddress(Context context) {
		String host = Proxy.getDefaultHost();
		// An empty host string is normalised to null, so callers test only for null.
		return TextUtils.isEmpty(host) ? null : host;
	}

	public static int getProxyPort(Context context) {
		return Proxy.getDefaultPort();
	}

	public static HttpHost buildProxyHost(Context context) {
		// Returns null when no proxy applies, which callers use for a direct connection.
		return isProxyEnabled(context) ? new HttpHost(getProxyAddress(context),
				getProxyPort(context)) : null;
	}
}
