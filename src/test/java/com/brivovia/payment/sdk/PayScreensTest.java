/*
 * Drives the SDK's pay screens under Robolectric, from the game's level selector through the
 * product list, the quick pay dialog and the pay menu, and also covers the gateway error, payment
 * unavailable and country dialogs. Tests read screens with PayTestSupport's texts and find, and
 * call await between clicks so that main-looper work runs while network calls finish on other
 * threads. All tests share static SdkGlobals state (switchConfig, country, the locale config), so
 * whatever a test changes is put back in switchesBack, in a finally block or on its last line.
 * Most tests call PayTestSupport.init first, so the SDK is authorised against the local
 * GatewayServer before any screen opens.
 */
package com.brivovia.payment.sdk;

import static com.brivovia.payment.sdk.PayTestSupport.await;
import static com.brivovia.payment.sdk.PayTestSupport.find;
import static com.brivovia.payment.sdk.PayTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.belsatia.brivovia.cricket3dworldtour.LevelSelectorActivity;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.codes.CountryCodes;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

	/**
	 * Runs after every test, even a failing one, and puts back the switch values the other tests
	 * assume: product list on, country choice off.
	 */
	@After
	public void switchesBack() {
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, true);
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_COUNTRY_CHOICE_KEY, false);
	}

	@Test
	public void levelSelectorOpensProductListThenQuickPayThenPayMenu() {
		GatewayServer.start();
		// The default uncaught-exception handler is saved and restored around the game's setup, so
		// a handler installed there cannot end the test JVM on a stray exception.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final LevelSelectorActivity game = Robolectric.setupActivity(LevelSelectorActivity.class);
		Thread.setDefaultUncaughtExceptionHandler(before);
		// Polls until the game has started an activity, then hands that same Intent to
		// SDKActivity, so the SDK sees the extras the game sent.
		Intent pay = await(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(game).getNextStartedActivity();
			}
		});
		SDKActivity sdk = Robolectric.buildActivity(SDKActivity.class, pay).setup().get();
		// With a null condition, await idles the main looper once and returns at once.
		await(null);
		View screen = sdk.getWindow().getDecorView();
		List<String> products = texts(screen);
		assertTrue(products.toString(), products.contains("Power Bat") && products.contains("50 INR")
				&& products.contains("1 INR=10 Coins"));

		ListView list = find(screen, ListView.class, null);
		// The row is chosen from text order: if "Power Bat" comes before the exact text "Coins" in
		// the screen's texts, it is row 0, otherwise row 1.
		list.performItemClick(null, products.indexOf("Power Bat") < products.indexOf("Coins") ? 0 : 1, 0);
		await(null);
		// 10010 is the page id the SDK reports while the quick pay dialog is up.
		assertEquals(10010, SDKActivity.currentPageId);
		Dialog quickPay = ShadowDialog.getLatestDialog();
		assertTrue(texts(quickPay.getWindow().getDecorView()).toString().contains("50 INR for Power Bat"));

		// Closing quick pay instead of confirming it falls back to the pay menu, page 10000.
		find(quickPay.getWindow().getDecorView(), Button.class, LanguageLoader.getString("closeBtnTxt")).performClick();
		await(null);
		assertEquals(10000, SDKActivity.currentPageId);
		List<String> menu = texts(sdk.getWindow().getDecorView());
		// the stand-in's pay types for 50 INR: SMS, bank card, test; Google only with Google Play installed
		assertTrue(menu.toString(), menu.contains(LanguageLoader.getString("menuPhoneNoTxt"))
				&& menu.contains(LanguageLoader.getString("menuBankCardPayTxt"))
				&& menu.contains(LanguageLoader.getString("menuBrivoViaTestPayTxt")));
		// No Google Play package is installed in this test, so the Google entry must be absent.
		assertFalse(menu.contains(LanguageLoader.getString("menuGoogleWalletPayTxt")));

		// the pay menu has no earlier page: its footer's back arrow returns to the game
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) find(sdk.getWindow().getDecorView(), ScrollView.class, null)
				.getChildAt(0)).getChildAt(0)).getChildAt(0);
		((ViewGroup) page.getChildAt(2)).getChildAt(0).performClick();
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void gatewayErrorOnOrderShowsItsMessageWithTheLimit() {
		// Authorising first fills SdkGlobals.locale with the gateway's pay types, which the next
		// lines read.
		PayTestSupport.init(PayTestSupport.settings());
		// the gateway's bank card limit is lower than the one it gave at authorisation
		PayType bankCard = SdkGlobals.locale.getConfig().getPayTypes().get(2);
		String max = bankCard.getMaxPrice();
		bankCard.setMaxPrice("100000");
		// The finally block puts the max back even on failure, since later tests read the same
		// static config.
		try {
			final SDKActivity sdk = start(product("20000"));
			final Dialog quickPay = ShadowDialog.getLatestDialog();
			find(quickPay.getWindow().getDecorView(), Button.class, LanguageLoader.getString("quickConfirmDialogBtn"))
					.performClick();
			// While the order is created, a ProgressDialog shows. The error is therefore taken as
			// the newest showing dialog that is neither quick pay nor a ProgressDialog.
			Dialog error = await(new Callable<Dialog>() {
				public Dialog call() {
					Dialog latest = ShadowDialog.getLatestDialog();
					return latest != quickPay && latest.isShowing() && !(latest instanceof android.app.ProgressDialog) ? latest : null;
				}
			});
			// The message is the INVALID_AMOUNT_MAX string followed by the 100000 set above and
			// the product's currency.
			assertTrue(texts(error.getWindow().getDecorView())
					.contains(LanguageLoader.getString("INVALID_AMOUNT_MAX") + " 100000 INR"));
			find(error.getWindow().getDecorView(), Button.class, LanguageLoader.getString("OkBtnTxt")).performClick();
			assertTrue(sdk.isFinishing());
		} finally {
			bankCard.setMaxPrice(max);
		}
	}

	@Test
	public void noPayTypeLeftShowsUnavailableDialogThatReturnsToTheGame() {
		PayTestSupport.init(PayTestSupport.settings());
		// With no limit raised, no pay type is left for 20000 INR, so the unavailable dialog shows
		// straight away.
		SDKActivity sdk = start(product("20000"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).toString()
				.contains(LanguageLoader.getString("paymentUnavailableTxt")));
		find(dialog.getWindow().getDecorView(), Button.class, LanguageLoader.getString("backToGameBtnTxt")).performClick();
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void countryDialogSetsTheChosenCountry() {
		PayTestSupport.init(PayTestSupport.settings());
		// With country choice on, building SDKActivity without an intent shows the country dialog
		// first.
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_COUNTRY_CHOICE_KEY, true);
		Robolectric.buildActivity(SDKActivity.class).setup();
		await(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner countries = find(dialog.getWindow().getDecorView(), Spinner.class, null);
		// The position is looked up by display name in the spinner's ArrayAdapter. Calling the
		// listener directly records the choice before OK is pressed.
		int japan = ((android.widget.ArrayAdapter<String>) countries.getAdapter()).getPosition(CountryCodes.JP.getDisplayName());
		countries.getOnItemSelectedListener().onItemSelected(countries, null, japan, japan);
		find(dialog.getWindow().getDecorView(), Button.class, LanguageLoader.getString("OkBtnTxt")).performClick();
		assertEquals(CountryCodes.JP, SdkGlobals.country);
		assertFalse(dialog.isShowing());
		// SdkGlobals.country is static, so it goes back to IN, the country whose INR prices the
		// other tests use.
		SdkGlobals.country = CountryCodes.IN;
	}

	/**
	 * Builds the product the game would pass, with the caller's price in INR; the type is given as
	 * the string "1".
	 */
	private static Product product(String price) {
		Product product = new Product();
		product.setId("big_bat");
		product.setName("Big Bat");
		product.setPrice(price);
		product.setType("1");
		product.setCurrencyId("INR");
		return product;
	}

	// the pay screens for a product the game names, without the product list
	private static SDKActivity start(Product product) {
		// With the product list off, the SDK goes straight into the pay flow for the intent's
		// product; switchesBack turns it on again.
		SdkGlobals.switchConfig.put(SdkGlobals.SHOW_PRODUCT_LIST_KEY, false);
		// The product travels to SDKActivity as the "productInfo" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKActivity.class).putExtra("productInfo", product);
		SDKActivity sdk = Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
		await(null);
		return sdk;
	}
}
