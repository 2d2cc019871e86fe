/*
 * Runs the Google wallet payment end to end under Robolectric. Each test authorises the SDK and
 * opens SDKActivity for a 30 INR product with its own sku. It may install Google Play and bind the
 * InAppBillingService class as its billing service, then plays the purchase screen with buy and
 * hands that screen's result back to SDKActivity. Results are checked in the dialogs shown, in
 * SdkGlobals' googleSyncQueue and googleNotifyQueue, and in BillingManager's ownership and its
 * UNCONSUME_PURCHASE_PREFS preferences. setUp clears both static queues and turns the product list
 * off; switchBack turns it on again.
 */
package com.brivovia.payment.sdk.billing;

import static com.brivovia.payment.sdk.PayTestSupport.await;
import static com.brivovia.payment.sdk.PayTestSupport.find;
import static com.brivovia.payment.sdk.PayTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.PayTestSupport;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;

/** The Google wallet payment from the SDK's pay screens, through BillingManager, against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

	/**
	 * The Robolectric application provides the package manager, service binding and shared
	 * preferences the helpers use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		PayTestSupport.init(PayTestSupport.settings());
		// The queues are static; clearing them lets get(0) read only this test's record.
		SdkGlobals.googleSyncQueue.clear();
		SdkGlobals.googleNotifyQueue.clear();
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, false);
	}

	@After
	public void switchBack() {
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, true);
	}

	@Test
	public void withoutPlayBillingTheUnavailableDialogShows() {
		// Play is installed but no billing service is bound, so confirming quick pay ends in the
		// unavailable dialog.
		installPlay(false);
		SDKActivity sdk = start("no_billing_bat");
		confirmQuickPay();
		Dialog unavailable = awaitDialog(LanguageLoader.getString("paymentUnavailableTxt"));
		find(unavailable.getWindow().getDecorView(), Button.class, LanguageLoader.getString("backToGameBtnTxt"))
				.performClick();
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void unpaidPurchaseIsCancelledAndTheCancelDialogOffersRetryOrQuit() throws Exception {
		installPlay(true);
		SDKActivity sdk = start("cancel_bat");
		openPayMenuAndTapGoogle(sdk);
		// No payNextPurchase was called, so the purchase screen returns an unpaid result.
		String tradeId = buy(sdk);
		assertEquals("201", GatewayServer.order(tradeId).getString("pay_type"));
		Dialog cancel = awaitDialog("Do you really want to cancel payment?");
		// "No" goes back to Play's purchase for the same order, so the next buy carries the same
		// trade id.
		find(cancel.getWindow().getDecorView(), Button.class, "No").performClick();
		assertEquals(tradeId, buy(sdk));
		find(awaitDialog("Do you really want to cancel payment?").getWindow().getDecorView(), Button.class, "Yes")
				.performClick();
		assertTrue(sdk.isFinishing());
		// A cancelled purchase adds nothing to the sync queue.
		assertTrue(SdkGlobals.googleSyncQueue.isEmpty());
	}

	@Test
	public void refusedPurchaseIsRecordedAndOpensFailed() throws Exception {
		installPlay(true);
		SDKActivity sdk = start("owned_bat");
		// bought earlier and not consumed, and this device has lost the purchase it kept: Play refuses (7, owned)
		ownWithoutConsuming(sdk, "owned_bat");
		// Clearing these preferences removes the SDK's local record of the unconsumed purchase,
		// while the billing service still owns the item.
		app.getSharedPreferences(BillingManager.UNCONSUME_PURCHASE_PREFS, 0).edit().clear().commit();
		openPayMenuAndTapGoogle(sdk);
		awaitDialog(LanguageLoader.getString("paymentNoCompletedTxt"));
		// Each queue entry maps a trade id to its JSON; only the first entry's single value is
		// read here.
		JSONObject sync = SdkGlobals.googleSyncQueue.get(0).values().iterator().next();
		assertEquals("7", sync.getString("gw_result"));
		// The failed purchase is recorded in the notify queue with ORDER_STATUS "01", while the
		// paid one in the next test records "00".
		assertEquals("01", SdkGlobals.googleNotifyQueue.get(0).get(sync.getString("trade_id")).getJSONObject("respData")
				.getString("ORDER_STATUS"));
	}

	@Test
	public void paidPurchaseIsConsumedRecordedAndOpensPaid() throws Exception {
		installPlay(true);
		final SDKActivity sdk = start("paid_bat");
		// Must come before confirming, so that the next purchase screen returns a paid result.
		InAppBillingService.payNextPurchase();
		confirmQuickPay();
		String tradeId = buy(sdk);
		// A paid purchase finishes SDKActivity at once, while consumption continues separately;
		// awaitConsumed waits for it.
		assertTrue(sdk.isFinishing());
		awaitConsumed(sdk, "paid_bat");

		// recorded in both queues, saved, and restored from what was saved
		SdkGlobals.googleSyncQueue.clear();
		SdkGlobals.googleNotifyQueue.clear();
		// Both queues were cleared just before, so these entries can only have come from what
		// loadOrders read back from storage.
		GoogleSyncOrderOperator.loadOrders(app);
		assertEquals("0", SdkGlobals.googleSyncQueue.get(0).get(tradeId).getString("gw_result"));
		JSONObject paid = SdkGlobals.googleNotifyQueue.get(0).get(tradeId).getJSONObject("respData");
		assertEquals("00", paid.getString("ORDER_STATUS"));
		assertEquals("paid_bat", paid.getString("PRO_ID"));
	}

	@Test
	public void ownedItemConsumesThePurchaseKeptInTheStore() throws Exception {
		installPlay(true);
		final SDKActivity sdk = start("kept_bat");
		ownWithoutConsuming(sdk, "kept_bat");
		// Buying an sku that is already owned makes the SDK consume the kept purchase; the empty
		// listener ignores the callback.
		sdk.getBillingManager().launchPurchaseFlow("kept_bat", "again", BillingManager.PURCHASE_REQUEST_CODE, args -> { });
		awaitConsumed(sdk, "kept_bat");
	}

	/** Google Play installed; its billing service (the stand-in) bound only when present. */
	private void installPlay(boolean billingService) {
		// A PackageInfo with only the package name is enough for the package manager to report
		// Google Play as installed.
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
		if (billingService) {
			// The intent for the billing BIND action aimed at Play's package is mapped to the
			// binder of a set-up InAppBillingService, so a bindService call with that intent
			// receives it.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(play.packageName);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(play.packageName, InAppBillingService.class.getName()),
					Robolectric.setupService(InAppBillingService.class).onBind(bind));
		}
	}

	// the pay screens for the game's product (30 INR: not an SMS amount, so the quick pay offers Google)
	private SDKActivity start(String sku) {
		Product product = new Product();
		product.setId(sku);
		product.setName("Bat");
		product.setPrice("30");
		product.setType("1");
		product.setCurrencyId("INR");
		SDKActivity sdk = Robolectric.buildActivity(SDKActivity.class,
				new Intent(app, SDKActivity.class).putExtra("productInfo", product)).setup().get();
		// Lets the quick pay dialog appear before the caller reads it.
		await(null);
		return sdk;
	}

	/**
	 * Assumes the newest dialog is quick pay and presses its confirm button.
	 */
	private static void confirmQuickPay() {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
				LanguageLoader.getString("quickConfirmDialogBtn")).performClick();
	}

	private static void openPayMenuAndTapGoogle(SDKActivity sdk) {
		// Closing quick pay opens the pay menu, checked by its page id 10000.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, LanguageLoader.getString("closeBtnTxt")).performClick();
		await(null);
		assertEquals(10000, SDKActivity.currentPageId);
		TextView google = find(sdk.getWindow().getDecorView(), TextView.class,
				LanguageLoader.getString("menuGoogleWalletPayTxt"));
		((View) google.getParent().getParent()).performClick();
	}

	/** Plays Play's purchase screen for the buy intent the SDK started; its result goes back to the SDK. */
	private static String buy(final SDKActivity sdk) {
		// Waits until the SDK has started an activity for a result. The buy intent then runs as
		// PurchaseScreen, and that screen's result code and intent are delivered back to the SDK
		// as Play's would be.
		IntentForResult buyIntent = await(new Callable<IntentForResult>() {
			public IntentForResult call() {
				return shadowOf(sdk).getNextStartedActivityForResult();
			}
		});
		Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, buyIntent.intent).setup().get();
		shadowOf(sdk).receiveResult(buyIntent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		await(null);
		// The returned developerPayload is what the tests compare with the trade ids GatewayServer
		// stores.
		return buyIntent.intent.getStringExtra("developerPayload");
	}

	private void ownWithoutConsuming(SDKActivity sdk, String sku) {
		// Lets pending main-looper work run before the purchase is launched.
		await(null);
		InAppBillingService.payNextPurchase();
		// NO_CONSUME_CODE leaves the bought item owned, which the assert below checks.
		sdk.getBillingManager().launchPurchaseFlow(sku, "earlier", BillingManager.NO_CONSUME_CODE, args -> { });
		buy(sdk);
		assertTrue(sdk.getBillingManager().isItemOwned(sku));
	}

	private void awaitConsumed(final SDKActivity sdk, final String sku) {
		// await treats FALSE as not yet. Consumed means the item is no longer owned and the sku
		// plus "itemType" key has gone from the preferences.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !sdk.getBillingManager().isItemOwned(sku)
						&& !app.getSharedPreferences(BillingManager.UNCONSUME_PURCHASE_PREFS, 0).contains(sku + "itemType");
			}
		});
	}

	private static Dialog awaitDialog(final String text) {
		// Dialogs appear only after network calls end, so this polls for the newest showing dialog
		// whose texts contain the given text.
		return await(new Callable<Dialog>() {
			public Dialog call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest != null && latest.isShowing()
						&& texts(latest.getWindow().getDecorView()).toString().contains(text) ? latest : null;
			}
		});
	}
}
