/*
 * Stand-in for Google Play's billing service (what an app binds with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending") and for Play's purchase
 * screen that its buy intent opens. It answers unpaid: the purchase screen ends cancelled (RESULT_CANCELED,
 * RESPONSE_CODE 1) unless a test has called payNextPurchase(); then it returns INAPP_PURCHASE_DATA signed with
 * billing_private_key of stubs/standin/keys.properties, whose public half (billingKey()) is the billing key the gateway
 * stand-in hands the app. A bought item stays owned (getPurchases lists it, buying it again answers
 * 7 ITEM_ALREADY_OWNED) until consumePurchase.
 * A Robolectric test registers it for the bind Intent:
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, componentName,
 *           Robolectric.setupService(InAppBillingService.class).onBind(bindIntent));
 * and plays the purchase screen from the Intent the buy intent started:
 *   Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, shadowOf(application).getNextStartedActivity())
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5, ERROR = 6,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** Owned items: package + "/" + sku -> {purchase data, signature, purchase token}. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static final String KEYS = "stubs/standin/keys.properties";
	private static Properties keys;
	private static boolean payNext;
	private static int orders;

	/** Test only: the next purchase screen takes the payment instead of ending cancelled. */
	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	/** The Play licence key (base64 X.509 public key) that verifies this stand-in's purchase signatures. */
	public static String billingKey() {
		return keys().getProperty("billing_public_key");
	}

	private static synchronized Properties keys() {
		if (keys == null) {
			Properties loaded = new Properties();
			try (InputStream in = new FileInputStream(KEYS)) {
				loaded.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + KEYS, e);
			}
			keys = loaded;
		}
		return keys;
	}

	private static synchronized boolean takePayment() {
		boolean paid = payNext;
		payNext = false;
		return paid;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (isBillingSupported(apiVersion, packageName, type) != OK || skus == null) {
				answer.putInt("RESPONSE_CODE", skus == null ? DEVELOPER_ERROR : BILLING_UNAVAILABLE);
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skus) {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
							.put("description", "").put("price", "").toString());
				}
			} catch (JSONException e) {
				answer.putInt("RESPONSE_CODE", ERROR);
				return answer;
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			if (isBillingSupported(apiVersion, packageName, type) != OK) {
				answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
				return answer;
			}
			synchronized (InAppBillingService.class) {
				if (owned.containsKey(packageName + "/" + sku)) {
					answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
					return answer;
				}
			}
			Intent screen = new Intent(InAppBillingService.this, PurchaseScreen.class)
					.putExtra("packageName", packageName).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (InAppBillingService.class) {
				for (Map.Entry<String, String[]> item : owned.entrySet()) {
					if ("inapp".equals(type) && item.getKey().startsWith(packageName + "/")) {
						skus.add(item.getKey().substring(packageName.length() + 1));
						data.add(item.getValue()[0]);
						signatures.add(item.getValue()[1]);
					}
				}
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (InAppBillingService.class) {
				for (Map.Entry<String, String[]> item : owned.entrySet()) {
					if (item.getKey().startsWith(packageName + "/")
							&& item.getValue()[2].equals(purchaseToken)) {
						owned.remove(item.getKey());
						return OK;
					}
				}
			}
			return ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Play's purchase screen: takes the payment only after payNextPurchase(), else the user backs out. */
	public static class PurchaseScreen extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			String packageName = intent.getStringExtra("packageName");
			String sku = intent.getStringExtra("sku");
			Intent result = new Intent();
			if (!takePayment()) {
				result.putExtra("RESPONSE_CODE", USER_CANCELED);
				setResult(RESULT_CANCELED, result);
			} else {
				try {
					String json, token = UUID.randomUUID().toString();
					synchronized (InAppBillingService.class) {
						json = new JSONObject().put("orderId", "GPA.standin." + (++orders))
								.put("packageName", packageName).put("productId", sku)
								.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
								.put("developerPayload", intent.getStringExtra("developerPayload"))
								.put("purchaseToken", token).toString();
					}
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
							Base64.decode(keys().getProperty("billing_private_key"), Base64.DEFAULT))));
					signer.update(json.getBytes("UTF-8"));
					String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
					synchronized (InAppBillingService.class) {
						owned.put(packageName + "/" + sku, new String[] { json, signature, token });
					}
					result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
							.putExtra("INAPP_DATA_SIGNATURE", signature);
					setResult(RESULT_OK, result);
				} catch (Exception e) {
					result.putExtra("RESPONSE_CODE", ERROR);
					setResult(RESULT_OK, result);
				}
			}
			finish();
		}
	}
}
