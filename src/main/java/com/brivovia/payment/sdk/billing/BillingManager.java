package com.brivovia.payment.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.ByteCodec;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.billing.helper.BillingHelper;
import com.brivovia.payment.sdk.billing.helper.BillingHelper.ConsumeFinishedListener;
import com.brivovia.payment.sdk.billing.helper.BillingHelper.OnPurchaseFinishedListener;
import com.brivovia.payment.sdk.billing.helper.BillingHelper.QueryInventoryListener;
import com.brivovia.payment.sdk.billing.helper.BillingHelper.SetupFinishedListener;
import com.brivovia.payment.sdk.billing.helper.BillingHelperException;
import com.brivovia.payment.sdk.billing.helper.BillingInventory;
import com.brivovia.payment.sdk.billing.helper.BillingPurchase;
import com.brivovia.payment.sdk.billing.helper.BillingResult;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * <p>
 * 应用内付费管理的类。
 * </p>
 */
public class BillingManager {

	/**
	 * PURCHASE_REQUEST_CODE enables recovery of an already-owned item. NO_CONSUME_CODE skips
	 * consumption after a successful purchase.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1001;
	public static final int NO_CONSUME_CODE = 1000;
	public static final String UNCONSUME_PURCHASE_PREFS = "UNCONSUME_PURCHASE";

	// The helper object
	private BillingHelper billingHelper;

	// The market payment package name.
	private String marketPackage = "com.android.vending";

	private String productId;
	// The reference of the device context.
	private Context context;

	// the callback of query inventory
	private Callback inventoryCallback;

	// the callback of purchase result
	private Callback purchaseCallback;

	// Is setup was complete?
	private boolean setupDone = false;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	QueryInventoryListener inventoryListener = new QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result,
				BillingInventory inventory) {
			// The callback is the one most recently passed to queryInventoryAsync. A newer query
			// replaces it.
			inventoryCallback.dispatch(result, inventory);
		}
	};

	// Callback for when a purchase is finished
	OnPurchaseFinishedListener purchaseListener = new OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result,
				BillingPurchase purchase, int requestCode) {
			Logger.logDebug(LOG_TAG, "Purchase finished: " + result
					+ ", purchase: " + purchase);
			if (result.isFailure()) {
				// Response 7 on a normal purchase request means the item is still owned. The
				// purchase saved by keepPurchase for the last launched productId is read back and
				// consumed. When saved data exists, the caller's callback is not dispatched on
				// this path.
				if (requestCode == PURCHASE_REQUEST_CODE && result.getResponse() == 7) {
					// consume purchased items
					Logger.logError(LOG_TAG, "APPBILLING_PRODUCT_OWNED Error");
					// Read data for this purchase from the store
					SharedPreferences prefs = context.getSharedPreferences(
							UNCONSUME_PURCHASE_PREFS, Context.MODE_PRIVATE);
					// Keys are the SKU plus a fixed suffix. They must match the keys written in
					// keepPurchase and removed in consumeListener.
					String itemType = prefs.getString(productId + "itemType",
							"");
					String jsonPurchaseInfo = prefs.getString(productId
							+ "jsonPurchaseInfo", "");
					String signature = prefs.getString(productId + "signature",
							"");
					// if purchase data from the store exist
					if (!"".equalsIgnoreCase(itemType)
							&& !"".equalsIgnoreCase(jsonPurchaseInfo)) {
						try {
							// This reverses keepPurchase: each value was encrypted and then
							// encoded, so here it is decoded and then decrypted.
							BillingPurchase unconsumePurchase = new BillingPurchase(
									PaymentUtils.decryptPayload(new String(
											ByteCodec.decode(itemType))),
									PaymentUtils.decryptPayload(new String(
											ByteCodec
													.decode(jsonPurchaseInfo))),
									PaymentUtils.decryptPayload(new String(
											ByteCodec.decode(signature))));
							if (unconsumePurchase != null)
								consumePurchase(unconsumePurchase);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// no purchase data saved on client, let the developer
					// handle this.
					else {
						Logger.logError(LOG_TAG, "AppBilling's History Unconsume Product " + context.getPackageName() + " " + productId + "'s Purchase Data Was Clear,Never Aver To Purchase Again");
						purchaseCallback.dispatch(result, purchase, requestCode);
					}
				}					
				else{
					Logger.logError(LOG_TAG, "APPBILLING Fail For " + result + " Error");
					purchaseCallback.dispatch(result, purchase, requestCode);
				}
			} else {
				Logger.logDebug(LOG_TAG, "Purchase successful.");
				// The purchase is saved before consumption starts. If consumption never succeeds,
				// the data stays available for the already-owned path above.
				keepPurchase(purchase);
				// Purchases launched with NO_CONSUME_CODE are saved but not consumed. Consumption
				// is asynchronous, so the callback below fires before it finishes.
				if (requestCode != NO_CONSUME_CODE) {
					// consume the purchase.
					billingHelper.consumeAsync(purchase, consumeListener);
				}
				purchaseCallback.dispatch(result, purchase, requestCode);
			}
		}
	};

	// Callback that notifies when a consumption operation finishes
	ConsumeFinishedListener consumeListener = new ConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(BillingPurchase purchase,
				BillingResult result) {
			Logger.logDebug(LOG_TAG, "Consumption finished. Purchase: "
					+ purchase + ", result: " + result);

			if (!result.isSuccess()) {
				Logger.logDebug(LOG_TAG, "Error while consuming: " + result);
			} else {
				// Saved entries are removed only after a successful consume. A failed consume
				// leaves them in place for a later retry.
				context.getSharedPreferences(UNCONSUME_PURCHASE_PREFS, Context.MODE_PRIVATE).edit()
						.remove(purchase.getSku() + "itemType").remove(purchase.getSku() + "jsonPurchaseInfo")
						.remove(purchase.getSku() + "signature").commit();
			}
		}
	};

	/**
	 * 
	 * <p>
	 * Constructor
	 * </p>
	 * 
	 * @param  context The reference of the base context of device.
	 */
	public BillingManager(Context context) {
		this.context = context;
	}

