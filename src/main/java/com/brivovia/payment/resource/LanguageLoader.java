/*
 * Supplies UI strings by key, loading one properties file on first use and caching it. The file is
 * chosen from the default locale's language, with English as the fallback. A key with no entry
 * comes back unchanged, so callers always get a displayable string.
 */
package com.brivovia.payment.resource;

import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

/**
 * 界面文字，从assets下SdkGlobals.languageResourcePath中当前语言的文件读取（没有时用英文en.properties）
 */
public class LanguageLoader {

	private static Properties strings;

	public static synchronized String getString(String key) {
		if (strings == null) {
			strings = load(Locale.getDefault().getLanguage());
			// If both loads fail, strings stays null and the next call tries loading again.
			if (strings == null) {
				strings = load("en");
			}
		}
		// A missing key or a missing file both yield the key itself, such as "pay_title" for
		// "pay_title".
		return strings == null ? key : strings.getProperty(key, key);
	}

	private static Properties load(String language) {
		InputStream in = null;
		try {
			in = SdkGlobals.context.getAssets().open(
					SdkGlobals.languageResourcePath + "/" + language + ".properties");
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, "UTF-8"));
			return properties;
		} catch (Exception e) {
			return null;
		} finally {
			PaymentUtils.closeSilently(in);
		}
	}
}
