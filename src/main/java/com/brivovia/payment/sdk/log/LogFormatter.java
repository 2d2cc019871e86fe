/*
 * Builds backtick-separated key=value strings describing device, app, SIM and network state, read
 * from SdkGlobals and android.os.Build. formatErrorLog and formatCtLog return plain text, which
 * Logger.dispatch passes to LogUploader.sendSingleLog for wrapping and encryption. formatCrashLog
 * does that wrapping itself: it builds a type "1" JSON record and encrypts it. Each call reads the
 * current globals, so fields that initDeviceInfo has not filled print as "null".
 */
package com.brivovia.payment.sdk.log;

import android.os.Build;

import com.brivovia.payment.device.NetworkUtil;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Log日志格式的格式化类，提供功能是将各种参数封装成固定格式
 * 
 */
public class LogFormatter 
{
	/**
	 * 将错误异常按照要求格式进行封装
	 * 
	 * @param crash_detail
	 * @return
	 */
	public static String formatCrashLog(String crash_detail) {
		// Returns null rather than throwing when building the JSON or encrypting fails.
		String ret = null;
		try {
			StringBuffer sbuffer = new StringBuffer();
			// Here "Apn" holds the network-available boolean, while the other formats put the
			// network type and name under "apn".
			sbuffer.append("Occurtime=" + formatTime(new Date())).append("`")
					.append("model=" + SdkGlobals.model).append("`")
					.append("OS Version=" + SdkGlobals.osApiLevel)
					.append("`")
					.append("SDK Version=" + SdkGlobals.sdkVersion).append("`")
					.append("Device Name=" + Build.DEVICE).append("`")
					.append("Product Name=" + Build.PRODUCT).append("`")
					.append("Display=" + Build.DISPLAY).append("`")
					.append("Brand=" + Build.BRAND).append("`")
					.append("IMEI=" + SdkGlobals.imei).append("`")
					.append("Apn=" + NetworkUtil.isNetworkAvailable(SdkGlobals.context)).append("`")
					.append("networktype=" + SdkGlobals.networkType +"(" + NetworkUtil.getNetworkName(SdkGlobals.context) +")").append("`")
					.append("National=" + SdkGlobals.country).append("`")
                    .append("appid=" + SdkGlobals.appId).append("`")
                    .append("IMSI="+SdkGlobals.imsi).append("`")
                    .append("SIMPORTER="+SdkGlobals.simOperator).append("`")
                    .append("crash detail="+crash_detail);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "1");
			jsonObject.put("data", sbuffer.toString());
			// Has the same type/data shape that appendLog and sendSingleLog encrypt, so crash
			// records match error records on the server.
			ret = PaymentUtils.encrypt(jsonObject.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return ret;
	}
	
	/**
	 * 将错误异常按照要求进行封装
	 * 
	 * @param errcode
	 * @param errMsg
	 * @return
	 */
	public static String formatErrorLog(String errMsg, String errcode) {
		StringBuffer sbuffer = new StringBuffer();

		// errcode is the second parameter; Logger passes its message first and "error" or
		// "warning" second. errMsg is appended straight after the country value with no separator,
		// so Logger's leading backtick supplies it, e.g. "cty=<country>`class=Pay`msg=timeout".
		sbuffer.append("errcode=" + errcode).append("`")
				.append("errtime=" + formatTime(new Date())).append("`")
				.append("model=" + SdkGlobals.model).append("`")
                .append("os=" + SdkGlobals.osName).append("`")
				.append("osver=" + SdkGlobals.osVersion).append("`")
                .append("sdkver=" + SdkGlobals.sdkVersion).append("`")
				.append("devname=" + Build.DEVICE).append("`").append("prdname=" + Build.PRODUCT).append("`")
                .append("display=" + Build.DISPLAY).append("`")
                .append("brand=" + Build.BRAND).append("`")
                .append("appid="+SdkGlobals.appId).append("`")
				.append("imei=" + SdkGlobals.imei).append("`")
				.append("apn=" + SdkGlobals.networkType +"(" + NetworkUtil.getNetworkName(SdkGlobals.context) +")").append("`")
                .append("imsi="+SdkGlobals.imsi).append("`")
                .append("simoper="+SdkGlobals.simOperator).append("`")
				.append("cty=" + SdkGlobals.country).append(errMsg);

		return sbuffer.toString();
	}

	/**
	 * 将时间格式化成固定的形式
	 * 
	 * @param date
	 * @return
	 */
	private static String formatTime(Date date) {

		// A new SimpleDateFormat is created on each call because instances are not thread-safe,
		// and these methods run on background threads.
		String formatStyle = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatStyle);
		return formatter.format(date);
	}

	/**
	 * 将活动详细内容格式化成特定的形式
	 * 
	 * @param activity_detail
	 * @return
	 */
	public static String formatCtLog(String activity_detail) {
		StringBuffer sbuffer = new StringBuffer();
		// activity_detail is joined to the country value the same way, relying on the caller's
		// leading backtick.
		sbuffer.append("ct=" + formatTime(new Date())).append("`")
				.append("appid=" + SdkGlobals.appId).append("`")
                .append("chid=" + SdkGlobals.channelId).append("`")
                .append("sdkver=" + SdkGlobals.sdkVersion).append("`")
				.append("imei=" + SdkGlobals.imei).append("`")
				.append("mac=" + SdkGlobals.mac).append("`")
				.append("model=" + SdkGlobals.model).append("`")
				.append("os=" + SdkGlobals.osName).append("`")
				.append("osver=" + SdkGlobals.osVersion).append("`")
                .append("phone=" + SdkGlobals.phoneNumber).append("`")
                .append("imsi=" + SdkGlobals.imsi).append("`")
				.append("simoper=" + SdkGlobals.simOperator).append("`")
				.append("apn=" + SdkGlobals.networkType +"(" + NetworkUtil.getNetworkName(SdkGlobals.context) +")").append("`")
				.append("cty=" + SdkGlobals.country).append(activity_detail);

		return sbuffer.toString();
	}
}
