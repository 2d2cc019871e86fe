package com.brivovia.payment.device;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * 发送计费短信
 */
public class SmsSender {

	/**
	 * @param port 短信端口（收件号码）
	 * @param command 短信指令
	 * @param sentIntent 发送结果广播
	 * @param deliveryIntent 送达报告广播
	 */
	public static void sendSms(String port, String command, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		SmsManager.getDefault().sendTextMessage(port, null, command, sentIntent, deliveryIntent);
	}
}
