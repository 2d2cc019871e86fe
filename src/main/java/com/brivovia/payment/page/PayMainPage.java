/*
 * Shows the payment methods allowed for the selected product and turns a tap on one into either a
 * hand-off to another page or an order created on a worker thread. The order methods call the
 * order API inside ThreadPool and post the outcome to orderHandler, which dismisses the shared
 * progress dialog and moves on: it opens a web payment page, starts the in-app billing purchase
 * flow, or sends the order's SMS. Each SMS send result comes back as a broadcast to
 * SendSmsReceiver, which reports success or schedules another send. SendSmsReceiver is registered
 * in onShow and unregistered in onHide or onDestroy. createContent fills product and the per-type
 * amount and min/max maps, and the item callbacks read them, so it must run before any row can be
 * tapped.
 */
package com.brivovia.payment.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.billing.helper.BillingPurchase;
import com.brivovia.payment.sdk.billing.helper.BillingResult;
import com.brivovia.payment.sdk.codes.GoogleOrderResponse;
import com.brivovia.payment.sdk.codes.PaymentChannel;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.codes.SmsOrderResponse;
import com.brivovia.payment.sdk.codes.WapOrderResponse;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.api.GoogleOrderCreate;
import com.brivovia.payment.sdk.api.OperatorOrderCreate;
import com.brivovia.payment.sdk.api.WapOrderCreate;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;
import com.brivovia.payment.sdk.dialog.DialogFactory;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.LayoutDimens;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ProgressDialogFactory;
import com.brivovia.payment.device.SmsSender;
import com.brivovia.payment.device.ThreadPool;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PayMainPage extends BasePage {

	/**
	 * Used as the log tag and as this page's exitTag.
	 */
	private static String TAG = PayMainPage.class.getSimpleName();

	private LinearLayout payContainer;

	private LayoutParams iconParams;

	/**
	 * Built on first use by showSmsConfirmDialog and reused after that, so its callback and
	 * context come from the first call.
	 */
	private Dialog smsConfirmDialog;

	/**
	 * Message codes handled by orderHandler. MSG_SEND_RETRY is used for the first SMS send as well
	 * as for each later resend.
	 */
	private final int MSG_ORDER_FAIL = 5;
	private final int MSG_SMS_SUCCESS = 10;
	private final int MSG_SMS_FAIL = 11;
	private final int MSG_WALL_SUCCESS = 12;
	private final int MSG_GOOGLE_SUCCESS = 13;
	private final int MSG_SEND_RETRY = 14;

	private Dialog dialog;
	private Dialog cancelDialog;

	/**
	 * Counts resends of the current SMS. Only onShow sets it back to 0. SendSmsReceiver allows a
	 * resend while it is below 3, so one order gets at most four send attempts.
	 */
	private int retryCount = 0;

	private ProgressDialog progressDialog;
	/**
	 * Set by each row's callback before any order is created. The error-message lookup and
	 * openPaymentWallPage read it later to find the min/max values and the page title.
	 */
	private int selectedPayType = 0;

	/**
	 * Read from the "productInfo" argument in createContent. Every callback and every order method
	 * dereferences it.
	 */
	private Product product = null;

	/**
	 * Keyed by pay type. Each value is that type's price list from PayType.getPriceValues, filled
	 * in createContent.
	 */
	private HashMap<Integer, ArrayList<String>> amountLists = new HashMap<Integer, ArrayList<String>>();
	/**
	 * Keyed by pay type. Each value is a two-element list: index 0 holds the min price and index 1
	 * the max price. It is passed to DialogFactory.getErrorMessage and to later pages as
	 * "minAndMaxValue".
	 */
	private HashMap<Integer, ArrayList<String>> minAndMaxValues = new HashMap<Integer, ArrayList<String>>();

	/**
	 * The latest order responses. Worker threads write them and orderHandler reads them after the
	 * matching message arrives.
	 */
	SmsOrderResponse smsOrder;
	WapOrderResponse paymentWallOrder;
	GoogleOrderResponse googleOrder;

	/**
	 * The class simple name plus a suffix, so the send action is "PayMainPageSMSSendAction". The
	 * same string names the broadcast filter and the send intent.
	 */
	public static String SMS_SEND_ACTION = PayMainPage.class.getSimpleName()
			+ "SMSSendAction";
	public static String SMS_DELIVER_ACTION = PayMainPage.class
			.getSimpleName() + "SMSDeliverAction";

	/**
	 * Icon sizes in design units, before PaymentUtils.scale adjusts them against screenWidth.
	 * createContent and onResume choose between them by orientation.
	 */
	private int landscapeIconSize = 68;
	private int portraitIconSize = 88;

	/**
	 * Holds everything one menu row needs. buildMenuItem turns it into a view, and callback runs
	 * when the row is clicked.
	 */
	private class MenuItem {
		Drawable icon;
		String label;
		int topMargin;
		Callback callback;
		boolean hot;
	}

	/**
	 * pageId 10000 is passed as the sender on every sendPageMessage call from this page.
	 */
	public PayMainPage() {
		this.exitTag = TAG;
		this.pageId = 10000;
	}

	/**
	 * Builds one clickable row: a RelativeLayout with a pressed-state background, an optional
	 * badge pinned top-left, and a horizontal strip of icon, label and arrow. All rows share the
	 * one iconParams instance, so the size onResume writes into it applies to every row's icon.
	 */
	private View buildMenuItem(Context context, final MenuItem item) {
		LinearLayout.LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// topMargin is in design units and is scaled here, so callers pass unscaled values such as
		// 6.
		layoutParams.setMargins(0,
				PaymentUtils.scale(item.topMargin, screenWidth), 0, 0);

		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(layoutParams);
		container.setBackgroundDrawable(DrawableFactory.createStateDrawable(
				DrawableFactory.normalBackground(), DrawableFactory.pressedBackground()));
		container.setClickable(true);
		container.setFocusable(true);

		// The badge is added before the content strip, so where the two overlap the strip is drawn
		// on top of it.
		if (item.hot) {
			RelativeLayout.LayoutParams hotIconParams = new RelativeLayout.LayoutParams(
					PaymentUtils.scale(57, screenWidth), PaymentUtils.scale(57,
							screenWidth));
			hotIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			hotIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			ImageView icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setImageDrawable(loadDrawable(context, "uc.9game.hot.png"));
			icon.setLayoutParams(hotIconParams);

			container.addView(icon);
		}

		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
		contentParams.setMargins(PaymentUtils.scale(40, screenWidth),
				PaymentUtils.scale(20, screenWidth),
				PaymentUtils.scale(30, screenWidth),
				PaymentUtils.scale(20, screenWidth));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setLayoutParams(contentParams);
		content.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		icon.setLayoutParams(iconParams);
		icon.setImageDrawable(item.icon);
		content.addView(icon);

		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.setMargins(PaymentUtils.scale(20, screenWidth), 0, 0, 0);
		// Weight 1 lets the label take the spare width and pushes the arrow to the far end of the
		// row.
		labelParams.weight = 1;

		TextView label = new TextView(context);
		label.setLayoutParams(labelParams);
		label.setText(item.label);
		label.setTextSize(17);
		label.setTextColor(PayColors.menuText);
		label.setGravity(Gravity.LEFT);
		content.addView(label);

		int arrowSize[] = { PaymentUtils.scale(15, screenWidth),
				PaymentUtils.scale(25, screenWidth) };
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				arrowSize[0], arrowSize[1]);
		ImageView arrow = new ImageView(context);
		arrow.setScaleType(ImageView.ScaleType.CENTER_CROP);
		arrow.setImageDrawable(loadDrawable(context, "uc.9game.rightarrow.png"));
		arrow.setLayoutParams(arrowParams);
		content.addView(arrow);
		container.addView(content);

		// Each builder sets item.callback before calling buildMenuItem, so the click can dispatch
		// it without a null check.
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.callback.dispatch();
			}
		});

		return container;
	}

	@SuppressLint("NewApi")
	private View buildSmsItem(Context context, boolean hot, int topMargin) {
		MenuItem item = new MenuItem();
		item.icon = loadDrawable(context, "uc.9game.mobile.png");
		item.label = LanguageLoader.getString("menuPhoneNoTxt");
		item.topMargin = topMargin;
		item.hot = hot;
		item.callback = new Callback() {
			public void dispatch(Object... params) {
				selectedPayType = PayTypeFilter.TYPE_SMS;
				Logger.logActionDetail(TAG, "Select Type", "pt=101");

				// Only type 1 creates an order from this page. Other product types defer amount
				// selection to the next page.
				if (product.getType() == 1) {
					showSmsConfirmDialog(PayMainPage.this.context);
				} else {
					Bundle bundle = getArguments();
					bundle.putStringArrayList("amt_list",
							amountLists.get(selectedPayType));
					bundle.putStringArrayList("minAndMaxValue",
							minAndMaxValues.get(1));
					sendPageMessage(10002, bundle, pageId);
				}
			}
		};

		return buildMenuItem(context, item);
	}

	/**
	 * Hands the chosen type, its amount list and its min/max values to page 10004. Bank card (3)
	 * and test (4) call this for products whose type is not 1.
	 */
	private void startPayByType(int payType) {
		Bundle bundle = getArguments();
		bundle.putInt("pay_type", payType);
		bundle.putStringArrayList("amt_list", amountLists.get(payType));
		bundle.putStringArrayList("minAndMaxValue",
				minAndMaxValues.get(payType));
		sendPageMessage(10004, bundle, pageId);
	}

	/**
	 * Creates a web-payment order for the given channel. The progress dialog is created once,
	 * shared with the other order methods, and made non-cancelable, so it stays up until
	 * orderHandler dismisses it. The blocking create call runs on ThreadPool, and its outcome
	 * comes back through orderHandler.
	 */
	private void createPaymentWallOrder(
			final PaymentChannel paymentChannel) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogFactory.createProgressDialog(context,
					LanguageLoader.getString("progressDialogTxt"),
					LanguageLoader.getString("orderCreatintgTips"));
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		ThreadPool.execute(new Runnable() {
			public void run() {

				Bundle arguments = getArguments();
				String notifyUrl = arguments.getString("notify_url");
				String backUrl = arguments.getString("back_url");
				String attachInfo = arguments.getString("attach_info");

				// ProductType.fromCode takes a string, so the int type is concatenated onto ""
				// (type 1 becomes "1").
				paymentWallOrder = WapOrderCreate
						.createWapOrder(paymentChannel, product.getName(),
								product.getId(),
								ProductType.fromCode(""
										+ product.getType()),
								product.getPrice(), product.getRate(), arguments
										.getString("cp_order_id"), notifyUrl,
								backUrl, product.getCurrencyId(), attachInfo);

				// error handler
				if (paymentWallOrder == null) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = "orderCreatintgFailTips";
					orderHandler.sendMessage(message);
					// Logging is wrapped in try/catch so a failure while building the log text
					// cannot end the worker run.
					try {
						Logger.logActionDetail(TAG, "Place Order", "pt="
								+ paymentChannel + "&rs=Fail&desc="
								+ "Network Error Or Other Unknow Reason");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!paymentWallOrder.getStatus().equalsIgnoreCase(
						"ok")) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = paymentWallOrder.getErrorCode();
					orderHandler.sendMessage(message);

					try {
						String desc = DialogFactory.getErrorMessage(
								paymentWallOrder.getErrorCode(),
								minAndMaxValues.get(selectedPayType), product);
						Logger.logActionDetail(TAG, "Place Order", "pt="
								+ paymentChannel + "&rs=Fail&desc=" + desc);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Logger.logActionDetail(TAG, "Place Order", "pt="
								+ paymentChannel + "&rs=Succ&desc="
								+ paymentWallOrder.getOrderInfo().getTradeId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only these three channels post MSG_WALL_SUCCESS, which dismisses the dialog
					// and opens openPaymentWallPage.
					if (paymentChannel == PaymentChannel.PAYMENTWALL
							|| paymentChannel == PaymentChannel.GOOGLEWALLET
							|| paymentChannel == PaymentChannel.NINEGAMETEST) {
						orderHandler.sendEmptyMessage(MSG_WALL_SUCCESS);
					}
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private View buildBankCardItem(Context context, boolean hot, int topMargin) {
		MenuItem item = new MenuItem();
		item.icon = loadDrawable(context, "uc.9game.bankcard.png");
		item.label = LanguageLoader.getString("menuBankCardPayTxt");
		item.topMargin = topMargin;
		item.hot = hot;
		item.callback = new Callback() {
			public void dispatch(Object... params) {
				Logger.logActionDetail(TAG, "Select Type", "pt=301");
				selectedPayType = PayTypeFilter.TYPE_PAYMENTWALL;

				if (product.getType() == 1) {
					createPaymentWallOrder(PaymentChannel.PAYMENTWALL);
				} else {
					startPayByType(3);
				}
			}
		};

		return buildMenuItem(context, item);
	}

	@SuppressLint("NewApi")
	private View buildGoogleWalletItem(Context context, boolean hot,
			int topMargin) {
		MenuItem item = new MenuItem();
		item.icon = loadDrawable(context, "uc.9game.google.png");
		item.label = LanguageLoader.getString("menuGoogleWalletPayTxt");
		item.topMargin = topMargin;
		item.hot = hot;
		item.callback = new Callback() {
			public void dispatch(Object... params) {
				Logger.logActionDetail(TAG, "Select Type", "pt=201");
				selectedPayType = PayTypeFilter.TYPE_GOOGLE;

				if (product.getType() == 1) {
					createGoogleWalletOrder();
				}
			}
		};

		return buildMenuItem(context, item);
	}

	/**
	 * Turns an error code, the min/max values of the selected type and the product into a message.
	 * Used for both server codes and the local failure key.
	 */
	private void showOrderError(String errorCode) {
		showErrorMessage(DialogFactory.getErrorMessage(errorCode,
				minAndMaxValues.get(selectedPayType), product));
	}

	@SuppressLint("NewApi")
	private View buildTestItem(Context context) {
		MenuItem item = new MenuItem();
		item.icon = loadDrawable(context, "uc.9game.test.png");
		item.label = LanguageLoader.getString("menuBrivoViaTestPayTxt");
		item.topMargin = 6;
		item.hot = false;
		item.callback = new Callback() {
			public void dispatch(Object... params) {
				Logger.logActionDetail(TAG, "Select Type", "pt=401");
				selectedPayType = PayTypeFilter.TYPE_TEST;

				if (product.getType() == 1) {
					createPaymentWallOrder(PaymentChannel.NINEGAMETEST);
				} else {
					startPayByType(4);
				}
			}
		};

		return buildMenuItem(context, item);
	}

	/**
	 * Asks the user to confirm before an SMS order is placed. The button dismisses the dialog
	 * first and then starts createSmsOrder. Because the dialog is cancelable, backing out places
	 * no order.
	 */
	private void showSmsConfirmDialog(Context context) {
		if (smsConfirmDialog == null) {
			smsConfirmDialog = DialogFactory.showSingleButtonDialog(context,
					screenWidth, LanguageLoader
							.getString("smsOrderCreateDialogTitle"),
					LanguageLoader.getString("smsOrderCreateDialogTips"),
					LanguageLoader.getString("dialogContinuePayBtnTxt"),
					new Callback() {
						public void dispatch(Object... params) {
							Logger.logAction(TAG, "Confirm SMS");
							smsConfirmDialog.dismiss();
							createSmsOrder();
						}
					});
			smsConfirmDialog.setCancelable(true);
		}

		if (!smsConfirmDialog.isShowing()) {
			smsConfirmDialog.show();
		}
	}

	/**
	 * Same pattern as createPaymentWallOrder, but for the billing order. back_url is passed as
	 * null, and success posts MSG_GOOGLE_SUCCESS so orderHandler can start the purchase flow.
	 */
	private void createGoogleWalletOrder() {
		if (progressDialog == null) {
			progressDialog = ProgressDialogFactory.createProgressDialog(context,
					LanguageLoader.getString("progressDialogTxt"),
					LanguageLoader.getString("orderCreatintgTips"));
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		ThreadPool.execute(new Runnable() {
			public void run() {
				googleOrder = GoogleOrderCreate.createGoogleOrder(product
						.getName(), product.getId(), ProductType
						.fromCode("" + product.getType()), product.getPrice(),
						product.getRate(), getArguments().getString(
								"cp_order_id"), getArguments().getString(
								"notify_url"), null, product.getCurrencyId(), getArguments()
								.getString("attach_info"));

				// error handler
				if (googleOrder == null) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = "orderCreatintgFailTips";
					orderHandler.sendMessage(message);

					try {
						Logger.logActionDetail(TAG, "Place Order", "pt=201"
								+ "&rs=Fail&desc="
								+ "Network Error Or Other Unknow Reason");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!googleOrder.getStatus().equalsIgnoreCase(
						"ok")) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = googleOrder.getErrorCode();
					orderHandler.sendMessage(message);

					try {
						String desc = DialogFactory.getErrorMessage(
								googleOrder.getErrorCode(), minAndMaxValues
										.get(selectedPayType), product);
						Logger.logActionDetail(TAG, "Place Order", "pt=201"
								+ "&rs=Fail&desc="
								+ desc);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					// The success message is posted before the log line, so a logging exception
					// cannot hold back the purchase flow.
					orderHandler.sendEmptyMessage(MSG_GOOGLE_SUCCESS);

					try {
						Logger.logActionDetail(TAG, "Place Order", "pt=201"
								+ "&rs=Succ&desc="
								+ googleOrder.getBody().getTradeId());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Starts the in-app purchase for product.getId(), with the order's trade id and request code
	 * 1001. It needs googleOrder to be set, which is the case when it is reached from
	 * MSG_GOOGLE_SUCCESS or from the retry button in showCancelDialog.
	 */
	private void payWithGoogleBilling() {
		if (!getSdkDelegate().isBillingAvailable()) {
			Logger.logActionDetail(TAG, "GW Pay", "oid="
					+ googleOrder.getBody().getTradeId()
					+ "&rs=Fail&desc=AppBilling Is Unavailable");
			// The cast means the page's context must be an SDKActivity.
			PaymentErrorDialog.create().showUnavailableDialog(
					(SDKActivity) context, screenWidth);
			return;
		}

		getSdkDelegate().launchPurchaseFlow(product.getId(),
				googleOrder.getBody().getTradeId(), 1001, new Callback() {

					public void dispatch(Object... arguments) {

						// The callback gets the BillingResult at index 0, an optional
						// BillingPurchase at index 1 and an Integer at index 2.
						BillingResult result = (BillingResult) arguments[0];
						BillingPurchase purchase = null;
						try {
							// purchase is only read when there are more than two arguments. If the
							// cast fails it stays null, and that sends the flow to the failure
							// branch below.
							if (arguments.length > 2 && arguments[1] != null) {
								purchase = (BillingPurchase) arguments[1];
							}
						} catch (Exception e) {
							Logger.logError(exitTag,
									"Cast Google Purchase Data Fail:"
											+ e.getMessage());
						}

						// Success needs all three: response 0, a purchase object, and purchase
						// state 0. If any one of them fails, the failure branch runs.
						if (result.getResponse() == 0
								&& purchase != null
								&& purchase.getPurchaseState() == 0) {

							try {
								Logger.logActionDetail(
										TAG,
										"GW Pay",
										"oid="
												+ googleOrder.getBody()
														.getTradeId()
												+ "&rs=Succ&desc="
												+ ((BillingPurchase) arguments[1])
														.getOrderId());
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The purchase is recorded with GoogleSyncOrderOperator before
							// leaving, and "fromGP" is set to "GP" in the arguments for page
							// 10008.
							GoogleSyncOrderOperator.addGoogleOrder(context,
									product, googleOrder.getBody().getTradeId(),
									(BillingResult) arguments[0],
									(BillingPurchase) arguments[1],
									(Integer) arguments[2], getArguments());

							Bundle arguments2 = getArguments();
							arguments2.putString("fromGP", "GP");

							sendPageMessage(10008,
									arguments2, pageId);

						}
						// pay fail
						else {

							// 1 and -1005 mean the user cancelled the purchase
							if (result.getResponse() == 1
									|| result.getResponse() == -1005) {
								try {
									Logger.logActionDetail(TAG, "GW Pay", "oid="
											+ googleOrder.getBody().getTradeId()
											+ "&rs=Fail&desc=User Cancel["
											+ "code:" + result.getResponse()
											+ ",msg:" + result.getMessage() + "]");
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A cancelled purchase is not recorded. The user chooses between
								// quitting and retrying in showCancelDialog.
								showCancelDialog();
							} else {

								try {
									Logger.logActionDetail(TAG, "GW Pay", "oid="
											+ googleOrder.getBody().getTradeId()
											+ "&rs=Fail&desc=Pay Fail[" + "code:"
											+ result.getResponse() + ",msg:"
											+ result.getMessage() + "]");
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A failed purchase is still recorded. "ErrFrom" is set to
								// "Google" and the arguments go to page 10009.
								GoogleSyncOrderOperator.addGoogleOrder(context,
										product, googleOrder.getBody().getTradeId(),
										(BillingResult) arguments[0],
										(BillingPurchase) arguments[1],
										(Integer) arguments[2], getArguments());

								Bundle arguments2 = getArguments();
								arguments2.putString("ErrFrom", "Google");
								sendPageMessage(10009, arguments2,
										pageId);
							}
						}

					}
				});
		return;
	}

	/**
	 * Maps a pay type to its row builder and appends the row to payContainer. Unknown types add
	 * nothing, and TYPE_TEST ignores hot and topMargin. payContainer must already exist, so this
	 * runs after createContent has built it.
	 */
	public void addPayItem(Context context, int payType, boolean hot,
			int topMargin) {
		switch (payType) {
		case PayTypeFilter.TYPE_SMS:
			payContainer.addView(buildSmsItem(context, hot, topMargin));
			break;
		case PayTypeFilter.TYPE_GOOGLE:
			payContainer.addView(buildGoogleWalletItem(context, hot, topMargin));
			break;
		case PayTypeFilter.TYPE_PAYMENTWALL:
			payContainer.addView(buildBankCardItem(context, hot, topMargin));
			break;
		case PayTypeFilter.TYPE_TEST:
			payContainer.addView(buildTestItem(context));
			break;
		default:
			break;
		}
	}

	@Override
	protected void bindTitle(TextView title) {
		title.setText(LanguageLoader.getString("payMainPageTitle"));
	}

	@Override
	protected View createContent(Context context) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		payContainer = new LinearLayout(context);
		payContainer.setLayoutParams(layoutParams);
		payContainer.setGravity(Gravity.CENTER);
		payContainer.setOrientation(LinearLayout.VERTICAL);

		Bundle arguments = getArguments();
		if (arguments != null) {
			product = (Product) arguments.getSerializable("productInfo");
			if (product == null) {
				// When arguments exist but carry no product, the page refuses to build rather than
				// show rows whose callbacks would dereference a null product.
				throw new RuntimeException("No Product Selected");
			}
			if (product.getType() == 1) {
				// Type 1 shows app name, product name and price. The price string is the price, a
				// space and the currency id, for example "0.99 USD".
				payContainer.addView(ViewBuilder.buildPriceRow(context,
						arguments.getString("app_name"), product.getName(),
						product.getPrice() + " " + product.getCurrencyId()));
			}
			if(product.getType() == 2) {
				payContainer.addView(ViewBuilder.buildMessageView(context, arguments.getString("app_name")));
			}
		}

		int iconSize;
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			iconSize = landscapeIconSize;
		} else {
			iconSize = portraitIconSize;
		}
		// The icon size is chosen here and scaled once, and the result is shared by every row
		// through iconParams.
		iconParams = new LinearLayout.LayoutParams(PaymentUtils.scale(iconSize,
				screenWidth), PaymentUtils.scale(iconSize, screenWidth));
		boolean support;
		// If the market check throws, support falls back to true, so the filter assumes the market
		// is installed.
		try {
			support = getSdkDelegate().isMarketInstalled();
		} catch (Exception e) {
			support = true;
		}
		List<PayType> payTypeInfos = PayTypeFilter.filterPayTypes(context,
				product, support);
		for (int i = 0; i < payTypeInfos.size(); i++) {
			addPayItem(context, payTypeInfos.get(i).getType(),
					payTypeInfos.get(i).isHot(),
					(i == 0) ? LayoutDimens.getTopMargin(screenWidth) : 6);
			// The cast requires getPriceValues to return an ArrayList. Any other List type throws
			// ClassCastException here.
			amountLists.put(payTypeInfos.get(i).getType(), (ArrayList<String>) payTypeInfos.get(i).getPriceValues());

			ArrayList<String> minAndMaxValue = new ArrayList<String>();
			minAndMaxValue.add(payTypeInfos.get(i).getMinPrice());
			minAndMaxValue.add(payTypeInfos.get(i).getMaxPrice());
			minAndMaxValues.put(payTypeInfos.get(i).getType(),
					minAndMaxValue);
		}

		// no pay type available
		if (payTypeInfos.size() <= 0) {
			Logger.logActionDetail(TAG, "Select Type", "pt=Unavailable");
			PaymentErrorDialog.create().showUnavailableDialog(
					(SDKActivity) this.context, screenWidth);
		}

		return payContainer;
	}

	@Override
	protected void onAttach(Context context) {

	}

	@Override
	protected void onCreateView(Context context) {

	}

	@Override
	public boolean isBackBlocked() {
		// Returns true whatever the state of any order.
		return true;
	}

	@Override
	public void onResume(Context context) {
		int iconSize;
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			iconSize = PaymentUtils.scale(landscapeIconSize, screenWidth);
			iconParams.width = iconSize;
			iconParams.height = iconSize;
		} else {
			iconSize = PaymentUtils.scale(portraitIconSize, screenWidth);
			iconParams.width = iconSize;
			iconParams.height = iconSize;
		}
	}

	/**
	 * Created in onShow and cleared in unregisterReceivers.
	 */
	SendSmsReceiver sendReceiver;

	DeliverReceiver deliverReceiver;

	/**
	 * Both intents are scoped to this package in createSmsPendingIntents. Only the send intent
	 * carries the token.
	 */
	Intent sendIntent = new Intent(SMS_SEND_ACTION);

	PendingIntent sendPendingIntent = null;

	Intent deliverIntent = new Intent(SMS_DELIVER_ACTION);

	PendingIntent deliverPendingIntent = null;

	/**
	 * Extra key for the token. SendSmsReceiver ignores any send broadcast whose token does not
	 * match.
	 */
	private static final String SMS_SEND_TOKEN_EXTRA = "sms_send_token";

	/**
	 * A fresh random 64-bit value per page instance, written as hex, so only broadcasts from this
	 * page's own PendingIntent pass the receiver's check.
	 */
	private final String smsSendToken = Long.toHexString(new SecureRandom()
			.nextLong());

	/**
	 * Makes unregisterReceivers do nothing when receivers are not registered, for example when
	 * both onHide and onDestroy run.
	 */
	private  boolean receiversRegistered = false;

	/**
	 * Creates each PendingIntent at most once per page, so the first call does the work and later
	 * calls do nothing. FLAG_UPDATE_CURRENT on the send intent replaces the extras of any existing
	 * matching broadcast intent with the current token.
	 */
	private void createSmsPendingIntents(Context ctx) {
		if (sendPendingIntent == null) {
			sendIntent.setPackage(ctx.getPackageName());
			sendIntent.putExtra(SMS_SEND_TOKEN_EXTRA, smsSendToken);
			sendPendingIntent = PendingIntent.getBroadcast(ctx, 0, sendIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (deliverPendingIntent == null) {
			deliverIntent.setPackage(ctx.getPackageName());
			deliverPendingIntent = PendingIntent.getBroadcast(ctx, 0,
					deliverIntent, 0);
		}
	}

	@Override
	public void onShow() {
		// Each show registers fresh receivers for both actions and resets the resend count. onHide
		// undoes the registration.
		super.onShow();
		sendReceiver = new SendSmsReceiver();
		deliverReceiver = new DeliverReceiver();

		context.registerReceiver(sendReceiver, new IntentFilter(
				SMS_SEND_ACTION));
		context.registerReceiver(deliverReceiver, new IntentFilter(
				SMS_DELIVER_ACTION));
		receiversRegistered = true;
		
		retryCount = 0;
	}

	/**
	 * Adds a plain "Check Order" text row to payContainer. No click listener is set on it here.
	 */
	public void buildCheckOrderButton(Context context) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				PaymentUtils.scale(80, screenWidth));
		// getTopMargin is scaled once here, matching how buildMenuItem scales a first row's
		// margin.
		layoutParams.setMargins(0, PaymentUtils.scale(LayoutDimens
				.getTopMargin(screenWidth), screenWidth), 0, 0);

		TextView checkOrder = new TextView(context);
		checkOrder.setLayoutParams(layoutParams);
		checkOrder.setBackgroundDrawable(DrawableFactory.createStateDrawable(
				DrawableFactory.normalBackground(), DrawableFactory.pressedBackground()));
		checkOrder.setText("Check Order");
		checkOrder.setGravity(Gravity.CENTER);
		checkOrder.setTextColor(PayColors.menuText);
		checkOrder.setTextSize(17.5f);

		payContainer.addView(checkOrder);
	}

	/**
	 * Handles the radio's result for each SMS send and decides between success, another send and
	 * giving up.
	 */
	class SendSmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A missing extra gives null, which does not equal the token, so the broadcast is
				// ignored. An exception also just returns.
				if (!smsSendToken.equals(intent
						.getStringExtra(SMS_SEND_TOKEN_EXTRA))) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			int resultCode = getResultCode();
			boolean success = false;

			switch (resultCode) {
			case Activity.RESULT_OK:
				success = true;
				try {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&retries="
							+ retryCount + "&rs=Succ&desc=start to processPage");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE: // 1
				success = false;
				String errorCode = "Unknown error. No 'errorCode' field.";
				try {
					// The "errorCode" extra is optional. Without it, the fixed text stays in the
					// log.
					if (intent.hasExtra("errorCode")) {
						errorCode = String.valueOf(intent.getIntExtra("errorCode", 0));
					}
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&retries="
							+ retryCount + "&rs=Fail&desc=" + "can not send SMS"
							+ "[Generic failure actions(" + errorCode + ")]");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF: // 2
				success = false;
				try {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&retries="
							+ retryCount + "&rs=Fail&desc=" + "can not send SMS"
							+ "[Radio off failure actions]");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU: // 3
				success = false;
				try {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&retries="
							+ retryCount + "&rs=Fail&desc=" + "can not send SMS"
							+ "[Null PDU failure actions]");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			default:
				success = false;
				try {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&retries="
							+ retryCount + "&rs=Fail&desc=" + "can not send SMS"
							+ "[Unknow]");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			}
			// With retryCount at 0, 1 and 2, a failure schedules another send. A failure at 3
			// posts MSG_SMS_FAIL, so there are four sends in all.
			if (success) {
				orderHandler.sendEmptyMessage(MSG_SMS_SUCCESS);
			} else if (retryCount < 3) {
				retryCount++;

				// This only creates the intents if they are missing, so every resend uses the same
				// PendingIntents and token.
				createSmsPendingIntents(PayMainPage.this.context);

				// retry after a random delay of 5 to 9 seconds
				int retryDelay = new Random().nextInt(5) + 5;
				Message message = new Message();
				message.what = MSG_SEND_RETRY;
				orderHandler.sendMessageDelayed(message, retryDelay * 1000);
			} else {
				orderHandler.sendEmptyMessage(MSG_SMS_FAIL);
			}
		}
	}

	/**
	 * Receives the delivery-report broadcast and takes no action on it.
	 */
	class DeliverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The single place where worker and receiver results are handled. It runs on the looper of the
	 * thread that constructed the page, and each case dismisses the shared progress dialog before
	 * moving on.
	 */
	Handler orderHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ORDER_FAIL:
				Logger.logDebug(TAG, "create order fail");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// msg.obj is either a server error code or the local failure key, and both are
				// turned into one message by showOrderError.
				showOrderError(msg.obj.toString());
				break;
			case MSG_SMS_SUCCESS:
				Logger.logDebug(TAG, "send SMS successful");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Bundle arguments = getArguments();
				arguments.putString("order_time", smsOrder.getOrderInfo()
						.getOrderTime());
				// A null ext_info is sent as an empty string, and the same rule is used in
				// MSG_SMS_FAIL and openPaymentWallPage.
				arguments.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
				arguments.putString("trade_id", smsOrder.getOrderInfo()
						.getTradeId());
				sendPageMessage(10001, arguments, pageId);
				break;
			case MSG_SMS_FAIL:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Bundle arguments2 = getArguments();

				try {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId()
							+ "&desc=SMS Fail for retry times over limited");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				arguments2.putString("trade_id", smsOrder.getOrderInfo()
						.getTradeId());
				arguments2.putString("order_time", smsOrder.getOrderInfo()
						.getOrderTime());
				arguments2.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
				// Besides the order identifiers, the SMS port and command go to page 10003.
				arguments2.putString("SMS_PORT", smsOrder.getOrderInfo().getSmsPort());
				arguments2.putString("SMS_CMD", smsOrder.getOrderInfo().getSmsCmd());
				sendPageMessage(10003, arguments2, pageId);
				break;
			case MSG_WALL_SUCCESS:
				Logger.logDebug(TAG, "payment wall order create success");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				openPaymentWallPage();
				break;

			case MSG_GOOGLE_SUCCESS:
				Logger.logDebug(TAG, "Appbilling order create success");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				payWithGoogleBilling();
				break;

			case MSG_SEND_RETRY:
				try {
					// Sends the order's SMS with the shared PendingIntents, so the result arrives
					// in SendSmsReceiver. If the call throws, the code posts MSG_SMS_FAIL at once
					// and skips the resend loop.
					SmsSender.sendSms(smsOrder.getOrderInfo().getSmsPort(),
							smsOrder.getOrderInfo().getSmsCmd(),
							sendPendingIntent, deliverPendingIntent);
				} catch (Exception e) {
					Logger.logActionDetail(TAG, "Send SMS", "oid="
							+ smsOrder.getOrderInfo().getTradeId() + "&desc="
							+ "SMS Fail for API Crash:" + (e.getMessage() == null ? ""
							: e.getMessage()));
					orderHandler.sendEmptyMessage(MSG_SMS_FAIL);
				}
				break;
			}
		}
	};

	/**
	 * Built once and reused. "Yes" dismisses it and exits through sendExit(false). "No" dismisses
	 * it and runs payWithGoogleBilling again with the same trade id, without creating a new order.
	 */
	public void showCancelDialog() {
		if (cancelDialog == null) {
			cancelDialog = DialogFactory.showTwoButtonDialog(context,
					screenWidth, "Tips", "Do you really want to cancel payment?", "Yes",
					"No", new Callback() {
						public void dispatch(Object... params) {
							cancelDialog.dismiss();
							sendExit(false);
							Logger.logWarning(TAG, "User Quit GoogleWallet");
						}
					}, new Callback() {
						public void dispatch(Object... params) {
							cancelDialog.dismiss();
							Logger.logWarning(TAG, "User Retry On GoogleWallet");
							payWithGoogleBilling();
						}
					});
		}
		if (!cancelDialog.isShowing()) {
			cancelDialog.show();
		}
	}
	
	/**
	 * Fills the web order's time, page title, pay URL and trade id into the arguments and moves to
	 * page 10011. The title key depends on selectedPayType, so this must run after a row has set
	 * it.
	 */
	private void openPaymentWallPage() {
		Bundle arguments = getArguments();
		arguments.putString("order_time", paymentWallOrder.getOrderInfo()
				.getOrderTime());

		String payTitle = "";

		if (selectedPayType == PayTypeFilter.TYPE_PAYMENTWALL) {
			payTitle = "bankCardPayTitleTxt";
		}

		if (selectedPayType == PayTypeFilter.TYPE_GOOGLE) {
			payTitle = "googleWalletTitleTxt";
		}

		if (selectedPayType == PayTypeFilter.TYPE_TEST) {
			payTitle = "menuBrivoViaTestPayTxt";
		}

		arguments.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
		arguments.putString("pay_title", LanguageLoader.getString(payTitle));
		arguments.putString("pay_url", paymentWallOrder.getOrderInfo()
				.getPayUrl());
		arguments.putString("trade_id", paymentWallOrder.getOrderInfo()
				.getTradeId());
		sendPageMessage(10011, arguments, pageId);
	}
	
	/**
	 * Places the operator SMS order on a worker thread. Success leads straight to the first send,
	 * and any failure is reported through MSG_ORDER_FAIL.
	 */
	private void createSmsOrder() {
		if (progressDialog == null) {
			progressDialog = ProgressDialogFactory.createProgressDialog(context,
					LanguageLoader.getString("progressDialogTxt"),
					LanguageLoader.getString("orderCreatintgTips"));
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		ThreadPool.execute(new Runnable() {
			public void run() {
				smsOrder = OperatorOrderCreate.createOperatorOrder(product
						.getName(), product.getId(), ProductType
						.fromCode("" + product.getType()), product.getPrice(),
						product.getRate(), getArguments().getString(
								"cp_order_id"), getArguments().getString(
								"notify_url"), null, product.getCurrencyId(), getArguments()
								.getString("attach_info"));

				// error handler
				if (smsOrder == null) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = "orderCreatintgFailTips";
					orderHandler.sendMessage(message);

					try {
						Logger.logActionDetail(TAG, "Place Order", "pt=101"
								+ "&rs=Fail&desc="
								+ "Network Error Or Other Unknow Reason");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!smsOrder.getStatus().equalsIgnoreCase(
						"ok")) {
					Message message = new Message();
					message.what = MSG_ORDER_FAIL;
					message.obj = smsOrder.getErrorCode();
					orderHandler.sendMessage(message);

					try {
						String desc = DialogFactory.getErrorMessage(smsOrder
								.getErrorCode(), minAndMaxValues
								.get(selectedPayType), product);
						Logger.logActionDetail(TAG, "Place Order", "pt=101"
								+ "&rs=Fail&desc="
								+ desc);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Logger.logActionDetail(TAG, "Place Order", "pt=101"
								+ "&rs=Succ&desc="
								+ smsOrder.getOrderInfo().getTradeId());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The PendingIntents are created before MSG_SEND_RETRY is posted, so they
					// exist when the handler sends the SMS.
					createSmsPendingIntents(context);

					Message message = new Message();
					message.what = MSG_SEND_RETRY;
					// The first send goes through the same message as a resend, with no delay, and
					// retryCount decides how many more are allowed.
					orderHandler.sendMessage(message);

					PaymentUtils.recordSmsSendTime(context);
				}
			}
		});
	}

	/**
	 * Unregisters both receivers only when both are present. An exception from unregisterReceiver
	 * is logged, and the flag is cleared either way.
	 */
	private void unregisterReceivers() {
		if (receiversRegistered) {
			try {
				if (sendReceiver != null && deliverReceiver != null) {
					context.unregisterReceiver(sendReceiver);
					context.unregisterReceiver(deliverReceiver);
					sendReceiver = null;
					deliverReceiver = null;
				}
			} catch (Exception e) {
				Logger.logDebug(TAG, "cant no unregister boardcast");
				e.printStackTrace();
			}
			receiversRegistered = false;
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		unregisterReceivers();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed resend, so no SMS is sent after the page is destroyed. Other
		// queued messages stay in the queue.
		orderHandler.removeMessages(MSG_SEND_RETRY);
		unregisterReceivers();
	}

}
