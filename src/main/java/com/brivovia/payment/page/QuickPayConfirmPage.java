/*
 * Shows a confirmation dialog for paying for one product through the first quick-pay method
 * available, then creates an order on a worker thread and completes the payment by SMS, in-app
 * billing or a payment-wall page. onShow loads the pay types, fills amountLists and minMaxValues,
 * picks payType from the first entry and shows the dialog. Confirming it calls one of the
 * create-order methods. Worker threads report back only by posting messages to orderHandler, which
 * dismisses the progress dialog and either takes the next step or moves to another page through
 * sendPageMessage. The SMS token, pending intents, retry count and receivers are shared between
 * orderHandler and SmsSendReceiver; the receivers are registered in onShow and released in onHide
 * or onDestroy.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.billing.helper.BillingResult;
import com.brivovia.payment.sdk.billing.helper.BillingPurchase;
import com.brivovia.payment.sdk.codes.GoogleOrderResponse;
import com.brivovia.payment.sdk.codes.PaymentChannel;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.codes.SmsOrderResponse;
import com.brivovia.payment.sdk.codes.WapOrderResponse;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.dialog.DialogFactory;
import com.brivovia.payment.sdk.dialog.MessageDialog;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.api.GoogleOrderCreate;
import com.brivovia.payment.sdk.api.OperatorOrderCreate;
import com.brivovia.payment.sdk.api.WapOrderCreate;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.LayoutDimens;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.resource.style.SpanStyles;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ProgressDialogFactory;
import com.brivovia.payment.device.SmsSender;
import com.brivovia.payment.device.ThreadPool;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Page registered under id 10010. It has no visible content of its own beyond an empty container,
 * and all user interaction goes through its dialogs.
 */
public class QuickPayConfirmPage extends BasePage {

    /**
     * Also copied into exitTag by the constructor, so the tag appears both in this page's logs and
     * in logs written under exitTag.
     */
    private static String logTag = "QuickPayConfirmPage";
    /**
     * Built lazily on the first call to showCancelDialog and reused for later calls.
     */
    private Dialog cancelDialog;
    /**
     * Created in createContent. addCheckOrderButton appends to it, so it must run after
     * createContent.
     */
    private LinearLayout container;
    /**
     * Built once in showQuickPayDialog. Both of its callbacks dismiss it before acting.
     */
    private Dialog confirmDialog;
    /**
     * Assigned on a worker thread in createSmsOrder, then read by orderHandler and SmsSendReceiver
     * once the order succeeds.
     */
    SmsOrderResponse smsOrder;
    /**
     * Assigned by createPaymentOrder and read by openPaymentWallPage after msgPaymentWallCreated
     * arrives.
     */
    WapOrderResponse paymentWallOrder;

    /**
     * Assigned by createAppBillingOrder and read by payWithAppBilling, including again when the
     * user retries from the cancel dialog.
     */
    GoogleOrderResponse appBillingOrder;
    /**
     * Read from the "productInfo" argument in createContent. It stays null if the page has no
     * arguments at all.
     */
    private Product product;
    /**
     * Shared by the three create-order methods. It is dismissed only by orderHandler cases, never
     * by the worker threads.
     */
    private ProgressDialog progressDialog;
    /**
     * Message codes handled by orderHandler. For this code, obj carries either a language key or
     * the server error code, and notifyError turns it into dialog text.
     */
    private final int msgCreateOrderFail = 5;

    /**
     * Posted by SmsSendReceiver when the platform reports the SMS as sent.
     */
    private final int msgPayStarted = 10;

    /**
     * appbilling message
     */
    private final int msgAppBillingCreated = 13;
    /**
     * Posted by createPaymentOrder when a wall-type order is created with status "ok".
     */
    private final int msgPaymentWallCreated = 12;

    /**
     * Posted after the last SMS retry fails, or at once when the send call itself throws.
     */
    private final int msgSmsRetryExceeded = 11;
    /**
     * Posted once the SMS order is created, and again, delayed, for each retry. onDestroy removes
     * any that are still queued.
     */
    private final int msgSendSms = 14;

