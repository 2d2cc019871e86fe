/*
 * Checks SDKCore.initSDK through PayTestSupport.init. With the app's settings, the listener gets a
 * Response with status 1 whose data holds the product catalogue, and the SDK is marked
 * initialised. With an unknown app id, it gets an SDKError carrying the mapped INVALID_APP code.
 */
package com.brivovia.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brivovia.payment.sdk.codes.ErrorCodeMapper;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKCoreTest {

	@Test
	public void initAuthorisesAndTellsTheGameSuccess() {
		Response response = (Response) PayTestSupport.init(PayTestSupport.settings());
		assertEquals(1, response.getStatus());
		assertTrue(response.getData(), response.getData().contains("\"productId\":\"power_bat\""));
		assertTrue(SdkGlobals.sdkInitialized);
	}

	@Test
	public void initTellsTheGameWhenTheGatewayRefuses() {
		Bundle settings = PayTestSupport.settings();
		// Only app_id changes; the signing keys stay those from the app's resources.
		settings.putString("app_id", "999");
		SDKError error = (SDKError) PayTestSupport.init(settings);
		assertEquals(ErrorCodeMapper.parseErrorCode("INVALID_APP"), error.getCode());
	}
}
