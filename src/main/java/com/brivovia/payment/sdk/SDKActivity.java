/*
 * The activity that shows the SDK's pages. onCreate sets up the billing manager and a scrolling
 * container, then opens the product list or the quick-pay confirmation. Pages ask to switch
 * through sendPageMessage, which posts to pageHandler. showPage then exits for 10008, shows a
 * failure dialog for 10009, or builds the page class named in PAGES by reflection. It closes the
 * old page only after the new one is built, then attaches the new one. The back key, configuration
 * changes, activity results and onDestroy are passed on to the current page or the billing
 * manager.
 */
package com.brivovia.payment.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.page.BasePage;
import com.brivovia.payment.page.PaymentErrorDialog;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.billing.BillingManager;
import com.brivovia.payment.sdk.codes.CountryCodes;
import com.brivovia.payment.sdk.dialog.DialogFactory;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.HashMap;

/**
 * SDK的界面：承载支付页面，按页面id切换，返回游戏
 */
public class SDKActivity extends Activity {

	private static final String TAG = "SDKActivity";

	// 页面id对应的页面类（在com.brivovia.payment.page中，按类名创建）
	private static final HashMap<Integer, String> PAGES = new HashMap<Integer, String>();
	static {
		// Classes are found by simple name in BasePage's package and made with their no-argument
		// constructor, so a page class that is renamed must be updated here. An id missing from
		// the map gives "null" as the class name, so loading fails and the current page stays.
		PAGES.put(10000, "PayMainPage");
		PAGES.put(10001, "PaymentProcessPage");
		PAGES.put(10002, "SmsMobileInputPage");
		PAGES.put(10003, "SmsSendingPage");
		PAGES.put(10004, "PaymentWallPayPage");
		PAGES.put(10007, "ProductListPage");
		PAGES.put(10010, "QuickPayConfirmPage");
		PAGES.put(10011, "WebPayPage");
	}

	// 支付成功、支付失败（没有页面）
	private static final int PAGE_PAID = 10008;
	/**
	 * 10008 and 10009 have no entry in PAGES. showPage handles them before any lookup.
	 */
	private static final int PAGE_FAILED = 10009;

	/**
	 * Static, so it holds the last id shown by any instance of this activity.
	 */
	public static int currentPageId;

	public static ScrollView scrollView;

	// 承载当前页面视图的容器
	public static LinearLayout contentView;

	private BasePage currentPage;

	// 来到当前页面之前的页面id
	private int currentPageFrom;

	private BillingManager billingManager;

	private Dialog countryDialog;

	private int screenWidth;

	private final Handler pageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what is the target page, arg1 the sender page, and obj the Bundle handed to the new
			// page.
			showPage(msg.what, (Bundle) msg.obj, msg.arg1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The shorter screen side, used as the width for dialogs.
		screenWidth = Math.min(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		billingManager = new BillingManager(this);
		// Set up before the first page is shown, so pages can reach it through getBillingManager
		// during attach.
		billingManager.initialize();

		scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		LinearLayout scrollContent = new LinearLayout(this);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		scrollContent.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		scrollView.addView(scrollContent);
		setContentView(scrollView);

		// Pages always get a Bundle, even when the intent has no extras.
		Bundle arguments = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		// 显示商品列表时从列表开始，否则直接确认游戏传入的商品
		if (SdkGlobals.switchConfig.get(SdkGlobals.SHOW_PRODUCT_LIST_KEY)) {
			// From 0, so the first page has no back button and the back key closes the SDK.
			showPage(10007, arguments, 0);
		} else {
			showPage(10010, arguments, 0);
		}
		if (SdkGlobals.switchConfig.get(SdkGlobals.SHOW_COUNTRY_CHOICE_KEY)) {
			countryDialog = DialogFactory.showCountryDialog(this, screenWidth, LanguageLoader.getString("tips"),
					LanguageLoader.getString("selectCountryDialogTips"), LanguageLoader.getString("OkBtnTxt"),
					new Callback() {
						@Override
						public void dispatch(Object... params) {
							// The dialog passes the chosen code as its first parameter. An unknown
							// code becomes US through fromCode.
							SdkGlobals.country = CountryCodes.fromCode(params[0].toString());
							countryDialog.dismiss();
						}
					});
			countryDialog.show();
		}
	}

	public BillingManager getBillingManager() {
		return billingManager;
	}

	/**
	 * 页面请求切换到target页面（from为发出请求的页面）
	 */
	public void sendPageMessage(int target, Bundle arguments, int from) {
		// what = target, arg1 = from, obj = arguments. Posting means the page that asked finishes
		// its current call before it is replaced.
		pageHandler.obtainMessage(target, from, 0, arguments).sendToTarget();
	}

	private void showPage(int target, Bundle arguments, int from) {
		if (target == PAGE_PAID) {
			exitSDK(TAG, false);
			return;
		}
		if (target == PAGE_FAILED) {
			// On failure the current page stays on screen under the dialog.
			PaymentErrorDialog.create().showNotCompletedDialog(this, screenWidth);
			return;
		}
		BasePage page;
		try {
			// The new page is built before the old one is closed, so a lookup failure leaves the
			// current page untouched.
			page = (BasePage) Class.forName(BasePage.class.getPackage().getName() + "." + PAGES.get(target))
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Logger.logError(TAG, "Unable to open page " + target + ": " + e);
			return;
		}
		closeCurrentPage();
		currentPage = page;
		currentPageId = target;
		currentPageFrom = from;
		// attach has to finish before onShow. Scrolling to the top keeps the new page from opening
		// at the old page's scroll position.
		contentView.addView(page.attach(this, arguments, from));
		page.onShow();
		scrollView.scrollTo(0, 0);
	}

	private void closeCurrentPage() {
		if (currentPage != null) {
			// The old page gets onHide, onClose and onDestroy in that order, then its views are
			// removed.
			currentPage.onHide();
			currentPage.onClose();
			currentPage.onDestroy();
			currentPage = null;
		}
		contentView.removeAllViews();
	}

	/**
	 * 关闭SDK界面，回到游戏
	 * 
	 * @param exitTag 退出时所在的页面
	 * @param byBackKey 是否由返回键退出
	 */
	public void exitSDK(String exitTag, boolean byBackKey) {
		// Logs the page tag and whether the back key was used, then finishes.
		Logger.logActionDetail(exitTag, "Exit SDK", "back=" + byBackKey);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The page gets the back key first. If it returns true, nothing else happens.
		if (currentPage != null && currentPage.onBackPressed()) {
			return;
		}
		// 回到上一个页面，没有时回到游戏
		if (currentPage != null && PAGES.containsKey(currentPageFrom) && currentPageFrom != currentPageId) {
			currentPage.goBack();
		} else {
			exitSDK(TAG, true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentPage != null) {
			// Passes the configuration change to the page's onResume, which re-lays it out. The
			// activity is not recreated here.
			currentPage.onResume(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing manager sees each result first. Only results it does not handle reach the
		// default handling.
		if (!billingManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The page is closed before the billing manager is disposed.
		closeCurrentPage();
		billingManager.dispose();
		super.onDestroy();
	}
}
