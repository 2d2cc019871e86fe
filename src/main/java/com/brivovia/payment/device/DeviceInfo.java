/*
 * Returns the app's first-install time, formatted in the default time zone, or an empty string
 * when the lookup or formatting throws.
 */
package com.brivovia.payment.device;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 应用安装信息
 */
public class DeviceInfo {

	// 应用首次安装的时间，取不到时为空串
	public static String getFirstInstallTime(Context context) {
		try {
			long time = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).firstInstallTime;
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		} catch (Exception e) {
			return "";
		}
	}
}
