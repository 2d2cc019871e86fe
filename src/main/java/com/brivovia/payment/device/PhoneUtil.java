/*
 * Reads the line-1 number from TelephonyManager. A SecurityException becomes null, and the
 * platform may itself return null or an empty string.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机号码
 */
public class PhoneUtil {

	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
