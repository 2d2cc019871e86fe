/*
 * Looks up the country code for a mobile country code in a properties table that is loaded once
 * from assets and then cached.
 */
package com.brivovia.payment.resource;

import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.io.InputStream;
import java.util.Properties;

/**
 * 移动国家码（MCC）到国家码的映射，读取assets下的resource/mcc.properties
 */
public class MccCodeLoader {

	private static final String MCC_TABLE = "resource/mcc.properties";

	private static Properties table;

	/**
	 * @return MCC对应的国家码，如404返回"IN"；未知时为null
	 */
	public static synchronized String getMccName(int mcc) {
		// After a failed load the table stays null and returns null, and the next call retries the
		// load.
		if (table == null) {
			InputStream in = null;
			try {
				in = SdkGlobals.context.getAssets().open(MCC_TABLE);
				Properties properties = new Properties();
				// Properties.load(InputStream) reads ISO-8859-1, so the table's values must be
				// plain ASCII or escaped.
				properties.load(in);
				table = properties;
			} catch (Exception e) {
				return null;
			} finally {
				PaymentUtils.closeSilently(in);
			}
		}
		return table.getProperty(String.valueOf(mcc));
	}
}
