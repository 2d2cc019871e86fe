/*
 * Drives SDKActivity's SMS payments end to end against GatewayServer. start builds the pay screen
 * for a catalog product and stores it in controller and sdk, which the other steps use. Each sent
 * SMS is read back from Robolectric's SmsManager shadow, its trade id is taken from the text after
 * "PAY ", and the send result is reported by firing the SMS's sent PendingIntent with a result
 * code. The tests then follow the pay screen's page id, its dialogs, and the callbacks dispatched
 * through SdkGlobals.
 */
package com.brivovia.payment.page;

import static com.brivovia.payment.sdk.PayTestSupport.await;
import static com.brivovia.payment.sdk.PayTestSupport.find;
import static com.brivovia.payment.sdk.PayTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.PayTestSupport;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.api.ProductCatalog;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {

	private ActivityController<SDKActivity> controller;

	private SDKActivity sdk;

	@Before
	public void initialise() {
		// The product-list switch lives in static SdkGlobals, so switchBack turns it on again
		// after each test for the tests that follow.
		PayTestSupport.init(PayTestSupport.settings());
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, false);
	}

	@After
	public void switchBack() {
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, true);
	}

	@Test
	public void itemPaidBySmsFromThePayMenuOpensTheResultPageThatQueuesTheOrder() throws Exception {
		start("power_bat");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, LanguageLoader.getString("closeBtnTxt")).performClick();
		await(null);
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("menuPhoneNoTxt"));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("dialogContinuePayBtnTxt"));
		TextSmsParams sms = nextSms();
		// The SMS text is "PAY " followed by the trade id, so removing the prefix gives the id
		// used to look up the gateway's order.
		String tradeId = sms.getText().replace("PAY ", "");
		assertEquals("56882", sms.getDestinationAddress());
		assertEquals("power_bat", GatewayServer.order(tradeId).getString("prd_id"));

		// Firing the sent intent with RESULT_OK reports a delivered SMS, the same way the platform
		// would.
		sms.getSentIntent().send(Activity.RESULT_OK);
		await(() -> SDKActivity.currentPageId == 10001);
		// the result page puts the order in the service's query queue and waits for its status
		assertTrue(SdkGlobals.fortumoQueryQueue.toString().contains(tradeId));
		sdkOnTop();
		// A dispatch carrying another trade id leaves the page open; only the order's own trade id
		// finishes it.
		SdkGlobals.callback.dispatch(10008, "T000");
		await(null);
		assertFalse(sdk.isFinishing());
		SdkGlobals.callback.dispatch(10008, tradeId);
		await(null);
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void failedSendIsRetriedThreeTimesThenTheResendPageSendsAgain() throws Exception {
		start("power_bat");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("quickConfirmDialogBtn"));
		TextSmsParams sms = nextSms();
		// Each RADIO_OFF failure, once 10 s of looper time has passed, brings a resend of the same
		// text: three retries in all.
		for (int retry = 1; retry <= 3; retry++) {
			sms.getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(sms.getText(), nextSms().getText());
		}
		// A fourth failure is not retried; the flow moves on to page 10003, whose send-for-me
		// button sends again.
		sms.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		await(() -> SDKActivity.currentPageId == 10003);

		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("sendForMeBtnTxt"));
		TextSmsParams again = nextSms();
		// The resend must reach the same number with the same text, so it pays for the same order.
		assertEquals(sms.getDestinationAddress() + sms.getText(), again.getDestinationAddress() + again.getText());
		// When a resend from that page fails, a tip dialog is shown instead of another retry.
		again.getSentIntent().send(SmsManager.RESULT_ERROR_NULL_PDU);
		await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(LanguageLoader.getString("smsSendFailTips")));

		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("sendForMeBtnTxt"));
		nextSms().getSentIntent().send(Activity.RESULT_OK);
		await(() -> SDKActivity.currentPageId == 10001);
		sdkOnTop();
		// Dispatching 10009 with the order's trade id makes the page show the
		// payment-not-completed text, and its back button closes the screen.
		SdkGlobals.callback.dispatch(10009, sms.getText().replace("PAY ", ""));
		await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
				.contains(LanguageLoader.getString("paymentNoCompletedTxt")));
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("backToGameBtnTxt"));
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void leavingDuringTheRetryDelaySendsNoMore() throws Exception {
		// The same leave-during-delay check runs on three routes: the quick-pay confirm, the pay
		// menu's phone item, and the coin page with 20 chosen.
		start("power_bat");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("quickConfirmDialogBtn"));
		leaveDuringRetryDelay(nextSms());
		start("power_bat");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, LanguageLoader.getString("closeBtnTxt")).performClick();
		await(null);
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("menuPhoneNoTxt"));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("dialogContinuePayBtnTxt"));
		leaveDuringRetryDelay(nextSms());
		start("coins");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("quickConfirmDialogBtn"));
		click(sdk.getWindow().getDecorView(), "20");
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("buyBtnTxt"));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("dialogContinuePayBtnTxt"));
		leaveDuringRetryDelay(nextSms());
	}

	// the send failed, and the pay screen closes before the retry is due: no SMS goes out after it
	private void leaveDuringRetryDelay(TextSmsParams sms) throws Exception {
		sms.getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
		// The first idle handles the failure now, which is when the retry gets scheduled; the
		// screen is destroyed only after that.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// nextSms cleared the last record, so any SMS sent during the 10 s would show up here.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void coinProductBuysTheChosenAmount() throws Exception {
		// the SMS amounts as the gateway might list them: unsorted, with a 0
		List<String> amounts = SdkGlobals.locale.getConfig().getPayTypes().get(0).getPriceValues();
		// The list is changed in place inside the locale config, so the coin page reads the new
		// amounts.
		amounts.clear();
		amounts.addAll(Arrays.asList("50", "0", "200", "20", "10"));
		start("coins");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("quickConfirmDialogBtn"));
		assertEquals(10002, SDKActivity.currentPageId);
		List<String> shown = texts(sdk.getWindow().getDecorView());
		// The amounts appear sorted from 10 upward: "50, 0, 200, 20, 10" is shown as 10, 20, 50,
		// 200, with the 0 dropped.
		assertEquals(Arrays.asList("10", "20", "50", "200"), shown.subList(shown.indexOf("10"), shown.indexOf("10") + 4));
		assertFalse(shown.contains("0") || shown.contains("100"));

		// Buying before an amount is chosen shows the amount-select tip rather than sending
		// anything.
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("buyBtnTxt"));
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(LanguageLoader.getString("amountSelectTips")));
		click(sdk.getWindow().getDecorView(), "20");
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("buyBtnTxt"));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("dialogContinuePayBtnTxt"));
		String tradeId = nextSms().getText().replace("PAY ", "");
		assertEquals("20", GatewayServer.order(tradeId).getString("order_amt"));

		// an amount over the gateway's maximum: its answer is shown with the limit
		click(sdk.getWindow().getDecorView(), "200");
		click(sdk.getWindow().getDecorView(), LanguageLoader.getString("buyBtnTxt"));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LanguageLoader.getString("dialogContinuePayBtnTxt"));
		// The gateway caps this amount at 100 INR, so for 200 its refusal comes back in a dialog
		// that shows the limit.
		await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(LanguageLoader.getString("INVALID_AMOUNT_MAX") + " 100 INR"));
	}

	private void start(String productId) {
		Product product = null;
		for (Product each : ProductCatalog.getProducts()) {
			// Keeps the last catalog product with a matching id; if none matches, product stays
			// null and the intent carries no product.
			product = each.getId().equals(productId) ? each : product;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKActivity.class).putExtra("productInfo", product);
		controller = Robolectric.buildActivity(SDKActivity.class, intent).setup();
		sdk = controller.get();
		await(null);
	}

	// the SMS the page sends next (SmsManager's record of it, then cleared)
	private static TextSmsParams nextSms() {
		// await polls until the shadow records a send. Clearing the record afterwards makes the
		// next call wait for a new send.
		TextSmsParams sms = await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return sms;
	}

	// the service tells the page only while SDKActivity is the top activity
	private static void sdkOnTop() {
		Context app = RuntimeEnvironment.getApplication();
		// Fakes the ActivityManager task list so that SDKActivity reads as the top activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, SDKActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	// clicks the view showing the text, or the nearest of its parents that listens for clicks
	private static void click(View root, String text) {
		View view = find(root, TextView.class, text);
		// Climbs through the parents until it reaches one that has a click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Lets the work queued by the click run before the caller asserts.
		await(null);
	}
}
