/*
 * Drives an SMS-billed purchase screen. It builds the product view, which is either a fixed price
 * row or, for type 2 products, a grid of amounts to pick from, and asks the user to confirm. It
 * then creates an operator order on a ThreadPool worker and sends the order's SMS command to the
 * order's SMS port. Results come back through orderHandler, which runs the dialog work and calls
 * sendPageMessage with 10001 on success or 10003 on final failure. SmsSendResultReceiver is
 * registered in onShow and removed in onHide or onDestroy, and it turns each send broadcast into
 * success or a delayed resend.
 */
package com.brivovia.payment.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ProgressDialogFactory;
import com.brivovia.payment.device.SmsSender;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.LayoutDimens;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.api.OperatorOrderCreate;
import com.brivovia.payment.sdk.codes.SmsOrderResponse;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.dialog.DialogFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class SmsMobileInputPage extends BasePage {
	
	/**
	 * Used as the log tag for every Logger call here and as the page's exitTag.
	 */
	private static String PAGE_NAME = "SMSPayMobileInputPage";
	/**
	 * Offset added to an amount's list index to form its button view id, so index 4 becomes id
	 * 1000004; the click handler subtracts it to get the index back.
	 */
	private static int ITEM_ID_BASE = 1000000;

	/**
	 * What values handled by orderHandler; any other value falls into its empty default branch.
	 */
	private final int MSG_SHOW_TIPS = -1;
	private final int MSG_SHOW_ERROR = 5;// 生成订单出错
	private final int MSG_SEND_SMS_SUCCESS = 10;// 发送短信成功
	private final int MSG_SEND_SMS_FAILED = 11;// 发送短信最终失败
	private final int MSG_SEND_SMS_RETRY = 14;


	private ArrayList<String> amountList;
	/**
	 * The "-1" sentinel means no amount has been chosen yet; the buy button checks for it and
	 * shows the tips dialog instead of ordering.
	 */
	private String selectedAmount = "-1";
	private Product product;
	/**
	 * Passed with product to DialogFactory.getErrorMessage to build order error text; it is filled
	 * from the "minAndMaxValue" argument in buildAmountSection.
	 */
	private ArrayList<String> limitValues;
	/**
	 * Written by the worker thread in placeOrder and later read by the handler and the send
	 * receiver for the trade id, SMS port and SMS command.
	 */
	private SmsOrderResponse order;

	private ProgressDialog progressDialog;
	private Dialog orderDialog;
	private Dialog tipsDialog;

	private LinearLayout amountButtonsLayout;
	private int amountCount;
	/**
	 * Counts resends for the current order; onShow resets it, and the receiver stops resending
	 * once it reaches 3.
	 */
	private int retryCount = 0;
	
	public static String SMS_SEND_ACTION = "MobileInputPageSMSSendAction";
	public static String SMS_DELIVER_ACTION = "MobileInputPageSMSDeliverAction";
	private static final String SEND_TOKEN_EXTRA = "send_token";
	/**
	 * A random 64-bit value in hex, made once per page instance; it travels in sendIntent so the
	 * receiver can ignore send broadcasts that lack it.
	 */
	private final String sendToken = Long.toHexString(new SecureRandom().nextLong());
	
	SmsSendResultReceiver sendReceiver;
	SmsDeliverReceiver deliverReceiver;
	/**
	 * Guards unregisterReceivers so it only tries to unregister after onShow has registered the
	 * receivers.
	 */
	private boolean receiverRegistered = false;
	
	Intent sendIntent = new Intent(SMS_SEND_ACTION);
	/**
	 * Created lazily from sendIntent and reused for every send and resend of the order, with
	 * request code 0 and FLAG_UPDATE_CURRENT.
	 */
	PendingIntent sendPendingIntent = null;
	Intent deliverIntent = new Intent(SMS_DELIVER_ACTION);
	PendingIntent deliverPendingIntent = null;


	/**
	 * Restyles every amount button: the one whose id equals selectId gets a filled accent
	 * background with background-coloured text, and the rest get the outlined default. Each button
	 * is found by regenerating ids ITEM_ID_BASE..ITEM_ID_BASE+amountCount-1, so it relies on the
	 * ids assigned in buildAmountButtons.
	 */
	private void highlightAmountButton(View selectView, int selectId) {
		for (int i = 0; i < amountCount; i++) {
			int id = i + ITEM_ID_BASE;
			Button button = (Button) selectView.findViewById(id);
			if (id == selectId) {
				button.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(PayColors.ACCENT, PayColors.ACCENT, 2, 4));
				button.setTextColor(PayColors.BACKGROUND);
			} else {
				button.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(PayColors.BACKGROUND, PayColors.ACCENT, 2, 4));
				button.setTextColor(PayColors.ACCENT);
			}
		}
	}
	
    private void showOrderError(String errorCode) {
    	
    	showErrorMessage(DialogFactory.getErrorMessage(errorCode, limitValues, product));
    
    }
    
    /**
     * Created with the no-argument Handler constructor, so messages run on the thread that built
     * the page; the worker in placeOrder and the broadcast receiver post here rather than touching
     * dialogs directly.
     */
    Handler orderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SEND_SMS_SUCCESS:

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// getArguments returns the page's own bundle, so these puts change the arguments
				// that are then handed on with page message 10001.
				Bundle data = getArguments();
				data.putString("trade_id", order.getOrderInfo().getTradeId());
				data.putString("order_time", order.getOrderInfo().getOrderTime());
				data.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
				sendPageMessage(10001, data, pageId);
				break;
			case MSG_SEND_SMS_RETRY:
				try {					
					// Both the first send and every resend go through this case; the outcome
					// arrives later as a broadcast to SmsSendResultReceiver through
					// sendPendingIntent.
					SmsSender.sendSms(order.getOrderInfo().getSmsPort(), order.getOrderInfo().getSmsCmd(), sendPendingIntent, deliverPendingIntent);
				} catch (Exception e) {
					// A thrown exception posts final failure at once, without using the retry
					// count.
					String tradeId = order.getOrderInfo().getTradeId();
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + tradeId + "&desc=SMS Fail for API Crash:" + (e.getMessage()==null?"":e.getMessage()));
					this.sendEmptyMessage(MSG_SEND_SMS_FAILED);
				}
				break;
				
			case MSG_SEND_SMS_FAILED:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Bundle data3 = getArguments();
				try {
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&desc=SMS Fail for retry times over limited");
				} catch (Exception e) {
					e.printStackTrace();
				}
				data3.putString("trade_id", order.getOrderInfo().getTradeId());
				data3.putString("order_time", order.getOrderInfo().getOrderTime());
				data3.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
				// Unlike the success path, the failure bundle also carries the SMS port and
				// command, handed on with page message 10003.
				data3.putString("SMS_PORT", order.getOrderInfo().getSmsPort());
				data3.putString("SMS_CMD", order.getOrderInfo().getSmsCmd());
				sendPageMessage(10003, data3, pageId);

				break;
			case MSG_SHOW_TIPS:
				// The tips dialog is built once and reused; it is only shown if not already
				// visible.
				if (tipsDialog == null) {
					tipsDialog = createTipsDialog();
				}
				if (!tipsDialog.isShowing()) {
					tipsDialog.show();
				}
				break;
			case MSG_SHOW_ERROR:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// msg.obj is either the string key set by placeOrder when no order came back, or
				// the order's own error code.
				showOrderError(msg.obj.toString());
				break;
			default:
				break;

			}

		}

	};
	
	/**
	 * Handles the result broadcast that the SMS framework fires through sendPendingIntent after
	 * each send attempt.
	 */
	class SmsSendResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying this instance's token are handled; a null intent or a
			// missing or different token returns at once.
			if (intent == null || !sendToken.equals(intent.getStringExtra(SEND_TOKEN_EXTRA))) {
				return;
			}
			boolean success = true;
			// getResultCode holds the status the framework set when it fired the pending intent;
			// only Activity.RESULT_OK counts as success, and every other code sets success to
			// false.
			switch (getResultCode()) {
			// 判断短信，是否发送成功
			case Activity.RESULT_OK:
				try {					
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&retries=" + retryCount + "&rs=Succ" + "&desc=start to processPage");
				} catch (Exception e) {
					e.printStackTrace();
				}
				orderHandler.sendEmptyMessage(MSG_SEND_SMS_SUCCESS);
				break;
				// 发送短信失败
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
				success = false;
				// Placeholder text logged when the broadcast has no "errorCode" extra; otherwise
				// its integer value is logged as a string.
				String errorCode = "Unknown error. No 'errorCode' field.";
				if (intent.hasExtra("errorCode")) {
					errorCode = String.valueOf(intent.getIntExtra("errorCode", 0));
				}
				try {
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&retries=" + retryCount + "&rs=Fail" + "&desc=can not send SMS[Generic failure actions("+errorCode+")]");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			// 发送短信失败
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				success = false;
				try {
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&retries=" + retryCount + "&rs=Fail" + "&desc=can not send SMS[Radio off failure actions]");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 发送短信失败
			case SmsManager.RESULT_ERROR_NULL_PDU:
				success = false;
				try {					
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&retries=" + retryCount + "&rs=Fail" + "&desc=can not send SMS[Null PDU failure actions]");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				success = false;
				try {					
					Logger.logActionDetail(PAGE_NAME, "Send SMS", "oid=" + order.getOrderInfo().getTradeId() + "&retries=" + retryCount + "&rs=Fail" + "&desc=can not send SMS[Unknow]");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			if (!success) {
				// With the cap at 3, an order is sent at most four times: the first send, then
				// resends while retryCount goes 0→1→2→3; a fourth failure finds retryCount at 3
				// and posts final failure.
				if (retryCount < 3) {
					retryCount ++;
					// Normally already made in placeOrder; built here only if still null, with the
					// same request code and flag.
					if (sendPendingIntent == null) {
						sendPendingIntent = PendingIntent.getBroadcast(SmsMobileInputPage.this.context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}					
					if (deliverPendingIntent == null) {					
						deliverPendingIntent = PendingIntent.getBroadcast(SmsMobileInputPage.this.context, 0, deliverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}

					// 随机延迟5到9秒后重发
					Random random = new Random();
					// nextInt(5) gives 0 to 4, so a draw of 3 makes an interval of 8, which is
					// passed as 8000 ms.
					int randomInterval = 5 + random.nextInt(5);
					Message msg = new Message();
					msg.what = MSG_SEND_SMS_RETRY;
					orderHandler.sendMessageDelayed(msg, randomInterval*1000);
				} else {					
					orderHandler.sendEmptyMessage(MSG_SEND_SMS_FAILED);
				}
			}
		}
		
	}
	
	/**
	 * Registered alongside the send receiver for SMS_DELIVER_ACTION broadcasts; its onReceive body
	 * is empty, so delivery reports have no effect on the flow.
	 */
	class SmsDeliverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
	/**
	 * The pageId of 10002 is passed as the last argument of each sendPageMessage call here.
	 */
	public SmsMobileInputPage() {
		exitTag = PAGE_NAME;
		pageId = 10002;
	}

	@Override
	protected void bindTitle(TextView tv) {
		tv.setText(LanguageLoader.getString("mobilePaymentPageTitleTxt"));
	}

	@Override
	protected void onCreateView(Context context) {

	}

	/**
	 * When fromPageId is 10010 back is always blocked; for any other source the base class
	 * decides.
	 */
	@Override
	public boolean isBackBlocked() {
		// 开启SMS的支付，不允许直接退出
		return fromPageId != 10010 ? super.isBackBlocked() : true;
	}

	@Override
	public void onResume(Context context) {
	}

	@Override
	public void onShow() {
		super.onShow();
		
		// Setting the package limits the broadcasts to this app, and the token extra must be on
		// sendIntent before placeOrder wraps it in sendPendingIntent.
		sendIntent.setPackage(context.getPackageName());
		sendIntent.putExtra(SEND_TOKEN_EXTRA, sendToken);
		deliverIntent.setPackage(context.getPackageName());
		sendReceiver = new SmsSendResultReceiver();  
        deliverReceiver = new SmsDeliverReceiver();  
        context.registerReceiver(sendReceiver, new IntentFilter(SmsMobileInputPage.SMS_SEND_ACTION));
        context.registerReceiver(deliverReceiver, new IntentFilter(SmsMobileInputPage.SMS_DELIVER_ACTION));
		receiverRegistered = true;
		// Each showing of the page starts a fresh retry budget.
		retryCount = 0;
		
	}

	@Override
	public void onHide() {
		super.onHide();

		unregisterReceivers();
	}

	@Override
	public void onDestroy() {
		// Drops any pending delayed resend so no SMS is sent after the page is destroyed.
		orderHandler.removeMessages(MSG_SEND_SMS_RETRY);
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Called from both onHide and onDestroy; both receivers are unregistered together, and any
	 * exception is caught and logged instead of crashing the page.
	 */
	private void unregisterReceivers() {
		if (receiverRegistered) {
			try {					
				if (sendReceiver != null && deliverReceiver != null) {
					context.unregisterReceiver(sendReceiver);
					context.unregisterReceiver(deliverReceiver);
				}
			} catch (Exception e) {
				Logger.logDebug(PAGE_NAME, "cant no unregister boardcast");
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Builds the padded card holding the title, rate line and amount grid for type 2 products, and
	 * loads limitValues from the arguments for later error messages.
	 */
	private LinearLayout buildAmountSection(Context context) {

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, PaymentUtils.scale(LayoutDimens.getTopMargin(screenWidth), screenWidth), 0, PaymentUtils.scale(10, screenWidth));
		LinearLayout body = new LinearLayout(context);
		body.setLayoutParams(lparams);
		body.setGravity(Gravity.CENTER_VERTICAL);
		body.setOrientation(LinearLayout.VERTICAL);
		Drawable bgDrawable = DrawableFactory.normalBackground();
		body.setBackgroundDrawable(bgDrawable);

		int pMargin = PaymentUtils.scale(30, screenWidth);
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lparams.setMargins(pMargin, PaymentUtils.scale(15, screenWidth), pMargin, PaymentUtils.scale(15, screenWidth));
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setLayoutParams(lparams);

		// Throws if no product is set, since the title, rate and buttons below all read it.
		if (product == null) {
			throw new RuntimeException("No Product Selected");
		}

		if (product.getType() == 2) {
			panel.addView(buildTitleView(context));
			panel.addView(buildRateView(context));
			panel.addView(buildAmountButtons(context));
		}
		
		// Always replaced with a new list, so it stays empty rather than null when the
		// "minAndMaxValue" argument is absent.
		limitValues = new ArrayList<String>();
		if (this.getArguments().getStringArrayList("minAndMaxValue") != null) {			
			limitValues.addAll(this.getArguments().getStringArrayList("minAndMaxValue"));
		}
		
		body.addView(panel);

		return body;
	}

	private View buildTitleView(Context context) {
		LinearLayout.LayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView titleTv = new TextView(context);
		// Shows the localized title followed by the currency id in brackets.
		titleTv.setText(LanguageLoader.getString("chooseAmountTitle") + "(" + product.getCurrencyId() + ")");
		titleTv.setTextSize(17);
		titleTv.setTextColor(PayColors.titleColor);
		titleTv.setLayoutParams(lparams);

		return titleTv;
	}

	private View buildRateView(Context context) {

		LinearLayout.LayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView rateTv = new TextView(context);
		// Shows the exchange rate as one unit of currency against product.getRate() followed by
		// the product name.
		rateTv.setText("1" + product.getCurrencyId() + " = " + product.getRate() + product.getName());
		rateTv.setTextSize(17);
		rateTv.setTextColor(PayColors.rateColor);
		rateTv.setLayoutParams(lparams);

		return rateTv;
	}

	/**
	 * Lays out the amounts as rows of three buttons, each with id ITEM_ID_BASE plus its index in
	 * the sorted list, and pads short rows with empty layouts so every button keeps one third of
	 * the width.
	 */
	private View buildAmountButtons(Context context) {
		int count = 3;
		LinearLayout.LayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, PaymentUtils.scale(15, screenWidth), 0, PaymentUtils.scale(15, screenWidth));
		// buttons
		amountButtonsLayout = new LinearLayout(context);
		amountButtonsLayout.setLayoutParams(lparams);
		amountButtonsLayout.setOrientation(LinearLayout.VERTICAL);

		lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, PaymentUtils.scale(5, screenWidth), 0, PaymentUtils.scale(5, screenWidth));

		// Amounts come from the "amt_list" argument as strings and must parse as doubles, or
		// Double.valueOf throws.
		amountList = new ArrayList<String>();
		if(this.getArguments().getStringArrayList("amt_list") != null){			
			amountList.addAll(this.getArguments().getStringArrayList("amt_list"));
		}
		
		// 去掉amountList中第一个为0的值
		for(int i = 0; i < amountList.size(); i++){
			// Only the first zero is removed because of the break: ["0","10","0"] becomes
			// ["10","0"].
			if(Double.valueOf(amountList.get(i)).doubleValue() == 0){
				amountList.remove(i);
				break;
			}
		}
		
		// Sorts numerically, not as text: ["5","10","2.5"] becomes ["2.5","5","10"], where a
		// string sort would give ["10","2.5","5"].
		Collections.sort(amountList, new Comparator<String> (){

			public int comparePrice(String amount1, String amount2) {
				return Double.valueOf(amount1).compareTo(Double.valueOf(amount2));
			}
			
			@Override
			public int compare(String amount1, String amount2) {
				return comparePrice(amount1, amount2);
			}
			
		});
		amountCount = amountList.size();
		// Ceiling division: 7 amounts give 7%3=1, so 7/3+1=3 rows, while 6 amounts give exactly 2.
		int rows = amountCount % count != 0 ? amountCount / count + 1 : amountCount / count;

		for (int i = 0; i < rows; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setLayoutParams(lparams);
			row.setOrientation(LinearLayout.HORIZONTAL);

			for (int j = 0; j < count; j++) {
				LinearLayout.LayoutParams lparams2;
				lparams2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PaymentUtils.scale(60, screenWidth));
				lparams2.setMargins(3, 0, 3, 0);
				lparams2.weight = 1;
				// For 7 amounts the last row gets id 1000006 as a button and two empty layouts of
				// the same weight.
				if (i * count + j < amountCount) {
					Button btn = new Button(context);
					btn.setId(ITEM_ID_BASE + i * count + j);
					btn.setLayoutParams(lparams2);
					btn.setText("" + amountList.get(i * count + j));
					btn.setTextSize(17);
					btn.setGravity(Gravity.CENTER);

					btn.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(PayColors.BACKGROUND, PayColors.ACCENT, 2, 4));
					btn.setTextColor(PayColors.ACCENT);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Maps the view id back to its list index, so the stored amount is the
							// sorted list's value at that position.
							selectedAmount = "" + amountList.get(v.getId() - ITEM_ID_BASE);
							highlightAmountButton(amountButtonsLayout, v.getId());
						}
					});
					row.addView(btn);
				} else {
					LinearLayout emptyLayout = new LinearLayout(context);
					emptyLayout.setLayoutParams(lparams2);
					row.addView(emptyLayout);
				}

			}
			amountButtonsLayout.addView(row);
		}

		return amountButtonsLayout;
	}

	

	/**
	 * Builds the centered buy button whose click checks the selected amount and opens the order
	 * confirmation dialog.
	 */
	private LinearLayout buildBuyContainer(Context context) {
		LinearLayout.LayoutParams lparams;
		Button button;
		lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(PaymentUtils.scale(30, screenWidth), PaymentUtils.scale(10, screenWidth), PaymentUtils.scale(30, screenWidth),
				PaymentUtils.scale(30, screenWidth));

		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(lparams);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams btnParams;
		int btnMarginTop = PaymentUtils.scale(10, screenWidth);
		int btnHeight = PaymentUtils.scale(60, screenWidth);
		btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
		btnParams.setMargins(0, btnMarginTop, 0, 0);

		button = new Button(context);
		button.setGravity(Gravity.CENTER);
		button.setText(LanguageLoader.getString("buyBtnTxt"));
		Drawable normal = DrawableFactory.createRoundRectDrawable(PayColors.rateColor, PaymentUtils.scale(33, screenWidth));
		Drawable pressed = DrawableFactory.createRoundRectDrawable(0xffeb9307, PaymentUtils.scale(33, screenWidth));
		Drawable sel = DrawableFactory.createStateDrawable(normal, pressed);
		button.setBackgroundDrawable(sel);
		button.setTextColor(Color.WHITE);
		button.setTextSize(18.5f);
		button.setLayoutParams(btnParams);
		
		//根据文字内容调整button高度
		button.setWidth((int) (screenWidth * 0.8));	
		// Measuring with spec 0 (unspecified) at 80% of screen width shows whether the wrapped
		// label needs more than btnHeight; if so the height grows to fit.
		button.measure(0, 0);
		int h = button.getMeasuredHeight();
		if(h > btnHeight){
			btnParams.height = h;
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// For type 2 products the chosen amount becomes the product price before the
				// dialog opens; other types keep their own price.
				if (product.getType() == 2) {
					if (selectedAmount.equalsIgnoreCase("-1")) {
						orderHandler.sendEmptyMessage(MSG_SHOW_TIPS);
						return;
					} else {
						product.setPrice(selectedAmount);
					}
				}
				showOrderConfirmDialog(SmsMobileInputPage.this.context);
			}
		});
		container.addView(button);

		// The container is measured after the button is added and its height fixed to the measured
		// value.
		container.measure(0, 0);
		lparams.height = container.getMeasuredHeight();
		container.setLayoutParams(lparams);

		return container;
	}

	/**
	 * Builds the confirmation dialog once and reuses it; only its button callback logs, dismisses
	 * and calls placeOrder, so cancelling the dialog places no order.
	 */
	private void showOrderConfirmDialog(Context context) {

		if (orderDialog == null) {
			orderDialog = DialogFactory.showSingleButtonDialog(context, screenWidth, LanguageLoader.getString("smsOrderCreateDialogTitle"),
					

					LanguageLoader.getString("smsOrderCreateDialogTips"),LanguageLoader.getString("dialogContinuePayBtnTxt"),

					new Callback() {

						@Override
						public void dispatch(Object... params) {
							Logger.logActionDetail(PAGE_NAME, "Confirm", "pt=101");
							orderDialog.dismiss();
							placeOrder();
						}
					});
			orderDialog.setCancelable(true);
		}
		if (!orderDialog.isShowing()) {
			orderDialog.show();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, then creates the order off the UI thread and reports
	 * back to orderHandler in one of three ways: no order, an order whose status is not "ok", or
	 * success.
	 */
	private void placeOrder() {

		if (progressDialog == null) {
			progressDialog = ProgressDialogFactory.createProgressDialog(context, LanguageLoader.getString("progressDialogTxt"), LanguageLoader.getString("orderCreatintgTips"));
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				// The call blocks inside the worker; its result is stored in the shared order
				// field before any message is posted.
				order = OperatorOrderCreate.createOperatorOrder(product.getName(), product.getId(), ProductType.fromCode(product.getType() + ""), product.getPrice(), product.getRate(), getArguments()
						.getString("cp_order_id"), getArguments().getString("notify_url"), null, product.getCurrencyId(), getArguments().getString("attach_info"));
				if (order == null) {
					// A null order means the request returned nothing; the handler gets a string
					// key instead of an error code.
					Message msg = new Message();
					msg.what = MSG_SHOW_ERROR;
					msg.obj = "orderCreatintgFailTips";
					orderHandler.sendMessage(msg);
					try {						
						Logger.logActionDetail(PAGE_NAME, "Place Order", "pt=101&rs=Fail&desc=Network Error Or Other Unknow Reason");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!order.getStatus().equalsIgnoreCase("ok")) {
					// A status other than "ok" (compared ignoring case) sends the order's error
					// code to the handler, and the same code is turned into text for the log.
					Message msg = new Message();
					msg.what = MSG_SHOW_ERROR;
					msg.obj = order.getErrorCode();
					orderHandler.sendMessage(msg);
					try {	
						String errorStr = DialogFactory.getErrorMessage(order.getErrorCode(), limitValues, product);
						
						Logger.logActionDetail(PAGE_NAME, "Place Order", "pt=101&rs=Fail&desc=" + errorStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {						
						Logger.logActionDetail(PAGE_NAME, "Place Order", "pt=101&rs=Succ&desc=" + order.getOrderInfo().getTradeId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The pending intents are created before the first send so that the SMS
					// framework can report each attempt back to the receiver.
					if (sendPendingIntent == null) {
						sendPendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}					
					if (deliverPendingIntent == null) {					
						deliverPendingIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					
					// The first send is posted with no delay through the same case used for
					// resends, so retryCount counts resends only.
					Message msg = new Message();
					msg.what = MSG_SEND_SMS_RETRY;
					orderHandler.sendMessage(msg);
					PaymentUtils.recordSmsSendTime(context);
				}
			}
		});

	}

	/**
	 * The dialog's button dismisses the tipsDialog field, so the result must be stored there, as
	 * the MSG_SHOW_TIPS case does.
	 */
	private Dialog createTipsDialog() {
		return DialogFactory.showSingleButtonDialog(context, screenWidth, LanguageLoader.getString("tips"), LanguageLoader.getString("amountSelectTips"), LanguageLoader.getString("OkBtnTxt"),
				new Callback() {

					@Override
					public void dispatch(Object... params) {
						tipsDialog.dismiss();
					}
				});
	}

	/**
	 * Reads the product from the "productInfo" argument and stacks the header, the amount card for
	 * type 2 products, and the buy button in a vertical container.
	 */
	@Override
	protected View createContent(Context context) {
		RelativeLayout.LayoutParams lparams;
		lparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(lparams);
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.VERTICAL);

		Bundle bundle = getArguments();
		if (bundle != null) {

			product = (Product) bundle.getSerializable("productInfo");

			if (product == null) {
				throw new RuntimeException("No Product Selected");
			}

			// 普通商品，展示价格信息
			if (product.getType() == 1) {
				// Type 1 shows the app name, product name and price with currency in one row.
				container.addView(ViewBuilder.buildPriceRow(context, bundle.getString("app_name"), product.getName(), product.getPrice() + " " + product.getCurrencyId()));
			}
			if (product.getType() == 2) {
				container.addView(ViewBuilder.buildMessageView(context, bundle.getString("app_name")));
			}
		}

		// 大额，显示选择框
		if (product.getType() == 2) {
			// The amount section is what sets limitValues and amountList, so it must be built
			// before any amount click or order error reads them.
			container.addView(buildAmountSection(context));
		}
		container.addView(buildBuyContainer(context));
		return container;

	}

	@Override
	protected void onAttach(Context activity) {

	}

	/**
	 * Unless the page came from 10010, the container is cleared and a back button is put in; from
	 * 10010 it is left unchanged, matching isBackBlocked.
	 */
	@Override
	protected void refreshLayout(LinearLayout container) {
		if (fromPageId != 10010) {
			container.removeAllViews();
			container.addView(createBackButton(context));
		}

	}

}
