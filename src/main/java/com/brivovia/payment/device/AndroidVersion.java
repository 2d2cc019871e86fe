/*
 * Reports the running system's version name and API level as strings read from Build.VERSION, so
 * every caller sees the same values.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.os.Build;

/**
 * Android系统版本信息
 */
public class AndroidVersion {

	// 系统版本名，如"15"
	public static String getReleaseVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	// 系统API级别，如"35"
	public static String getSdkVersion(Context context) {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
}
