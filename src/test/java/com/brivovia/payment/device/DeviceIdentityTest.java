/*
 * Tests how SdkGlobals and DeviceHelper fill in device identity from Robolectric's telephony
 * shadow. SIM operator "23415" begins with MCC 234, which maps SdkGlobals.country to GB. An MCC
 * missing from the table keeps the default IN. The channel id falls back to "unknown" when the
 * packaged config can't be read. The UUID survives both repeat calls and a cleared cache. setUp
 * clears every static cache first, so each test starts like a fresh install.
 */
package com.brivovia.payment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivovia.payment.sdk.codes.CountryCodes;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import standin.LogServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

	private Context context;

	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() throws Exception {
		LogServer.start(); // initDeviceInfo's warnings go to the log server
		context = RuntimeEnvironment.getApplication();
		telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// a fresh install: nothing cached from an earlier test's application
		ReflectionHelpers.setStaticField(DeviceHelper.class, "channelId", null);
		ReflectionHelpers.setStaticField(DeviceHelper.class, "uuid", null);
		for (String field : new String[] {"deviceId", "subscriberId", "macAddress", "model"}) {
			ReflectionHelpers.setStaticField(PhoneInfo.class, field, null);
		}
		// Known starting values let each test tell whether initDeviceInfo changed the country or
		// left it alone.
		SdkGlobals.channelId = null;
		SdkGlobals.country = CountryCodes.IN;
	}

	@Test
	public void initDeviceInfoFillsTheDeviceFieldsAndMapsTheSimMccToTheCountry() {
		telephony.setDeviceId("358240051111110");
		telephony.setSubscriberId("234150123456789");
		telephony.setLine1Number("+447700900123");
		telephony.setSimOperator("23415");
		SdkGlobals.initDeviceInfo(context);

		assertEquals(CountryCodes.GB, SdkGlobals.country);
		assertEquals("358240051111110", SdkGlobals.imei);
		assertEquals("234150123456789", SdkGlobals.imsi);
		assertEquals("+447700900123", SdkGlobals.phoneNumber);
		assertEquals("23415", SdkGlobals.simOperator);
		assertEquals(Build.MODEL, SdkGlobals.model);
		assertEquals(Build.VERSION.RELEASE, SdkGlobals.osVersion);
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), SdkGlobals.osApiLevel);
		assertEquals("1", SdkGlobals.appVersion);
		assertNotNull(SdkGlobals.networkType);
		assertEquals("cricket3dworldtour", SdkGlobals.channelId);
	}

	@Test
	public void anMccMissingFromTheTableKeepsTheCountry() {
		// MCC 001 from "00101" is not in the country table, so the IN set in setUp is kept.
		telephony.setSimOperator("00101");
		SdkGlobals.initDeviceInfo(context);
		assertEquals(CountryCodes.IN, SdkGlobals.country);
	}

	@Test
	public void channelIdFallsBackToUnknownWithoutThePackagedConfig() {
		// The system's assets do not hold the app's packaged config, so getChannelId cannot read
		// it.
		Context withoutConfig = new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		assertEquals("unknown", DeviceHelper.getChannelId(withoutConfig));
	}

	@Test
	public void uuidStaysTheSameAcrossCallsAndRestarts() {
		String uuid = DeviceHelper.getUuid(context);
		assertEquals(uuid, DeviceHelper.getUuid(context));
		// Clearing the cached field plays a restart: the second read must come from wherever the
		// UUID was stored, not from memory.
		ReflectionHelpers.setStaticField(DeviceHelper.class, "uuid", null);
		assertEquals(uuid, DeviceHelper.getUuid(context));
	}
}
