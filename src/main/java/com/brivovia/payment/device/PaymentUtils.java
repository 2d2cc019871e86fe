/*
 * Static helpers for the pay SDK. They scale sizes drawn for a 720-pixel-wide design, turn text
 * into URL-safe Base64 through DeviceHelper and back again, and sort the active connection into a
 * NetworkType code. They also read the app's version code and SIM state, look for SDKActivity
 * among the running tasks, store when an SMS was last sent, and close streams without throwing.
 * The class keeps no state, so methods can be called in any order, but text from encrypt must go
 * through decryptPayload because both use PAYLOAD_FLAGS.
 */
package com.brivovia.payment.device;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.brivovia.payment.sdk.network.NetworkType;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 支付SDK的通用工具
 */
public class PaymentUtils {

	// 界面按720像素宽的屏幕设计
	private static final int DESIGN_WIDTH = 720;

	/**
	 * Compared with the full class name of task components, so it has to change if SDKActivity is
	 * renamed or moved to another package.
	 */
	private static final String SDK_ACTIVITY = "com.brivovia.payment.sdk.SDKActivity";

	/**
	 * Gives one line of output with no padding, so encrypt and decryptPayload must both use these
	 * flags or decoding breaks.
	 */
	private static final int PAYLOAD_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/**
	 * 把按720像素宽设计的尺寸换算到宽为screenWidth的屏幕
	 */
	public static int scale(int value, int screenWidth) {
		// The product is an int and the division is done in float, then rounded: 20 on a 1080-wide
		// screen gives 21600 / 720 = 30, and on a 480-wide screen 9600 / 720 = 13.33, which rounds
		// to 13.
		return Math.round(value * screenWidth / (float) DESIGN_WIDTH);
	}

	/**
	 * 加密文本（存储和上报日志用），结果为URL安全的Base64文本；decryptPayload还原
	 */
	public static String encrypt(String text) {
		// DeviceHelper works on the UTF-8 bytes, and only its output is Base64-encoded.
		byte[] cipher = DeviceHelper.encryptBytes(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(cipher, PAYLOAD_FLAGS);
	}

	/**
	 * 还原encrypt加密的文本
	 */
	public static String decryptPayload(String payload) {
		byte[] data = Base64.decode(payload, PAYLOAD_FLAGS);
		// DeviceHelper returns the offset (bounds[0]) and length (bounds[1]) of the text inside
		// the decoded bytes, and only that range is read as UTF-8.
		int[] bounds = DeviceHelper.getDecryptBounds(data);
		return new String(data, bounds[0], bounds[1], StandardCharsets.UTF_8);
	}

	/**
	 * 当前联网类型的代码（NetworkType）
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, is reported as unavailable before its
		// type is looked at.
		if (info == null || !info.isConnected()) {
			return NetworkType.UNAVAILABLE.getCode();
		}
		// Wi-Fi is checked before the proxy test, so a Wi-Fi link is never reported as WAP.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.WIFI.getCode();
		}
		// A mobile link with a proxy set is reported as 2G WAP whatever its real subtype is.
		if (NetworkUtil.isProxyEnabled(context)) {
			return NetworkType.NET_2G_WAP.getCode();
		}
		// Only the five subtypes listed count as 2G. Any other subtype, including faster or
		// unknown ones, gets the 3G code.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType.NET_2G.getCode();
		default:
			return NetworkType.NET_3G.getCode();
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Gives 0 when the package lookup throws.
			return 0;
		}
	}

	public static boolean isSimReady(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts. An absent, locked or unknown SIM gives false.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * SDK的界面（SDKActivity）是否在最前面
	 */
	public static boolean isSdkActivityTopmost(Context context) {
		// Asks for just the most recent task. An empty list gives false, so no item is read from
		// it.
		List<ActivityManager.RunningTaskInfo> tasks = getRunningTasks(context, 1);
		return !tasks.isEmpty() && isSdkActivity(tasks.get(0).topActivity);
	}

	/**
	 * SDK的界面（SDKActivity）是否在某个任务中运行
	 */
	public static boolean isSdkActivityRunning(Context context) {
		// Looks at up to 100 tasks and matches SDKActivity whether it is on top of a task or at
		// its root.
		for (ActivityManager.RunningTaskInfo task : getRunningTasks(context, 100)) {
			if (isSdkActivity(task.topActivity) || isSdkActivity(task.baseActivity)) {
				return true;
			}
		}
		return false;
	}

	private static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context, int max) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningTasks(max);
	}

	private static boolean isSdkActivity(ComponentName component) {
		// Checks the class name only, not the component's package.
		return component != null && SDK_ACTIVITY.equals(component.getClassName());
	}

	/**
	 * 记录最近一次发送短信的时间
	 */
	public static void recordSmsSendTime(Context context) {
		// commit writes at once and overwrites the earlier timestamp, which is in milliseconds.
		context.getSharedPreferences("serviceMemory", Context.MODE_PRIVATE).edit()
				.putLong("lastSmsSendTime", System.currentTimeMillis()).commit();
	}

	/**
	 * A null argument is ignored and any exception from close is dropped, so this can be called in
	 * finally blocks.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}
}
