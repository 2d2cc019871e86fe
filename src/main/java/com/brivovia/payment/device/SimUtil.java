/*
 * Returns the SIM operator string straight from TelephonyManager, querying the system service
 * again on each call.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息
 */
public class SimUtil {

	// SIM卡运营商的MCC+MNC，如"40445"
	public static String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimOperator();
	}
}
