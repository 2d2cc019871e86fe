/*
 * Static per-process caches of the device model, Wi-Fi MAC, device id and subscriber id, each
 * filled on first non-null read, plus an uncached split of the SIM operator code.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneInfo {
	private static String model;
	private static String macAddress;
	private static String deviceId;
	private static String subscriberId;

	public static String getModel(Context context) {
		if (model == null) {
			model = android.os.Build.MODEL;
		}
		return model;
	}

	/**
	 * Cached after the first non-null read, so a later change of the reported address is not seen.
	 */
	public static String getMacAddress(Context context) {
		if (macAddress == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			macAddress = wm.getConnectionInfo().getMacAddress();
		}
		return macAddress;
	}

	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}

	public static String getSubscriberId(Context context) {
		if (subscriberId == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = tm.getSubscriberId();
		}
		return subscriberId;
	}

	/**
	 * The first three characters are the MCC and the rest the MNC, e.g. "12345" gives {"123",
	 * "45"}. Returns null when there is no telephony service or the operator code is empty.
	 */
	public static String[] getMccMnc(Context context) {
		String array[] = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String operator = tm.getSimOperator();
			if (operator != null && !"".equalsIgnoreCase(operator)) {
				String mcc = operator.substring(0, 3);
				String mnc = operator.substring(3, operator.length());
				array = new String[] { mcc, mnc };
			}
		}
		return array;
	}

}