	/**
	 * <p>
	 * Setup the helper.
	 * </p>
	 * 
	 * @param  setupCallback  callback when the setup is finish.
	 */
	private void setupBilling(final Callback setupCallback) {

		// no billing key configured, billing cannot be set up
		if(TextUtils.isEmpty(SdkGlobals.locale.getConfig().getBillingKey())){
			// Without a billing key no helper is created, and the setup callback is never
			// dispatched.
			setupDone = false;
		}
		else{
			billingHelper = new BillingHelper(context, SdkGlobals.locale.getConfig().getBillingKey());
			billingHelper.enableDebugLogging(Logger.debugEnabled);
			Logger.logDebug(LOG_TAG,"Starting setup.");
			billingHelper.startSetup(new SetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					Logger.logDebug(LOG_TAG,"Setup finished.");
	
					// On failure setupDone stays false and the callback is not run, so a purchase
					// waiting on setup is not launched.
					if (!result.isSuccess()) {
						System.out.println("Problem setting up in-app billing: "
								+ result);
					} else {
						setupDone = true;
						if(setupDone && setupCallback != null){
							setupCallback.dispatch();
						}
						Logger.logDebug(LOG_TAG,"Setup successful. Querying inventory.");
					}
				}
			});
		}
	}

	/**
	 * <p>
	 * Keep a paid purchase in the store until its consumption finishes (read back when the item is still owned).
	 * </p>
	 */
	private void keepPurchase(BillingPurchase purchase) {
		context.getSharedPreferences(UNCONSUME_PURCHASE_PREFS, Context.MODE_PRIVATE).edit()
				.putString(purchase.getSku() + "itemType", ByteCodec.encode(PaymentUtils.encrypt(purchase.getItemType()).getBytes()))
				.putString(purchase.getSku() + "jsonPurchaseInfo", ByteCodec.encode(PaymentUtils.encrypt(purchase.getOriginalJson()).getBytes()))
				.putString(purchase.getSku() + "signature", ByteCodec.encode(PaymentUtils.encrypt(purchase.getSignature()).getBytes()))
				.commit();
	}

	/**
	 * <p>
	 * Query the purchase info.
	 * </p>
	 * 
	 * @param querySkuDetails querySkuDetails The flag pass to the helper to specify wether query the SKU info.
	 * @param moreSkus Specify the skus to query.
	 * @return the result object.(Which contains the results of query)
	 */
	public BillingInventory queryInventory(boolean querySkuDetails,
			List<String> moreSkus) {
		BillingInventory inv = null;
		try {
			// Exceptions are printed and swallowed, so callers see null rather than an error.
			inv = billingHelper.queryInventory(querySkuDetails, moreSkus);
		} catch (BillingHelperException e) {
			e.printStackTrace();
		}
		return inv;
	}

	/**
	 * <p>
	 * Init the helper.
	 * </p>
	 */
	public void initialize() {
		// Setup is attempted only when the store app is installed. A null callback means nothing
		// runs after setup.
		if (isPackageInstalled(context, marketPackage)) {
			setupBilling(null);
		}
	}

	/**
	 * <p>
	 * Starts an asynchronous inventory query.
	 * </p>
	 * 
	 * @param  callback The callback when the query is finished
	 */
	public void queryInventoryAsync(Callback callback) {
		inventoryCallback = callback;

		billingHelper.queryInventoryAsync(inventoryListener);
	}

	/**
	 * <p>
	 * Starts an asynchronous consumption of the given purchase.
	 * </p>
	 * 
	 * @param  purchase The purchase to consume.
	 */
	public void consumePurchase(BillingPurchase purchase) {
		billingHelper.consumeAsync(purchase, consumeListener);
	}

	/**
	 * <p>
	 * Starts actual purchasing process.
	 * </p>
	 * 
	 * @param productId productId The SKU code of Product.
	 * @param requestCode requestCode What the callback next should dispatch.
	 * @param payload The identifier of the developer.
	 * @param callback The callback when the purchase is finished.
	 */
	public void launchPurchaseFlow(final String productId, final String payload,
			final int requestCode, Callback callback) {
		// Remembered so an already-owned response can find the saved purchase for this SKU.
		this.productId = productId;
		purchaseCallback = callback;

		// Without the store app, its listing is opened instead and no purchase is started.
		if (!isPackageInstalled(context, marketPackage)) {
			Uri uri = Uri.parse("market://details?id=com.android.vending");
			Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(goMarket);
		}

		else if (!setupDone) {
			// Setup is lazy here. The purchase starts only once setup succeeds.
			setupBilling(new Callback() {
				@Override
				public void dispatch(Object... args) {
					// The context given to the constructor must be an Activity for the purchase
					// flow.
					billingHelper.launchPurchaseFlow((Activity) context,
							productId, requestCode, purchaseListener, payload);
				}
			});
		}

		else {
			billingHelper.launchPurchaseFlow((Activity) context, productId,
					requestCode, purchaseListener, payload);
		}
	}

	/**
	 * <p>
	 * Handles an activity result that's part of the purchase flow in in-app
	 * billing.
	 * </p>
	 * 
	 * @param requestCode requestCode What is this result request for.
	 * @param resultCode The result code returned by the market application.
	 * @param data The data which is return by the market application.
	 * @return true is this result is consume by the billing helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Must be called from the Activity's onActivityResult, or purchaseListener is never
		// notified.
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * <p>
	 * Check the specify package is installed or not.
	 * </p>
	 * 
	 * @param context the reference of the base context of the device.
	 * @param targetPackage The package name of the target.
	 * @return true is target package is installed in the device.
	 */
	protected boolean isPackageInstalled(Context context,
			String targetPackage) {
		// Every installed package is listed and scanned, so each call costs a full package query.
		List<PackageInfo> pinfo = context.getPackageManager()
				.getInstalledPackages(0);
		List<String> packageNames = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				packageNames.add(pinfo.get(i).packageName);
			}
		}
		return packageNames.contains(targetPackage);
	}

	/**
	 * <p>
	 * whether an item has already been purchased
	 * </p>
	 *
	 * @param  sku the SKU code of an item which may has already been purchased
	 * @return true if item has already been purchased, otherwise false.
	 */
	public boolean isItemOwned(String sku) {
		// This waits for the helper's synchronous query. A failed query yields null, which is
		// reported as not owned.
		BillingInventory inv = queryInventory(true, null);
		if (inv != null && inv.getPurchase(sku) != null) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * dispose helper
	 * </p>
	 */
	public void dispose() {
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		// Later calls that use the helper need setup to run again.
		billingHelper = null;
	}

	/**
	 * <p>
	 * whether product has SKU detail
	 * </p>
	 * 
	 * @param  skuId the SKU code of an item
	 * @return true if the item has SKU detail, otherwise false
	 */
	public boolean hasItemDetails(String skuId) {
		BillingInventory inv = queryInventory(true, null);
		if (inv != null && inv.getSkuDetails(skuId) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * returns the service of the billingHelper
	 * </p>
	 * 
	 * @return service的应用内付费服务
	 */
	public com.android.vending.billing.IInAppBillingService getBillingService() {
	    return billingHelper.getService();
	}
	
	/**
	 * 是否能够应用内付费
	 */
	public boolean isBillingAvailable(){
		boolean result = false;
		// Requires the store app, a created helper and a billing key. Support for either in-app
		// items or subscriptions is enough.
		if(isPackageInstalled(context, marketPackage) && billingHelper != null && !TextUtils.isEmpty(SdkGlobals.locale.getConfig().getBillingKey())){			
			if(billingHelper.isInAppSupported()){
				result = true;
			}
			else if(billingHelper.isSubscriptionSupported()){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 是否安装了GooglePlay
	 */
	public boolean isMarketInstalled(){
		return isPackageInstalled(context, marketPackage);
	}
	
	// Debug tag, for logging
	private static final String LOG_TAG = "GoogleInAppBilling";
}
