/*
 * Checks which pay types PayTypeFilter keeps for a product, given its type, its price, Google
 * support and the SIM state. The result is compared as the type numbers in the order the filter
 * returns them.
 */
package com.brivovia.payment.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brivovia.payment.sdk.PayTestSupport;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.codes.config.model.PayType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayTypeFilterTest {

	// the stand-in's pay types: 1 SMS (10, 20, 50, 100), 2 Google (1..10000), 3 bank card (10..10000), 4 test (1..10000)
	@Test
	public void keepsThePayTypesThatFitTheProductAndTheDevice() {
		PayTestSupport.init(PayTestSupport.settings());
		// Type "1" at 50: 50 is an SMS amount and lies within every other range, so all four types
		// are kept.
		assertEquals(Arrays.asList(1, 2, 3, 4), kept(product("1", "50"), true));
		// price not among the SMS amounts
		assertEquals(Arrays.asList(2, 3, 4), kept(product("1", "30"), true));
		// price under the bank card's minimum (and no SMS amount)
		assertEquals(Arrays.asList(2, 4), kept(product("1", "5"), true));
		// coins are not sold through Google
		assertEquals(Arrays.asList(1, 3, 4), kept(product("2", null), true));
		// no Google support
		assertEquals(Arrays.asList(1, 3, 4), kept(product("1", "50"), false));
		// no SIM, no SMS
		Context app = RuntimeEnvironment.getApplication();
		// Goes last, because the absent SIM stays set on the shared telephony shadow for the rest
		// of the test.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(Arrays.asList(2, 3, 4), kept(product("1", "50"), true));
	}

	/**
	 * Reduces the filter's result to its type numbers, keeping their order, so a whole case
	 * compares in one assertEquals.
	 */
	private static List<Integer> kept(Product product, boolean googleSupported) {
		List<Integer> types = new ArrayList<Integer>();
		for (PayType payType : PayTypeFilter.filterPayTypes(RuntimeEnvironment.getApplication(), product, googleSupported)) {
			types.add(payType.getType());
		}
		return types;
	}

	private static Product product(String type, String price) {
		Product product = new Product();
		product.setType(type);
		product.setPrice(price);
		return product;
	}
}
