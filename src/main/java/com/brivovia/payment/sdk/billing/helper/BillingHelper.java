/*
 * Wraps Google Play in-app billing version 3. startSetup must finish before the other calls,
 * because each one that needs the service reports "not set up" while service is null. A purchase
 * is started with launchPurchaseFlow and finished only when the host activity forwards its
 * onActivityResult to handleActivityResult. The helper holds one pending purchase at a time.
 * queryInventory blocks while it pages through owned items. The async wrappers run it, or a
 * consume, on a new thread and answer on the caller's looper. Call dispose to unbind; it also
 * drops any pending purchase listener.
 */
package com.brivovia.payment.sdk.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * <p>
 * Google Play 应用内付费 (in-app billing API v3) 的帮助类: binds Google Play's billing service, queries the owned
 * items and their SKU details, runs the purchase flow, checks each purchase's signature with the app's billing key
 * and consumes purchases.
 * </p>
 */
public class BillingHelper {

	// Google Play's response codes used here
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// the helper's own result codes
	private static final int HELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These helper codes are negative, so they cannot collide with the Google Play codes used
	 * here, 0 and 3.
	 */
	private static final int HELPER_BAD_RESPONSE = -1002;
	private static final int HELPER_VERIFICATION_FAILED = -1003;
	private static final int HELPER_SEND_INTENT_FAILED = -1004;
	private static final int HELPER_USER_CANCELLED = -1005;
	private static final int HELPER_UNKNOWN_RESULT = -1006;
	private static final int HELPER_NOT_SET_UP = -1007;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	// the in-app billing API version and the keys of Google Play's bundles
	private static final int API_VERSION = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String LOG_TAG = "BillingHelper";

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, BillingPurchase purchase, int requestCode);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(BillingPurchase purchase, BillingResult result);
	}

	private Context context;
	// the app's billing key: the base64 RSA public key that Google Play's purchase signatures verify with
	private String signatureKey;
	private boolean debugLogging = false;

	/**
	 * The connection is kept so that dispose can unbind exactly what startSetup bound.
	 */
	private ServiceConnection serviceConnection;
	private IInAppBillingService service;
	private boolean inAppSupported = false;
	private boolean subscriptionSupported = false;

	// the purchase flow waiting for its activity result
	private int purchaseRequestCode;
	/**
	 * While this listener is non-null, a purchase flow is pending; handleActivityResult clears it
	 * before reporting.
	 */
	private OnPurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String signatureKey) {
		this.context = context;
		this.signatureKey = signatureKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports in-app items; the listener hears the result.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// onServiceConnected runs on the main thread, so the listener is called there too.
				service = IInAppBillingService.Stub.asInterface(binder);
				BillingResult result;
				if (service == null) {
					result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable.");
				} else {
					try {
						String packageName = context.getPackageName();
						int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
						// Only in-app support decides the setup result; subscription support is
						// recorded but does not fail setup.
						inAppSupported = response == BILLING_RESPONSE_RESULT_OK;
						subscriptionSupported = service.isBillingSupported(API_VERSION, packageName,
								ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						result = new BillingResult(response, inAppSupported ? "Setup successful."
								: "In-app billing is not supported for " + packageName + ".");
					} catch (RemoteException e) {
						result = new BillingResult(HELPER_REMOTE_EXCEPTION,
								"Remote exception while setting up in-app billing.");
					}
				}
				logDebug(result.toString());
				if (listener != null) {
					listener.onSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// After a disconnect, every service call reports "not set up" until startSetup
				// succeeds again.
				service = null;
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(MARKET_PACKAGE);
		// When the bind cannot start, for example because the store app is absent, setup fails at
		// once with code 3 and onServiceConnected never runs.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			if (listener != null) {
				listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		logDebug("Disposing.");
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
		// Clearing the listener makes a later purchase result return false from
		// handleActivityResult instead of reaching a disposed caller.
		purchaseListener = null;
	}

	public IInAppBillingService getService() {
		return service;
	}

	public boolean isInAppSupported() {
		return inAppSupported;
	}

	public boolean isSubscriptionSupported() {
		return subscriptionSupported;
	}

	/**
	 * Opens Google Play's purchase screen for an in-app item; the result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload) {
		logDebug("Launching purchase flow for " + sku);
		// The listener must be non-null, since every failure path calls it directly.
		if (service == null) {
			listener.onPurchaseFinished(new BillingResult(HELPER_NOT_SET_UP, "Billing service is not set up."),
					null, requestCode);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
					ITEM_TYPE_INAPP, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item " + sku + "."), null,
						requestCode);
				return;
			}
			PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// The request code and listener are stored before the screen starts, so the result can
			// be matched; a second launch replaces the first.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// The flow never started, so the pending listener is cleared to keep a stray result
			// from being reported.
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED,
					"Failed to send the purchase intent."), null, requestCode);
		} catch (RemoteException e) {
			// getBuyIntent threw before the listener was stored, so nothing pending needs to be
			// cleared.
			listener.onPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
					"Remote exception while starting the purchase flow."), null, requestCode);
		}
	}

	/**
	 * Reads the purchase screen's result (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) and tells the
	 * purchase listener.
	 *
	 * @return true if the result belonged to the purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving with no pending flow, are left to the
		// caller's own handling.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before dispatch, so a repeated result for the same request is
		// not reported twice.
		purchaseListener = null;

		BillingResult result;
		BillingPurchase purchase = null;
		// The checks run from coarse to fine. A RESULT_OK whose extras hold RESPONSE_CODE 7 ends
		// at the next-but-one branch with code 7, before the data is read.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(HELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new BillingResult(HELPER_UNKNOWN_RESULT, "Unknown purchase result code " + resultCode + ".");
		} else if (data == null) {
			result = new BillingResult(HELPER_BAD_RESPONSE, "No data in the purchase result.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new BillingResult(getResponseCode(data.getExtras()), "Problem purchasing the item.");
		} else {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			if (purchaseData == null || signature == null) {
				result = new BillingResult(HELPER_BAD_RESPONSE, "Purchase data or signature missing.");
			} else if (!verifySignature(purchaseData, signature)) {
				result = new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new BillingPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new BillingResult(HELPER_BAD_RESPONSE, "Unreadable purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onPurchaseFinished(result, purchase, requestCode);
		return true;
	}

	/**
	 * Queries the owned in-app items (those whose signature verifies) and, if asked, the SKU details of those and of
	 * moreSkus.
	 */
	public BillingInventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
			throws BillingHelperException {
		// This method blocks on calls to Google Play, so it should not run on the main thread;
		// queryInventoryAsync runs it on a worker thread.
		if (service == null) {
			throw new BillingHelperException(HELPER_NOT_SET_UP, "Billing service is not set up.");
		}
		String packageName = context.getPackageName();
		BillingInventory inventory = new BillingInventory();
		try {
			String continuationToken = null;
			do {
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
				int response = getResponseCode(owned);
				ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// The response code is checked before the lists, so an error response is reported
				// with its own code rather than as missing data.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new BillingHelperException(response, "Error querying the owned items.");
				}
				if (purchases == null || signatures == null) {
					throw new BillingHelperException(HELPER_BAD_RESPONSE, "Owned items missing in the response.");
				}
				for (int i = 0; i < purchases.size(); i++) {
					// Purchases and signatures are paired by index; one with a bad signature is
					// left out rather than failing the whole query.
					if (verifySignature(purchases.get(i), signatures.get(i))) {
						inventory.addPurchase(new BillingPurchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
					} else {
						logDebug("Signature verification failed, purchase left out: " + purchases.get(i));
					}
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuationToken));

			if (querySkuDetails) {
				ArrayList<String> skus = new ArrayList<String>(inventory.getPurchaseIds());
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						// Owned ids come first, then extra SKUs in their given order, without
						// duplicates.
						if (!skus.contains(sku)) {
							skus.add(sku);
						}
					}
				}
				// With nothing to look up, the details call is skipped and the inventory holds
				// only purchases.
				if (!skus.isEmpty()) {
					Bundle query = new Bundle();
					query.putStringArrayList(ITEM_ID_LIST, skus);
					Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
					int response = getResponseCode(details);
					if (response != BILLING_RESPONSE_RESULT_OK || details.getStringArrayList(DETAILS_LIST) == null) {
						// An OK response without a details list still fails, with
						// HELPER_BAD_RESPONSE so that the failure shows a nonzero code.
						throw new BillingHelperException(response == BILLING_RESPONSE_RESULT_OK ? HELPER_BAD_RESPONSE
								: response, "Error querying the SKU details.");
					}
					for (String json : details.getStringArrayList(DETAILS_LIST)) {
						inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
					}
				}
			}
		} catch (RemoteException e) {
			throw new BillingHelperException(HELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
		} catch (JSONException e) {
			throw new BillingHelperException(HELPER_BAD_RESPONSE, "Unreadable inventory data.");
		}
		return inventory;
	}

	/** Queries the inventory with SKU details on a worker thread; the listener hears it on the caller's thread. */
	public void queryInventoryAsync(final QueryInventoryListener listener) {
		// The handler must be taken here on the calling thread, because Looper.myLooper belongs to
		// the current thread; a thread without a looper falls back to the main thread.
		final Handler handler = callerHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
				// On failure the listener gets the exception's result and a null inventory.
				BillingInventory inventory = null;
				try {
					inventory = queryInventory(true, null);
				} catch (BillingHelperException e) {
					result = e.getResult();
				}
				final BillingResult queryResult = result;
				final BillingInventory queriedInventory = inventory;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(queryResult, queriedInventory);
					}
				});
			}
		}, "BillingHelper").start();
	}

	/** Consumes a purchase on a worker thread; the listener hears it on the caller's thread. */
	public void consumeAsync(final BillingPurchase purchase, final ConsumeFinishedListener listener) {
		final Handler handler = callerHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BillingResult result = consume(purchase);
				// A null listener is allowed here: the consume still runs and nothing is reported.
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}, "BillingHelper").start();
	}

	private BillingResult consume(BillingPurchase purchase) {
		// Reading the field once keeps a concurrent dispose or disconnect, which nulls it, from
		// changing the service during this call.
		IInAppBillingService billingService = service;
		if (billingService == null) {
			return new BillingResult(HELPER_NOT_SET_UP, "Billing service is not set up.");
		}
		// An empty token is rejected without calling Google Play.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new BillingResult(HELPER_BAD_RESPONSE, "No purchase token for " + purchase.getSku() + ".");
		}
		try {
			int response = billingService.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			// A non-OK response is passed through unchanged as the result code.
			return new BillingResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
					+ purchase.getSku() + ".");
		} catch (RemoteException e) {
			return new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
		}
	}

	/** Checks Google Play's SHA1withRSA signature of the purchase data against the billing key. */
	private boolean verifySignature(String purchaseData, String signature) {
		try {
			// The key is decoded on every call, and any failure, such as a malformed key or
			// signature, counts as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(signatureKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	// a bundle without RESPONSE_CODE means OK; Google Play sends it as an int or a long
	private int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// A Long of 1 gives 1, while a non-numeric value gives HELPER_BAD_RESPONSE.
		return code instanceof Number ? ((Number) code).intValue() : HELPER_BAD_RESPONSE;
	}

	private Handler callerHandler() {
		Looper looper = Looper.myLooper();
		// This is the looper the async listeners are posted to.
		return new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	private void logDebug(String message) {
		// Messages are written only after enableDebugLogging(true).
		if (debugLogging) {
			Log.d(LOG_TAG, message);
		}
	}
}