    /**
     * Action strings of the sent and delivered broadcasts. The same strings are used for the
     * Intents and for the IntentFilters registered in onShow.
     */
    public static String smsSendAction = "QuickPayConfirmPageSMSSendAction";
    public static String smsDeliverAction = "QuickPayConfirmPageSMSDeliverAction";
    /**
     * Extra key carrying smsToken on both pending intents.
     */
    private static final String smsTokenExtra = "QuickPayConfirmPageSMSToken";
    /**
     * Random 64-bit value printed as hex, one per page instance. SmsSendReceiver ignores any
     * broadcast whose extra does not match it, so sent results from another instance's intents are
     * dropped.
     */
    private final String smsToken = Long.toHexString(new SecureRandom().nextLong());
    /**
     * Reset in onShow and raised once per failed send while below 3. That allows one first attempt
     * plus three retries: counts 0, 1 and 2 each trigger a retry, and a failure at count 3 posts
     * msgSmsRetryExceeded.
     */
    private int smsRetryCount = 0;
    /**
     * Type of the first quick-pay method found by loadPaymentMethods. It is compared against the
     * PayTypeFilter constants and used as a key into the two maps below.
     */
    private int payType = 0;
    /**
     * Stops unregisterReceivers from unregistering twice when both onHide and onDestroy run.
     */
    private boolean receiversRegistered = false;
    SmsSendReceiver sendReceiver;
    SmsDeliverReceiver deliverReceiver;
    /**
     * Price values offered for each pay type, keyed by PayType.getType().
     */
    private HashMap<Integer, ArrayList<String>> amountLists = new HashMap<Integer, ArrayList<String>>();
    /**
     * For each pay type, a two-element list holding the minimum price at index 0 and the maximum
     * at index 1. It is passed to DialogFactory.getErrorMessage and to later pages.
     */
    private HashMap<Integer, ArrayList<String>> minMaxValues = new HashMap<Integer, ArrayList<String>>();
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the page. Worker runnables post here so that dialog and page changes run on
     * that thread.
     */
    Handler orderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle smsbundle;
            switch (msg.what) {
                // Sends the order's command to its port, with the shared pending intents. The
                // outcome arrives later in SmsSendReceiver.
                case msgSendSms:

                    try {
                        SmsSender.sendSms(smsOrder.getOrderInfo().getSmsPort(), smsOrder.getOrderInfo().getSmsCmd(),
                                sendPendingIntent, deliverPendingIntent);
                    } catch (Exception e) {
                        // A throw from the send call skips all retries and goes straight to the
                        // retry-exceeded path.
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId()
                                + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage()));
                        this.sendEmptyMessage(msgSmsRetryExceeded);
                    }

                    break;
                case msgSmsRetryExceeded:
                    // Both failure paths end here, so the progress dialog is dismissed before
                    // leaving the page.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Writes order details, including the port and command, into the page
                    // arguments and hands them to page 10003.
                    smsbundle = getArguments();
                    try {
                        // Only the log call is guarded. The bundle writes below still need
                        // smsOrder and its order info to be present.
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() +
                                "&desc=SMS Fail for retry times over limited");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    smsbundle.putString("trade_id", smsOrder.getOrderInfo().getTradeId());
                    smsbundle.putString("order_time", smsOrder.getOrderInfo().getOrderTime());
                    smsbundle.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
                    smsbundle.putString("SMS_PORT", smsOrder.getOrderInfo().getSmsPort());
                    smsbundle.putString("SMS_CMD", smsOrder.getOrderInfo().getSmsCmd());
                    sendPageMessage(10003, smsbundle, pageId);

                    break;
                case msgAppBillingCreated:
                    Logger.logDebug(logTag, "Appbilling order create success");
                    // Hides the progress dialog before the billing flow starts. The flow itself
                    // needs appBillingOrder, which the worker thread set before posting this
                    // message.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    payWithAppBilling();
                    break;

                case msgPaymentWallCreated:
                    Logger.logDebug(logTag, "payment wall order create success");

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    openPaymentWallPage();
                    break;
                case msgCreateOrderFail:
                    Logger.logDebug(logTag, "create order fail");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // msg.obj is either "orderCreatintgFailTips" or the server's error code,
                    // depending on which check failed in the worker thread.
                    notifyError(msg.obj.toString());
                    break;
                case msgPayStarted:

                    Logger.logDebug(logTag, "send SMS successful");

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Passes order time, ext info (empty string when absent) and trade id to page
                    // 10001 through the page arguments.
                    Bundle bundle = getArguments();
                    bundle.putString("order_time", smsOrder.getOrderInfo().getOrderTime());
                    bundle.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
                    bundle.putString("trade_id", smsOrder.getOrderInfo().getTradeId());
                    sendPageMessage(10001, bundle, pageId);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the sent-result broadcast for each SMS attempt. It either reports success or
     * schedules the next retry.
     */
    class SmsSendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The token check filters out broadcasts that were not built by createSmsPendingIntent
            // on this instance.
            if (intent == null || !smsToken.equals(intent.getStringExtra(smsTokenExtra))) {
                return;
            }
            boolean success = true;
            // The platform sets the result code when it fires the sent PendingIntent. Any code
            // other than RESULT_OK counts as a failure.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    try {
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() + "&retries=" +
                                smsRetryCount + "&rs=Succ&desc=start to processPage");
                    } catch (Exception e) {
                        // Only the log line failed here. The SMS was still sent, so success stays
                        // true.
                        success = true;
                        e.printStackTrace();
                    }
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    try {
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() + "&retries=" +
                                smsRetryCount + "&rs=Fail&desc=can not send SMS[Radio off failure actions]");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    success = false;
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:

                    try {
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() + "&retries=" +
                                smsRetryCount + "&rs=Fail&desc=can not send SMS[Null PDU failure actions]");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    success = false;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    String err;
                    try {
                        // The errorCode extra is optional on generic failures, so a fallback text
                        // is logged when it is missing.
                        if (intent.hasExtra("errorCode")) {
                            err = String.valueOf(intent.getIntExtra("errorCode", 0));
                        } else {
                            err = "Unknown error. No 'errorCode' field.";
                        }

                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() + "&retries=" +
                                smsRetryCount + "&rs=Fail&desc=can not send SMS[Generic failure actions(" + err + ")]");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    success = false;
                    break;
                default:
                    success = false;
                    try {
                        Logger.logActionDetail(logTag, "Send SMS", "oid=" + smsOrder.getOrderInfo().getTradeId() + "&retries=" +
                                smsRetryCount + "&rs=Fail&desc=can not send SMS[Unknow]");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            if (success) {
                orderHandler.sendEmptyMessage(msgPayStarted);
            } else {
                if (smsRetryCount < 3) {
                    smsRetryCount++;
                    // The pending intents are normally already set by createSmsOrder. They are
                    // rebuilt here only if they are still null.
                    if (sendPendingIntent == null) {
                        sendPendingIntent = createSmsPendingIntent(sendIntent);
                    }

                    if (deliverPendingIntent == null) {
                        deliverPendingIntent = createSmsPendingIntent(deliverIntent);
                    }
                    // retry after a random delay of 5 to 9 seconds
                    int retryDelay = new Random().nextInt(5) + 5;
                    Message m = new Message();
                    m.what = msgSendSms;
                    // Converts the delay to milliseconds. For example, if nextInt returns 2, the
                    // delay is 7 s, so the retry is posted after 7000 ms.
                    orderHandler.sendMessageDelayed(m, retryDelay * 1000);

                } else {
                    // Reached on the fourth failed send, when smsRetryCount has already reached 3.
                    orderHandler.sendEmptyMessage(msgSmsRetryExceeded);

                }

            }

        }
    }

    /**
     * Registered and unregistered together with SmsSendReceiver, so the delivered-report broadcast
     * always has a receiver while the page is shown.
     */
    class SmsDeliverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // delivery reports are ignored
        }
    }

    /**
     * These Intents are reused for every pending intent. createSmsPendingIntent adds the package
     * and token to them in place.
     */
    Intent sendIntent = new Intent(smsSendAction);
    /**
     * Stays null until an SMS order succeeds or a retry needs it.
     */
    PendingIntent sendPendingIntent = null;
    Intent deliverIntent = new Intent(smsDeliverAction);
    PendingIntent deliverPendingIntent = null;

    /**
     * pageId 10010 is the id passed as the source in every sendPageMessage call from this page.
     */
    public QuickPayConfirmPage() {
        super();
        exitTag = logTag;
        pageId = 10010;
    }

    @Override
    protected void bindTitle(TextView title) {
        title.setText(LanguageLoader.getString("productListPageTitleTxt"));
    }

    /**
     * Creates a wall-type order on a worker thread from the product fields and the "notify_url",
     * "back_url", "attach_info" and "cp_order_id" arguments. The only call in this page passes
     * PAYMENTWALL.
     */
    private void createPaymentOrder(final PaymentChannel channel) {
        // The progress dialog is created once and shared. It is non-cancelable, so the user cannot
        // dismiss it while the order request is pending.
        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.createProgressDialog(context, LanguageLoader.getString("progressDialogTxt"),
                    LanguageLoader.getString("orderCreatintgTips"));
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reads the page arguments on the worker thread, before the network call.
                Bundle bundle = getArguments();
                String notifyUrl = bundle.getString("notify_url");

                String backUrl = bundle.getString("back_url");
                String attachInfo = bundle.getString("attach_info");

                String cpOrderId = bundle.getString("cp_order_id");
                // The product type int is turned into its string code for ProductType.fromCode;
                // for example, type 1 becomes "1".
                paymentWallOrder = WapOrderCreate.createWapOrder(channel, product
                        .getName(), product.getId(), ProductType.fromCode(Integer.toString(product.getType())), product
                        .getPrice(), product.getRate(), cpOrderId, notifyUrl, backUrl, product.getCurrencyId(),
                        attachInfo);

                // A null result is logged as a network or unknown failure, and the failure message
                // uses the language key instead of a server code.
                if (paymentWallOrder == null) {
                    Message msg = new Message();
                    msg.what = msgCreateOrderFail;
                    msg.obj = "orderCreatintgFailTips";
                    orderHandler.sendMessage(msg);
                    try {
                        Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Fail&desc=Network Error Or Other Unknow Reason");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any status other than "ok", compared ignoring case, is a server-side
                    // rejection. Its error code is forwarded to the handler.
                    if (!paymentWallOrder.getStatus().equalsIgnoreCase("ok")) {
                        Message msg = new Message();
                        msg.what = msgCreateOrderFail;
                        msg.obj = paymentWallOrder.getErrorCode();
                        orderHandler.sendMessage(msg);
                        try {
                            // The error text is built again here only for the log, using the
                            // min/max limits of the current payType.
                            String errorMessage = DialogFactory
                                    .getErrorMessage(paymentWallOrder.getErrorCode(), minMaxValues.get(payType),
                                            product);

                            Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Fail&desc=" + errorMessage);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Succ&desc="
                                    + paymentWallOrder.getOrderInfo().getTradeId());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only these three channels lead on to the wall page. For other channels,
                        // no message is posted after success.
                        if (channel == PaymentChannel.PAYMENTWALL || channel == PaymentChannel.GOOGLEWALLET
                                || channel == PaymentChannel.NINEGAMETEST) {
                            orderHandler.sendEmptyMessage(msgPaymentWallCreated);
                        }
                    }
                }
            }

        };

        // Runs the blocking order request off the calling thread. Results come back only through
        // orderHandler.
        ThreadPool.execute(runnable);
    }

    /**
     * Creates the operator (SMS) order on a worker thread. No back URL is sent for this order
     * type.
     */
    private void createSmsOrder() {

        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.createProgressDialog(context, LanguageLoader.getString("progressDialogTxt"),
                    LanguageLoader.getString("orderCreatintgTips"));
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();

                String notifyUrl = bundle.getString("notify_url");
                String attachInfo = bundle.getString("attach_info");
                String cpOrderId = bundle.getString("cp_order_id");
                smsOrder = OperatorOrderCreate.createOperatorOrder(product.getName(), product.getId(), ProductType
                        .fromCode(Integer.toString(product.getType())), product.getPrice(), product.getRate(),
                        cpOrderId,
                        notifyUrl, null, product.getCurrencyId(), attachInfo);

                if (smsOrder == null) {
                    Message msg = new Message();
                    msg.what = msgCreateOrderFail;
                    msg.obj = "orderCreatintgFailTips";
                    orderHandler.sendMessage(msg);
                    try {
                        Logger.logActionDetail(logTag, "Place Order", "pt=101&rs=Fail&desc=Network Error Or Other Unknow Reason");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-"ok" status sends the server error code to notifyError through the
                    // handler.
                    if (!smsOrder.getStatus().equalsIgnoreCase("ok")) {
                        Message msg = new Message();
                        msg.what = msgCreateOrderFail;
                        msg.obj = smsOrder.getErrorCode();
                        orderHandler.sendMessage(msg);

                        try {

                            String errorMessage = DialogFactory.getErrorMessage(smsOrder.getErrorCode(),
                                    minMaxValues.get(payType), product);

                            Logger.logActionDetail(logTag, "Place Order", "pt=101&rs=Fail&desc=" + errorMessage);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Logger.logActionDetail(logTag, "Place Order", "pt=101&rs=Succ&desc="
                                    + smsOrder.getOrderInfo().getTradeId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The pending intents are built before msgSendSms is posted, because the
                        // handler passes them to SmsSender.
                        if (sendPendingIntent == null) {
                            sendPendingIntent = createSmsPendingIntent(sendIntent);
                        }
                        if (deliverPendingIntent == null) {
                            deliverPendingIntent = createSmsPendingIntent(deliverIntent);
                        }
                        Message msg = new Message();
                        msg.what = msgSendSms;
                        orderHandler.sendMessage(msg);
                        // Records the send time once the first send has been queued, not when the
                        // platform confirms it.
                        PaymentUtils.recordSmsSendTime(context);
                    }
                }
            }
        };

        ThreadPool.execute(runnable);
    }

    /**
     * Adds a full-width, centered "Check Order" text button under the existing content. Its height
     * is 80 scaled to the screen width, and its top margin comes from LayoutDimens.
     */
    public void addCheckOrderButton(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                PaymentUtils.scale(80, screenWidth));
        params.setMargins(0, PaymentUtils.scale(LayoutDimens.getTopMargin(screenWidth), screenWidth), 0, 0);

        TextView button = new TextView(context);
        button.setLayoutParams(params);
        button.setBackgroundDrawable(DrawableFactory.createStateDrawable(DrawableFactory.normalBackground(),
                DrawableFactory.pressedBackground()));
        button.setText("Check Order");

        button.setGravity(Gravity.CENTER);
        button.setTextColor(PayColors.textColor);
        button.setTextSize(17.5f);

        container.addView(button);
    }

    /**
     * Builds the dialog text from six styled segments, all sized 25 scaled to the screen width,
     * with price and name colored. For a non-type-2 product with price "0.99" and currency "USD",
     * it reads "    <tips1> 0.99 USD<tips2> <name>", two line breaks, then "    <tips3>".
     */
    private SpannableStringBuilder buildQuickDialogText() {
        SpanStyles.StyledSegment intro = new SpanStyles.StyledSegment();
        intro.styles = new CharacterStyle[]{SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        // Product type 2 uses another sentence: "1 <currency> = <rate> <name>" followed by
        // quickDialogTips5.
        if (product.getType() == 2) {
            intro.text = "    " + LanguageLoader.getString("quickDialogTips4") + " ";
        } else {
            intro.text = "    " + LanguageLoader.getString("quickDialogTips1") + " ";
        }

        SpanStyles.StyledSegment price = new SpanStyles.StyledSegment();
        price.styles = new CharacterStyle[]{SpanStyles.colorSpan(PayColors.priceTextColor),
                SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        if (product.getType() == 2) {
            price.text = "1";
        } else {
            price.text = product.getPrice();
        }

        SpanStyles.StyledSegment currency = new SpanStyles.StyledSegment();
        currency.styles = new CharacterStyle[]{SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        if (product.getType() == 2) {
            currency.text = " " + product.getCurrencyId() + " = ";
        } else {
            currency.text = " " + product.getCurrencyId() + LanguageLoader.getString("quickDialogTips2") + " ";
        }

        SpanStyles.StyledSegment productName = new SpanStyles.StyledSegment();
        productName.styles = new CharacterStyle[]{SpanStyles.colorSpan(PayColors.priceTextColor),
                SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        if (product.getType() == 2) {
            productName.text = product.getRate() + " " + product.getName();
        } else {
            productName.text = product.getName();
        }

        SpanStyles.StyledSegment lineEnd = new SpanStyles.StyledSegment();
        lineEnd.styles = new CharacterStyle[]{SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        if (product.getType() == 2) {
            lineEnd.text = LanguageLoader.getString("quickDialogTips5") + "\n";
        } else {
            lineEnd.text = "\n\n";
        }

        SpanStyles.StyledSegment footer = new SpanStyles.StyledSegment();
        footer.styles = new CharacterStyle[]{SpanStyles.absoluteSize(PaymentUtils.scale(25, screenWidth))};
        footer.text = "    " + LanguageLoader.getString("quickDialogTips3");

        return SpanStyles.combine(intro, price, currency, productName, lineEnd, footer);
    }

    /**
     * Creates the in-app billing order on a worker thread. It uses the same arguments as the SMS
     * order, with a null back URL.
     */
    private void createAppBillingOrder() {

        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.createProgressDialog(context, LanguageLoader.getString("progressDialogTxt"),
                    LanguageLoader.getString("orderCreatintgTips"));
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();
                String notifyUrl = bundle.getString("notify_url");
                String attachInfo = bundle.getString("attach_info");
                String cpOrderId = bundle.getString("cp_order_id");
                appBillingOrder = GoogleOrderCreate.createGoogleOrder(product.getName(), product.getId(),
                        ProductType.fromCode(Integer.toString(product.getType())), product.getPrice(),
                        product.getRate(), cpOrderId, notifyUrl, null, product.getCurrencyId(), attachInfo);

                if (appBillingOrder == null) {
                    Message msg = new Message();
                    msg.what = msgCreateOrderFail;
                    msg.obj = "orderCreatintgFailTips";
                    orderHandler.sendMessage(msg);
                    try {
                        Logger.logActionDetail(logTag, "Place Order", "pt=201&rs=Fail&desc=Network Error Or Other Unknow Reason");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same failure handling as the other order types, logged with pt=201.
                    if (!appBillingOrder.getStatus().equalsIgnoreCase("ok")) {
                        Message msg = new Message();
                        msg.what = msgCreateOrderFail;
                        msg.obj = appBillingOrder.getErrorCode();
                        orderHandler.sendMessage(msg);
                        try {

                            String errorMessage = DialogFactory.getErrorMessage(appBillingOrder.getErrorCode(),
                                    minMaxValues.get(payType), product);
                            Logger.logActionDetail(logTag, "Place Order", "pt=201&rs=Fail&desc=" + errorMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The success message is posted before the log line. For this order type,
                        // the trade id comes from getBody() rather than getOrderInfo().
                        orderHandler.sendEmptyMessage(msgAppBillingCreated);
                        try {
                            Logger.logActionDetail(logTag, "Place Order", "pt=201&rs=Succ&desc=" + appBillingOrder.getBody()
                                    .getTradeId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        ThreadPool.execute(runnable);
    }

    /**
     * Starts the billing purchase for the product id, passing the order's trade id and request
     * code 1001. It shows the unavailable dialog instead if billing cannot be used.
     */
    private void payWithAppBilling() {
        if (!getSdkDelegate().isBillingAvailable()) {
            Logger.logActionDetail(logTag, "GW Pay", "oid=" + appBillingOrder.getBody().getTradeId()
                    + "&rs=Fail&desc=AppBilling Is Unavailable");
            PaymentErrorDialog.create().showUnavailableDialog((SDKActivity) context, screenWidth);
        } else {
            getSdkDelegate().launchPurchaseFlow(product.getId(), appBillingOrder.getBody().getTradeId(), 1001,
                    new Callback() {
                        @Override
                        public void dispatch(Object... params) {
                            // The callback arguments are read by position: [0] the BillingResult,
                            // [1] the purchase (optional), [2] an Integer that is passed on to
                            // addGoogleOrder.
                            BillingResult result = (BillingResult) params[0];
                            BillingPurchase purchase;
                            try {
                                // The purchase is taken only when more than two arguments arrive.
                                // A bad cast falls back to null and is logged.
                                if (params.length > 2 && params[1] != null) {
                                    purchase = (BillingPurchase) params[1];
                                } else {
                                    purchase = null;
                                }
                            } catch (Exception e) {
                                Logger.logError(exitTag, "Cast Google Purchase Data Fail:" + e.getMessage());
                                purchase = null;
                            }

                            // Counts as paid only when the response is 0, a purchase exists, and
                            // its purchase state is 0. The order is then recorded and the page
                            // moves to 10008, flagged "fromGP".
                            if (result.getResponse() == 0 && purchase != null && purchase.getPurchaseState() == 0) {
                                try {
                                    Logger.logActionDetail(logTag, "GW Pay", "oid="
                                            + appBillingOrder.getBody().getTradeId() + "&rs=Succ&desc="
                                            + ((BillingPurchase) params[1]).getOrderId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GoogleSyncOrderOperator.addGoogleOrder(context, product,
                                        appBillingOrder.getBody().getTradeId(), (BillingResult) params[0],
                                        (BillingPurchase) params[1], ((Integer) params[2]).intValue(), getArguments());
                                Bundle bundle = getArguments();
                                bundle.putString("fromGP", "GP");
                                sendPageMessage(10008, bundle, pageId);
                            } else if (result.getResponse() != 1 && result.getResponse() != -1005) {
                                try {
                                    Logger.logActionDetail(logTag, "GW Pay", "oid="
                                            + appBillingOrder.getBody().getTradeId()
                                            + "&rs=Fail&desc=Pay Fail[code:" + result.getResponse() + ",msg:"
                                            + result.getMessage() + "]");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GoogleSyncOrderOperator.addGoogleOrder(context, product,
                                        appBillingOrder.getBody().getTradeId(), (BillingResult) params[0],
                                        (BillingPurchase) params[1], ((Integer) params[2]).intValue(), getArguments());
                                Bundle bundle = getArguments();
                                bundle.putString("ErrFrom", "Google");
                                sendPageMessage(10009, bundle, pageId);
                            } else {
                                // the user cancelled the purchase
                                try {
                                    Logger.logActionDetail(logTag, "GW Pay", "oid="
                                            + appBillingOrder.getBody().getTradeId()
                                            + "&rs=Fail&desc=User Cancel[code:" + result.getResponse() + ",msg:"
                                            + result.getMessage() + "]");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Responses 1 and -1005 are treated as a cancel. The cancel dialog
                                // lets the user quit or run the same order again.
                                showCancelDialog();
                            }
                        }
                    });
        }
    }

    /**
     * Hands the created wall order to page 10011, with its pay URL, trade id, order time and a
     * localized title.
     */
    private void openPaymentWallPage() {
        Bundle bundle = getArguments();
        bundle.putString("order_time", paymentWallOrder.getOrderInfo().getOrderTime());
        String bankCardTitle = payType == PayTypeFilter.TYPE_PAYMENTWALL ? "bankCardPayTitleTxt" : "";
        String walletTitle = payType == PayTypeFilter.TYPE_GOOGLE ? "googleWalletTitleTxt" : bankCardTitle;
        // The nested choices give TYPE_TEST priority, then TYPE_GOOGLE, then TYPE_PAYMENTWALL. Any
        // other type gets the empty key; for example, TYPE_GOOGLE gives "googleWalletTitleTxt".
        String titleKey = payType == PayTypeFilter.TYPE_TEST ? "menuBrivoViaTestPayTxt" : walletTitle;
        bundle.putString("ext_info", product.getExtInfo() == null ? "" : product.getExtInfo());
        bundle.putString("pay_title", LanguageLoader.getString(titleKey));
        bundle.putString("pay_url", paymentWallOrder.getOrderInfo().getPayUrl());
        bundle.putString("trade_id", paymentWallOrder.getOrderInfo().getTradeId());
        sendPageMessage(10011, bundle, pageId);
    }

    @Override
    protected View createContent(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setLayoutParams(params);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);

        Bundle bundle = getArguments();

        // A present bundle without "productInfo" fails hard here. With no bundle at all, product
        // stays null.
        if (bundle != null) {
            product = (Product) bundle.getSerializable("productInfo");
            if (product == null) {
                throw new RuntimeException("No Product Selected");
            }
        }
        return container;
    }

    @Override
    protected void onAttach(Context context) {

    }

    @Override
    protected void onCreateView(Context context) {

    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onShow() {
        super.onShow();

        // The footer is shown only when the page was reached from page 10007.
        if (fromPageId == 10007) {
            getFooterView().setVisibility(View.VISIBLE);
        } else {
            getFooterView().setVisibility(View.GONE);
        }

        // Loads the pay types and shows the confirm dialog. Receivers are registered right after,
        // and an SMS can only be sent after the user confirms.
        loadPaymentMethods(context);

        sendReceiver = new SmsSendReceiver();
        deliverReceiver = new SmsDeliverReceiver();

        // Registered on every show and unregistered in onHide, so SMS results arrive only while
        // the page is shown.
        context.registerReceiver(sendReceiver, new IntentFilter(smsSendAction));
        context.registerReceiver(deliverReceiver, new IntentFilter(smsDeliverAction));
        receiversRegistered = true;

        // Each showing of the page starts a fresh retry budget.
        smsRetryCount = 0;

    }

    /**
     * Fills the per-type price and limit maps from the filtered pay types, then either shows the
     * unavailable dialog or picks the first remaining type and opens the confirm dialog.
     */
    private void loadPaymentMethods(Context context) {
        boolean hasGoogleWallet = true;

        // If the market check throws, hasGoogleWallet keeps its default of true.
        try {
            hasGoogleWallet = getSdkDelegate().isMarketInstalled();
        } catch (Exception e) {

        }
        List<PayType> methods = PayTypeFilter.filterPayTypes(context,
                product, hasGoogleWallet);

        List<PayType> quickPayTypes = new ArrayList<PayType>();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getType() == 4) {
                // pay type 4 is not offered for quick pay
                continue;
            }
            quickPayTypes.add(methods.get(i));
        }

        for (int i = 0; i < quickPayTypes.size(); i++) {
            // The cast assumes getPriceValues returns an ArrayList. Entries with the same type
            // overwrite earlier ones.
            amountLists.put(quickPayTypes.get(i).getType(), (ArrayList<String>) quickPayTypes.get(i).getPriceValues());
            ArrayList<String> minAndMaxValues = new ArrayList<String>();
            minAndMaxValues.add(quickPayTypes.get(i).getMinPrice());
            minAndMaxValues.add(quickPayTypes.get(i).getMaxPrice());

            minMaxValues.put(quickPayTypes.get(i).getType(), minAndMaxValues);

        }

        // When every method is filtered out, no payType is set and no confirm dialog is shown.
        if (quickPayTypes.size() <= 0) {
            Logger.logActionDetail(logTag, "Quick Pay", "pt=Unavailable");

            PaymentErrorDialog.create().showUnavailableDialog((SDKActivity) context, screenWidth);
        } else {
            // The first remaining entry decides the pay path for the confirm dialog.
            payType = quickPayTypes.get(0).getType();
            showQuickPayDialog(context);
        }
    }

    /**
     * Sends message 1001 to the base page handler with the localized error text. arg1 is 10007
     * when the page came from 10007, and 1000 otherwise.
     */
    private void notifyError(String errorCode) {
        String errDialogTips = DialogFactory.getErrorMessage(errorCode, minMaxValues.get(payType), product);
        Message m = new Message();
        m.what = 1001;
        m.obj = errDialogTips;
        if (fromPageId == 10007) {
            m.arg1 = fromPageId;
        } else {
            m.arg1 = 1000;
        }
        handler.sendMessage(m);
    }

    @Override
    public boolean isBackBlocked() {
        return true;
    }

    @Override
    public void onHide() {
        super.onHide();

        // Pairs with the registration in onShow.
        unregisterReceivers();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any delayed SMS retry still queued, so no send starts after the page is destroyed.
        orderHandler.removeMessages(msgSendSms);
        unregisterReceivers();
    }

    @Override
    public void onClose() {
        // Only releases the root view. The dialogs and receivers are handled in the other
        // lifecycle methods.
        rootView = null;
    }

    /**
     * Builds the confirm dialog once with its confirm and close callbacks. On every call, its
     * message is refreshed from the current product, and the dialog is shown if it is hidden.
     */
    private void showQuickPayDialog(Context context) {
        if (confirmDialog == null) {
            MessageDialog.Builder builder = new MessageDialog.Builder(context, LanguageLoader.getString
                    ("quickDialogTips"),
                    LanguageLoader.getString("quickDialogTips"), LanguageLoader.getString("quickConfirmDialogBtn"),
                    screenWidth, new Callback() {
                        @Override
                        public void dispatch(Object... params) {
                            confirmDialog.dismiss();

                            try {
                                Logger.logActionDetail(logTag, "Confirm Pay", "rs=Yes");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // SMS with product type 1 creates the order directly. Type 2 goes to
                            // page 10002 with this type's amounts.
                            if (payType == PayTypeFilter.TYPE_SMS) {

                                Logger.logActionDetail(logTag, "Quick Pay", "pt=101");

                                if (product.getType() == 1) {
                                    createSmsOrder();
                                }
                                if (product.getType() == 2) {
                                    Bundle bundle = getArguments();
                                    bundle.putStringArrayList("amt_list", amountLists.get
                                            (payType));

                                    // The limits are read from key 1 of minMaxValues rather than
                                    // from payType.
                                    bundle.putStringArrayList("minAndMaxValue", minMaxValues.get
                                            (1));

                                    sendPageMessage(10002, bundle, pageId);

                                }
                            }
                            // For billing, only product type 1 starts an order. Other product
                            // types do nothing here.
                            if (payType == PayTypeFilter.TYPE_GOOGLE) {
                                Logger.logActionDetail(logTag, "Quick Pay", "pt=201");
                                if (product.getType() == 1) {
                                    createAppBillingOrder();
                                }
                            }

                            // For the payment wall, type 1 creates an order now. Type 2 hands off
                            // to page 10004 with pay type 3.
                            if (payType == PayTypeFilter.TYPE_PAYMENTWALL) {
                                Logger.logActionDetail(logTag, "Quick Pay", "pt=301");
                                if (product.getType() == 1) {
                                    createPaymentOrder(PaymentChannel.PAYMENTWALL);
                                }
                                if (product.getType() == 2) {
                                    startPaymentByType(3);

                                }
                            }
                        }
                    });

            builder.setCloseButtonEnabled(true);

            // Closing the dialog while it is showing logs "No" and sends the arguments to page
            // 10000, with 10000 as the source id too.
            builder.setCloseListener(new Callback() {
                @Override
                public void dispatch(Object... params) {
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        try {
                            Logger.logActionDetail(logTag, "Confirm Pay", "rs=No");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        confirmDialog.dismiss();
                        sendPageMessage(10000, getArguments(), 10000);
                    }
                }
            });

            builder.setMessageGravity(Gravity.LEFT);
            confirmDialog = builder.build();

            confirmDialog.setCancelable(false);
        }

        // setMessage is called on the MessageDialog class rather than on the built dialog
        // instance.
        MessageDialog.setMessage(buildQuickDialogText());

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Limits the broadcast to this app's package and tags it with the page token.
     * FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent. The send and
     * deliver intents stay separate because their actions differ.
     */
    private PendingIntent createSmsPendingIntent(Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.putExtra(smsTokenExtra, smsToken);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Puts the pay type and its amount and min/max lists into the arguments, then moves to page
     * 10004.
     */
    private void startPaymentByType(int paymentType) {
        Bundle b = getArguments();
        b.putInt("pay_type", paymentType);
        b.putStringArrayList("amt_list", amountLists.get(paymentType));
        b.putStringArrayList("minAndMaxValue", minMaxValues.get(paymentType));
        sendPageMessage(10004, b, pageId);
    }

    /**
     * Unregisters both receivers only when both are set. The registered flag is cleared even if
     * unregistering throws, so the same receivers are never unregistered a second time.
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
                Logger.logDebug(logTag, "cant no unregister boardcast");
                e.printStackTrace();
            }
            receiversRegistered = false;
        }
    }

    /**
     * Shown when the billing flow is cancelled. The first callback (logged as quitting) goes back
     * when the page came from 10007 and exits otherwise; the second retries payWithAppBilling with
     * the same order.
     */
    public void showCancelDialog() {
        // show cancel dialog
        if (cancelDialog == null) {
            cancelDialog = DialogFactory.showTwoButtonDialog(context, screenWidth, LanguageLoader.getString("Tips"),
                    LanguageLoader.getString("cancelPaymentTxt"),
                    LanguageLoader.getString("txtYes"), LanguageLoader.getString("txtNo"), new Callback() {
                        @Override
                        public void dispatch(Object... params) {
                            cancelDialog.dismiss();
                            Logger.logWarning(logTag, "User Quit GoogleWallet");
                            if (fromPageId == 10007) {
                                goBack();
                            } else {
                                sendExit(false);
                            }
                        }
                    }, new Callback() {
                        @Override
                        public void dispatch(Object... params) {
                            cancelDialog.dismiss();
                            Logger.logWarning(logTag, "User Retry On GoogleWallet");
                            payWithAppBilling();
                        }
                    });
        }
        // The dialog is reused on later cancels and shown only if it is not already visible.
        if (!cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }

}
