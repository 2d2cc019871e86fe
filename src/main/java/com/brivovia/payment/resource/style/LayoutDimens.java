package com.brivovia.payment.resource.style;

/**
 * Page margins, in the units PaymentUtils.scale takes
 */
public class LayoutDimens {

	/** margin above a page's first section */
	public static int getTopMargin(int screenWidth) {
		return 20;
	}
}
