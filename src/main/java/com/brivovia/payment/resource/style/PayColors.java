/*
 * Colour constants for the pay pages and dialogs. Many names are aliases: MAIN_COLOR feeds seven
 * names, INPUT_TEXT three and ACCENT three, so changing one base value recolours every alias.
 */
package com.brivovia.payment.resource.style;

/**
 * Colours of the pay pages and dialogs
 */
public class PayColors {

	public static final int MAIN_COLOR = 0xff333333;
	public static final int mainTextColor = MAIN_COLOR;
	public static final int textColor = MAIN_COLOR;
	public static final int menuText = MAIN_COLOR;
	public static final int titleColor = MAIN_COLOR;
	public static final int TITLE_TEXT = MAIN_COLOR;
	public static final int CONTENT_TEXT = MAIN_COLOR;

	public static final int INPUT_TEXT = 0xff999999;
	public static final int subTextColor = INPUT_TEXT;
	public static final int tipsTextColor = INPUT_TEXT;

	public static final int ACCENT = 0xffffa412;
	public static final int rateColor = ACCENT;
	public static final int secondaryButtonColor = ACCENT;
	/**
	 * Has its own value, not an alias of ACCENT.
	 */
	public static final int priceTextColor = 0xffff720c;

	public static final int BACKGROUND = 0xffffffff;
	public static final int titleBackgroundColor = 0xfff2f2f2;
}
