/*
 * Tests the bank-card web payment: the game calls SDKCore.pay from a plain Activity with a
 * listener that records what it hears, and SDKActivity is built from the intent that call started.
 * payPage waits for page 10011, takes the trade id from the URL the WebView loaded, and returns
 * the BackToAndroid object registered with it. The tests call that bridge as the page's JavaScript
 * would, then check SdkGlobals.orderRequestQueue, the scroll position and what the game heard once
 * the activity is destroyed.
 */
package com.brivovia.payment.page;

import static com.brivovia.payment.sdk.PayTestSupport.await;
import static com.brivovia.payment.sdk.PayTestSupport.find;
import static com.brivovia.payment.sdk.PayTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.BackToAndroid;
import com.brivovia.payment.sdk.PayTestSupport;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKCore;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.web.PayWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;

/** Web payment (bank card) through the SDK's pay screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPayPageTest {

	// what the game's pay listener heard
	private final List<Object> gameHeard = new ArrayList<Object>();

	private ActivityController<SDKActivity> controller;

	/**
	 * Set by payPage from the loaded URL; later steps look up the gateway's order and the queue by
	 * this id.
	 */
	private String tradeId;

	@After
	public void switchesBack() {
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, true);
	}

	@Test
	public void itemByBankCardPaidOnThePage() throws Exception {
		BackToAndroid bridge = payByBankCard("power_bat");
		assertEquals("301", GatewayServer.order(tradeId).getString("pay_type"));
		// the pay page links to a bank app: the intent the link names is started
		WebView webView = (WebView) find(controller.get().getWindow().getDecorView(), PayWebView.class, null).getChildAt(0);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://pay?tr=" + tradeId + "#Intent;scheme=upi;package=in.bank.app;end");
		Intent bankApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("upi://pay?tr=" + tradeId + " in.bank.app", bankApp.getDataString() + " " + bankApp.getPackage());

		// The JSON arrives with &quot; entities, as the page's bridge call passes it. Status "00"
		// puts the order in the queue, and closing the screen tells the game nothing.
		bridge.setOrderData("{&quot;data&quot;:{&quot;order_status&quot;:&quot;00&quot;}}");
		assertTrue(queued(tradeId));
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertTrue(gameHeard.isEmpty());
	}

	@Test
	public void failedPayIsToldToTheGameWhenThePageCloses() {
		BackToAndroid bridge = payByBankCard("power_bat");
		// With status "01" the order is still queued, but the game hears nothing until the
		// activity is destroyed; only then does the SDKError arrive.
		bridge.setOrderData("{&quot;data&quot;:{&quot;order_status&quot;:&quot;01&quot;}}");
		assertTrue(queued(tradeId));
		bridge.backToGame();
		assertTrue(controller.get().isFinishing());
		assertTrue(gameHeard.isEmpty());
		controller.pause().stop().destroy();
		assertEquals(4104, ((SDKError) gameHeard.get(0)).getCode());
	}

	@Test
	public void coinAmountIsCheckedThenOrderedAndPaidOnThePage() throws Exception {
		start("coins");
		// the gateway lists two 0 amounts: neither gets a button
		SdkGlobals.locale.getConfig().getPayTypes().get(2).getPriceValues().addAll(java.util.Arrays.asList("0", "20"));
		tap(LanguageLoader.getString("menuBankCardPayTxt"));
		assertEquals(10004, SDKActivity.currentPageId);
		View screen = controller.get().getWindow().getDecorView();
		Button buy = find(screen, Button.class, LanguageLoader.getString("buyBtnTxt"));
		EditText amount = find(screen, EditText.class, null);

		buy.performClick();
		assertTip(LanguageLoader.getString("amountSelectTips"));
		// Pressing an amount button copies its amount into the text field.
		find(screen, Button.class, "20").performClick();
		assertEquals("20", amount.getText().toString());
		amount.setText("5");
		buy.performClick();
		// 5 falls below the bank card's range, and the tip shows that range as "(10-10000)".
		assertTip(LanguageLoader.getString("moneyInvalidTips") + "(10-10000)");
		// an amount that is no number goes to the gateway, which refuses it
		amount.setText("1..2");
		buy.performClick();
		assertTip(LanguageLoader.getString("UNSUPPORT_AMOUNT"));

		amount.setText("30");
		buy.performClick();
		BackToAndroid bridge = payPage();
		assertEquals("30", GatewayServer.order(tradeId).getString("order_amt"));
		assertTrue(texts(controller.get().getWindow().getDecorView()).contains(LanguageLoader.getString("bankCardPayTitleTxt")));

		// the page asks to be scrolled to its top (Robolectric's WebView has no content height: make the page tall)
		SDKActivity.contentView.setMinimumHeight(2000);
		SDKActivity.scrollView.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A scroll of 40 must take effect first, so that returning to 0 shows scrollToTop really
		// moved the view.
		SDKActivity.scrollView.scrollTo(0, 40);
		assertEquals(40, SDKActivity.scrollView.getScrollY());
		bridge.scrollToTop();
		// Lets the scroll that the bridge call posted run on the main looper.
		await(null);
		assertEquals(0, SDKActivity.scrollView.getScrollY());

		// a body that is not the order JSON: the result comes with no status, the payment counts as finished
		bridge.setOrderData("<p>payment page error</p>");
		assertTrue(queued(tradeId));
		bridge.backToGame();
		controller.pause().stop().destroy();
		assertTrue(gameHeard.isEmpty());
	}

	// the game pays for one of its products; the quick-pay dialog is closed for the pay-type menu
	private void start(String productId) {
		PayTestSupport.init(PayTestSupport.settings());
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, false);
		// A bare Activity plays the game: pay starts SDKActivity from it, and that started intent
		// is what the controller is built from.
		Activity game = Robolectric.setupActivity(Activity.class);
		Bundle payInfo = new Bundle();
		payInfo.putString("app_name", "Cricket");
		payInfo.putString("product_id", productId);
		SDKCore.pay(game, payInfo, new SDKCallbackListener() {
			public void onSuccessful(int status, Response response) {
				gameHeard.add(response);
			}

			public void onErrorResponse(SDKError error) {
				gameHeard.add(error);
			}
		});
		controller = Robolectric.buildActivity(SDKActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		await(null);
		// The first dialog is closed so the flow lands on page 10000, the pay-type menu.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, LanguageLoader.getString("closeBtnTxt")).performClick();
		await(null);
		assertEquals(10000, SDKActivity.currentPageId);
	}

	private BackToAndroid payByBankCard(String productId) {
		start(productId);
		tap(LanguageLoader.getString("menuBankCardPayTxt"));
		return payPage();
	}

	// WebPayPage has loaded the gateway's pay URL for the new order: the bridge the page's JavaScript reaches
	private BackToAndroid payPage() {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return SDKActivity.currentPageId == 10011;
			}
		});
		PayWebView payWebView = find(controller.get().getWindow().getDecorView(), PayWebView.class, null);
		WebView webView = (WebView) payWebView.getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The trade id is all that follows "trade_id=" (9 characters): for "...?trade_id=T1" it is
		// "T1".
		tradeId = url.substring(url.indexOf("trade_id=") + 9);
		assertEquals("https://payment.paysdk.example/sdk/pay.htm?trade_id=" + tradeId, url);
		// No order is queued yet: the page has not reported a result.
		assertFalse(queued(tradeId));
		return (BackToAndroid) shadowOf(webView).getJavascriptInterface("BackToAndroid");
	}

	private void tap(String text) {
		// Climbs from the text view through its parents until one has a click listener, then lets
		// the queued work run.
		View view = find(controller.get().getWindow().getDecorView(), TextView.class, text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		await(null);
	}

	private static void assertTip(final String tip) {
		// Waits for a dialog that is showing and is not a progress dialog, since one of those can
		// be on screen while a request runs.
		Dialog dialog = await(new Callable<Dialog>() {
			public Dialog call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest.isShowing() && !(latest instanceof ProgressDialog) ? latest : null;
			}
		});
		assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView()).contains(tip));
		// Dismissing the tip means the next assertTip cannot pass on this same dialog.
		dialog.dismiss();
	}

	private static boolean queued(String tradeId) {
		// Each queue entry maps trade ids to orders; the order counts as queued if any entry has
		// the id as a key.
		for (HashMap<String, JSONObject> orders : SdkGlobals.orderRequestQueue) {
			if (orders.containsKey(tradeId)) {
				return true;
			}
		}
		return false;
	}
}
