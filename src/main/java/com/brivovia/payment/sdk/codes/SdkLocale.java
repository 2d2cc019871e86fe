/*
 * Lists the supported SDK locales, each holding a hyphenated language tag that getTag and toString
 * return.
 */
package com.brivovia.payment.sdk.codes;

/**
 * 
 * <p/>
 * Sdk locale enum
 * 
 */
public enum SdkLocale {

	zh_cn("zh-CN"), zh_tw("zh-TW"), en_US("en-US"), fr_FR("fr-FR"), vi_VN("vi-VN"), ru_RU("ru-RU");

	private String tag;

	private SdkLocale(String tag) {
		this.tag = tag;
	}

	static SdkLocale getDefault() {
		return SdkLocale.en_US;
	}

	public static SdkLocale ofOrdinal(int ordinal) {
		if (ordinal < 0 || ordinal >= SdkLocale.values().length) {
			throw new IndexOutOfBoundsException("Invalid ordinal");
		}

		return SdkLocale.values()[ordinal];
	}

	/**
	 * Compares case-insensitively against tags such as zh-CN, not constant names, so
	 * fromTag("zh_cn") matches nothing and returns en_US, while fromTag("ZH-CN") returns zh_cn. A
	 * null tag throws NullPointerException.
	 */
	public static SdkLocale fromTag(String tag) {
		for (SdkLocale t : SdkLocale.values()) {
			if (tag.equalsIgnoreCase(t.toString()))
				return t;
		}
		return SdkLocale.getDefault();
	}

	public String getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return tag;
	}

}
