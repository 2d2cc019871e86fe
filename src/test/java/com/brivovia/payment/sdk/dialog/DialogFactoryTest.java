/*
 * Checks DialogFactory.getErrorMessage's text for each kind of gateway code. A min-limit code gets
 * its language string plus the "10" limit and the product's currency. A max-limit code with no
 * limits falls back to UNSUPPORT_AMOUNT. ORDER_EXISTS gets its own string, and SYSTEM_ERROR gets
 * the generic order-failure tip.
 */
package com.brivovia.payment.sdk.dialog;

import static org.junit.Assert.assertEquals;

import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

	@Test
	public void errorMessageForEachKindOfGatewayCode() {
		SdkGlobals.context = RuntimeEnvironment.getApplication();
		Product product = new Product();
		product.setCurrencyId("INR");
		// The limits hold the min "10" and the max "100"; the min message uses "10".
		ArrayList<String> limits = new ArrayList<String>(Arrays.asList("10", "100"));
		assertEquals(LanguageLoader.getString("INVALID_AMOUNT_MIN") + " 10 INR",
				DialogFactory.getErrorMessage("INVALID_AMOUNT_MIN", limits, product));
		assertEquals(LanguageLoader.getString("UNSUPPORT_AMOUNT"), DialogFactory.getErrorMessage("INVALID_AMOUNT_MAX", null, product));
		assertEquals(LanguageLoader.getString("ORDER_EXISTS"), DialogFactory.getErrorMessage("ORDER_EXISTS", limits, product));
		assertEquals(LanguageLoader.getString("orderCreatintgFailTips"), DialogFactory.getErrorMessage("SYSTEM_ERROR", limits, product));
	}
}
